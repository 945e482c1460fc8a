/*
 * Loads per-job counts of distinct recipients from the events table joined to jobs, then exposes
 * them as a list. It also defines a per-job statistics type that turns counts into percentage
 * rates. The constructor splits the given job refs into batches and runs five grouped count
 * queries per batch, each built by prepareSql. The first query creates one entry per job ref, and
 * the other four only fill fields on entries that already exist. The entries from each batch are
 * appended to mStatistics, which getStatisticsForAllJobsInPeriod then reads through a read-only
 * iterator.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.ReadOnlyIterator;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.model.it012.ReportDataSource;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class loads unique view/click statistics for jobs with refs provided to the constructor,
 * querying the jobs in batches.
 */
public class TrackingStatisticsDataProvider {
    
    /**
     * Number of jobs for which tracking information
     * can be loaded by one query.
     */
    public static final int TRACKING_STATISTICS_JOBS_BATCH_SIZE = 1000;

    /**
     * Collects the entries from every batch; within one batch the order follows the HashMap's
     * values, not the order of the given ids.
     */
    protected Vector<ZViewAndClickCountsForJobId> mStatistics;

    /**
     * All queries run on the given connection during construction, and each statement is closed by
     * try-with-resources. `loaded` only advances inside the inner loop, so the configured batch
     * size has to be positive for the outer loop to finish.
     */
    public TrackingStatisticsDataProvider(Connection con, Vector<Integer> ids) throws SQLException {

        mStatistics = new Vector<>();
        
        int loaded = 0;
        // The batch size is read from LUIMain, not from the constant above; for example, 2500 ids
        // with a size of 1000 give batches of 1000, 1000 and 500.
        int batchSize = LUIMain.getTrackingStatisticsJobsBatchSize();
        
        // Reading one batch of statistics at time.
        while(loaded < ids.size()) {
            
            Vector<Integer> jobRefs = new Vector<>();
            // Stops at the batch size or at the end of ids, whichever comes first; `loaded`
            // carries over so the next batch resumes where this one stopped.
            for(int i = 0; i < batchSize && loaded < ids.size(); i++) {
                jobRefs.add(ids.elementAt(loaded++));
            }
        
            // Compose select sql statements
            String q1 = "jobs.job_id, events.job_ref";
            // q1 serves as both the leading select columns and the group-by list, so result column
            // 1 is jobs.job_id, column 2 is events.job_ref and column 3 is the distinct recipient
            // count.
            String q2 = q1 + ", count(distinct events.recipient_id)";

            // Compose condition parts
            StringBuilder where = new StringBuilder("events.job_ref in (");
            where.append(ReportDataSource.convertRefsToString(jobRefs)).append(')');
            where.append(" and (events.recipient_id not in (").append(ReportResult.IN_CLAUSE_QUESTIONMARKS_FOR_UNWANTED_RECIPIENT_IDS_FOR_UNIQUE).append("))");
            // These values bind the placeholders of the not-in clause; they must come first in
            // every value list because those placeholders come first in the where text.
            Vector<Object> whereValues = new Vector<>();
            for (int i = 0; i < ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.size(); i++) {
                whereValues.add(ReportResult.UNWANTED_RECIPIENT_IDS_FOR_UNIQUE.elementAt(i));
            }

            // Keyed by events.job_ref so the later queries can find the entry created by the views
            // query for the same job.
            HashMap<Integer,ZViewAndClickCountsForJobId> stats = new HashMap<>();
        
            // Retrieve statistics about views
            StringBuilder fullWhere = new StringBuilder();
            // Unlike the other queries, this one adds no event-type or device filter, only the
            // forward_level null test.
            fullWhere.append(where).append(" and events.forward_level is null");
            // The same vector as whereValues, not a copy; this is harmless only because nothing is
            // added to it here, while the later queries copy whereValues before appending.
            Vector<Object> fullWhereValues = whereValues;
            try(PreparedStatement st = DBUtil.createPreparedStatement(prepareSql(q2, fullWhere, q1), fullWhereValues, con)) {
                ResultSet rs = st.executeQuery();
                while (rs.next()) {
                    String jid = rs.getString(1);
                    // Only this query creates entries. A job ref that returns no row here is left
                    // out of the result, and its rows in the later queries are skipped by their
                    // null checks.
                    stats.put(rs.getInt(2), new ZViewAndClickCountsForJobId(jid, rs.getInt(3), 0, 0, 0, 0));
                }
            }

            // Retrieve statistics about clicks
            StringBuilder fullWhere2 = new StringBuilder();
            // Two placeholders keep both event codes as bound parameters; they are filled, in
            // order, by the click and social-share codes appended after the base values.
            fullWhere2.append(where).append(" and (").append("events.").append(EventsTable.Col.EVENT_TYPE).append("=?").append(" or events.")
                    .append(EventsTable.Col.EVENT_TYPE).append("=?").append(')');
            // Copied so the event codes added here do not leak into the base list reused by the
            // later queries.
            Vector<Object> fullWhereValues2 = new Vector<>(whereValues);
            fullWhereValues2.add(EventType.CLICK.mCode);
            fullWhereValues2.add(EventType.SOCIAL_SHARE.mCode);
            try(PreparedStatement st = DBUtil.createPreparedStatement(prepareSql(q2, fullWhere2, q1), fullWhereValues2, con)) {
                ResultSet rs = st.executeQuery();
                while (rs.next()) {
                    ZViewAndClickCountsForJobId vc = stats.get(rs.getInt(2));
                    if (vc != null) {
                        // The outer class writes this private field directly, which Java allows
                        // for a nested class.
                        vc.mUniqueClicks = rs.getInt(3);
                    }
                }
            }

            
            // Retrieve statistics about unique mobile clicks
            StringBuilder fullWhere3 = new StringBuilder();
            // The device-type placeholder comes before the two event-type placeholders, so the
            // mobile code must be appended before the event codes.
            fullWhere3.append(where).append(" and events.").append(EventsTable.Col.DEVICE_TYPE).append("=?");
            fullWhere3.append(" and (").append("events.").append(EventsTable.Col.EVENT_TYPE).append("=?").append(" or events.")
                    .append(EventsTable.Col.EVENT_TYPE).append("=?").append(')');
            Vector<Object> fullWhereValues3 = new Vector<>(whereValues);
            fullWhereValues3.add(EventDeviceType.MOBILE.mByteCode);
            fullWhereValues3.add(EventType.CLICK.mCode);
            fullWhereValues3.add(EventType.SOCIAL_SHARE.mCode);
            try(PreparedStatement st = DBUtil.createPreparedStatement(prepareSql(q2, fullWhere3, q1), fullWhereValues3, con)) {
                ResultSet rs = st.executeQuery();
                while (rs.next()) {
                    ZViewAndClickCountsForJobId vc = stats.get(rs.getInt(2));
                    if (vc != null) {
                        vc.mUniqueMobileClicks = rs.getInt(3);
                    }
                }
            }

            // Retrieve statistics about unique mobile views
            StringBuilder fullWhere5 = new StringBuilder();
            // Only the mobile device filter is added, so every event type from a mobile device
            // counts as a view here.
            fullWhere5.append(where).append(" and events.").append(EventsTable.Col.DEVICE_TYPE).append("=?");
            Vector<Object> fullWhereValues5 = new Vector<>(whereValues);
            fullWhereValues5.add(EventDeviceType.MOBILE.mByteCode);
            try (PreparedStatement st = DBUtil.createPreparedStatement(prepareSql(q2, fullWhere5, q1), fullWhereValues5, con)) {
                ResultSet rs = st.executeQuery();
                while (rs.next()) {
                    ZViewAndClickCountsForJobId vc = stats.get(rs.getInt(2));
                    if (vc != null) {
                        vc.mUniqueMobileViews = rs.getInt(3);
                    }
                }
            }
            
            // Retrieve statistics about unique mobile unsubscribes
            StringBuilder fullWhere6 = new StringBuilder();
            // Two placeholders in a row: device type and then event type, matched by the mobile
            // code and then the unsubscribe code.
            fullWhere6.append(where).append(" and events.").append(EventsTable.Col.DEVICE_TYPE).append("=?");
            fullWhere6.append(" and events.").append(EventsTable.Col.EVENT_TYPE).append("=?");
            Vector<Object> fullWhereValues6 = new Vector<>(whereValues);
            fullWhereValues6.add(EventDeviceType.MOBILE.mByteCode);
            fullWhereValues6.add(EventType.UNSUBSCRIBE.mCode);
            try (PreparedStatement st = DBUtil.createPreparedStatement(prepareSql(q2, fullWhere6, q1), fullWhereValues6, con)) {
                ResultSet rs = st.executeQuery();
                while (rs.next()) {
                    ZViewAndClickCountsForJobId vc = stats.get(rs.getInt(2));
                    if (vc != null) {
                        vc.mUniqueMobileUnsubscribes = rs.getInt(3);
                    }
                }
            }
            
            // Entries that only a later query would have matched were never created, so the count
            // of entries added can be lower than the batch size.
            mStatistics.addAll(stats.values());
        }
    }
    
