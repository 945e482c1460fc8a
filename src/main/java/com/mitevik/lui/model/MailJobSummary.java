/*
 * Keeps a flattened copy of a mail job's list-display properties in the job summaries table and
 * supplies comparators that sort such copies in job lists. A summary is built either from a live
 * MailJob or from a query row. From a MailJob, each field is derived, the send schedule is folded
 * into one timestamp and the row is written through updateDB. From a query row, the summary
 * columns joined with the auto-repeat chain columns are read by position. After either path
 * initCompareHelpers must run, so that the comparators from getComparator have their job ID
 * comparer and due-date key. The send timestamp encoding is shared by initFromJob, the stored row,
 * getmScheduleType and the list comparison timestamp: a positive value is a real time, 0 is
 * immediate, -1 is triggered and anything below -1 is timed-auto without a time.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.ConnectionGetter;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.BounceInfo;
import com.mitevik.lui.model.it019.ContentType;
import com.mitevik.lui.model.it019.JobFolderTree;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.JobListOrderByEntry;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.model.v06.ZOnDemandDeliverySettings;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.JobResponseConditions;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservListSettings;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;

/**
 * A job with just the properties to display in job lists
 * If you have to add properties here, synchronize the JobSummariesTable table.
 */
public class MailJobSummary implements JobSummary {

	/**
	 * Pseudo send time for triggered jobs. It is the largest long, so an ascending delivery-date
	 * sort puts them after every timed job and after immediate jobs, which get one less.
	 */
	public static final long TRIGGERED_JOB_PSEUDO_COMPARISON_TIMESTAMP = Long.MAX_VALUE;
	/**
	 * Pseudo send time for every job whose send timestamp is neither positive nor -1 (immediate,
	 * or timed-auto stored as -2). It sits one below the triggered value so the two groups stay
	 * apart.
	 */
	public static final long IMMEDIATE_JOB_PSEUDO_COMPARISON_TIMESTAMP = Long.MAX_VALUE - 1;

	private String						mJobID;
	/**
	 * Full job ID as stored in the jobs table, possibly without the test prefix; updateDB
	 * reconciles that prefix in the jobs table.
	 */
	private String						mFullJobID;
	private String						mTitle;
	private String						mFolderSeqNo;
	/**
	 * Readable path of mFolderSeqNo in the owner's job folder tree. Both init paths turn an
	 * unresolved path into an empty string, which the FOLDER comparator relies on.
	 */
	private String						mFolderPath;
	private ContentType					mContentType;
	private StateType					mState;
	private Integer							mRecipientsCount;	// NULL if not applicable

	private Integer						mUnsubscribeCount;	// NULL if not applicable
	private Integer						mBounceCount;	// NULL if not applicable
	private long						mBouncesValidUntil;
	@Nullable private User				mOwner;				// may be NULL
	/**
	 * Set only for a positive send timestamp; null for immediate, triggered and timed-auto jobs
	 * without a time.
	 */
	private Date						mSendDate;
	private RecipientsType				mRecipientsType;
	private ListContributionType		mListContributionType;
	private boolean						mAutoRepeatChainRoot;
	private String						mAutoRepeatChainId;
	private int							mAutoRepeatChainDisplayId;	// -1 if feature not applicable for this job
	private int							mAutoRepeatChainPosition;
	private Date						mDueDate;
	private Integer						mAutoArchiveThreshold;

	/**
	 * Built by initCompareHelpers from the job IDs and null until then, so comparators that order
	 * by ID need an initialized summary.
	 */
	private JobIdComparer				mJobIdComparer;

	// Helper for comparisons, not in DB
	private long mCompareHelperDueDate;
	private long	mSendTimeStamp;	// from DB; 0 = immediate, < -1 desired / auto if future, -1 triggered
	/**
	 * This variable contains a timestamp that correctly recognizes triggered jobs. mJobListComparisonTimeStamp should be used instead of send timestamp in all job lists
	 */
	private long mJobListComparisonTimeStamp;
	
	/**
	 * Per-job overrides. When null, the getExpected...Rate getters fall back to the owner's
	 * preferences or a fixed default.
	 */
	private Double						mExpectedViewRate;
	private Double						mExpectedBounceRate;
	private Double						mExpectedClickRate;
	
	/**
	 * Set only for complete extended-repeat schedules. It is Long.MAX_VALUE when neither a stop
	 * date nor a repeat-until date exists, so the open-ended case compares as still running.
	 */
	private Long						mExtendedDeliveryStopDate;
	
	/**
	 * True only when on-demand delivery settings exist, are not a welcome mail and are not
	 * suspended.
	 */
	private boolean						mActiveOnDemandDelivery;
	
	/**
	 * Parsed from the hosted recipients source or from the job response conditions; null for any
	 * other recipients kind.
	 */
	private Integer mContainerSeqNo;
	private Integer mListSeqNo;
	
	/**
	 * The classic listserv list name if mRecipientsType is the classic type, otherwise null
	 */
	private String mClassicListservListName;
	
	/**
	 * Copied from the job and stored as a nullable long column.
	 */
	private Long mReadyForReportingTimestamp;

	/**
	 * Leaves every field at its default: no comparer and no folder path are set, so such an
	 * instance is not ready for getComparator.
	 */
	public MailJobSummary() { }
	
	/**
	 * Derives all fields from the job and writes its summary row through the internal connection;
	 * the null job ID selects initFromJobAndUpdateDB.
	 */
	public MailJobSummary(MailJob job) throws SQLException, InternalServerException {
		this(job, null, null, null, DummyConnection.GET_INTERNAL_CONNECTION);
	}
	
	/**
	 * With a non-null jobId, the job's data is stored under that ID instead of the job's own,
	 * optionally with a different owner and folder; otherwise the job's own summary is refreshed.
	 * The non-null path calls initFromJob, updateDB and initCompareHelpers in the same order as
	 * initFromJobAndUpdateDB, with the overrides applied in between so they reach the stored row.
	 */
	private MailJobSummary(MailJob job, String jobId, @Nullable User owner, String folderSeqNo,
			Connection externalDBConn) throws SQLException, InternalServerException {
		if (jobId != null) {
			// initFromJob runs before mJobID is replaced, so its auto-repeat lookup uses the
			// source job's ID, not jobId.
			initFromJob(job, externalDBConn);
			mJobID = jobId;
			mFullJobID = jobId; //We don't care here about the test prefix - it will be replaced in updateDB if needed

			if (owner != null) {
				mOwner = owner;
			}
			if (folderSeqNo != null) {
				mFolderSeqNo = folderSeqNo;
			}
			updateDB(externalDBConn);
			
			initCompareHelpers();
		}
		else
		{
			initFromJobAndUpdateDB(job, externalDBConn);
		}
	}
	
