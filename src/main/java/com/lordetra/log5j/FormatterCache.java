/*
 * Gives each thread its own lazily created java.util.Formatter instance.
 */
package com.lordetra.log5j;

import java.util.Formatter;

class FormatterCache extends ThreadLocal<Formatter> {

    @Override
    protected synchronized Formatter initialValue() {

        return new Formatter();

    }

}
