package com.mitevik.lib.logging;

/**
 * The text formatter with the log files' timestamp format, for console output.
 */
public class SimpleFormatter extends MiteVikTextFormatter {

    public SimpleFormatter() {
        super(DailyFileHandler.LOG_TIMESTAMP_FORMAT);
    }
}