	/**
	 * Writes a summary row for jobId filled from job. The created instance exists only for that
	 * database write and is then discarded.
	 */
	public static void copyFromJob(MailJob job, String jobId, User owner, String folderSeqNo) throws SQLException, InternalServerException {
		new MailJobSummary(job, jobId, owner, folderSeqNo, DummyConnection.GET_INTERNAL_CONNECTION);
	}
		

	/**
	 * Thrown by the reading constructor when no summary row matches the job ID.
	 */
	public static class MailJobSummaryNotFoundException extends Exception {
		public MailJobSummaryNotFoundException(String jobID) {
			super("Summary for job " + jobID + " not found in DB table");
		}
	}
	
	/**
	 * Loads the stored summary for jobId by joining the summary table with the auto-repeat table
	 * on job ID and reading the first row; throws MailJobSummaryNotFoundException when no row
	 * comes back.
	 */
	public MailJobSummary(String jobId, Connection con) throws SQLException, MailJobSummaryNotFoundException, InternalServerException {
		final TableJoinTree joinTree = new TableJoinTree(JobSummariesTable.name() + " summaries",
				AutoRepeatInfoTable.name() + " autorpt", "summaries." + JobSummariesTable.Col.JOB_ID.name(),
				"autorpt." + AutoRepeatInfoTable.Col.JOB_ID.name(), true);

		//@formatter:off
		StringBuilder bld = new StringBuilder();
		// Each column gets a trailing comma and space so the auto-repeat columns appended below
		// continue the select list. The column order here must match the positional reads in
		// initFromResultSet.
		for (final JobSummariesTable.Col col : JobSummariesTable.Col.nonDeprecatedValues()) {
			bld.append("summaries.").append(col.name()).append(", ");
		}

		// The SQL comes from the main database plugin's join builder, with the job ID as its only
		// parameter.
		try (final ConnectionGetter cg = new ConnectionGetter(con);
			final PreparedStatement ps = cg.mConn.prepareStatement(
				LUIMain.getMainDBPlugin().getJoin(
					bld
					+ "autorpt."  + AutoRepeatInfoTable.Col.CHAIN_ID.name() + ","
					+ "autorpt." + AutoRepeatInfoTable.Col.IS_ROOT.name() + ","
					+ "autorpt." + AutoRepeatInfoTable.Col.DISPLAY_ID.name() + ","
					+ "autorpt." + AutoRepeatInfoTable.Col.POS_IN_CHAIN.name(), joinTree, "summaries.job_id=?"));) {
			//@formatter:on
			ps.setString(1, jobId);
			// Only the first row is read.
			try (final ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new MailJobSummaryNotFoundException(jobId);
				}
				initFromResultSet(rs);
			}
		}
		// The compare helpers depend on the job IDs and due date just read, so they are built
		// last.
		initCompareHelpers();
	}
	
	// expects the summary table columns followed by the auto-repeat chain columns
	private void initFromResultSet(ResultSet rs) throws SQLException, InternalServerException {
		// Columns are read strictly by position: 26 summary columns, with the owner group skipped,
		// then chain ID, root flag, display ID and position. Adding or reordering a summary column
		// means changing this sequence too.
		int i = 1;
		mJobID = rs.getString(i++);
		mFullJobID = rs.getString(i++);
		mTitle = rs.getString(i++);
		mContentType = ContentType.getTypeByName(rs.getString(i++));
		mSendTimeStamp = rs.getLong(i++);
		mState = StateType.getTypeByName(rs.getString(i++));
		// Only a positive timestamp is a real date; 0, -1 and lower values are schedule markers
		// and leave mSendDate null.
		if (mSendTimeStamp > 0)
			mSendDate = new Date(mSendTimeStamp);
		// Must follow the read of mSendTimeStamp, which it decodes through getmScheduleType.
		setJobListComparisonTimeStamp();
		mRecipientsType = RecipientsType.getTypeByName(rs.getString(i++));
		mListContributionType = ListContributionType.getTypeByName(rs.getString(i++));
		// getInt returns 0 for SQL NULL, so wasNull is what tells a stored 0 from a missing count;
		// the same pattern repeats for the other nullable columns.
		mRecipientsCount = rs.getInt(i++);
		if (rs.wasNull()) {
			mRecipientsCount = null;
		}
		mBounceCount = rs.getInt(i++);
		if (rs.wasNull()) {
			mBounceCount = null;
		}
		mBouncesValidUntil = rs.getLong(i++);
		final int ownerRef = rs.getInt(i++);
		if (!rs.wasNull()) {
			// The owner is resolved through the user cache by its reference; a NULL reference
			// leaves mOwner unchanged.
			mOwner = LUIMain.getUserCache().getUser(ownerRef);
		}
		++i;	// Skip owner group (derived from mOwner)
		final long dueDate = rs.getLong(i++);
		if (!rs.wasNull()) {
			mDueDate = new Date(dueDate);
		}
		mAutoArchiveThreshold = rs.getInt(i++);
		if (rs.wasNull()) {
			mAutoArchiveThreshold = null;
		}

		mFolderSeqNo = rs.getString(i++);
		if (mOwner != null) {
			// The folder path is looked up in the owner's shared job folder tree. An unknown
			// folder leaves the path null, and it becomes an empty string below.
			final JobFolderTree folderTree = (JobFolderTree) ScopeSharedTreeType.JOBS.get(mOwner);
			try {
				mFolderPath = folderTree.getPathToNode(mFolderSeqNo, false, null);
			}
			catch (final TreeViewTree.NodeNotFoundException e) { }
		}
		if (mFolderPath == null) {
			mFolderPath = "";
		}
		
		mExpectedViewRate = rs.getDouble(i++);
		if (rs.wasNull()) {
			mExpectedViewRate = null;
		}
		mExpectedClickRate = rs.getDouble(i++);
		if (rs.wasNull()) {
			mExpectedClickRate = null;
		}
		mExpectedBounceRate = rs.getDouble(i++);
		if (rs.wasNull()) {
			mExpectedBounceRate = null;
		}
		
		mExtendedDeliveryStopDate = rs.getLong(i++);
		if (rs.wasNull()) {
			mExtendedDeliveryStopDate = null;
		}
		
		// getBoolean already yields false for NULL; the explicit reset keeps the pattern of the
		// other columns.
		mActiveOnDemandDelivery = rs.getBoolean(i++);
		if (rs.wasNull()) {
			mActiveOnDemandDelivery = false;
		}
		
		mUnsubscribeCount = rs.getInt(i++);
		if (rs.wasNull()) {
			mUnsubscribeCount = null;
		}
		
		mContainerSeqNo = rs.getInt(i++);
		if (rs.wasNull()) {
			mContainerSeqNo = null;
		}
		
		mListSeqNo = rs.getInt(i++);
		if (rs.wasNull()) {
			mListSeqNo = null;
		}
		
		mClassicListservListName = rs.getString(i++);
		if (rs.wasNull()) {
			mClassicListservListName = null;
		}
		
		mReadyForReportingTimestamp = rs.getLong(i++);
		if (rs.wasNull()) {
			mReadyForReportingTimestamp = null;
		}
		
		mAutoRepeatChainId = rs.getString(i++);
		mAutoRepeatChainRoot = rs.getBoolean(i++);
		// A NULL display ID becomes -1, the marker the AUTO_REPEAT comparator uses for a job
		// outside any chain.
		mAutoRepeatChainDisplayId = rs.getInt(i++);
		if (rs.wasNull()) {
			mAutoRepeatChainDisplayId = -1;
		}
		// This is the last column, so the index is not advanced.
		mAutoRepeatChainPosition = rs.getInt(i);
	}
	
	// expects the summary table columns followed by the auto-repeat chain columns
	public MailJobSummary(ResultSet rs) throws SQLException, InternalServerException {
		// The caller's query must select the same columns in the same order as the job-ID
		// constructor. The result set is read at its current row, so the caller must position it
		// first.
		initFromResultSet(rs);
		initCompareHelpers();
	}
	
	/**
	 * Derives every summary field from the job without writing to the database. Fields that not
	 * every branch assigns are reset first, because the same summary may be initialized more than
	 * once. Auto-repeat chain data is read through a ConnectionGetter over externalDBConn.
	 */
	private synchronized void initFromJob(MailJob job, Connection externalDBConn) throws SQLException, InternalServerException {
		// The assert only fires with assertions enabled; it guards against reinitializing a
		// summary from a different job.
		assert mJobID == null || mJobID.equals(job.getmID()) : "ID doesn't match: " + mJobID + " != " + job.getmID();
		mJobID = job.getmID();
		mFullJobID = job.getmFullID();
		mTitle = job.getmTitle();
		mFolderSeqNo = job.getmFolderSeqNo();
		mAutoArchiveThreshold = job.getmAutoArchiveThreshold();
		mState = job.getmState();
		// The due date is copied as a Date from the job's calendar, or null.
		mDueDate = job.getmDueDate() != null ? job.getmDueDate().getTime() : null;
		
		mRecipientsCount = null;	// Make sure to reset because the same summary may be initialized more than once
		mUnsubscribeCount = null;
		mReadyForReportingTimestamp = job.getmReadyForReportingTimestamp();
		mBounceCount = null;
		mBouncesValidUntil = job.getBouncesValidUntil();

		mExpectedViewRate = job.getCustomExpectedOpenRate();
		mExpectedClickRate = job.getCustomExpectedClickRate();
		mExpectedBounceRate = job.getCustomExpectedBounceRate();

		final ScheduleInfo scheduleInfo = job.getmScheduleInfo();
		final ScheduleType scheduleType = scheduleInfo.getmScheduleType();
		
		mExtendedDeliveryStopDate = null;
		// Example: a complete extended schedule with no explicit stop date but a repeat-until date
		// stores that date in millis. With neither date it stores Long.MAX_VALUE, and any other
		// schedule stores null.
		if (scheduleInfo.ismComplete() && scheduleInfo.getmRepeatType() == DeliveryRepeatType.EXTENDED) {
			GregorianCalendar stopDate = scheduleInfo.getmExtendedDeliveryStopDate();
			if (stopDate == null) {
				stopDate = scheduleInfo.getmRepeatUntil();
			}
			mExtendedDeliveryStopDate = stopDate != null ? stopDate.getTimeInMillis() : Long.MAX_VALUE;
		}
		
		
		final ZOnDemandDeliverySettings onDemandDeliverySettings = job.getmRecipients().getmOnDemandDeliverySettings();
		mActiveOnDemandDelivery = onDemandDeliverySettings != null
				&& !onDemandDeliverySettings.isWelcomeMail()
				&& !onDemandDeliverySettings.mDeliverySuspended;
		
		// Sets the send-timestamp encoding. NEW jobs follow their schedule, failed or in-process
		// jobs use the job's send date, handled jobs use their recorded date, and all other states
		// fall back to the schedule type.
		if (mState == StateType.NEW)
		{
			if (scheduleType == ScheduleType.TRIGGERED)
			{
				mSendDate = null;
				mSendTimeStamp = -1;
			}
			else if (scheduleInfo.getmSendTime() != null)
			{
				mSendDate = scheduleInfo.getmSendTime().getTime();
				mSendTimeStamp = mSendDate.getTime();
			}
			else
			{
				mSendDate = null;
				mSendTimeStamp = 0; //immediately
			}
		}
		else if ((mState == StateType.FAILED) || (mState == StateType.BEING_PROCESSED))
		{
			if (job.getmSendDate() != null)
			{
				mSendDate = job.getmSendDate();
				mSendTimeStamp = mSendDate.getTime();
			}
			else if (mState == StateType.BEING_PROCESSED)
			{
				mSendDate = null;
				mSendTimeStamp = 0; 	
			}
		}
		else if (mState == StateType.HANDLED_FAILED)
		{
			if (job.getmSendDate() != null)
			{
				mSendDate = job.getmSendDate();
				mSendTimeStamp = mSendDate.getTime();
			}
			else
			{
				mSendDate = null;
				mSendTimeStamp = 0;
			}
			mRecipientsCount = 0;
			mBounceCount = 0;
		}
		else if (mState == StateType.HANDLED_OK)
		{
			// Handled jobs take the recorded send date. The recipient count is filled only when
			// the job reports a sent count of 0 or more; otherwise it and the bounce count stay
			// null from the reset above.
			mSendDate = job.getmSendDate();
			mSendTimeStamp = mSendDate.getTime();
			if (job.getmSentRecipientsCount() > -1)
			{
				mRecipientsCount = job.getmSentRecipientsCount();
				if (job.isBounceInfoAvailable()) {
					final BounceInfo bi = job.getmBounceStatistics();
					// Bounce info that is marked available but has no statistics counts as zero
					// bounces; unavailable info leaves the count null.
					mBounceCount = bi != null ? bi.getTotalCount() : 0;
				}
				else {
					mBounceCount = null;
				}
				
			}
			mUnsubscribeCount = job.getContentVariants().getUnsubscribeCount(null);
		}
		else if (scheduleType == ScheduleType.TIMED) {
			final Calendar sendTimeCal = scheduleInfo.getmSendTime();
			if (sendTimeCal != null) {
				mSendDate = sendTimeCal.getTime();
				mSendTimeStamp = mSendDate.getTime();
			}
			else {
				mSendDate = null;
				mSendTimeStamp = 0;
			}
		}
		else if (scheduleType == ScheduleType.TIMED_AUTO)
		{
			// Example: an authorized send time of 0 or less gives mSendTimeStamp -2, which
			// getmScheduleType maps back to TIMED_AUTO.
			if (job.getmAuthorizeSendData().mSendTime > 0)
			{
				mSendDate = new Date(job.getmAuthorizeSendData().mSendTime);
				mSendTimeStamp = mSendDate.getTime();
			}
			else
			{
				mSendDate = null;
				mSendTimeStamp = -2;
			}
		}
		else if (scheduleType == ScheduleType.TRIGGERED)
		{
			mSendDate = null;
			mSendTimeStamp = -1;
		}
		else
		{
			mSendDate = null;
			mSendTimeStamp = 0;
		}
		
		// Recomputed after every branch above so the list key matches the new send timestamp.
		setJobListComparisonTimeStamp();

		if (!job.isContentHTML())
		{
			mContentType = ContentType.PLAIN;
		}
		else
		{
			mContentType = ContentType.HTML;
		}
		
		// Looks up the job's auto-repeat chain row. When no row exists, only the display ID is
		// reset; the other chain fields keep their earlier values.
		try (final ConnectionGetter cg = new ConnectionGetter(externalDBConn);
			final PreparedStatement ps = cg.mConn.prepareStatement("select "
				+ AutoRepeatInfoTable.Col.CHAIN_ID.name() + ","
				+ AutoRepeatInfoTable.Col.IS_ROOT.name() + ","
				+ AutoRepeatInfoTable.Col.DISPLAY_ID.name() + ","
				+ AutoRepeatInfoTable.Col.POS_IN_CHAIN.name() + " from " + AutoRepeatInfoTable.name() + " where job_id=?");) {
			ps.setString(1, mJobID);
			final ResultSet rs = ps.executeQuery();
			if (rs.next()) {
				mAutoRepeatChainId = rs.getString(1);
				mAutoRepeatChainRoot = rs.getBoolean(2);
				mAutoRepeatChainDisplayId = rs.getInt(3);
				mAutoRepeatChainPosition = rs.getInt(4);
			}
			else
			{
				mAutoRepeatChainDisplayId = -1;
			}
		}
		
		final RecipientsBase recipients = job.getmRecipients();
		mRecipientsType = recipients.getmRecipientsType();
		// Contribution type and classic list name depend on the recipients kind. Listserv lists
		// use their settings, hosted lists map standard posting to STANDARD, and everything else
		// gets DISTRIBUTE.
		if (recipients instanceof ListservListRecipients)
		{
			final ListservListSettings settings = ((ListservListRecipients)recipients).getmListservList();
			mListContributionType = settings.getmListContributionType();
			mClassicListservListName = settings.getmListservListName();
		}
		else if (recipients instanceof HostedRecipientListRecipients) {
			mListContributionType = ((HostedRecipientListRecipients) recipients).getSource().isStandardPost() ? 
					ListContributionType.STANDARD : ListContributionType.DISTRIBUTE;
			mClassicListservListName = null;
		}
		else
		{
			mListContributionType = ListContributionType.DISTRIBUTE;
			mClassicListservListName = null;
		}
		
		mOwner = job.getmOwner();
		mFolderPath = null;	// Make sure to reset because the same summary may be initialized more than once
		// The path is resolved only when both an owner and a folder sequence number exist; an
		// unknown folder or a missing owner yields an empty string.
		if (mOwner != null) {
			JobFolderTree folderTree = (JobFolderTree) ScopeSharedTreeType.JOBS.get(mOwner);
			if (mFolderSeqNo != null) {
				try {
					mFolderPath = folderTree.getPathToNode(mFolderSeqNo, false, null);
				}
				catch (TreeViewTree.NodeNotFoundException e) { }
			}
		}
		if (mFolderPath == null) {
			mFolderPath = "";
		}
		
		
		// Container and list sequence numbers come from the recipients source as strings and are
		// parsed; any other source kind clears them.
		if (recipients instanceof Recipients) {
			final RecipientsSource source = ((Recipients) recipients).getmSource();
			if (source instanceof SimpleHostedRecipientsSource) {
				mContainerSeqNo = Util.parseInt(((SimpleHostedRecipientsSource) source).getmContainerSeqNo());
				mListSeqNo = Util.parseInt(((SimpleHostedRecipientsSource) source).getmListSeqNo());
			} else if (source instanceof JobResponseConditions) {
				mContainerSeqNo = Util.parseInt(((JobResponseConditions) source).getListContainerSeqNo());
				mListSeqNo = Util.parseInt(((JobResponseConditions) source).getListSeqNo());
			} else {
				mContainerSeqNo = null;
				mListSeqNo = null;
			}
		} else {
			mContainerSeqNo = null;
			mListSeqNo = null;
		}
	}

	/**
	 * Returns the job's own expected view rate if set. Otherwise it reads the owner's open-rate
	 * threshold preference, passing 12.0 as that preference's default, and returns 12.0 directly
	 * when there is no owner.
	 */
	public double getExpectedViewRate() {
		if (mExpectedViewRate != null) {
			return mExpectedViewRate;
		}
		
		final User owner = getmOwner();
		if (owner == null) {	// No owner, no preferences, use default
			return 12.0;
		}
		else {		
			return PreferencesScope.getPreferences(owner).getDefaultEntry(PreferencesScope.Key.JOB_STATISTICS__THRESHOLD_OPEN_RATE, Double.valueOf(12.0));
		}
	}

	/**
	 * Same lookup as getExpectedViewRate, using the bounce-rate threshold preference and 4.0 as
	 * the default.
	 */
	public double getExpectedBounceRate() {
		if (mExpectedBounceRate != null) {
			return mExpectedBounceRate;
		}
		
		final User owner = getmOwner();
		if (owner == null) {	// No owner, no preferences, use default
			return 4.0;
		}
		else {		
			return PreferencesScope.getPreferences(owner).getDefaultEntry(PreferencesScope.Key.JOB_STATISTICS__THRESHOLD_BOUNCE_RATE, Double.valueOf(4.0));
		}
	}

	/**
	 * Same lookup as getExpectedViewRate, using the click-rate threshold preference and 1.0 as the
	 * default.
	 */
	public double getExpectedClickRate() {
		if (mExpectedClickRate != null) {
			return mExpectedClickRate;
		}
		
		final User owner = getmOwner();
		if (owner == null) {	// No owner, no preferences, use default
			return 1.0;
		}
		else {		
			return PreferencesScope.getPreferences(owner).getDefaultEntry(PreferencesScope.Key.JOB_STATISTICS__THRESHOLD_CLICK_RATE, Double.valueOf(1.0));
		}
	}

	/**
	 * Refreshes the summary from the job, writes it, then rebuilds the compare helpers. The order
	 * matters because updateDB writes the freshly derived fields and the helpers read the new job
	 * IDs and due date.
	 */
	public synchronized void initFromJobAndUpdateDB(MailJob job, Connection externalDBConn) throws SQLException, InternalServerException {
		initFromJob(job, externalDBConn);
		updateDB(externalDBConn);
		initCompareHelpers();
	}
	
	/**
	 * Upserts the summary row: it updates by job ID and inserts when no row changed. It then
	 * aligns the full job ID of every matching jobs-table entry and commits once at the end.
	 */
	private synchronized void updateDB(Connection externalDBConn) throws SQLException {
		final String checkExistenceSQL = "select " + JobsTable.Col.FULL_JOB_ID.name() + " from " + JobsTable.name() + " where " + JobsTable.Col.JOB_ID.name() + "=?";
		final String updateFullJobIDs = "update " + JobsTable.name() + " set " + JobsTable.Col.FULL_JOB_ID.name() + "=? where " + JobsTable.Col.FULL_JOB_ID.name() + "=?";
		final String updateSQL = "update " + JobSummariesTable.name() + " set " + 
			JobSummariesTable.Col.FULL_JOB_ID.name() + "=?," + JobSummariesTable.Col.TITLE.name() + "=?," + JobSummariesTable.Col.CONTENT_TYPE.name() + "=?,"
				+ JobSummariesTable.Col.STATE.name() + "=?," + JobSummariesTable.Col.SEND_DATE.name() + "=?,"
				+ JobSummariesTable.Col.RECIPIENTS_TYPE.name() + "=?," + JobSummariesTable.Col.CONTRIBUTION_TYPE.name() + "=?,"
				+ JobSummariesTable.Col.RECIPIENTS_COUNT.name() + "=?," + JobSummariesTable.Col.BOUNCE_COUNT.name() + "=?,"
				+ JobSummariesTable.Col.BOUNCES_VALID_UNTIL.name() + "=?,"
				+ JobSummariesTable.Col.OWNER_REF.name() + "=?," + JobSummariesTable.Col.OWNER_GROUP.name() + "=?," + JobSummariesTable.Col.DUE_DATE.name() + "=?," + JobSummariesTable.Col.AUTO_ARCHIVE.name() + "=?," + JobSummariesTable.Col.FOLDER.name() + "=?,"
				+ JobSummariesTable.Col.EXPECTED_VIEW_RATE.name() + "=?," + JobSummariesTable.Col.EXPECTED_CLICK_RATE.name() + "=?," + JobSummariesTable.Col.EXPECTED_BOUNCE_RATE.name() + "=?,"
				+ JobSummariesTable.Col.EXTENDED_DLV_STOP_DATE.name() + "=?,"
				+ JobSummariesTable.Col.ACTIVE_ON_DEMAND_DELIVERY.name() + "=?,"
				+ JobSummariesTable.Col.UNSUBSCRIBE_COUNT.name() + "=?,"
				+ JobSummariesTable.Col.CONTAINER_SEQ_NO.name() + "=?,"
				+ JobSummariesTable.Col.LIST_SEQ_NO.name() + "=?,"
				+ JobSummariesTable.Col.CLASSIC_LIST_NAME.name() + "=?,"
				+ JobSummariesTable.Col.READY_FOR_REPORTING_DATE.name() + "=?"
			+ " where " + JobSummariesTable.Col.JOB_ID.name() + "=?";
		// Same 26 columns as the update, with the job ID last, so setSummaryRowStatementValues can
		// bind both statements identically.
		final String insertSQL = "insert into " + JobSummariesTable.name() + " ("
				+ JobSummariesTable.Col.FULL_JOB_ID.name() + "," + JobSummariesTable.Col.TITLE.name() + "," + JobSummariesTable.Col.CONTENT_TYPE.name() + "," + JobSummariesTable.Col.STATE.name() + "," + JobSummariesTable.Col.SEND_DATE.name()
						+ "," + JobSummariesTable.Col.RECIPIENTS_TYPE.name() + "," + JobSummariesTable.Col.CONTRIBUTION_TYPE.name() + "," + JobSummariesTable.Col.RECIPIENTS_COUNT.name() + "," + JobSummariesTable.Col.BOUNCE_COUNT.name()
						+ "," + JobSummariesTable.Col.BOUNCES_VALID_UNTIL.name()
						+ "," + JobSummariesTable.Col.OWNER_REF.name() + "," + JobSummariesTable.Col.OWNER_GROUP.name() + "," + JobSummariesTable.Col.DUE_DATE.name() + "," + JobSummariesTable.Col.AUTO_ARCHIVE.name() + "," + JobSummariesTable.Col.FOLDER.name()
						+ "," + JobSummariesTable.Col.EXPECTED_VIEW_RATE.name() + "," + JobSummariesTable.Col.EXPECTED_CLICK_RATE.name() + "," + JobSummariesTable.Col.EXPECTED_BOUNCE_RATE.name()
						+ "," + JobSummariesTable.Col.EXTENDED_DLV_STOP_DATE.name()
						+ "," + JobSummariesTable.Col.ACTIVE_ON_DEMAND_DELIVERY.name()
						+ "," + JobSummariesTable.Col.UNSUBSCRIBE_COUNT.name()
						+ "," + JobSummariesTable.Col.CONTAINER_SEQ_NO.name()
						+ "," + JobSummariesTable.Col.LIST_SEQ_NO.name()
						+ "," + JobSummariesTable.Col.CLASSIC_LIST_NAME.name()
						+ "," + JobSummariesTable.Col.READY_FOR_REPORTING_DATE.name()
						+ "," + JobSummariesTable.Col.JOB_ID.name()
					+ ") values (?,?,?,?,?,?,?,?,?,?"
					+ ",?,?,?,?,?,?,?,?,?,?"
					+ ",?,?,?,?,?,?)" ; 
		try (final ConnectionGetter cg = new ConnectionGetter(externalDBConn);
			final PreparedStatement ps = cg.mConn.prepareStatement(updateSQL);) {
			setSummaryRowStatementValues(ps);
			// A zero update count means no summary row exists yet for this job ID, so the same
			// values are inserted.
			if (ps.executeUpdate() == 0) {
				try (PreparedStatement insertPS = cg.mConn.prepareStatement(insertSQL); ) {
					setSummaryRowStatementValues(insertPS);
					insertPS.executeUpdate();
				}
			}
			
			// There may be several job entries for the same summary entry
			try (PreparedStatement checkPS = cg.mConn.prepareStatement(checkExistenceSQL);) {
				checkPS.setString(1, mJobID);
				final ResultSet checkRS = checkPS.executeQuery();
				final String testPrefix = "TEST-";
				try (PreparedStatement updatePS = cg.mConn.prepareStatement(updateFullJobIDs);) {
					while (checkRS.next()) {
						final String existingFullID = checkRS.getString(1);
						//Take care of the test prefix - an existing full ID may have it while the summary we have may not
						//Or we may have it in the summary and not have it in the existing fullID
						final String summaryFullID = (existingFullID.startsWith(testPrefix) ? testPrefix : "") + mFullJobID;
						// Example: an existing entry "TEST-7" with mFullJobID "8" gives "TEST-8"
						// and is rewritten. An entry already equal to the computed ID is left
						// alone.
						if (!Util.areObjectsEqual(summaryFullID, existingFullID)) {
							updatePS.setString(1, summaryFullID);
							updatePS.setString(2, existingFullID);
							updatePS.executeUpdate();
						}
					}
				}
			}
			// Called after the update or insert and after all full-ID changes.
			cg.commit();
		}
	}

	/**
	 * Binds the 26 parameters shared by the update and insert statements in column order, ending
	 * with the job ID used by the update's WHERE clause and the insert's last column. NULL columns
	 * are bound with the SQL type the database plugin reports for each kind.
	 */
	private void setSummaryRowStatementValues(PreparedStatement ps) throws SQLException {
		SystemDatabasePlugin dbPlugin = LUIMain.getMainDBPlugin();
		int i = 1;
		ps.setString(i++, mFullJobID);
		ps.setString(i++, mTitle);
		ps.setString(i++, mContentType.toString());
		ps.setString(i++, mState.toString());

		// For jobs outside the handled list, the send date column keeps the schedule marker (0, -1
		// or -2), which initFromResultSet and getmScheduleType decode again. Handled jobs without
		// a date store 0.
		if (mSendDate != null)
		{
			ps.setLong(i++, mSendDate.getTime());
		}
		else if (mState.mMatchingJobList != JobListType.HANDLED)
		{
			ps.setLong(i++, mSendTimeStamp);
		}
		else
		{
			ps.setLong(i++, 0);
		}

		ps.setString(i++, mRecipientsType.toString());
		ps.setString(i++, mListContributionType.toString());
		if (mRecipientsCount != null)
		{
			ps.setInt(i++, mRecipientsCount);
		}
		else
		{
			ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
		}
		if (mBounceCount != null)
		{
			ps.setInt(i++, mBounceCount);
		}
		else
		{
			ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
		}
		ps.setLong(i++, mBouncesValidUntil);
		// The owner group column is filled only for group-scope owners, and it is never read back,
		// since initFromResultSet skips it.
		if (mOwner != null)
		{
			ps.setInt(i++, mOwner.getmRef());
			if (mOwner.isGroupScope()) {
				ps.setString(i++, mOwner.getmGroup());
			}
			else {
				ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.STRING));
			}
		}
		else
		{
			ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
			ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.STRING));
		}
		if (mDueDate != null)
		{
			ps.setLong(i++, mDueDate.getTime());
		}
		else
		{
			ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.LONG));
		}
		ps.setInt(i++, mAutoArchiveThreshold);
		if (mFolderSeqNo != null)
		{
			ps.setString(i++, mFolderSeqNo);
		}
		else
		{
			ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.STRING));
		}
		
		if (mExpectedViewRate != null) {
			ps.setDouble(i++, mExpectedViewRate);
		}
		else {
			ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.DOUBLE));
		}
		if (mExpectedClickRate != null) {
			ps.setDouble(i++, mExpectedClickRate);
		}
		else {
			ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.DOUBLE));
		}
		if (mExpectedBounceRate != null) {
			ps.setDouble(i++, mExpectedBounceRate);
		}
		else {
			ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.DOUBLE));
		}
		
		if (mExtendedDeliveryStopDate != null) {
			ps.setLong(i++, mExtendedDeliveryStopDate);
		}
		else {
			ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.LONG));
		}
		
		ps.setBoolean(i++, mActiveOnDemandDelivery);
		
		if (mUnsubscribeCount != null) {
			ps.setInt(i++, mUnsubscribeCount);
		}
		else {
			ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
		}
		
		if (mContainerSeqNo != null) {
			ps.setInt(i++, mContainerSeqNo);
		} else {
			ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
		}
		
		if (mListSeqNo != null) {
			ps.setInt(i++, mListSeqNo);
		} else {
			ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.INT));
		}
		
		if (mClassicListservListName != null) {
			ps.setString(i++, mClassicListservListName);
		} else {
			ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.STRING));
		}
		
		if (mReadyForReportingTimestamp != null) {
			ps.setLong(i++, mReadyForReportingTimestamp);
		} else {
			ps.setNull(i++, dbPlugin.getTypeForSetNull(JDBCPluginDataType.LONG));
		}
		
		// Not advanced after the last parameter.
		ps.setString(i, mJobID);
	}
	
	@Override
	public synchronized String getmJobID() {
		return mJobID;
	}
	
	@Override
	public synchronized String getmFullJobID() {
		return mFullJobID;
	}

	@Override
	public synchronized String getmTitle() {
		return mTitle;
	}

	public synchronized String getmFolderSeqNo() {
		return mFolderSeqNo;
	}
	
	public synchronized ContentType getmContentType() {
		return mContentType;
	}

	public synchronized StateType getmState() {
		return mState;
	}

	public synchronized Date getmSendDate() {
		return mSendDate;
	}

	

	/**
	 * @return The timestamp to be used in all job list comparisons. May not reflect the job send date; triggered and immediate jobs get pseudo values.
	 */
	public long getJobListComparisonTimeStamp() {
		return mJobListComparisonTimeStamp;
	}
	
	/**
	 * Decodes the schedule from the send timestamp alone: below -1 is timed-auto, -1 is triggered,
	 * 0 is immediate and above 0 is timed. A handled job with a real send time therefore also
	 * reports TIMED.
	 */
	public ScheduleType getmScheduleType() {
		if (mSendTimeStamp < -1)
			return ScheduleType.TIMED_AUTO;
		else if (mSendTimeStamp == -1)
			return ScheduleType.TRIGGERED;
		else if (mSendTimeStamp == 0)
			return ScheduleType.IMMEDIATELY;
		else
			return ScheduleType.TIMED;
	}

	public synchronized boolean ismAutoRepeatChainRoot() {
		return mAutoRepeatChainRoot;
	}

	public int getAutoRepeatChainDisplayId() {
		return mAutoRepeatChainDisplayId;
	}

	public int getAutoRepeatChainPosition() {
		return mAutoRepeatChainPosition;
	}

	public String getAutoRepeatChainId() {
		return mAutoRepeatChainId;
	}

	public Long getExtendedDeliveryStopDate() {
		return mExtendedDeliveryStopDate;
	}

	public boolean isActiveOnDemandDelivery() {
		return mActiveOnDemandDelivery;
	}
	
	public synchronized RecipientsType getmRecipientsType() {
		return mRecipientsType;
	}

	/**
	 * Not-applicable counts return -1, so an ascending RECIPIENTS_COUNT sort places them before a
	 * count of 0.
	 */
	public synchronized int getmRecipientsCount() {
		return mRecipientsCount == null ? -1 : mRecipientsCount;
	}
	
	/**
	 * The assert holds only with assertions enabled; a missing count returns 0.
	 */
	public synchronized int getmUnsubscribeCount() {
		assert mState.mMatchingJobList == JobListType.HANDLED : "Unsubscribe count is only available for handled jobs";
		return mUnsubscribeCount == null ? 0 : mUnsubscribeCount;
	}

	/**
	 * As with the unsubscribe count, a missing bounce count returns 0.
	 */
	public synchronized int getmBounceCount() {
		assert mState.mMatchingJobList == JobListType.HANDLED : "Bounce count is only available for handled jobs";
		return mBounceCount == null ? 0 : mBounceCount;
	}
	
	public long getBouncesValidUntil() {
		return mBouncesValidUntil;
	}
	
	public synchronized Integer getContainerSeqNo() {
		return mContainerSeqNo;
	}

	public synchronized Integer getListSeqNo() {
		return mListSeqNo;
	}

	public synchronized Long getReadyForReportingTimestamp() {
		return mReadyForReportingTimestamp;
	}

	public synchronized User getmOwner() {
		return mOwner;
	}

	public synchronized Date getmDueDate() {
		return mDueDate;
	}

	/**
	 * Must run after the job IDs and due date are final. A missing due date becomes 0, so such
	 * jobs sort before every dated job in ascending order.
	 */
	private void initCompareHelpers() {
		mJobIdComparer = new JobIdComparer(mJobID, mFullJobID);
		mCompareHelperDueDate = mDueDate != null ? mDueDate.getTime() : 0;
	}
	
	/**
	 * Uses the send timestamp if set; triggered and immediate jobs get pseudo timestamps
	 * so they sort after all timed jobs in job lists
	 */
	private void setJobListComparisonTimeStamp() {
		// Example: a timestamp of -2 is not positive and decodes to TIMED_AUTO, so it gets the
		// immediate pseudo value Long.MAX_VALUE - 1.
		if (mSendTimeStamp > 0) {
			mJobListComparisonTimeStamp = mSendTimeStamp;
		} else {
			mJobListComparisonTimeStamp = (getmScheduleType() == ScheduleType.TRIGGERED) ? TRIGGERED_JOB_PSEUDO_COMPARISON_TIMESTAMP : IMMEDIATE_JOB_PSEUDO_COMPARISON_TIMESTAMP;
		}
	}
	
	/**
	 * Each comparator follows orderBy's direction, mostly by swapping operands or flipping the
	 * sign. ID ordering relies on mJobIdComparer, so the summaries must have passed through
	 * initCompareHelpers.
	 */
	public static Comparator<MailJobSummary> getComparator(JobListOrderByEntry orderBy) {
		switch (orderBy.mColumn) {
		case FULL_ID:
			// Differs from the default case only in the last argument passed to the job ID
			// comparer.
			return (s1, s2) -> s1.mJobIdComparer.compareTo(s2.mJobIdComparer, !orderBy.isAscending(), true);

		case FOLDER:
			// Folder paths are never null on initialized summaries, so plain string comparison
			// applies.
			return (s1, s2) -> orderBy.isAscending() ? s1.mFolderPath.compareTo(s2.mFolderPath) : s2.mFolderPath.compareTo(s1.mFolderPath);

		case TITLE:
			// Titles compare without regard to case.
			return (s1, s2) -> orderBy.isAscending() ? s1.mTitle.compareToIgnoreCase(s2.mTitle) : s2.mTitle.compareToIgnoreCase(s1.mTitle);

		case RECIPIENTS_COUNT:
			return (s1, s2) -> compareInts(orderBy, s1.getmRecipientsCount(), s2.getmRecipientsCount());

		case AUTO_REPEAT:
			// Captured once when the comparator is created, so every comparison in one sort judges
			// stop dates against the same instant.
			final long refTime = System.currentTimeMillis();
			return (s1, s2) -> {
				final int s1ChainDisplayId = s1.getAutoRepeatChainDisplayId();
				final int s2ChainDisplayId = s2.getAutoRepeatChainDisplayId();

				// Chain display IDs decide first. Jobs outside a chain have -1, so in ascending
				// order they come before chained ones; for example, -1 against 3 returns -1.
				int result = compareInts(orderBy, s1ChainDisplayId, s2ChainDisplayId);
				if (result != 0) {
					return result;
				}

				if (s1ChainDisplayId != -1) {
					// Within the same chain, jobs are ordered by their position in it.
					return compareInts(orderBy, s1.getAutoRepeatChainPosition(), s2.getAutoRepeatChainPosition());
				}
				else {
					// Outside a chain, only whether an extended delivery still runs after refTime
					// matters. A stop date at or before refTime counts as none, and Long.MAX_VALUE
					// always counts as running.
					Long s1AutoRepeatStopDate = s1.getExtendedDeliveryStopDate();
					if (s1AutoRepeatStopDate != null && s1AutoRepeatStopDate <= refTime) {
						s1AutoRepeatStopDate = null;
					}
					Long s2AutoRepeatStopDate = s2.getExtendedDeliveryStopDate();
					if (s2AutoRepeatStopDate != null && s2AutoRepeatStopDate <= refTime) {
						s2AutoRepeatStopDate = null;
					}
					result = compareBooleans(orderBy, s1AutoRepeatStopDate != null, s2AutoRepeatStopDate != null);
					return result;
				}
			};

		case DELIVERY_DATE:
			return (s1, s2) -> {
				// Uses the pseudo timestamps, so ascending order puts timed jobs first, then
				// immediate jobs, then triggered ones; ties fall back to state order.
				int result = compareLongs(orderBy, s1.mJobListComparisonTimeStamp, s2.mJobListComparisonTimeStamp);
				if (result != 0) {
					return result;
				}

				return orderBy.isAscending() ? s1.mState.compareTo(s2.mState) : s2.mState.compareTo(s1.mState);
			};

		case STATE:
			// Uses the declaration order of StateType.
			return (s1, s2) -> orderBy.isAscending() ? s1.mState.compareTo(s2.mState) : s2.mState.compareTo(s1.mState);

		case DUE_DATE:
			return (s1, s2) -> compareLongs(orderBy, s1.mCompareHelperDueDate, s2.mCompareHelperDueDate);

		case OWNER:
			return (s1, s2) -> {
				// Missing owners come first in ascending order. Among owners, personal scopes come
				// before group scopes in ascending order, group owners then compare by group name,
				// and remaining ties by user name.
				if (s1.getmOwner() == null) {
					if (s2.getmOwner() == null) {
						return 0;
					}
					else {
						return orderBy.isAscending() ? -1 : 1;
					}
				}
				else if (s2.getmOwner() == null) {
					return orderBy.isAscending() ? 1 : -1;
				}
				else {
					final boolean s1InGroupScope = s1.getmOwner().isGroupScope();
					final boolean s2InGroupScope = s2.getmOwner().isGroupScope();
					int result = compareBooleans(orderBy, s1InGroupScope, s2InGroupScope);
					if (result != 0) {
						return result;
					}
					else if (s2InGroupScope) {	// .. also means s1InGroupScope is true
						result = s1.getmOwner().getmGroupName().compareTo(s2.getmOwner().getmGroupName());
						if (result != 0) {
							return orderBy.isAscending() ? result : -result;
						}
					}
					return s1.getmOwner().getmName().compareTo(s2.getmOwner().getmName()) * (orderBy.isAscending() ? 1 : -1);
				}
			};

		case AB_OR_NOT:
			// Splits jobs by whether their ID has a parent A/B split job ID; in ascending order,
			// jobs without one come first.
			return (s1, s2) -> compareBooleans(orderBy, ABSplitJob.getParentABSplitJobID(s1.getmJobID()) != null, ABSplitJob.getParentABSplitJobID(s2.getmJobID()) != null);
			
		// Default: order by job ID
		default:
			return (s1, s2) -> s1.mJobIdComparer.compareTo(s2.mJobIdComparer, !orderBy.isAscending(), false);
		}
	}
	
	/**
	 * Returns -1, 0 or 1 by comparing rather than subtracting, so large values cannot overflow the
	 * result; descending flips the sign.
	 */
	private static int compareInts(JobListOrderByEntry orderBy, int i1, int i2) {
		if (i1 == i2) {
			return 0;
		}
		else if (orderBy.isAscending()) {
			return i1 < i2 ? -1 : 1;
		}
		else {
			return i1 < i2 ? 1 : -1;
		}
	}
	
	/**
	 * Comparing matters here because a difference involving the pseudo timestamps near
	 * Long.MAX_VALUE would overflow.
	 */
	private static int compareLongs(JobListOrderByEntry orderBy, long l1, long l2) {
		if (l1 == l2) {
			return 0;
		}
		else if (orderBy.isAscending()) {
			return l1 < l2 ? -1 : 1;
		}
		else {
			return l1 < l2 ? 1 : -1;
		}
	}
	
	/**
	 * Ascending puts false before true; descending puts true first.
	 */
	private static int compareBooleans(JobListOrderByEntry orderBy, boolean b1, boolean b2) {
		if (b1 == b2) {
			return 0;
		}
		else if (orderBy.isAscending()) {
			return b1 ? 1 : -1;
		}
		else {
			return b1 ? -1 : 1;
		}
	}
	

}
