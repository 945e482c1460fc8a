package com.mitevik.lib.logging;

import java.io.IOException;

/**
 * Logging handler that logs to a file per day.
 *
 */
public class DailyFileHandler extends TimePeriodFileHandler {
    /**
     * The timestamp format used for the log entries.
     */
    public static final String LOG_TIMESTAMP_FORMAT = "dd MMM yyyy HH:mm:ss z";

    public DailyFileHandler(String pPattern, String pFileName, String pFileExtension, String... pFileDirectories) throws IOException {
       // Fixes the period to one file per day. The timestamp pattern matches ActivityBacklog's
       // DATE_FORMAT.
       super(TimePeriod.DAILY, pPattern, pFileName, pFileExtension, pFileDirectories, LOG_TIMESTAMP_FORMAT);
    }
}
