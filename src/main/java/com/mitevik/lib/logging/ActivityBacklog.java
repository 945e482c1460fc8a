package com.mitevik.lib.logging;

import java.text.SimpleDateFormat;
import java.util.Vector;

public class ActivityBacklog {
    /**
     * The date format to construct the date/time string in the backlog messages.
     */
    protected static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd MMM yyyy HH:mm:ss z");

    /**
     * The maximum number of past messages for which they are stored. Used to avoid that pretty old messages
     * can get transmitted as part of an e-mail notification.
     */

    public static final int BACKLOG_MAX_SIZE = 10;

    /**
     * A Vector with the recent log messages for this logger instance.
     */
    protected transient Vector<String> mPastLogMessages = new Vector<String>();

    /**
     * The number of skipped messages that have not been kept in our mPastLogMessages Vector.
     */
    private transient int mSkippedMessages = 1;

    /**
     * The first timestamp we saw and logged. Set with the first added message and never updated afterwards.
     */
    private long mFirstTimestamp = -1;

    /**
     * Adds a message to the backlog of recent log messages. When the backlog is full, the oldest entries
     * are replaced by a single line counting the skipped messages.
     * @param pTimestamp The timestamp of the specified message.
     * @param pMessage The message to add.
     */
    public synchronized void addMessage(long pTimestamp, String pMessage) {
        // Only the first message sets this, so the summary line always shows when the backlog
        // started.
        if (mFirstTimestamp < 0)
            mFirstTimestamp = pTimestamp;
        // Once 10 entries are held, entry 0 becomes the skip summary and entry 1 is dropped before
        // the new line is added, so the size stays at 10. The counter starts at 1, so the first
        // overflow reports 2 skipped, because both the first and the second message leave the
        // list.
        if (mPastLogMessages.size() == BACKLOG_MAX_SIZE) {
            StringBuilder sb = new StringBuilder();
            sb.append(" >> ");
            sb.append(DATE_FORMAT.format(mFirstTimestamp));
            sb.append(": ");
            sb.append(++mSkippedMessages);
            sb.append(" previous messages skipped...");
            mPastLogMessages.set(0, sb.toString());
            mPastLogMessages.remove(1);
        }
        mPastLogMessages.add(" >> " + DATE_FORMAT.format(pTimestamp) + ": " + pMessage);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (String lMessage : mPastLogMessages)
            sb.append(lMessage).append("\r\n");
        return sb.toString();
    }
}
