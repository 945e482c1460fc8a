/*
 * Holds the figures of one job in a system statistics report and derives the row keys by which the
 * report groups jobs: folder, hosted container and list, owner scope, period, hour of day, day of
 * week and hour of week. The constructor computes all derived values once. These include the
 * delivered count, the tracking flags and whether the user may drill down to subscriber details of
 * bounces, which needs a list container cache lookup. The row key methods then resolve display
 * names from the scope's shared job tree or the container cache at call time. Because of this, a
 * folder, container or list that has since disappeared still yields a key, only with fewer names.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.DataConverter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.res.LUIResources;

import java.text.NumberFormat;
import java.time.ZonedDateTime;
import java.util.TimeZone;
import java.util.Vector;

    /**
     * Trivial record containing information identifying a job, a folder, a container, and a job ID (including node ID)
     */
    public class ZStatisticsForJob implements SystemReportResult.ReportDetailEntry
    {
        public final String mFolderSeqNo;
        public final String mJobID;
        public final String mFullJobID;
        public final String mJobTitle;
        public final int mOwnerRef;
        public final long mSendTime;
        public final int mIntervalIndex;
        // float storage has less accuracy than double but probably still amply sufficient.
        public final float mSendTimeAsFractionOfInterval;
        public final long mRecipientsCount;
        public final boolean mAutomaticBounceHandling;
        public final boolean mTrackingEnabled;
        public final boolean mUniqueCountingSupported;
        public final long mBouncesCount;
        public final long mDeliveredCount;
        public final long mContainerSeqNo;
        public final long mListSeqNo;
        public final String mClassicListservListName;
        public final boolean mStandardPostToListservList;
        /**
         * This flag is not final because the constructor first sets it from hosting and send time,
         * and the rights check may then clear it.
         */
        private boolean mSubscriberDetailsForBouncesAvailable;

        public final boolean mReadyForReporting;
        /**
         * @param user required for creating the instance because the information if a drill-down to subscriber detail is possible has to be taken from the user's rights
         */
        public ZStatisticsForJob(
            User user,
            long lUntaggedContainerSeqNo, 
            long lUntaggedListSeqNo, 
            String folderSeqNo, 
            String classicListservlist, 
            boolean standardPostToListservlist, 
            String jobID, 
            String longJobID, 
            String jobTitle, 
            int ownerRef, 
            int intervalIndex, 
            long actualSendTime,
            long periodBegin,
            long periodEnd,
            long recipientsCount,
            boolean automaticBounceHandling,
            long bouncesCount,
            TrackingType trackingType,
            boolean readyForReporting
            ) throws InternalServerException
        {
            mReadyForReporting = readyForReporting;
            // This is float division, so a period whose end equals its begin yields an infinite or
            // NaN fraction instead of throwing.
            float periodLength = (periodEnd-periodBegin);
            mIntervalIndex = intervalIndex;
            // The integer part is the interval and the fraction is the position within it. For
            // example, index 3 with a period of 1000..2000 and a send time of 1250 gives 3.25.
            mSendTimeAsFractionOfInterval = mIntervalIndex + (actualSendTime - periodBegin)/periodLength;
            mFolderSeqNo = folderSeqNo;
            mJobID = jobID;
            mFullJobID = longJobID;
            mJobTitle = jobTitle;
            mOwnerRef= ownerRef;
            mSendTime = actualSendTime;
            mRecipientsCount = recipientsCount;
            mAutomaticBounceHandling = automaticBounceHandling;
            mBouncesCount = bouncesCount;
            // The result is not clamped. For example, 200 recipients and 5 bounces give 195, and
            // it goes negative if bounces exceed recipients.
            mDeliveredCount = recipientsCount - bouncesCount; 
            mContainerSeqNo = lUntaggedContainerSeqNo;
            mListSeqNo = lUntaggedListSeqNo;
            mClassicListservListName = classicListservlist;
            mStandardPostToListservList = standardPostToListservlist;
            // Any non-null tracking type counts as enabled, while unique counting also depends on
            // the tracking type's answer for this send time.
            mTrackingEnabled = trackingType!=null;
            mUniqueCountingSupported = trackingType!=null && trackingType.isUniqueEventCountSupported(mSendTime);
            // This applies to hosted jobs only, and only to send times accepted by the
            // DataConverter check; the block below may still clear the flag.
            mSubscriberDetailsForBouncesAvailable = isHosted() && DataConverter.isTimestampAfterUpgradeToBounceInfoInDeliveryStatsTable(mSendTime, true);
            if (mSubscriberDetailsForBouncesAvailable)
            {
                // The drill-down additionally requires the user's browse right on the list container
                if (user==null)
                {
                    mSubscriberDetailsForBouncesAvailable = false;
                }
                else
                {
                    // A null cache entry for the container also disables the drill-down.
                    ListContainer listContainer = LUIMain.getListContainerCache().getEntry(user, String.valueOf(mContainerSeqNo));
                    mSubscriberDetailsForBouncesAvailable = listContainer!=null && listContainer.hasRight(user, ListContainerCollaboration.Right.BROWSE);
                }
            }
        }

        @Override
        public int getOwnerRef()
        {
            return mOwnerRef;
        }

        @Override
        public SystemReportResult.RowKeyJobDetail createJobDetailRowKey(CacheScope scope)
        {
            return new SystemReportResult.RowKeyJobDetail(scope, this);
        }

        @Override
        public SystemReportResult.RowKeyJobFolder createJobFolderRowKey(CacheScope scope, LUIResources resources) throws InternalServerException
        {
            // The job tree is shared per scope, and the root folder gets a localized label instead
            // of a path.
            TreeViewTree jobTree = ScopeSharedTreeType.JOBS.get(scope);
            jobTree.getPathForNode(this.mFolderSeqNo);
            String sFolderPathForDisplay;
            if (jobTree.isRoot(this.mFolderSeqNo))
            {
                sFolderPathForDisplay = resources.getString("reports/jobSelectionSubset.msg.rootFolder");
            }
            else
            {
                try 
                {
                    // The path is HTML-encoded here, so the row key carries display-ready text.
                    sFolderPathForDisplay = Util.encodeHTMLString(jobTree.getPathToNode(this.mFolderSeqNo, false, null, resources));
                }
                catch (TreeViewTree.NodeNotFoundException e)
                {
                     // A folder that is not found in the tree falls back to its sequence number in
                     // brackets, e.g. "[17]".
                     sFolderPathForDisplay = "["+this.mFolderSeqNo+"]";
                }
            }
            return new SystemReportResult.RowKeyJobFolder(scope, this.mFolderSeqNo, sFolderPathForDisplay);
        }

        @Override
        public SystemReportResult.RowKeyHostedObject createHostedObjectRowKey(CacheScope scope) throws InternalServerException
        {
            // Non-hosted jobs fall through to a key with container and list set to -1 and no
            // names, keeping only the classic list name.
            if (this.isHosted())
            {
                ListContainer hostedContainer = LUIMain.getListContainerCache().getEntry(scope, String.valueOf(this.mContainerSeqNo));
                // The last constructor argument is true only when both container and list are
                // found and the container's membership area mode is not MULTIPLE.
                HostedListBase hostedList = hostedContainer==null ? null : hostedContainer.getHostedList(String.valueOf(this.mListSeqNo));
                // Container or list may no longer exist; the names are left out then.
                return
                    hostedList!=null
                    ? new SystemReportResult.RowKeyHostedObject(scope, this.mContainerSeqNo, this.mListSeqNo, hostedContainer.getmName(), hostedList.getmName(), this.mClassicListservListName, hostedContainer.getMembershipAreaMode()!=MembershipAreaMode.MULTIPLE)
                    : hostedContainer!=null
                     ? new SystemReportResult.RowKeyHostedObject(scope, this.mContainerSeqNo, this.mListSeqNo, hostedContainer.getmName(), null, this.mClassicListservListName, false)
                     : new SystemReportResult.RowKeyHostedObject(scope, this.mContainerSeqNo, this.mListSeqNo, null, null, this.mClassicListservListName, false);
            }
            return new SystemReportResult.RowKeyHostedObject(scope, -1, -1, null, null, this.mClassicListservListName, false);
        }

        @Override
        public SystemReportResult.RowKeyJobOwnerScope createOwnerScopeRowKey(CacheScope scope)
        {
            // The key uses nothing from the job, so every job in one scope maps to the same
            // owner-scope key.
            return new SystemReportResult.RowKeyJobOwnerScope(scope);
        }

        @Override
        public SystemReportResult.RowKeyPeriod createPeriodRowKey(long periodBegin, long periodEnd, int intervalIndex, TimeZone timezone, ReportResultPeriod.AggregationType aggregationType)
        {
            ZonedDateTime periodBeginCal = CalendarUtil.createZonedDateTime(periodBegin, timezone);
            // One minute is subtracted so the displayed end stays inside the period; a period
            // ending at midnight shows 23:59 of the day before. Only the arguments are used, not
            // this job.
            ZonedDateTime periodEndCal = CalendarUtil.createZonedDateTime(periodEnd, timezone).minusMinutes(1);
            return new SystemReportResult.RowKeyPeriod(intervalIndex, periodBeginCal, periodEndCal, aggregationType);
        }

        public SystemReportResult.RowKeyHourOfDay createHourOfDayRowKey(TimeZone timezone)
        {
            // The send time is converted into the given time zone first, so the hour is local to
            // that zone.
            ZonedDateTime sendTime = CalendarUtil.createZonedDateTime(this.mSendTime, timezone);
            return new SystemReportResult.RowKeyHourOfDay(sendTime.getHour());
        }

        public SystemReportResult.RowKeyDayOfWeek createDayOfWeekRowKey(boolean weekStartsSunday, TimeZone timezone)
        {
            ZonedDateTime sendTime = CalendarUtil.createZonedDateTime(this.mSendTime, timezone);
            // weekStartsSunday is passed on to the key, which decides where the week begins.
            return new SystemReportResult.RowKeyDayOfWeek(sendTime.getDayOfWeek(), weekStartsSunday);
        }

        public SystemReportResult.RowKeyHourOfWeek createHourOfWeekRowKey(boolean weekStartsSunday, TimeZone timezone)
        {
            ZonedDateTime sendTime = CalendarUtil.createZonedDateTime(this.mSendTime, timezone);
            // Combines weekday and local hour of the send time, both taken in the given time zone.
            return new SystemReportResult.RowKeyHourOfWeek(sendTime.getDayOfWeek(), weekStartsSunday, sendTime.getHour());
        }

        public boolean isHosted()
        {
            // Non-hosted jobs carry -1 as container sequence number, matching the -1 used for them
            // in createHostedObjectRowKey.
            return this.mContainerSeqNo > -1;
        }

        public boolean isSubscriberDetailsForBouncesAvailable()
        {
            return mSubscriberDetailsForBouncesAvailable;
        }

        
        public double getBounceRate()
        {
            // This is a percentage, not a fraction: 5 bounces of 200 recipients give 2.5, and zero
            // recipients give 0 instead of dividing by zero.
            return (mRecipientsCount==0
                ? 0
                : 100*((double)mBouncesCount)/mRecipientsCount);
        }
        

        public Vector<JobStatisticsClickDetailsDataSource> getTrackingStatisticsDataSources(NumberFormat trackingEventFormat, NumberFormat percentFormat)
        {
            // A new vector is built on each call, holding opens, clicks and unsubscribes in that
            // order, all sharing the two given formats.
            Vector<JobStatisticsClickDetailsDataSource> es = new Vector<JobStatisticsClickDetailsDataSource>();

            es.add(new OpensVsUnbouncedClickDetailsDataSource(trackingEventFormat, percentFormat));
            es.add(new ClicksVsUnbouncedClickDetailsDataSource(trackingEventFormat, percentFormat));
            es.add(new UnsubscribesVsUnbouncedClickDetailsDataSource(trackingEventFormat, percentFormat));

            return es;
        }

    }