    /**
     * Returns everything loaded in the constructor; no database work happens here.
     */
    public Iterator<ZViewAndClickCountsForJobId> getStatisticsForAllJobsInPeriod() {        
        return new ReadOnlyIterator<>(mStatistics.iterator());
    }
    
    /**
     * The aliases "events" and "jobs" must match the prefixes used in the select and where strings
     * built by the constructor. The join is events.job_ref to jobs.ref, and the SQL text comes
     * from the main DB plugin.
     */
    private String prepareSql(String select, StringBuilder where, String groupBy) {
        TableJoinTree join = new TableJoinTree(
                EventsTable.name() + " events",
                JobsTable.name() + " jobs",
                "events.job_ref",
                "jobs.ref",
                true);
        
        String s = LUIMain.getMainDBPlugin().getJoin(select, join, where.toString());
        // The group-by is appended after the plugin's output, so the where text passed in must not
        // already end the statement.
        return s + " group by " + groupBy;
    }
    
    
    /**
     * Holds unique counts for one job; views are fixed at construction, and the other counts start
     * at zero and are set directly by the outer constructor.
     */
    public static class ZViewAndClickCountsForJobId {
        public final String mJobId;
        public final int mUniqueViews;
        private int mUniqueClicks;
        private int mUniqueMobileViews;
        private int mUniqueMobileClicks;
        private int mUniqueMobileUnsubscribes;
        
