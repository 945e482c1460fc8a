/*
 * Builds a subscriber filter condition that matches recipients by whether their deliveries
 * bounced, either for one job or across all deliveries to a list container.
 * addConditionNodesToTree queries the delivery statistics table for subscriber sequence numbers in
 * ascending order, wraps the open result set in an EQUAL node whose left side is boolean true, and
 * adds it under parentRef in the caller's tree. The statement and result set stay open after the
 * call and are released only by the cleanup callback it registers, so the caller must run those
 * callbacks once the tree is processed. getDescription renders the same settings as localized
 * text.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.UpdateBounceInfoAction;
import com.mitevik.lui.db.tables.BounceStatisticsTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.hosted.model.HostedRecipientConditionScanSeqNosInResultSetOperand;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBooleanOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.ResourceBundle;

public class SubscribersFilterConditionBouncedOrUnbounced extends SubscribersFilterConditionJobDeliveryRelated {

    private static final long serialVersionUID = 2910378655138540232L;

    public SubscribersFilterConditionBouncedOrUnbounced(
        int listContainerSeqNo,
        int listSeqNo,
        String jobID,
        Integer contentVariantRef,
        String jobTitle,
        long conditionSeqNo,
        int recentPastDaysToConsider,
        Activity activity
    ) {
        super(
            listContainerSeqNo,
            listSeqNo,
            jobID,
            contentVariantRef,
            conditionSeqNo,
            recentPastDaysToConsider,
            jobTitle,
            activity
        );
    }

    /**
     * Builds a fresh instance instead of calling super.clone(); every field is carried over except
     * the list sequence number, which is set to -1.
     */
    @SuppressWarnings( "CloneDoesntCallSuperClone" )
    @Override
    public SubscribersFilterConditionBouncedOrUnbounced clone() {
        return new SubscribersFilterConditionBouncedOrUnbounced(
            this.mListContainerSeqNo,
            -1,
            this.mJobID,
            this.mContentVariantRef,
            this.getJobTitle(),
            this.mConditionSeqNo,
            this.mRecentPastDaysToConsider,
            this.mActivity
        );
    }

    @Override
    public LeafThroughListSystemColumn getLeafThroughListSystemColumn() {
        // Fixed for this condition, so getConditionIntro always builds its resource key from
        // SEQ_NO.
        return LeafThroughListSystemColumn.SEQ_NO;
    }

    @Override
    public String getConditionIntro(
        ZUserColumnsInfo targetHostedObjectColumnDefs,
        ResourceBundle subscribersListFilterResourceBundle,
        HostedObjectBase currentHostedObject
    ) {

        boolean filterTargetIsHostedListObject = currentHostedObject instanceof HostedListBase;
        LeafThroughListSystemColumn leafThroughListSystemColumn = this.getLeafThroughListSystemColumn();

        // The key suffix is the column's string form, and the prefix depends only on whether the
        // current hosted object is a HostedListBase; a missing key throws MissingResourceException
        // from the bundle.
        String conditionIntro = subscribersListFilterResourceBundle.getString(
            filterTargetIsHostedListObject
                ? "hosted/subscribersList.label.filterOnColumn.hostedList." + leafThroughListSystemColumn
                : "hosted/subscribersList.label.filterOnColumn.dataset." + leafThroughListSystemColumn
        );

        return conditionIntro;
    }

    @Override
    public boolean isParameterSupported() {
        return false;
    }

    public boolean isRefSelectionPossible() {
        return false;
    }

    @Override
    public boolean isTimeZoneRelevant() {
        return false;
    }

    @Override
    public long getConditionSeqNo() {
        return this.mConditionSeqNo;
    }

    /**
     * Intentionally empty: the condition reads delivery statistics directly when the tree is
     * built, so it declares the follow-up-job exceptions but never throws them.
     */
    @Override
    public void verifyAndPrepareForDelivery(
        Connection conn,
        boolean dynamicDataset
    ) throws InternalServerException,
        UrlRefNotFoundInSourceOfFollowUpJobException,
        SourceOfFollowUpJobWasDeletedException,
        SourceOfFollowUpJobYetUndeliveredException,
        SourceOfFollowUpJobNotPersonallyTrackedException,
        TrackedLinkNotFoundInSourceOfFollowUpJobException,
        SourceOfFollowUpJobNotSentToSameDatasetException {

        // no need for any preparation
    }

    @Override
    public void addConditionNodesToTree(
        HostedRecipientConditionTree tree,
        String parentRef,
        ZUserColumnsInfo columnsInfo,
        String tableName,
        boolean adHoc,
        Connection conn,
        Collection<CleanupAfterProcessingCallback> cleanupCallbacks,
        long referencePointForBounceInfoUpdate
    ) throws TreeViewTree.NodeNotFoundException,
        TreeViewNode.AddChildNotSupportedException,
        TreeViewNode.ChildInvalidInParentException,
        InternalServerException {

        // Without a connection the query cannot run, and without a callback collection the
        // statement could never be closed, so no node is added in either case.
        if( conn == null || cleanupCallbacks == null ) {
            return;
        }

        // Current time; the bounds on send time are measured back from here.
        long oldestEventTimeMillis = System.currentTimeMillis();
        // -1 means no upper bound on send time; it stays -1 unless the job is found, a reference
        // point is given and the schedule repeats in EXTENDED mode.
        long recentPastBaseMillis = -1;

        if( this.mJobID != null ) {

            MailJob mailJob = LUIMain.getJobCache().getJob(this.mJobID);

            if( mailJob != null ) {

                try {
                    // Called before the query is built. An ActionException is swallowed so the
                    // filter is still built from whatever statistics are already stored.
                    UpdateBounceInfoAction.updateBounceInfo( mailJob, mailJob.getmOwner(), null );

                } catch (ActionException ae) {

                    // エラーだろうが無視
                }

                ScheduleInfo scheduleInfo = mailJob.getmScheduleInfo();

                // A reference point of -1 or below turns this bound off, and so does any repeat
                // type other than EXTENDED.
                if(
                    referencePointForBounceInfoUpdate > -1
                        &&
                    scheduleInfo != null
                    && scheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED
                ) {

                    Date sendDate = mailJob.getmSendDate();

                    // For example, a reference point of 1000000 and a send date of 400000 give
                    // 600000, so the query later requires SEND_TIME below now minus 600000.
                    if( sendDate != null ) {

                        // offset of the reference point from the job's send date
                        recentPastBaseMillis = referencePointForBounceInfoUpdate - sendDate.getTime();
                    }
                }

            }
        }

        StringBuilder whereClause = new StringBuilder();

        if( this.mJobID != null ) {

            whereClause.append( JobDeliveryStatsTable.Col.JOB_ID ).append( "=?" );

            // mContentVariantRef is unboxed here, so in the job branch it must be non-null; values
            // of -1 or below mean no variant restriction.
            if( this.mContentVariantRef.intValue() > -1 ) {

                // The variant and the upper send-time bound are written into the SQL as literals
                // rather than placeholders, so the bound parameters stay at positions 1, 2 and
                // optionally 3 in both branches.
                whereClause.append(" and " ).append(
                    JobDeliveryStatsTable.Col.CONTENT_VARIANT_REF
                ).append(
                    "=" ).append(
                    this.mContentVariantRef
                );
            }

            if( recentPastBaseMillis > -1 ) {

                whereClause.append(" and " ).append(
                    JobDeliveryStatsTable.Col.SEND_TIME
                ).append(
                    "<" ).append(
                    oldestEventTimeMillis - recentPastBaseMillis
                );
            }
        } else {

            // Without a job, rows are matched by container sequence number, bound as parameter 1.
            whereClause.append(
                JobDeliveryStatsTable.Col.CONTAINER_SEQ_NO ).append( "=?"
            );
        }

        // Appended in both branches so that the bounce flag is always parameter 2.
        whereClause.append(" and " ).append( BounceStatisticsTable.Col.BOUNCED ).append( "=?" );

        // A day limit keeps only deliveries sent in the recent past, e.g. 7 days give
        // SEND_TIME>now-604800000, bound as parameter 3.
        if( this.mRecentPastDaysToConsider > -1 ) {

            whereClause.append(" and " ).append(
                JobDeliveryStatsTable.Col.SEND_TIME
            ).append( ">?" );
        }

        String sqlNeedle =
            "select " + JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO +
                " from " + JobDeliveryStatsTable.name() +
                " where " + whereClause;

        try {
            // Sorting by subscriber sequence number gives the operand an ordered stream of numbers
            // to scan.
            PreparedStatement stmt = conn.prepareStatement(
                sqlNeedle +
                    " order by " + JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO
            );

            ResultSet subscribersSeqNosFromBounceStats;

            try {
                if( this.mJobID != null ) {

                    stmt.setString( 1, this.mJobID );
                    // With a job, BOUNCED matches true for the BOUNCED activity and false for any
                    // other activity.
                    stmt.setBoolean( 2, this.mActivity == Activity.BOUNCED );
                } else {

                    stmt.setInt( 1, this.mListContainerSeqNo );
                    // Without a job, BOUNCED is bound to true for every activity; the UNBOUNCED
                    // case is told apart only by the flag passed to the right-hand operand below.
                    stmt.setBoolean( 2, true );
                }

                if( this.mRecentPastDaysToConsider > -1 ) {

                    // The long literal keeps the product in long arithmetic; 30 days give
                    // 2592000000 ms, which would overflow an int.
                    stmt.setLong( 3, oldestEventTimeMillis - this.mRecentPastDaysToConsider * 86400000L );
                }

                subscribersSeqNosFromBounceStats = stmt.executeQuery();

            } catch (SQLException e) {

                // If binding or executing fails, no cleanup callback has been registered yet, so
                // the statement is closed here and any close failure is attached to the original
                // exception as suppressed.
                try {
                    stmt.close();

                } catch (SQLException ce) {
                    e.addSuppressed( ce );
                }

                throw e;
            }

            // The node compares boolean true on the left with the scanned sequence numbers on the
            // right.
            HostedRecipientConditionNode treeNode = new HostedRecipientConditionNode( columnsInfo.mUserColumns );

            treeNode.setmOperator(
                HostedRecipientConditionNode.OperatorType.EQUAL
            );

            HostedRecipientConditionBooleanOperand leftHandOperand = new HostedRecipientConditionBooleanOperand();

            leftHandOperand.setmBooleanValue(true);
            treeNode.setmLeftHandOperand(leftHandOperand );

            // The label combines the class name with the tree's current size, e.g.
            // "SubscribersFilterConditionBouncedOrUnbounced:4". The third argument is true only
            // for the jobless UNBOUNCED case.
            HostedRecipientConditionScanSeqNosInResultSetOperand rightHandOperand =
                new HostedRecipientConditionScanSeqNosInResultSetOperand(
                    subscribersSeqNosFromBounceStats,
                    this.getClass().getSimpleName() + ":" + tree.getSize(),
                    ( this.mJobID == null && this.mActivity == Activity.UNBOUNCED )
            );

            // This callback owns the statement and result set from here on; each step swallows its
            // own exception so the statement is still closed if the operand cleanup fails.
            cleanupCallbacks.add( new CleanupAfterProcessingCallback() {

                @Override
                public void callback() throws SQLException {

                    try {
                        rightHandOperand.cleanup();

                    } catch (Exception e) {
                        // ignore
                    }

                    try {
                        stmt.close();

                    } catch (Exception e) {
                        // ignore
                    }

                }
            });

            treeNode.setmRightHandOperand(rightHandOperand);

            // The node is added last, after its callback is registered, so it is never in the tree
            // without a way to release its result set.
            tree.createNode( parentRef, treeNode );

        } catch (SQLException e) {
            // Any SQLException, including one rethrown from the binding block above, reaches the
            // caller as an InternalServerException.
            throw new InternalServerException(
                "Unable to prepare additional query for bounce activity filtering",
                e );
        }

    }

    @Override
    public String getDescription(
        String query_n_description,
        ResourceBundle subscribersListFilterResourceBundle,
        CacheScope cacheScope,
        SubscribersFilterCreateType createType,
        SubscribersFilterConditionGroup.DescriptionType descriptionType,
        HostedObjectBase currentHostedObject,
        boolean inFunctionScannerParameter,
        String functionScannerLabel_n_paren
    ) throws InternalServerException {

        // An empty prefix adds nothing; otherwise it is followed by ": ", e.g. "Query 2" gives
        // "Query 2: ".
        String query_n = query_n_description.isEmpty()
            ? ""
            : query_n_description + ": "
        ;

        // /////////////
        // CONDITION BASE
        // /////////////

        String queryBase = subscribersListFilterResourceBundle.getString(
            this.mActivity == Activity.BOUNCED
                ? "hosted/subscribersList.msg.bounced"
                : "hosted/subscribersList.msg.unbounced"
        );

        if( this.mJobID == null ) {

            // Without a job, UNBOUNCED is worded as covering all jobs and BOUNCED as covering any
            // job.
            String conditionDescription =
                queryBase + " " + subscribersListFilterResourceBundle.getString(
                    this.mActivity == Activity.UNBOUNCED
                        ? "hosted/subscribersList.msg.activityFilterAllJobsToDatasetOrLists"
                        : "hosted/subscribersList.msg.activityFilterAnyJobToDatasetOrLists");

            if( this.mRecentPastDaysToConsider > -1 ) {

                // In this branch, the choice between the no-activity and the events-triggered
                // wording follows the activity's mIgnoreTypeActivity flag.
                conditionDescription +=
                    ". " +
                    Util.format(
                        subscribersListFilterResourceBundle,
                        this.mActivity.mIgnoreTypeActivity
                            ? "hosted/subscribersList.msg.noActivityInTheLastNDays"
                            : "hosted/subscribersList.msg.eventsTriggeredInTheLastNDays",
                        new Object[]{ Integer.valueOf( this.mRecentPastDaysToConsider ) }
                    );
            }

            return
                query_n +
                conditionDescription
            ;
        }

        // A null result is reported only at the detailed level, as the "deleted" marker below.
        MailJob job = LUIMain.getJobCache().getJob(this.mJobID);

        // /////////////
        // JOB IN QUESTION
        // /////////////

        String jobTitle;

        // The short detail level shows only the raw job ID; other levels show the title followed
        // by the ID, e.g. "Newsletter (J1)".
        if( descriptionType.mDetailLevel == SubscribersFilterConditionGroup.DetailLevel.SHORT ){

            jobTitle = this.mJobID;

        } else {

            jobTitle = this.getJobTitle();

            jobTitle += " (" + this.mJobID + ")";

            if( job == null ) {

                jobTitle += " [" +
                    subscribersListFilterResourceBundle.getString( "hosted/subscribersList.msg.deleted" ) +
                    "]";
            }
        }

        String conditionDescription =
            queryBase +
                " " +
                com.mitevik.lib.util.Util.format(
                    subscribersListFilterResourceBundle, "hosted/subscribersList.msg.activityFilterThisJob",
                    new Object[]{ jobTitle }
                )
        ;

        String arbDateDescription = "";

        if( this.mRecentPastDaysToConsider > -1 ) {

            // In the job branch, the wording is chosen by comparing the activity with UNBOUNCED,
            // not by mIgnoreTypeActivity.
            arbDateDescription +=
                ". " +
                Util.format(
                    subscribersListFilterResourceBundle,
                    this.mActivity == Activity.UNBOUNCED
                        ? "hosted/subscribersList.msg.noActivityInTheLastNDays"
                        : "hosted/subscribersList.msg.eventsTriggeredInTheLastNDays",
                    new Object[]{ Integer.valueOf( this.mRecentPastDaysToConsider ) }
                );
        }

        // The separating space is always added, so without a day limit the text ends in a trailing
        // space.
        return query_n + conditionDescription + " " + arbDateDescription;
    }

}
