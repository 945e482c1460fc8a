/*
 * Builds the rows of a job list view from one of three sources: the archived jobs in an archive
 * folder, live job summaries picked by filter settings, or the jobs of one message sequence graph.
 * Each Row copies encoded display text from a job summary or an archive entry when it is built,
 * using this object's session, bundle, number format, user and group-by type, so those fields must
 * be set before any Row is created. Rows are ordered first by their group-by entry and then by a
 * job summary comparator. In message-sequence mode, updatePredecessorSuccessorInformation orders
 * the graph's jobs so that ancestors come before descendants, and marks each job relative to a
 * selected job. It also computes the sibling markers that each row writes into the AJAX result.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.model.v06.JobListColumn;
import com.mitevik.lui.model.v06.JobListFilterSettings;
import com.mitevik.lui.model.v06.JobListOrderByEntry;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.NumberFormat;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.servlet.http.HttpSession;

public class JobListRows
{
	/**
	 * Taken once when the list is built. Delivery-date and archive-date group entries get it as
	 * their reference time, so every row of one list is grouped against the same instant.
	 */
	public final long mCreationTimeStamp;
	/**
	 * Rows in display order. updatePredecessorSuccessorInformation replaces the whole vector when
	 * threads are shown, and updateRowForJobSummary replaces single elements in place.
	 */
	private Vector<Row> mRows = new Vector<>();

	private boolean mUseFullId;
	/**
	 * Scope key passed to the filtered constructor. Row checks whether it starts with "U_" to
	 * decide whether an administrator sees owner text. The other constructors leave it null.
	 */
	private String mCurrentOwnerKey;
	private NumberFormat mNumberFormat;
	private User mCurrentUser;
	private HttpSession mSession;
	private ResourceBundle mBundle;
	/**
	 * Used only in message-sequence mode. It holds every job of the graph, ordered by
	 * ZJobMessageSequenceInfo.compareTo, and each entry keeps its relation and sibling markers for
	 * the current selection.
	 */
	private TreeSet<ZJobMessageSequenceInfo> mRowsInMessageSequence;
	private JobMessageSequenceGraph mJobMessageSequenceGraph;
	/**
	 * Starts as null, so the first call to updatePredecessorSuccessorInformation with a non-null
	 * job always passes its equality check and does the work.
	 */
	private String mSelectedMessageSequenceJob;
	/**
	 * Row ids captured when a constructor finishes. Later rebuilds of mRows do not refresh this
	 * set.
	 */
	private TreeSet<String> mJobIds;
	private TimeZone mTimeZone;
	private Locale mLocale;
	/**
	 * Bundle key of a message shown instead of the sequence rows. It is null when the rows are
	 * valid, and also in the two constructors that do not use sequences.
	 */
	private String mMessageKeyToShowInsteadOfJobsInSequence;
	private JobListGroupByType mJobListGroupByType = JobListGroupByType.LIST_TYPE;

	public JobListRows(JobListOrderBy pJobListOrderBy, boolean pUseFullId, HttpSession pSession, boolean pGroupByDeliveryDate) {
		this.mSession = pSession;
		this.mTimeZone = TimeZoneUtil.getPreferredTimeZone(this.mSession);
		this.mLocale = LoginAction.getLocale(this.mSession);
		this.mCreationTimeStamp = System.currentTimeMillis();
		this.mBundle = LUIMain.getBundle(this.mSession);
		
		mUseFullId = pUseFullId;
	
		// A true pGroupByDeliveryDate overrides the user's stored group-by preference. Otherwise
		// the stored default is parsed, with LIST_TYPE as the fallback.
		if (pGroupByDeliveryDate)
		{
			mJobListGroupByType = JobListGroupByType.DELIVERY_DATE;
		}
		else
		{
			String lDefaultEntry = (String) PreferencesUser.getFromSession(this.mSession).getDefaultEntry(PreferencesUser.Key.DISPLAY__JOB_LIST_GROUP_BY_TYPE);
			mJobListGroupByType = Util.safeValueOf(JobListGroupByType.class, lDefaultEntry, JobListGroupByType.LIST_TYPE);
		}
		
		// The folder name comes from the hub registry, with "archive" as the default. A relative
		// name is resolved under LUIMain.getHome(), so "archive" becomes the folder "archive"
		// inside the application home.
		String lArchiveJobsFolderName = (String) LUIMain.getHubRegistry().get(HUBReg.Key.APPLICATION, HUBReg.Entry.JOB_ARCHIVE_FOLDER);
		if (lArchiveJobsFolderName == null)
		{
			lArchiveJobsFolderName = "archive";
		}
		File lArchiveFolder = new File(lArchiveJobsFolderName);
		if (!lArchiveFolder.isAbsolute())
		{
			lArchiveFolder = new File(LUIMain.getHome(), lArchiveJobsFolderName);
		}
		// The content list already applies pJobListOrderBy, so rows are appended in iteration
		// order and sortRows is not called. Row(ZArchivedJobInfo) reads mBundle, mSession,
		// mUseFullId and mJobListGroupByType, which is why all of them are assigned before this
		// loop.
		JobArchiveContentList lArchiveContentListWithOrderApplied = new JobArchiveContentList(lArchiveFolder.getAbsolutePath(), pJobListOrderBy);
		for (final ZArchivedJobInfo lZArchivedJobInfo : lArchiveContentListWithOrderApplied)
		{
			mRows.add(new Row(lZArchivedJobInfo));
		}
		// For archived rows these ids are the encoded archive file names, not job ids.
		mJobIds = new TreeSet<>();
		mJobIds.addAll(mRows.stream().map(theRow -> theRow.mID).collect(Collectors.toList()));
	}
	
	public JobListRows(
		JobListOrderBy pJobListOrderBy,
		ZCacheScopeFilterSettings pZCacheScopeFilterSettings,
		JobListFilterSettings pJobListFilterSettings,
		ZJobFolderFilterSettings pJobFolderFilterSettings,
		long pDateFrom, long pDateTo, 
		boolean pUseFullId, HttpSession pSession, String pFromJobListScope) throws InternalServerException, InvalidUsageException
	{
		this.mSession = pSession;
		this.mTimeZone = TimeZoneUtil.getPreferredTimeZone(this.mSession);
		this.mLocale = LoginAction.getLocale(this.mSession);
		this.mCreationTimeStamp = System.currentTimeMillis();
		this.mBundle = LUIMain.getBundle(this.mSession);
		
		mUseFullId = pUseFullId;
		// The summary Row constructor reads mNumberFormat, mCurrentUser and mCurrentOwnerKey, so
		// they must be assigned before the loop below creates any row.
		mNumberFormat = LUIMain.getNumberFormatter(this.mSession);
		mCurrentUser = (User) LUIMain.getFromSessionSafely(this.mSession, User.SESSION_KEY);
		mCurrentOwnerKey = pFromJobListScope;
		
		String lDefaultEntry = (String) PreferencesUser.getFromSession(this.mSession).getDefaultEntry(PreferencesUser.Key.DISPLAY__JOB_LIST_GROUP_BY_TYPE);
		mJobListGroupByType = Util.safeValueOf(JobListGroupByType.class, lDefaultEntry, JobListGroupByType.LIST_TYPE);
	
		// Rows are built in iterator order and carry no message-sequence markers. sortRows then
		// puts them in group order first and the requested column order second, and mJobIds is
		// taken after that.
		SummaryIterator lSummaryIterator = new SummaryIterator(null, pZCacheScopeFilterSettings, pJobListFilterSettings, pJobFolderFilterSettings, pDateFrom, pDateTo);
		while (lSummaryIterator.hasNext())
		{
			mRows.add(new Row(lSummaryIterator.next(), null, null, null));
		}
		sortRows(pJobListOrderBy);
		mJobIds = new TreeSet<>();
		mJobIds.addAll(mRows.stream().map(theRow -> theRow.mID).collect(Collectors.toList()));
	}

	public JobListRows(Collection<String> pMessageSequenceJobIds, HttpSession pSession) throws InternalServerException, InvalidUsageException
	{
		mSession = pSession;
		mCurrentUser = (User)LUIMain.getFromSessionSafely(mSession, User.SESSION_KEY);
		mTimeZone = TimeZoneUtil.getPreferredTimeZone(this.mSession);
		mLocale = LoginAction.getLocale(this.mSession);
		mNumberFormat = LUIMain.getNumberFormatter(this.mSession);
		mCreationTimeStamp = System.currentTimeMillis();
		mBundle = LUIMain.getBundle(mSession);
	
		// In each failure case mRows stays empty and only the message key is set. mUseFullId stays
		// false and the group-by type stays LIST_TYPE in this mode.
		if (pMessageSequenceJobIds == null || pMessageSequenceJobIds.isEmpty())
		{
			mMessageKeyToShowInsteadOfJobsInSequence = "explorer/jobList.msg.noJobSelectedForMessageSequence";
		}
		else
		{
			// the message sequence graph is created from one of the jobs in the sequence
			String lSourceJobID = pMessageSequenceJobIds.iterator().next();

			// The graph is built from the first id only. The check further down makes sure the
			// other passed ids belong to the same graph.
			mJobMessageSequenceGraph = new JobMessageSequenceGraph(lSourceJobID, mCurrentUser, DummyConnection.GET_INTERNAL_CONNECTION);

			// first prepare predecessor information because we need it to populate the job list
			updatePredecessorSuccessorInformation(lSourceJobID, false);

			// A graph of size one holds only the source job, so there is no sequence to show.
			if (mJobMessageSequenceGraph.size() == 1)
			{
				mMessageKeyToShowInsteadOfJobsInSequence = "explorer/jobList.msg.selectedJobIsNotInMessageSequence";
			}
			else
			{
				// If any selected id is missing from the graph built from the first id, the
				// selection spans more than one sequence and no rows are shown.
				if (mJobMessageSequenceGraph.containsAll(pMessageSequenceJobIds) == false)
				{
					mMessageKeyToShowInsteadOfJobsInSequence = "explorer/jobList.msg.jobsFromDifferentMessageSequencesSelected";
				}
				else
				{
					// The call above passed false for pShowThreads and so did not fill mRows; the
					// rows are copied here, in sequence order, skipping jobs the current user may
					// not see.
					for (ZJobMessageSequenceInfo lZJobMessageSequenceInfo : mRowsInMessageSequence)
					{
						String lJobID = lZJobMessageSequenceInfo.mJobSummary.getmJobID();
						if (mCurrentUser.isJobVisible(lJobID))
						{
							mRows.add(new Row(lZJobMessageSequenceInfo.mJobSummary, lZJobMessageSequenceInfo.mMessageSequenceRelationInfo, lZJobMessageSequenceInfo.mSiblingInfoBefore, lZJobMessageSequenceInfo.mSiblingInfoAfter));
						}
					}
					mMessageKeyToShowInsteadOfJobsInSequence = null;
				}
			}
		}
	}
	
	/**
	 * Recomputes the relation and sibling markers of the whole sequence for a newly selected job,
	 * and does nothing if the job equals the one already selected. A null job clears all markers.
	 * With pShowThreads the rows are rebuilt, because Row fields are final and cannot take the new
	 * markers in place.
	 */
	public void updatePredecessorSuccessorInformation(@Nullable String pSelectedMessageSequenceJob, boolean pShowThreads) throws InternalServerException
	{
		JobCache lJobCache = LUIMain.getJobCache();

		if (Util.areObjectsEqual(mSelectedMessageSequenceJob, pSelectedMessageSequenceJob) == false)
		{
			mSelectedMessageSequenceJob = pSelectedMessageSequenceJob;

			// With no selection both sets are empty, so no job counts as an immediate predecessor
			// or successor.
			Set<String> lSelectedImediatePredecessorJobsIDs = (mSelectedMessageSequenceJob == null) ? new TreeSet<String>() : mJobMessageSequenceGraph.getImmediatePredecessors(mSelectedMessageSequenceJob);
	
			Set<String> lSelectedImediateSuccessorJobsIDs = (mSelectedMessageSequenceJob == null) ? new TreeSet<String>() : mJobMessageSequenceGraph.getImmediateSuccessors(mSelectedMessageSequenceJob);
	
			if (mSelectedMessageSequenceJob != null)
			{
				// A new set is built because every entry's relation depends on the selected job.
				// Each entry needs its recursive predecessor set before insertion, since the
				// TreeSet places it through compareTo.
				mRowsInMessageSequence = new TreeSet<>();
	
				// One main-database connection serves every summary lookup and is closed by
				// try-with-resources. An SQLException is rethrown as InternalServerException,
				// leaving mRowsInMessageSequence partly filled.
				try (Connection lMainDBConnection = LUIMain.getMainDBConnection())
				{
					for (String lJobID : mJobMessageSequenceGraph)
					{
						MailJobSummary lJobSummary = lJobCache.getJobSummary(lJobID, lMainDBConnection);
						TreeSet<String> lAllPredecessors = mJobMessageSequenceGraph.getPredecessorJobsRecursively(lJobID);
						// The selected job gets SELECTED_WITH_BOTH, SELECTED_WITH_PREDECESSOR or
						// SELECTED_WITH_SUCCESSOR depending on which immediate neighbours exist,
						// and RELATED if it has none. Other jobs become PREDECESSOR_OF_SELECTED,
						// SUCCESSOR_OF_SELECTED or RELATED; the predecessor test comes first.
						if (lJobID.equals(mSelectedMessageSequenceJob))
						{
							boolean lHasPredecessor = lSelectedImediatePredecessorJobsIDs.isEmpty() == false;
							boolean lHasSuccessor = lSelectedImediateSuccessorJobsIDs.isEmpty() == false;
							if (lHasPredecessor && lHasSuccessor)
							{
								mRowsInMessageSequence.add(new ZJobMessageSequenceInfo(lJobSummary, lAllPredecessors, MessageSequenceRelationInfo.SELECTED_WITH_BOTH));
							}
							else if (lHasPredecessor)
							{
								mRowsInMessageSequence.add(new ZJobMessageSequenceInfo(lJobSummary, lAllPredecessors, MessageSequenceRelationInfo.SELECTED_WITH_PREDECESSOR));
							}
							else if (lHasSuccessor)
							{
								mRowsInMessageSequence.add(new ZJobMessageSequenceInfo(lJobSummary, lAllPredecessors, MessageSequenceRelationInfo.SELECTED_WITH_SUCCESSOR));
							}
							else
							{
								mRowsInMessageSequence.add(new ZJobMessageSequenceInfo(lJobSummary, lAllPredecessors, MessageSequenceRelationInfo.RELATED));
							}
						}
						else if (lSelectedImediatePredecessorJobsIDs.contains(lJobID))
						{
							mRowsInMessageSequence.add(new ZJobMessageSequenceInfo(lJobSummary, lAllPredecessors, MessageSequenceRelationInfo.PREDECESSOR_OF_SELECTED));
						}
						else if (lSelectedImediateSuccessorJobsIDs.contains(lJobID))
						{
							mRowsInMessageSequence.add(new ZJobMessageSequenceInfo(lJobSummary, lAllPredecessors, MessageSequenceRelationInfo.SUCCESSOR_OF_SELECTED));
						}
						else
						{
							mRowsInMessageSequence.add(new ZJobMessageSequenceInfo(lJobSummary, lAllPredecessors, MessageSequenceRelationInfo.RELATED));
						}
					}
				}
				catch (SQLException e1)
				{
					throw new InternalServerException("Unable to update predecessor information", e1);
				}
	
				// This pass scans from the bottom up to find the last row index that is an
				// immediate predecessor or the selected job, and the same for successors. The loop
				// stops once both are found, and an index stays -1 only if no such row exists.
				int lLastPredecessorRowNumber = -1;
				int lLastSuccessorRowNumber = -1;
				int lCurrentRowNumber = mRowsInMessageSequence.size() - 1;
				Iterator<ZJobMessageSequenceInfo> lDescendingIterator = mRowsInMessageSequence.descendingIterator();
				while (lDescendingIterator.hasNext())
				{
					String lIterJobID = lDescendingIterator.next().mJobSummary.getmJobID();
					if (lLastPredecessorRowNumber == -1 && (lSelectedImediatePredecessorJobsIDs.contains(lIterJobID) || mSelectedMessageSequenceJob.equals(lIterJobID)))
					{
						lLastPredecessorRowNumber = lCurrentRowNumber;
					}
					if (lLastSuccessorRowNumber == -1 && (lSelectedImediateSuccessorJobsIDs.contains(lIterJobID) || mSelectedMessageSequenceJob.equals(lIterJobID)))
					{
						lLastSuccessorRowNumber = lCurrentRowNumber;
					}
					if (lLastSuccessorRowNumber != -1 && lLastPredecessorRowNumber != -1)
					{
						break;
					}
					lCurrentRowNumber--;
				}
				// The forward pass marks the predecessor column. The first member row gets BELOW
				// if a member row follows it, and null otherwise. Later members get BOTH, or ABOVE
				// if they are the last member. Non-member rows lying between the first and last
				// member get BOTH, and all other rows get null.
				boolean lFoundAnyPredecessor = false;
				boolean lFoundAnySuccessor = false;
				lCurrentRowNumber = 0;
				for (ZJobMessageSequenceInfo lZJobMessageSequenceInfo : mRowsInMessageSequence)
				{
					String lIterJobID = lZJobMessageSequenceInfo.mJobSummary.getmJobID();
					// The selected job counts as a member of both columns. For example, with
					// predecessors at rows 0 and 1 and the selection at row 2, the last index is
					// 2, giving row 0 BELOW, row 1 BOTH, row 2 ABOVE, and rows 3 and later null. A
					// selected job with no predecessors is the only member, so it gets null.
					boolean lHasPredecessor = lSelectedImediatePredecessorJobsIDs.contains(lIterJobID) || mSelectedMessageSequenceJob.equals(lIterJobID);
					boolean lHasSuccessor = lSelectedImediateSuccessorJobsIDs.contains(lIterJobID) || mSelectedMessageSequenceJob.equals(lIterJobID);
					if (lHasPredecessor)
					{
						if (lFoundAnyPredecessor == false)
						{
							lZJobMessageSequenceInfo.mSiblingInfoBefore = (lCurrentRowNumber < lLastPredecessorRowNumber) ? MessageSequenceSiblingInfo.BELOW : null;
						}
						else
						{
							if (lCurrentRowNumber < lLastPredecessorRowNumber)
							{
								lZJobMessageSequenceInfo.mSiblingInfoBefore = MessageSequenceSiblingInfo.BOTH;
							}
							else
							{
								lZJobMessageSequenceInfo.mSiblingInfoBefore = MessageSequenceSiblingInfo.ABOVE;
							}
						}
						lFoundAnyPredecessor = true;
					}
					else if (lFoundAnyPredecessor && lCurrentRowNumber < lLastPredecessorRowNumber)
					{
						// This row is not a predecessor but lies between two predecessor rows, so
						// it gets BOTH. For example, with predecessors at row 0 and the selection
						// at row 3, rows 1 and 2 are marked this way.
						lZJobMessageSequenceInfo.mSiblingInfoBefore = MessageSequenceSiblingInfo.BOTH;
					}
					else
					{
						lZJobMessageSequenceInfo.mSiblingInfoBefore = null;
					}
					// The successor column follows the same rules, using the last successor index
					// and the immediate successor set.
					if (lHasSuccessor)
					{
						if (lFoundAnySuccessor == false)
						{
							lZJobMessageSequenceInfo.mSiblingInfoAfter = (lCurrentRowNumber < lLastSuccessorRowNumber) ? MessageSequenceSiblingInfo.BELOW : null;
						}
						else
						{
							if (lCurrentRowNumber < lLastSuccessorRowNumber)
							{
								lZJobMessageSequenceInfo.mSiblingInfoAfter = MessageSequenceSiblingInfo.BOTH;
							}
							else
							{
								lZJobMessageSequenceInfo.mSiblingInfoAfter = MessageSequenceSiblingInfo.ABOVE;
							}
						}
						lFoundAnySuccessor = true;
					}
					else if (lFoundAnySuccessor && lCurrentRowNumber < lLastSuccessorRowNumber)
					{
						lZJobMessageSequenceInfo.mSiblingInfoAfter = MessageSequenceSiblingInfo.BOTH;
					}
					else
					{
						lZJobMessageSequenceInfo.mSiblingInfoAfter = null;
					}
					lCurrentRowNumber++;
				}
			}
			else
			{
				// Clearing the selection resets every existing entry to RELATED with no sibling
				// markers, and keeps the current order.
				for (ZJobMessageSequenceInfo lZJobMessageSequenceInfo : mRowsInMessageSequence)
				{
					lZJobMessageSequenceInfo.mMessageSequenceRelationInfo = MessageSequenceRelationInfo.RELATED;
					lZJobMessageSequenceInfo.mSiblingInfoBefore = null;
					lZJobMessageSequenceInfo.mSiblingInfoAfter = null;
				}
			}

			// A fresh Vector replaces mRows, keeping only rows the current user may see. Its rows
			// carry the markers computed above.
			if (pShowThreads)
			{
				mRows = new Vector<>();
				for (ZJobMessageSequenceInfo lZJobMessageSequenceInfo : mRowsInMessageSequence)
				{
					String lJobID = lZJobMessageSequenceInfo.mJobSummary.getmJobID();
					if (mCurrentUser.isJobVisible(lJobID))
					{
						mRows.add(new Row(lZJobMessageSequenceInfo.mJobSummary, lZJobMessageSequenceInfo.mMessageSequenceRelationInfo, lZJobMessageSequenceInfo.mSiblingInfoBefore, lZJobMessageSequenceInfo.mSiblingInfoAfter));
					}
				}
			}
		}
	}
	
	public String getMessageKeyToShowInsteadOfJobsInSequence()
	{
		return mMessageKeyToShowInsteadOfJobsInSequence;
	}

	/**
	 * Returns false outside message-sequence mode, where mJobMessageSequenceGraph is null.
	 * Otherwise it does a linear search of the current rows, comparing with mID, which holds the
	 * id after encodeStringForJavaScript.
	 */
	public boolean isJobIdVisibleInMessageSequence(String pJobId)
	{
		if (mJobMessageSequenceGraph == null)
		{
			return false;
		}
		else
		{
			for (Row lRow : mRows)
			{
				if (lRow.mID.equals(pJobId))
				{
					return true;
				}
			}
			return false;
		}
	}
	
	/**
	 * Returns the internal Vector itself, so changes made by a caller affect this list.
	 */
	public Vector<Row> getmRows()
	{
		return mRows;
	}

	/**
	 * Swaps in a new Row built from the fresher summary and keeps the old row's message-sequence
	 * markers. It returns the pair (new row, old row), or null if no row has that id. The row
	 * keeps its position and the list is not re-sorted, even if its group entry changed.
	 */
	public Pair<Row, Row> updateRowForJobSummary(MailJobSummary pJobSummary)
	{
		for (int i = 0; i < mRows.size(); i++)
		{
			Row lRow = mRows.elementAt(i);
			if (pJobSummary.getmJobID().equals(lRow.mID))
			{
				Pair<Row, Row> lResult =
						new Pair<Row, Row>(new Row(pJobSummary, lRow.mMessageSequenceRelationInfo, lRow.mMessageSequenceSiblingInfoBefore, lRow.mMessageSequenceSiblingInfoAfter), 
						lRow);
				mRows.setElementAt(lResult.mFirst, i);
				return lResult;
			}
		}
		return null;
	}

	/**
	 * A null order leaves the rows as they are. The static getComparator is passed as a factory,
	 * so each order-by entry yields a Row comparator that compares group entries first.
	 */
	public void sortRows(JobListOrderBy pJobListOrderBy)
	{
		if (pJobListOrderBy != null)
		{
			mRows.sort(pJobListOrderBy.getComparator(JobListRows::getComparator));
		}
	}

	public JobListGroupByType getJobListGroupByType()
	{
		return mJobListGroupByType;
	}

	/**
	 * Returns the group entry of the first row with this id, or null if no row matches.
	 */
	public JobListGroupByEntry getJobListGroupByEntry(String pJobID)
	{
		for (Row lRow : mRows)
		{
			if (lRow.mID.equals(pJobID))
			{
				return lRow.mGroupByEntry;
			}
		}
		return null;
	}
	
	/**
	 * Removes from the selection every id not captured in mJobIds when this list was built.
	 */
	public void cleanupSelectedJobsIds(SelectedJobs pSelectedJobs)
	{
		pSelectedJobs.removeAllNotInSet(mJobIds);
	}

	/**
	 * Relation of a job in the sequence to the selected job. It is assigned in
	 * updatePredecessorSuccessorInformation and written to the AJAX result only when it is
	 * non-null.
	 */
	public enum MessageSequenceRelationInfo
	{
		RELATED,
		PREDECESSOR_OF_SELECTED,
		SUCCESSOR_OF_SELECTED,
		SELECTED_WITH_PREDECESSOR,
		SELECTED_WITH_SUCCESSOR,
		SELECTED_WITH_BOTH;
	}

	/**
	 * Per-column marker for a row: BELOW marks the first of several member rows, ABOVE the last,
	 * and BOTH a later member row or a non-member row in between. Rows outside the span keep a
	 * null marker.
	 */
	public enum MessageSequenceSiblingInfo
	{
		ABOVE,
		BELOW,
		BOTH;
	}

	/**
	 * Exposes the summaries gathered by JobIteratorBase as an Iterator. It is read-only, and
	 * remove always throws.
	 */
	private static class SummaryIterator extends JobIteratorBase implements Iterator<MailJobSummary>
	{
		/**
		 * Java runs this field initializer after the super constructor returns, so it reads mJobs
		 * only once the base constructor has finished.
		 */
		protected Iterator<MailJobSummary> mInnerIterator = mJobs.iterator();

		private SummaryIterator(JobListType pListType, ZCacheScopeFilterSettings pZCacheScopeFilterSettings, JobListFilterSettings pJobListFilterSettings, ZJobFolderFilterSettings pJobFolderFilterSettings, long pFromDeliveryDateTimeStamp, long pToDeliveryDateTimeStamp) throws InternalServerException
		{
			super(pListType, pZCacheScopeFilterSettings, pJobListFilterSettings, pJobFolderFilterSettings, pFromDeliveryDateTimeStamp, pToDeliveryDateTimeStamp);
		}

		@Override
		public boolean hasNext()
		{
			return mInnerIterator.hasNext();
		}

		@Override
		public MailJobSummary next()
		{
			return mInnerIterator.next();
		}

		@Override
		public void remove()
		{
			throw new UnsupportedOperationException();
		}
		
	}

	/**
	 * Inner class: each Row reads settings from its enclosing JobListRows, such as the user,
	 * bundle, session and group-by type, and its fields are fixed once built.
	 */
	public class Row
	{
		/**
		 * Key prefixes for the AJAX result. The row index is appended, so the title of row 3 is
		 * written under "title3".
		 */
		public final static String ID = "id";
		public final static String SELECTED = "selected";
		public final static String ID_FOR_DISPLAY = "idForDisplay";
		public final static String TITLE = "title";
		public final static String AUTO_REPEAT_CHAIN_ID = "autoRepeatChainId";
		public final static String AB_SPLIT_PARENT = "abSplitParent";
		public final static String MESSAGE_SEQUENCE_RELATION_INFO = "messageSequenceRelationInfo";
		public final static String MESSAGE_SEQUENCE_SIBLING_INFO_BEFORE = "messageSequenceSiblingInfoBefore";
		public final static String MESSAGE_SEQUENCE_SIBLING_INFO_AFTER = "messageSequenceSiblingInfoAfter";

		/**
		 * Computed once at construction from the enclosing group-by type. Sorting compares it
		 * first.
		 */
		public final JobListGroupByEntry mGroupByEntry;
		
		/**
		 * Null for archived rows. The comparator and the delivery-date, owner and auto-repeat
		 * grouping read it.
		 */
		private final MailJobSummary mSummary;
		public final String mFolderSeqNo;
		public final String mID;
		public final String mIDForDisplay;
		public final String mTitle;
		public final String mRecipientsCount;
		public final boolean mOwnerAvailable;
		public final String mScopeInfoForAdmin;
		public final boolean mGroupScope;
		public final String mOwnerInfo;
		public final String mScheduleInfo;
		public final String mArchiveDate;
		public final long mArchiveTimeStamp;
		public final StateType mJobState;
		public final String mAutoRepeatChainID;
		public final String mAutoRepeatChainDisplayID;
		public final JobList.AutoRepeatChainRowType mAutoRepeatRowType;
		public final Long mExtendedDeliveryStopDate;
		public final boolean mActiveOnDemandDelivery;
		public final String mABSplitParentID;
		public final boolean mBlockedByDisabledSendQueue;
		public final MessageSequenceRelationInfo mMessageSequenceRelationInfo;
		public final MessageSequenceSiblingInfo mMessageSequenceSiblingInfoBefore;
		public final MessageSequenceSiblingInfo mMessageSequenceSiblingInfoAfter;

		/**
		 * Builds a row from a live job summary. The id is encoded for JavaScript, while the
		 * display id and title are encoded for HTML. The display id is the full id when mUseFullId
		 * is set.
		 */
		private Row(MailJobSummary pSummary, MessageSequenceRelationInfo pMessageSequenceRelationInfo, MessageSequenceSiblingInfo pMessageSequenceSiblingInfoBefore, MessageSequenceSiblingInfo pMessageSequenceSiblingInfoAfter)
		{
			mFolderSeqNo = pSummary.getmFolderSeqNo();
			mID = Util.encodeStringForJavaScript(pSummary.getmJobID());
			mIDForDisplay = Util.encodeHTMLString(mUseFullId ? pSummary.getmFullJobID() : pSummary.getmJobID());
			mTitle = Util.encodeHTMLString(pSummary.getmTitle());
			mJobState = pSummary.getmState();
			mRecipientsCount = JobListRows.getRecipientsCountInfo(pSummary, mBundle, mNumberFormat);
			StringBuilder lScopeAndName;
			// Owner text is built for an administrator unless the list scope key starts with "U_",
			// and for any group-scope user. Otherwise it is empty and the owner flags are false.
			if ((mCurrentUser.isAdmin() && (mCurrentOwnerKey == null || mCurrentOwnerKey.startsWith("U_") == false)) || mCurrentUser.isGroupScope())
			{
				User lOwner = pSummary.getmOwner();
				lScopeAndName = new StringBuilder();
				if (lOwner != null)
				{
					mOwnerAvailable = true;

					// An administrator sees "group - name" for a group-scope owner and just the
					// name otherwise. mScopeInfoForAdmin takes the group or owner name for scope
					// grouping.
					if (mCurrentUser.isAdmin())
					{
						// owner info is valid and we are admin - show the scope / type
						if (lOwner.isGroupScope())
						{
							mScopeInfoForAdmin = lOwner.getmGroupName();
							mGroupScope = true;
							lScopeAndName.append(lOwner.getmGroupName());
							lScopeAndName.append(" - ");
						}
						else
						{
							mScopeInfoForAdmin = lOwner.getmName();
							mGroupScope = false;
						}
						lScopeAndName.append(lOwner.getmName());
					}
					else
					{
						// owner info is valid but we are not admin, so we are a group scope
						lScopeAndName.append(lOwner.getmName());
						mScopeInfoForAdmin = null;
						mGroupScope = false;
					}
				}
				else
				{
					mOwnerAvailable = false;
					mScopeInfoForAdmin = null;
					mGroupScope = false;
					lScopeAndName.append(mBundle.getString("explorer/jobList.msg.noOwner"));
				}
				Util.encodeHTMLString(lScopeAndName);
				mOwnerInfo = lScopeAndName.toString();
			}
			else
			{
				mOwnerInfo = "";
				mScopeInfoForAdmin = null;
				mGroupScope = false;
				mOwnerAvailable = false;
			}
			mArchiveDate = null;
			mScheduleInfo = getScheduleInfo(pSummary, mBundle, mSession);
			// A chain root is ROOT, any other job with a chain id is CHILD, and a job without one
			// is NONE.
			mAutoRepeatChainID = pSummary.getAutoRepeatChainId();
			JobList.AutoRepeatChainRowType lAutoRepeatRowType;
			if (pSummary.ismAutoRepeatChainRoot())
			{
				lAutoRepeatRowType = JobList.AutoRepeatChainRowType.ROOT;
			}
			else
			{
				lAutoRepeatRowType = mAutoRepeatChainID != null ? JobList.AutoRepeatChainRowType.CHILD : JobList.AutoRepeatChainRowType.NONE;
			}
			mAutoRepeatRowType = lAutoRepeatRowType;	
			mExtendedDeliveryStopDate = pSummary.getExtendedDeliveryStopDate();
			mActiveOnDemandDelivery = pSummary.isActiveOnDemandDelivery();
			mABSplitParentID = ABSplitJob.getParentABSplitJobID(pSummary.getmJobID());
			// A negative display id means the job belongs to no chain, so no chain label is made.
			// Otherwise the bundle pattern is filled with the display id and the job's position in
			// the chain.
			if (pSummary.getAutoRepeatChainDisplayId() > -1)
			{
				mAutoRepeatChainDisplayID = Util.encodeHTMLString(Util.format(mBundle, "explorer/jobList.msg.autoRepeatChain",
						new Object[] { Integer.valueOf(pSummary.getAutoRepeatChainDisplayId()), Integer.valueOf(pSummary.getAutoRepeatChainPosition()) }));
			}
			else
			{
				mAutoRepeatChainDisplayID = null;
			}
			boolean lBlockedByDisabledSendQueue = false;
			try
			{
				// The blocked flag can be true only for AUTHORIZED jobs while the send queue is
				// disabled. The switch has no default, so any other schedule type leaves it false.
				if (mJobState == StateType.AUTHORIZED && LUIMain.getSendQueue().ismDisabled())
				{
					switch (pSummary.getmScheduleType())
					{
						case IMMEDIATELY:
							// always blocked
							lBlockedByDisabledSendQueue = true;
							break;
						case TIMED:
							// blocked if the send date is in the past
							lBlockedByDisabledSendQueue = pSummary.getmSendDate().getTime() < System.currentTimeMillis();
							break;
						case TRIGGERED:
							// blocked if the send queue contains this job
							lBlockedByDisabledSendQueue = LUIMain.getSendQueue().containsJob(pSummary.getmJobID());
							break;
						case TIMED_AUTO:
							// blocked if the send queue contains this job
							lBlockedByDisabledSendQueue = LUIMain.getSendQueue().containsJob(pSummary.getmJobID());
							break;
					}
				}
			}
			finally
			{
				mBlockedByDisabledSendQueue = lBlockedByDisabledSendQueue;
			}
			// These are assigned before getGroupByEntry, which reads mJobState, mSummary,
			// mArchiveTimeStamp and the scope fields.
			mSummary = pSummary;
			mArchiveTimeStamp = -1;
			mGroupByEntry = getGroupByEntry(mJobListGroupByType);

			mMessageSequenceRelationInfo = pMessageSequenceRelationInfo;
			mMessageSequenceSiblingInfoBefore = pMessageSequenceSiblingInfoBefore;
			mMessageSequenceSiblingInfoAfter = pMessageSequenceSiblingInfoAfter;
		}

		/**
		 * Builds a row from an archive entry. Owner text is shown whatever the user's role, and
		 * fields that only apply to live jobs are null or false.
		 */
		public Row(ZArchivedJobInfo pArchivedJobInfo)
		{
			mSummary = null;
			mFolderSeqNo = null;
			// The row id is the encoded archive file name, which is what later lookups by id
			// compare against.
			mID = Util.encodeStringForJavaScript(pArchivedJobInfo.mArchiveFileName);
			mIDForDisplay = Util.encodeHTMLString(mUseFullId ? pArchivedJobInfo.mFullJobID : pArchivedJobInfo.mJobID);
			mTitle = Util.encodeHTMLString(pArchivedJobInfo.mTitle);	
			mRecipientsCount = null;
			StringBuilder lScopeAndName = new StringBuilder();
			if (pArchivedJobInfo.mOwnerName != null)
			{
				mOwnerAvailable = true;
				
				// show the scope / type
				if (pArchivedJobInfo.mOwnerGroup != null)
				{
					mScopeInfoForAdmin = pArchivedJobInfo.mOwnerGroup;
					mGroupScope = true;
					lScopeAndName.append(pArchivedJobInfo.mOwnerGroup);
					lScopeAndName.append(" - ");
				}
				else
				{
					mScopeInfoForAdmin = pArchivedJobInfo.mOwnerName;
					mGroupScope = false;
				}
				lScopeAndName.append(pArchivedJobInfo.mOwnerName);
			}
			else
			{
				mOwnerAvailable = false;
				mScopeInfoForAdmin = null;
				mGroupScope = false;
				lScopeAndName.append(mBundle.getString("explorer/jobList.msg.noOwner"));
			}
			Util.encodeHTMLString(lScopeAndName);
			mOwnerInfo = lScopeAndName.toString();
			mScheduleInfo = null;
			// The archive date is formatted for the session and also kept as a raw timestamp for
			// delivery-date grouping.
			mArchiveDate = DateUtil.getDateTimeString(pArchivedJobInfo.mArchiveDate, mSession);
			mArchiveTimeStamp = pArchivedJobInfo.mArchiveDate;	
			mJobState = null;
			mAutoRepeatChainID = null;
			mABSplitParentID = null;
			mAutoRepeatRowType = null;
			mAutoRepeatChainDisplayID = null;
			mExtendedDeliveryStopDate = null;
			mActiveOnDemandDelivery = false;
			mBlockedByDisabledSendQueue = false;
			// With a null job state, LIST_TYPE grouping puts archived rows into the default dummy
			// group.
			mGroupByEntry = getGroupByEntry(mJobListGroupByType);
			mMessageSequenceRelationInfo = null;
			mMessageSequenceSiblingInfoBefore = null;
			mMessageSequenceSiblingInfoAfter = null;
		}
		
		/**
		 * Writes this row under keys suffixed with pRowIndex. Null sequence markers, chain ids and
		 * AB split parents are left out, so the client must treat a missing key as null.
		 */
		public void writeToAjaxResult(DataAjaxResult pAjaxResult, int pRowIndex, boolean pSelected)
		{
			pAjaxResult.writeBoolean(SELECTED + pRowIndex, pSelected);
			if (mMessageSequenceRelationInfo != null)
			{
				pAjaxResult.writeString(MESSAGE_SEQUENCE_RELATION_INFO + pRowIndex, mMessageSequenceRelationInfo.toString());
			}
			if (mMessageSequenceSiblingInfoBefore != null)
			{
				pAjaxResult.writeString(MESSAGE_SEQUENCE_SIBLING_INFO_BEFORE + pRowIndex, mMessageSequenceSiblingInfoBefore.toString());
			}
			if (mMessageSequenceSiblingInfoAfter != null)
			{
				pAjaxResult.writeString(MESSAGE_SEQUENCE_SIBLING_INFO_AFTER + pRowIndex, mMessageSequenceSiblingInfoAfter.toString());
			}
			pAjaxResult.writeString(ID + pRowIndex, mID);
			pAjaxResult.writeString(ID_FOR_DISPLAY + pRowIndex, mIDForDisplay);
			pAjaxResult.writeString(TITLE + pRowIndex, mTitle);
			if (mAutoRepeatChainID != null)
			{
				// we can write null as auto repeat chain id but it saves some traffic if we don't
				pAjaxResult.writeString(AUTO_REPEAT_CHAIN_ID + pRowIndex, mAutoRepeatChainID);
			}
			if (mABSplitParentID != null)
			{
				// we can write null as AB split parent but it saves some traffic if we don't
				pAjaxResult.writeString(AB_SPLIT_PARENT + pRowIndex, mABSplitParentID);
			}
		}
		
		/**
		 * Maps a group-by type to this row's group entry, and returns null for any type not
		 * matched by a case.
		 */
		public JobListGroupByEntry getGroupByEntry(JobListGroupByType pJobListGroupByType)
		{
			switch (pJobListGroupByType)
			{
				case NONE:
					return JobListGroupByEntry.DEFAULT_DUMMY;
				case LIST_TYPE:
					// Live jobs are grouped by the job list that matches their state. Archived
					// rows, whose state is null, get the dummy entry.
					return (mJobState == null) ? JobListGroupByEntry.DEFAULT_DUMMY : new JobListTypeGroupByEntry(mJobState.mMatchingJobList);
				case DELIVERY_DATE:
					if (mSummary != null)
					{
						if (mSummary.getmSendDate() != null)
						{
							// With a send date, the entry also gets the list creation time as a
							// reference. Without one, it uses the summary's comparison timestamp
							// and a constructor without that reference.
							return new JobDeliveryDateGroupByEntry(mSummary.getmSendDate().getTime(), mCreationTimeStamp, mTimeZone, mLocale);
						}
						else
						{
							return new JobDeliveryDateGroupByEntry(mSummary.getJobListComparisonTimeStamp(), mTimeZone, mLocale);
						}
					}
					else
					{
						// archived job, group by the archive date
						return new JobDeliveryDateGroupByEntry(mArchiveTimeStamp, mCreationTimeStamp, mTimeZone, mLocale);
					}
				case AUTO_REPEAT_CHAIN_ID:
					return new JobAutoRepeatChainGroupByEntry(mSummary.getAutoRepeatChainDisplayId(), mSummary.getExtendedDeliveryStopDate() != null);
				case OWNER:
					return new JobOwnerGroupByEntry(mSummary.getmOwner());
				case SCOPE:
					return new JobScopeGroupByEntry(mScopeInfoForAdmin, mGroupScope);
			}
			return null;
		}

	}

	/**
	 * Builds a Row comparator that compares group entries first and falls back to the summary
	 * comparator for the order-by entry only when the groups are equal.
	 */
	public static Comparator<Row> getComparator(JobListOrderByEntry pJobListOrderByEntry)
	{
		Comparator<MailJobSummary> lRowsComparator = MailJobSummary.getComparator(pJobListOrderByEntry);
		return (theRow1, theRow2) -> 
		{
			int lGroupComparisonResult = theRow1.mGroupByEntry.compareTo(theRow2.mGroupByEntry);
			if (lGroupComparisonResult != 0) // not the same group, don't bother comparing
			{
				return lGroupComparisonResult;
			}
			else // same group, compare by the order by entry
			{
				return lRowsComparator.compare(theRow1.mSummary, theRow2.mSummary);
			}
		};
	}

	/**
	 * Picks the schedule text from the job state. Processing, failed and handled jobs show their
	 * comparison timestamp. AUTHORIZED and NEW jobs show "triggered", a date, or "immediately";
	 * only AUTHORIZED checks TIMED_AUTO first.
	 */
	public static String getScheduleInfo(MailJobSummary pSummary, ResourceBundle pBundle, HttpSession pSession)
	{
		StateType lState = pSummary.getmState();
		if (lState == StateType.BEING_PROCESSED || lState == StateType.FAILED || lState == StateType.HANDLED_FAILED || lState == StateType.HANDLED_OK)
		{
			return DateUtil.getDateTimeString(pSummary.getJobListComparisonTimeStamp(), pSession);
		}
		else if (lState == StateType.AUTHORIZED)
		{
			// TRIGGERED is checked first, then TIMED_AUTO, and only then whether a send date
			// exists.
			if (pSummary.getmScheduleType() == ScheduleType.TRIGGERED)
			{
				return pBundle.getString("explorer/jobList.msg.triggered");
			}
			if (pSummary.getmScheduleType() == ScheduleType.TIMED_AUTO)
			{
				return pBundle.getString("explorer/jobList.msg.timedAuto");
			}
			else if (pSummary.getmSendDate() != null)
			{
				return DateUtil.getDateTimeString(pSummary.getJobListComparisonTimeStamp(), pSession);
			}
			else
			{
				return pBundle.getString("explorer/jobList.msg.immediately");
			}
		}
		else if (lState == StateType.NEW)
		{
			// NEW has no TIMED_AUTO case, so a new TIMED_AUTO job with a send date shows that
			// date.
			if (pSummary.getmScheduleType() == ScheduleType.TRIGGERED)
			{
				return pBundle.getString("explorer/jobList.msg.triggered");
			}
			else if (pSummary.getmSendDate() != null)
			{
				return DateUtil.getDateTimeString(pSummary.getJobListComparisonTimeStamp(), pSession);
			}
			else
			{
				return pBundle.getString("explorer/jobList.msg.immediately");
			}
		}
		else if (pSummary.getmScheduleType() == ScheduleType.TIMED_AUTO)
		{
			// In other states a TIMED_AUTO job shows its send date only if its state's job list is
			// not NEW and a send date exists. Jobs of other schedule types fall through to
			// "delivery date unknown".
			if (pSummary.getmState().mMatchingJobList != JobListType.NEW && pSummary.getmSendDate() != null)
			{
				return DateUtil.getDateTimeString(pSummary.getmSendDate().getTime(), pSession);
			}
			else
			{
				return pBundle.getString("explorer/jobList.msg.immediately");
			}
		}
		else
		{
			return pBundle.getString("explorer/jobList.msg.deliveryDateUnknown");
		}
	}

	/**
	 * A negative count means it is unknown and yields the HTML-encoded bundle text. Zero and above
	 * are formatted with the session's number formatter.
	 */
	public static String getRecipientsCountInfo(MailJobSummary pSummary, ResourceBundle pBundle, NumberFormat pNumberFormat)
	{
		int lRecipientsCount = pSummary.getmRecipientsCount();
		if (lRecipientsCount < 0)
		{
			return Util.encodeHTMLString(pBundle.getString("explorer/jobList.msg.unknownRecipientsCount"));
		}
		else
		{
			return pNumberFormat.format(lRecipientsCount);
		}
	}
	
	/**
	 * One graph job with the markers computed for the current selection. Its natural order places
	 * ancestors before descendants, then sorts by delivery date and id.
	 */
	public static class ZJobMessageSequenceInfo implements Comparable<ZJobMessageSequenceInfo>
	{
		/**
		 * All recursive predecessors of this job, not just the immediate ones.
		 */
		private Collection<String> mSourceJobIds;
		public final MailJobSummary mJobSummary;
		private MessageSequenceRelationInfo mMessageSequenceRelationInfo;
		private MessageSequenceSiblingInfo mSiblingInfoBefore;
		private MessageSequenceSiblingInfo mSiblingInfoAfter;

		public ZJobMessageSequenceInfo(MailJobSummary pJobSummary, Collection<String> pSourceJobIds, MessageSequenceRelationInfo pMessageSequenceRelationInfo)
		{
			mJobSummary = pJobSummary;
			mSourceJobIds = pSourceJobIds;
			mMessageSequenceRelationInfo = pMessageSequenceRelationInfo;
		}

		@Override
		public int compareTo(@NotNull ZJobMessageSequenceInfo pOtherJobMessageSequenceInfo)
		{
			// A job that is one of the other job's predecessors sorts first, and a job whose
			// predecessors include the other sorts last. This places every ancestor above its
			// descendants.
			if (pOtherJobMessageSequenceInfo.mSourceJobIds != null && pOtherJobMessageSequenceInfo.mSourceJobIds.contains(mJobSummary.getmJobID()))
			{
				return -1;
			}
			else if (mSourceJobIds != null && mSourceJobIds.contains(pOtherJobMessageSequenceInfo.mJobSummary.getmJobID()))
			{
				return 1;
			}
			else
			{
				// Unrelated jobs are compared by delivery date with the flag true, then by id. If
				// both return 0, the TreeSet treats the two entries as equal and keeps only the
				// first one added.
				int lResult = MailJobSummary.getComparator(new JobListOrderByEntry(JobListColumn.DELIVERY_DATE, true)).compare(mJobSummary, pOtherJobMessageSequenceInfo.mJobSummary);
				if (lResult != 0)
				{
					return lResult;
				}
				else
				{
					return MailJobSummary.getComparator(new JobListOrderByEntry(JobListColumn.ID, true)).compare(mJobSummary, pOtherJobMessageSequenceInfo.mJobSummary);
				}
			}
		}
	}
	
}
