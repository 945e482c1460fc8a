/*
 * Builds the condition tree that a hosted-list subscribers filter evaluates for each recipient,
 * along with the data that tree depends on. The constructor reads the source's condition tree and
 * full subscribers filter and picks one of three paths. If the filter has conditions, those are
 * added to the source's tree. If it has none but the job is an extended-repeat follow-up of a
 * source job, a cloned tree gets a delivery-delay node built from delivery statistics. Otherwise a
 * clone of the source tree is used. When the source carries source-job info, the URL and
 * sharing-media refs of that job are also loaded from the main database. HLL-based list sources
 * can get an extra NOMAIL node. Queries left open on the separate connection are closed by
 * callbacks placed in the caller's cookies collection, so the caller must run those callbacks
 * after processing.
 */
package com.mitevik.lui.recipients.model;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobSocialMediaApplicationsMapTable;
import com.mitevik.lui.db.tables.JobURLMapTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.hosted.model.HostedRecipientConditionScanSeqNosInResultSetOperand;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.hosted.model.it030.ZUserColumnsInfo;
import com.mitevik.lui.model.it019.AutoRepeatIntervalUnitType;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.SendableHostedRecipient;
import com.mitevik.lui.servlet.TimeZoneUtil;
import com.mitevik.lui.targetGroups.model.it019.HostedListservListNOMAILOptionValueOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBooleanOperand;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionNode;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionSourceJobInfo;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTree;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.temporal.WeekFields;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;
import java.util.TreeSet;

/**
 * Base class for hosted object (lists) subscribers filter.
 */
public abstract class HostedObjectSubscribersFilter implements RejectedRecipientsAwareFilter<SendableHostedRecipient> {

    // condition tree evaluated for each recipient
    protected HostedRecipientConditionTree mConditionTree;
    // base user
    protected User mUser;
    // user columns
    protected UserColumns mColumns;

    /**
     * Derived in the constructor from the user's preferences, with the JVM default locale passed
     * to TimeZoneUtil.getWeekFields.
     */
    protected WeekFields mWeekFields;

    // recipients source based source job info
    protected HostedRecipientConditionSourceJobInfo mSourceJobInfo;
    // recipients source based URLs refs tracked in the resend source job
    protected long[] mURLsInSourceJob;
    // recipients source based sharing media refs tracked in the resend source job
    protected long[] mSharingMediaRefsInSourceJob;
    // separate non-streaming connection used for additional queries
    protected Connection mSeparateNonStreamingConnection;

    /**
     * Supplies the base condition tree, the full subscribers filter, user-column info, the list
     * container seq no and the hosted object used by the constructor.
     */
    protected HostedObjectRecipientsSource mSource;

    /**
     * Adds a second placeholder and relies on the alias "jobs" used in URLS_IN_JOB_SQL, so it only
     * works appended to that query.
     */
    public static final String CONTENT_VARIANT_CONDITION =
        " and jobs." + JobsTable.Col.CONTENT_VARIANT_REF + " = ?";

    /**
     * Joins the job-URL map to the jobs table on the job ref and filters by the string job ID
     * bound as parameter 1.
     */
    private static final String URLS_IN_JOB_SQL;
    static {
        // Rows are URL refs; the same ref can come back more than once, and the constructor
        // collapses duplicates.
        String sql = "select jobmap." + JobURLMapTable.Col.URL_REF
                + " from " + JobURLMapTable.name() + " jobmap"
                + ", " + JobsTable.name() + " jobs"
                + " where jobmap." + JobURLMapTable.Col.JOB_REF + " = jobs." + JobsTable.Col.REF
                + " and jobs." + JobsTable.Col.JOB_ID + " = ?";
        URLS_IN_JOB_SQL = sql;
    }

