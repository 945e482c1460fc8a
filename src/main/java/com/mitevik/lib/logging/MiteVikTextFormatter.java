package com.mitevik.lib.logging;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.LogRecord;

/**
 * Simple formatter class that prefixes each message with a formatted timestamp.
 */
public class MiteVikTextFormatter extends Formatter {
    /**
     * The date object (to not construct multiple instances).
     */
    private Date mDate = new Date();

    /**
     * A buffer for the full output. Resetting it and reusing it avoids many garbage collection calls.
     */
    private StringBuffer mBuffer = new StringBuffer();

    /**
     * Formatter for the date and time objects.
     */
    private SimpleDateFormat mFormatter;

    /**
     * A constructor setting the format to use.
     */
    public MiteVikTextFormatter(String pDateFormat) {
        // The pattern is applied to each record's own time, not to the time of formatting.
        mFormatter = new SimpleDateFormat(pDateFormat);
    }

    /**
     * Formats a log record. This method is synchronized because the date, buffer and
     * formatter instances are shared.
     *
     * @param pRecord The log record to format.
     * @return The formatted record.
     */
    @Override
    public synchronized String format(LogRecord pRecord) {
        mDate.setTime(pRecord.getMillis());
        // The reused buffer must be cleared first. toString() copies its content, so the returned
        // string is unaffected by the next call.
        mBuffer.setLength(0);
        mBuffer.append(mFormatter.format(mDate)).append(' ');
        // formatMessage applies resource-bundle localization and parameter substitution. Every
        // record ends with CRLF.
        mBuffer.append(formatMessage(pRecord)).append("\r\n");
        return mBuffer.toString();
    }
}
