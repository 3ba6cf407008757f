/*
 * A log4j LoggerFactory that builds this package's Logger for each requested name.
 */
package com.lordetra.log5j;

import org.apache.log4j.spi.LoggerFactory;

class LoggerFactoryImpl implements LoggerFactory {

    public Logger makeNewLoggerInstance( String name ) {
        return new Logger( name );
    }

}