    /**
     * Unlike the URL query, this one is never narrowed by content variant; its only parameter is
     * the job ID.
     */
    private static final String SHARING_REFS_IN_JOB_SQL;
    static {
        SHARING_REFS_IN_JOB_SQL =
            "select " + JobSocialMediaApplicationsMapTable.Col.MEDIA_APPLICATION_REF
            + " from " + JobSocialMediaApplicationsMapTable.name()
            + " where " + JobSocialMediaApplicationsMapTable.Col.JOB_ID + " = ?";
    }

    /**
     * Half the duration of the chrono unit tied to the HOURS interval type; if that unit is one
     * hour, this is 1,800,000 ms, widening the send-time cutoff in the delay query.
     */
    public final static long EXTENDED_FOLLOW_UP_DELAY_GRACE_PERIOD =
        AutoRepeatIntervalUnitType.HOURS.mChronoUnit.getDuration().toMillis() / 2L;

    /**
     * Loads source-job refs when present, then chooses how mConditionTree is built from the filter
     * group, the job's repeat type and the source job, and finally may append a NOMAIL node.
     */
    protected HostedObjectSubscribersFilter(
        HostedObjectRecipientsSource source,
        UserColumns columns,
        User user,
        Connection separateNonStreamingConnection,
        MailJob job,
        Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cookies,
        ZTimeZoneSettings timeZoneSettings,
        boolean includeNoMailCondition,
        boolean alwaysInitializeEmptyConditionTree)
    throws SQLException, InternalServerException, JobResponseRecipients.OriginalJobDeletedException, HostedListBase.ListNotFoundException, ListContainer.DatasetNotFoundException, SubscriberListSegment.SegmentNoLongerAvailableException {
        mColumns = columns;
        mUser = user;
        // Takes the week definition from the user's preferences, with the JVM default locale
        // passed as well.
        mWeekFields = TimeZoneUtil.getWeekFields(PreferencesUser.getPreferences(mUser), Locale.getDefault());
        mSource = source;
        final HostedRecipientConditionTree currentsourceConditionTree = mSource.getConditionTree();
        // With no source tree there is no source-job info, and the ref arrays below stay null.
        mSourceJobInfo = currentsourceConditionTree == null ? null : currentsourceConditionTree.getmSourceJobInfo();
        mSeparateNonStreamingConnection = separateNonStreamingConnection;
        if (mSourceJobInfo != null) {
            final int contentVariantRef = mSourceJobInfo.getContentVariantRef();
            // The main connection is opened only for the two ref queries and closed by
            // try-with-resources before any tree work begins.
            try (final Connection conn = LUIMain.getMainDBConnection()) {
                try (
                    final PreparedStatement urlsInSourceJobStatement =
                        (
                            conn.prepareStatement(
                                contentVariantRef == -1
                                ?
                                URLS_IN_JOB_SQL
                                :
                                URLS_IN_JOB_SQL + CONTENT_VARIANT_CONDITION
                            )
                        );
                ) {
                    urlsInSourceJobStatement.setString(1, mSourceJobInfo.getmSourceJobID());
                    if (contentVariantRef > -1) {
                        urlsInSourceJobStatement.setInt(2, contentVariantRef);
                    }
                    ResultSet urlsInSourceJobResult = urlsInSourceJobStatement.executeQuery();
                    //cleanup is done by the statement
                    final TreeSet<Integer> urlRefs = new TreeSet<Integer>();
                    while (urlsInSourceJobResult.next()) {
                        urlRefs.add(urlsInSourceJobResult.getInt(1));
                    }
                    // Sized from the distinct count; a job with no mapped URLs gives an empty
                    // array, not null.
                    mURLsInSourceJob = new long[urlRefs.size()];
                    int idx = 0;
                    for (int r : urlRefs) {
                        mURLsInSourceJob[idx++] = r;
                    }
                }
                try (final PreparedStatement sharingRefsInSourceJobStatement = conn.prepareStatement(SHARING_REFS_IN_JOB_SQL)) {
                    sharingRefsInSourceJobStatement.setString(1, mSourceJobInfo.getmSourceJobID());
                    ResultSet sharingRefsInSourceJobResult = sharingRefsInSourceJobStatement.executeQuery();
                    //cleanup is done by the statement
                    final TreeSet<Integer> sharingRefs = new TreeSet<Integer>();
                    while (sharingRefsInSourceJobResult.next()) {
                        sharingRefs.add(sharingRefsInSourceJobResult.getInt(1));
                    }
                    // Filled the same way as the URL array: distinct refs, ascending, empty when
                    // the job has none.
                    mSharingMediaRefsInSourceJob = new long[sharingRefs.size()];
                    int sharingRefIdx = 0;
                    for (int r : sharingRefs) {
                        mSharingMediaRefsInSourceJob[sharingRefIdx++] =r;
                    }
                }
            }
        }

        // Time-zone settings are applied to this group only when given; otherwise the group keeps
        // its own.
        SubscribersFilterConditionGroup conditionGroup = mSource.getFullSubscribersFilter();
        if (timeZoneSettings != null) {
            conditionGroup.setTimeZoneSettings(timeZoneSettings);
        }
        // Stays -1 unless the job exists, uses the EXTENDED repeat type and has a send date; only
        // then can the delay branch below run.
        long sendDateTime = -1;
        if (job != null) {
            ScheduleInfo scheduleInfo = job.getmScheduleInfo();
            if (scheduleInfo != null && scheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED) {
                Date sendDate = job.getmSendDate();
                sendDateTime = sendDate == null ? -1 : sendDate.getTime();
            }
        }
        // Three cases: the filter has conditions; it has none but there is source-job info and an
        // extended send time; or neither.
        if (!conditionGroup.isEmpty()) {
            // Called before the source tree is read on the next line; in this branch the hook runs
            // whatever the flag says.
            prepareEmptyConditionTree(alwaysInitializeEmptyConditionTree);
            // No clone() is taken here, unlike the other two branches; condition nodes are added
            // to the object the source returns.
            HostedRecipientConditionTree conditionTree = mSource.getConditionTree();
            Date sendDate = job == null ? null : job.getmSendDate();
            // Unlike sendDateTime, this uses the job's send date whatever its repeat type, with -1
            // when there is no job or date.
            long sendDateTimeMillis = sendDate == null ? -1 : sendDate.getTime();
            // A group can be non-empty overall yet empty for the source's user columns; then no
            // nodes are added, but the tree is still assigned.
            if (!conditionGroup.isEmpty(mSource.getUserColumnsInfo())) {
                conditionGroup.prepareBaseSegmentLiveCondition(mSource.getHostedObject(mUser));
                conditionGroup.addConditionNodesToTree(conditionTree, mSeparateNonStreamingConnection, cookies, sendDateTimeMillis);
            }
            mConditionTree = conditionTree;
        }
        else if (mSourceJobInfo != null && sendDateTime > -1) {
            // The clone keeps the delay node out of the source's own tree.
            mConditionTree = (HostedRecipientConditionTree) mSource.getConditionTree().clone();
            String sourceJobID = mSourceJobInfo.getmSourceJobID();
            // A null source job ID skips the cache lookup, and then no delay node is added.
            MailJob sourceJob = sourceJobID == null ? null : LUIMain.getJobCache().getJob(sourceJobID);
            if (sourceJob != null) {
                ScheduleInfo sourceScheduleInfo = sourceJob.getmScheduleInfo();
                if (sourceScheduleInfo != null && sourceScheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED) {
                    Date sourceSendDate = sourceJob.getmSendDate();
                    if (sourceSendDate != null) {
                        // Delay between the two sends, e.g. a source sent at T and a follow-up
                        // scheduled at T plus two days give 172,800,000 ms.
                        long sendDateTimeMillis = sendDateTime - sourceSendDate.getTime();
                        try {
                            addConditionNodesForAutoExtendDeliveryDelay(
                                mConditionTree,
                                mConditionTree.getUserConditionParentSeqNo(),
                                mSource.getUserColumnsInfo(),
                                Integer.parseInt(mSource.getListContainerSeqNo()),
                                sourceJobID,
                                sendDateTimeMillis,
                                mSeparateNonStreamingConnection,
                                cookies
                            );
                        }
                        catch(TreeViewTree.NodeNotFoundException | TreeViewNode.AddChildNotSupportedException | TreeViewNode.ChildInvalidInParentException e) {
                            // Tree-building failures are wrapped so that callers see only the
                            // constructor's declared exceptions.
                            throw new InternalServerException("Unable to create condition tree for subscribers filter", e);
                        }
                    }
                }
            }
        }
        else {
            // A source without a tree gets the empty one, which every subscriber passes.
            if (alwaysInitializeEmptyConditionTree || mSource.getConditionTree() == null) {
                // The hook runs when the flag demands it or the source has no tree, so the clone
                // below has a tree to copy.
                prepareEmptyConditionTree(alwaysInitializeEmptyConditionTree);
            }
            mConditionTree = (HostedRecipientConditionTree) mSource.getConditionTree().clone();
        }
        // The NOMAIL node is added only when both hold: the source is an HLL-based list source and
        // the caller asked for it.
        if (
            //filter is HLL based
            mSource instanceof HostedRecipientListSource && ((HostedRecipientListSource) mSource).isHLLBased()
            &&
            //compose no mail condition
            includeNoMailCondition
        ) {
            // extend condition tree for no mail condition.
            if (mConditionTree == null) {
                // fall back to a copy of the source condition tree
                mConditionTree = (HostedRecipientConditionTree) mSource.getConditionTree().clone();
            }
            try {
                // The node is created in the tree under the user-condition parent first, then its
                // operands and operator are filled in.
                HostedRecipientConditionNode noMailConditionNode = new HostedRecipientConditionNode(mSource.getUserColumnsInfo().mUserColumns);
                mConditionTree.createNode(mConditionTree.getUserConditionParentSeqNo(), noMailConditionNode);
                // Compares the list's NOMAIL option value with a false boolean operand using
                // EQUAL.
                noMailConditionNode.setmLeftHandOperand(new HostedListservListNOMAILOptionValueOperand());
                noMailConditionNode.setmOperator(HostedRecipientConditionNode.OperatorType.EQUAL);
                HostedRecipientConditionBooleanOperand falseOperand = new HostedRecipientConditionBooleanOperand();
                falseOperand.setmBooleanValue(false);
                noMailConditionNode.setmRightHandOperand(falseOperand);
            }
            catch(TreeViewTree.NodeNotFoundException | TreeViewNode.AddChildNotSupportedException | TreeViewNode.ChildInvalidInParentException e) {
                throw new InternalServerException("Unable to create condition tree for subscribers filter", e);
            }
        }
    }

