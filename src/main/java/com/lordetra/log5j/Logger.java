package com.lordetra.log5j;

import org.apache.log4j.LogManager;

/**
 * log4j Logger whose instances are made by LoggerFactoryImpl, so each class can ask for its own
 * logger without naming itself.
 */
public class Logger extends org.apache.log4j.Logger {

    private static final LoggerFactoryImpl FACTORY = new LoggerFactoryImpl();

    protected Logger( String name ) {
        super( name );
    }

    /**
     * Returns the logger named after the class that calls this method.
     */
    public static Logger getLogger() {
        String caller = StackWalker.getInstance( StackWalker.Option.RETAIN_CLASS_REFERENCE ).getCallerClass().getName();
        return (Logger) LogManager.getLogger( caller, FACTORY );
    }

}
