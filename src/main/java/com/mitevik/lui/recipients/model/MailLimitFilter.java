/*
 * Decides for each recipient whether one more mail keeps them under a per-container limit. It runs
 * one SQL query that counts the subscriber's delivery records whose job was sent after a fixed
 * interval start. The start is computed once in the constructor, so every check made through one
 * filter uses the same window, and each rejection is counted for the getter.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

public class MailLimitFilter
{
    /**
     * Equals 86,400,000 milliseconds.
     */
    private static final long MILLIS_OF_DAY = 24 * 3600 * 1000;

    private static final String FILTER_SQL = "select count(*) from " + JobDeliveryStatsTable.name() + " recips, " + JobSummariesTable.name()
            + " jobs where recips.subscriber_seq_no = ? and recips.job_id = jobs.job_id and jobs.send_date > ?";
    private int mMailLimitMaximum;
    private long mMailLimitIntervalStart;
    private int mRejectedRecipientsCount;

    /** Creates a filter whose interval ends at the given date, or now if no date is given */
    public MailLimitFilter( ListContainer listContainer, Date nowDate )
    {
        this.mMailLimitMaximum = listContainer.getmMailLimitMaximum();
        long nowMillis = (nowDate == null) ? System.currentTimeMillis() : nowDate.getTime();
        // Example: a day count of 7 puts the start 604,800,000 ms before now; the long cast keeps
        // the product in long arithmetic.
        this.mMailLimitIntervalStart = nowMillis - ((long)listContainer.getmMailLimitDayCount()) * MILLIS_OF_DAY;
    }

    /** Determines whether one additional mail to the given recipient is allowed; increments the count of rejected recipients for any recipient
     * that may not receive the mail */
    public boolean isAllowed( SendableHostedRecipient btin )
            throws ExceptionAwareIterator.IteratorException
    {
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rslt = null;
        try
        {
            // Each call takes its own main database connection and releases it in finally.
            conn = LUIMain.getMainDBConnection();
            stmt = conn.prepareStatement(FILTER_SQL);
            stmt.setLong(1, btin.getSubscriberSeqNo());
            stmt.setLong(2, this.mMailLimitIntervalStart);
            rslt = stmt.executeQuery();
            // No result row counts as allowed; otherwise, with a maximum of 3, a count of 2 is
            // allowed and a count of 3 is rejected.
            boolean allowed = !rslt.next() || rslt.getInt(1) < this.mMailLimitMaximum;
            if (!allowed)
                this.mRejectedRecipientsCount++;
            return allowed;
        }
        catch (Exception ex)
        {
            // Any failure, SQL errors included, is wrapped so that callers iterating recipients
            // see it as an IteratorException.
            throw new ExceptionAwareIterator.IteratorException(ex);
        }
        finally
        {
            // Each close is attempted separately and its exception swallowed, so one failing close
            // does not skip the others or the connection release.
            try
            {
                rslt.close();
            }
            catch (Exception ex) {}
            try
            {
                stmt.close();
            }
            catch (Exception ex) {}
            try
            {
                LUIMain.releaseMainDBConnection(conn);
            }
            catch (Exception ex) {}
        }
    }

    public int getmRejectedRecipientsCount()
    {
        return this.mRejectedRecipientsCount;
    }
}