    /**
     * Adds a node that compares constant true with an operand scanning subscriber seq nos of the
     * source job sent before a cutoff in the given container; the result set stays open after
     * return.
     */
    public static void addConditionNodesForAutoExtendDeliveryDelay(
        HostedRecipientConditionTree conditionTree, String parentSeqNo,
        ZUserColumnsInfo userColumnsInfo, int listSeqNo,
        String sourceJobID, long sendDateTimeMillis, Connection separateNonStreamingConnection,
        Collection<SubscribersFilterCondition.CleanupAfterProcessingCallback> cookies
    ) throws TreeViewTree.NodeNotFoundException, TreeViewNode.AddChildNotSupportedException, TreeViewNode.ChildInvalidInParentException, InternalServerException {
        // Returns silently, adding no node, because the open result set needs both a connection
        // and a place to register its cleanup.
        if (separateNonStreamingConnection == null || cookies == null) {
            // nothing is added without a connection and a cleanup collection
            return;
        }
        try {
            // Seq nos are distinct and ordered ascending, the order in which the scanning operand
            // receives them.
            final PreparedStatement p = separateNonStreamingConnection.prepareStatement(
                "select distinct d." + JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO
                    + " from " + JobDeliveryStatsTable.name() + " d "
                    + "where d." + JobDeliveryStatsTable.Col.JOB_ID + "=? "
                    + "and d." + JobDeliveryStatsTable.Col.SEND_TIME + "<? "
                    + "and d." + JobDeliveryStatsTable.Col.CONTAINER_SEQ_NO + "=? "
                    + "order by d." + JobDeliveryStatsTable.Col.SUBSCRIBER_SEQ_NO
            );
            final ResultSet r;
            try {
                // Three parameters: job ID, send-time cutoff, container seq no; the last uses the
                // index without incrementing.
                int statementParameterIndex = 1;
                long currentMillis = System.currentTimeMillis();
                p.setString(statementParameterIndex++, sourceJobID);
                // Cutoff equals now minus the delay plus the grace period; with a two-day delay
                // and a 30-minute grace, only sends made at least 47.5 hours ago match.
                p.setLong(statementParameterIndex++, currentMillis - sendDateTimeMillis + HostedObjectSubscribersFilter.EXTENDED_FOLLOW_UP_DELAY_GRACE_PERIOD);
                // restrict to the given list container
                p.setInt(statementParameterIndex, listSeqNo);
                r = p.executeQuery();
            }
            catch(SQLException sqle) {
                try {
                    p.close();
                }
                catch(Exception ignored) {/* do nothing */}
                throw sqle;
            }
            final HostedRecipientConditionNode delayConditionNode = new HostedRecipientConditionNode(userColumnsInfo.mUserColumns);
            delayConditionNode.setmOperator(HostedRecipientConditionNode.OperatorType.EQUAL);
            HostedRecipientConditionBooleanOperand trueOperand = new HostedRecipientConditionBooleanOperand();
            trueOperand.setmBooleanValue(true);
            delayConditionNode.setmLeftHandOperand(trueOperand);
            final HostedRecipientConditionScanSeqNosInResultSetOperand rightHostOperand =
                new HostedRecipientConditionScanSeqNosInResultSetOperand(r, HostedObjectSubscribersFilter.class.getSimpleName() + ":" + conditionTree.getSize(),
                false);
            // Cleans up the operand before closing the statement, and swallows errors from each so
            // a failure in one still lets the other run.
            cookies.add(() -> {
                try {
                    rightHostOperand.cleanup();
                }
                catch(Exception ignored) {/* do nothing */}
                try {
                    p.close();
                }
                catch(Exception ignored) {/* do nothing */}
            });
            delayConditionNode.setmRightHandOperand(rightHostOperand);
            // Added only after the cookie is registered, so the open statement is always released
            // by the caller's cleanup pass.
            conditionTree.createNode(parentSeqNo, delayConditionNode);
        }
        catch(SQLException sqle) {
            throw new InternalServerException("Unable to prepare additional query for tracking event activity filtering", sqle);
        }
    }

    @Override
    public int getRejectedRecipientsCount() {
        // Sums the per-reason counts over every RejectionReason value.
        int rejectedCount = 0;
        RejectionReason[] reasons = RejectionReason.values();
        for(RejectionReason aRejectionReason : reasons) {
            rejectedCount += getRejectedRecipientsCount(aRejectionReason);
        }
        return rejectedCount;
    }

    @Override
    public int getRejectedRecipientsCount(RejectionReason aRejectionReason) {
        // Returns 0 for every reason, so the total above is also 0 unless a subclass overrides
        // this.
        int rejectedCountForAnyReason = 0;
        return rejectedCountForAnyReason;
    }

    /**
     * In the filled-filter branch the constructor always calls this; otherwise it is called when
     * the flag is true or the source has no tree, and getConditionTree() is read right after.
     */
    protected abstract void prepareEmptyConditionTree(boolean requireNonNullConditionTreeRegardless);
}