        public ZViewAndClickCountsForJobId(String jobId, int uniqueViews, int uniqueClicks, int uniqueMobileViews, int uniqueMobileClicks, int uniqueMobileUnsubscribes) {
            mJobId = jobId;
            mUniqueViews = uniqueViews;
            mUniqueClicks = uniqueClicks;
            mUniqueMobileViews = uniqueMobileViews;
            mUniqueMobileClicks = uniqueMobileClicks;
            mUniqueMobileUnsubscribes = uniqueMobileUnsubscribes;
        }

        public int getUniqueClicks() {
            return mUniqueClicks;
        }

        public int getUniqueMobileViews() {
            return mUniqueMobileViews;
        }

        public int getUniqueMobileClicks() {
            return mUniqueMobileClicks;
        }
        
        public int getUniqueMobileUnsubscribes() {
            return mUniqueMobileUnsubscribes;
        }
    }
    
    /**
     * Wrapper around ZStatisticsForJob with additional information about opens/clicks.     
     */
    public static class TrackingStatisticsForJob extends ZStatisticsForJob {
		/**
		 * mJobRef is final, while mEventCount is public and can be changed after construction.
		 */
		public final int mJobRef;
		public long mEventCount;
        
        /**
         * The open and mobile counts start at zero and change only through the setters below, so
         * the rates reflect whatever was last set.
         */
        private long mUniqueOpens;
        private long mUniqueMobileOpens;
        
        private long mUniqueClicks;
        private long mUniqueMobileClicks;
        
        private long mUniqueUnsubscribes;
        
        public final boolean mUnsubscribeCountingPossible;
        
        public final boolean mUniqueCountingPossible;
        
        /** Whether mobile opens and clicks could be tracked for this job. */
        public final boolean mMobileEventsPossible;
        
        public final double mExpectedOpenRate;
        public final double mExpectedClickRate;

        /**
         * True if mail job is hosted and is personal so we can count average open and click rates against all
         * subscribers on recipient's list.
         */
        private boolean mSubscriberDetailsForRateAvailable;
        
        /**
         * Most arguments go to ZStatisticsForJob; the rest set rate expectations, counting flags
         * and the unique unsubscribe count.
         */
        public TrackingStatisticsForJob(User user, long listId, long listOwnerId, String listName, 
                String mailingName, boolean isReadOnly, int jobRef,
                TrackingType type, long eventCount, int recipientCount, long timestamp, long processedCount, long deliveredCount, String subject,
                String sender, String senderEmail, int unsubscribeCount, int bounceCount, boolean emailTrackingEnabled, 
                int emailNumberOfLinks, int uniqueUnsubscribe, double expectedOpenRate, double expectedClickRate, 
                boolean unsubscribeCountingPossible, boolean uniqueCountingPossible, boolean hosted) throws InternalServerException {
            super(user, listId, listOwnerId, listName, mailingName, isReadOnly, subject, sender, senderEmail, unsubscribeCount, recipientCount, timestamp, processedCount, deliveredCount, bounceCount, emailTrackingEnabled, emailNumberOfLinks, type, hosted);
			mEventCount = eventCount;
            
            mJobRef = jobRef;
            mUniqueOpens = 0;
            mUniqueMobileClicks = 0;

            mUnsubscribeCountingPossible = unsubscribeCountingPossible;
            mUniqueCountingPossible = uniqueCountingPossible;
            mUniqueUnsubscribes = uniqueUnsubscribe;
            mExpectedOpenRate = expectedOpenRate;
            mExpectedClickRate = expectedClickRate;
            
            // isHosted() comes from the superclass and is usable here because super has already
            // run; the flag requires a personal tracking type, a hosted job and a list that is not
            // read-only.
            mSubscriberDetailsForRateAvailable = type == TrackingType.PERSONAL && isHosted() && !isReadOnly;
            
            // Mobile figures are treated as available only for jobs whose timestamp DataConverter
            // accepts.
            mMobileEventsPossible = DataConverter.isTimestampAfterUpgradeToMobileReportingSupport(timestamp);
            
            // Narrows the flag further: a null user clears it, and otherwise the list must be
            // found in the cache under listId as a string and grant the user the BROWSE right.
            if(mSubscriberDetailsForRateAvailable) {
                if(user == null) {
                    mSubscriberDetailsForRateAvailable = false;
                }
                else {
                    ListContainer pc = LUIMain.getListContainerCache().getEntry(user, String.valueOf(listId));
                    mSubscriberDetailsForRateAvailable = (pc != null) && pc.hasRight(user, ListContainerCollaboration.Right.BROWSE);
                }
            }
		}

