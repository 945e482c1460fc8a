package com.mitevik.lib.logging;

import com.mitevik.lib.util.DevelopmentUtilLib;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

/**
 * Writes formatted records to standard output, or to standard error for levels at or above
 * LOG_AND_NOTIFY.
 */
public class SOutConsoleHandler extends Handler {
    /**
     * A string used to identify a message.
     */
    private String mConsoleMessagePrefixForDevelopment;

    /**
     * The ANSI color code to use at the start of the log record's console output, accounting for light vs. dark background.
     */
    private String mAnsiColorCodeStartForDevelopment;

    /**
     * The ANSI color code to use at the end of the log record's console output.
     */
    private String mAnsiColorCodeEndForDevelopment;

    /**
     * Formatter for a time object.
     */
    private SimpleDateFormat mTimeFormatForDevelopment = new SimpleDateFormat("HH:mm:ss");

    /**
     * Simple enum for a few supported colors in ANSI mode.
     */
    public enum AnsiColors {
        /**
         * Red color.
         */
        RED("\033[31m", "\033[91m"),

        /**
         * Blue color.
         */
        BLUE("\033[36m", "\033[96m"),

        /**
         * Green color.
         */
        GREEN("\033[32m", "\033[92m"),

        /**
         * Magenta color.
         */
        MAGENTA("\033[35m", "\033[95m");

        /**
         * The ANSI code for a dark color, used for light console output background.
         */
        public final String mDarkANSICode;

        /**
         * The ANSI code for a light color, used for dark console output background.
         */
        public final String mLightANSICode;

        /**
         * Only constructor.
         */
        AnsiColors(String pDarkANSICode, String pLightANSICode) {
            mDarkANSICode = pDarkANSICode;
            mLightANSICode = pLightANSICode;
        }
    }

    public SOutConsoleHandler(Formatter pFormatter, String pConsoleMessagePrefix, AnsiColors pConsoleColor) {
        setFormatter(pFormatter);

        // Construct the prefix part of the result string to be logged, but only if it is not null
        if (pConsoleMessagePrefix != null) {
            // The trailing space separates the prefix from the time added in publish.
            mConsoleMessagePrefixForDevelopment = pConsoleMessagePrefix + " ";
        } else {
            mConsoleMessagePrefixForDevelopment = "";
        }

        // The ANSI color code to use at the start of the record, and make sure to never have null in there
        if (pConsoleColor != null && (DevelopmentUtilLib.isUseDarkAnsiColors() || DevelopmentUtilLib.isUseLightAnsiColors())) {
            // If both flags are set, the dark codes are used.
            mAnsiColorCodeStartForDevelopment = DevelopmentUtilLib.isUseDarkAnsiColors() ? pConsoleColor.mDarkANSICode : pConsoleColor.mLightANSICode;
            // Resets the foreground color to the terminal default.
            mAnsiColorCodeEndForDevelopment = "\033[39m";
        } else {
            mAnsiColorCodeStartForDevelopment = "";
            mAnsiColorCodeEndForDevelopment = "";
        }
    }

    public SOutConsoleHandler(Formatter pFormatter) {
        this(pFormatter, null, null);
    }

    @Override
    public void publish(LogRecord pLogRecord) {
        if (!isLoggable(pLogRecord))
            return;
        // The assert below always holds because the concatenation is never null. It is there only
        // for its side effect on logString.
        String logString = getFormatter().format(pLogRecord);

        // Only with assertions enabled: add color, prefix and time for development output
        assert (logString = mAnsiColorCodeStartForDevelopment + mConsoleMessagePrefixForDevelopment + formatTimeForDevelopment()
                + mAnsiColorCodeEndForDevelopment + " " + logString) != null;

        // LOG_ONLY (SEVERE) and lower go to stdout. LOG_AND_NOTIFY and levels of equal value go to
        // stderr.
        if (pLogRecord.getLevel().intValue() < EMailNotifyLogger.LOG_AND_NOTIFY.intValue())
            System.out.print(logString);
        else
            System.err.print(logString);
    }

    private String formatTimeForDevelopment() {
        synchronized (mTimeFormatForDevelopment) {
            return mTimeFormatForDevelopment.format(new Date(System.currentTimeMillis()));
        }
    }

    @Override
    public void flush() {
        // Only stdout is flushed here, not stderr.
        System.out.flush();
    }

    @Override
    public void close() {
        // System.out is shared by the whole process, so it is only flushed here, not closed.
        flush();
    }
}