        public boolean isSubscriberDetailsForRateAvailable() {
            return mSubscriberDetailsForRateAvailable;
        }
        
        public void setUniqueClicks(long mUniqueClicks) {
            this.mUniqueClicks = mUniqueClicks;
        }

        public long getUniqueOpens() {
            return mUniqueOpens;
        }

        public long getUniqueClicks() {
            return mUniqueClicks;
        }
        
        public long getUniqueUnsubscribes() {
            return mUniqueUnsubscribes;
        }

        public void setUniqueOpens(long mUniqueOpens) {
            this.mUniqueOpens = mUniqueOpens;
        }

        public void setUniqueMobileOpens(long mUniqueMobileOpens) {
            this.mUniqueMobileOpens = mUniqueMobileOpens;
        }
        
        public void setUniqueMobileClicks(long mUniqueMobileClicks) {
            this.mUniqueMobileClicks = mUniqueMobileClicks;
        }
        
        public long getUniqueMobileOpens() {
            return mUniqueMobileOpens;
        }

        public long getUniqueMobileClicks() {
            return mUniqueMobileClicks;
        }
        
        /**
         * Percent of all recipients who opened; for example, 40 opens of 200 recipients give 20.0.
         * A zero recipient count gives 0 instead of a division error.
         */
        public double getOpensVsTotal() {
            return (mRecipientsCount == 0) ? 0 : (100.0 * mUniqueOpens / mRecipientsCount);
        }
        
        public double getOpensVsUnbounced() {
            return (mDeliveredCount == 0) ? 0 : (100.0 * mUniqueOpens / mDeliveredCount);
        }
        
        /**
         * Share of openers who opened on mobile; 30 mobile opens of 120 opens give 25.0, and zero
         * opens give 0.
         */
        public double getMobileOpensVsOpened() {
            return (mUniqueOpens == 0) ? 0 : (100.0 * mUniqueMobileOpens / mUniqueOpens);
        }
        
        public double getMobileClicksVsClicks() {
            return (mUniqueClicks == 0) ? 0 : (100.0 * mUniqueMobileClicks / mUniqueClicks);
        }
        
        public double getUnsubscribesVsUnbounced() {
            return (mDeliveredCount == 0) ? 0 : (100.0 * mUniqueUnsubscribes / mDeliveredCount);
        }

        /**
         * mExpectedOpenRate must be on the same 0–100 scale; 15 opens of 100 delivered give 15.0,
         * which is below an expected 20.0 and returns true.
         */
        public boolean isOpenRateUnexpected() {
            return getOpensVsUnbounced() < mExpectedOpenRate;
        }

        public double getClicksVsUnbounced() {
            return mDeliveredCount == 0 ? 0 : 100.0 * mUniqueClicks / mDeliveredCount;            
        }
        
        /**
         * Compares clicks to opens, not to deliveries, so the result can exceed 100 when clicks
         * outnumber opens.
         */
        public double getClicksVsOpened() {
            return mUniqueOpens == 0 ? 0 : 100.0 * mUniqueClicks / mUniqueOpens;
        }
        
        /**
         * Uses the delivered-based click rate; zero delivered gives 0, so any positive expected
         * rate then returns true.
         */
        public boolean isClickRateUnexpected() {
            return getClicksVsUnbounced() < mExpectedClickRate;
        }
        
        /**
         * These three methods only negate the flags set in the constructor.
         */
        public boolean isUnsubscribeCountNotApplicable() {
            return !mUnsubscribeCountingPossible;
        }
        
        public boolean isUniqueCountingImpossible() {
            return !mUniqueCountingPossible;
        }
        
        public boolean isMobileEventsImpossible() {
            return !mMobileEventsPossible;
        }

    }

}
