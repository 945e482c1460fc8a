/*
 * Holds the user-adjustable settings of a job statistics report (job folder selection, owner scope
 * filter, warehouse object filter and sort order) and moves them between a PreferencesUser store
 * and this object. readFromRegistry loads them for the session's user and falls back to the jobs
 * root folder, recursive selection, the "All" owner scope and a default order. storeInRegistry
 * writes them back and deletes entries whose value means "nothing chosen". The owner scope is
 * stored as a string key ("All", "NoOwner", "U_<ref>", "G_<group>") that
 * getOwnerKeyFromScopeFilter builds and readFromRegistry parses, so both must change together.
 * Setters flag a preset save only when a value actually changes.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.HostedObjectSelectionTreeViewState;
import com.mitevik.lui.model.JobFolderSelectionTreeViewState;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.JobFolderTree;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.PreferencesUser.Entry;
import com.mitevik.lui.preferences.PreferencesUser.Key;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.ReportResultPeriod.IntervalSize;
import com.mitevik.lui.report.model.it012.ReportResultPeriodSettings;
import com.mitevik.lui.report.model.it012.SystemReportOrderByType;

import java.util.Locale;
import java.util.ResourceBundle;
import java.util.function.Predicate;

import javax.servlet.http.HttpSession;

abstract public class JobStatisticsReportResultSettings extends SystemReportResultSettings
{
	/**
	 * When true the selected folder includes its subfolders; readFromRegistry defaults it to true
	 * when nothing is stored.
	 */
	protected boolean mJobFolderSelectionRecursive;
	/**
	 * Set when no folder was stored, so storeInRegistry deletes the folder entry instead of
	 * writing mFolderSeqNo and the next read falls back to the root again.
	 */
	protected boolean mJobsRootFolderSelected;
	/**
	 * Sequence number of the selected job folder; readFromRegistry fills it with the jobs tree
	 * root when no entry is stored.
	 */
	protected String 									mFolderSeqNo;
	/**
	 * For non-admin users readFromRegistry always rebuilds this from the user and ignores the
	 * stored owner key.
	 */
	protected ZCacheScopeFilterSettings mScopeFilter;
	/**
	 * null means no list filter; readFromRegistry also sets it to null when the stored filter
	 * fails isValid for the user.
	 */
	protected ZWarehouseObjectFilter		mWarehouseObjectFilter;
	/**
	 * After readFromRegistry this never holds JOB_STATE, which is replaced by the default order
	 * column.
	 */
	protected SystemReportOrderByType		mOrderBy = SystemReportOrderByType.SEND_TIME;
	protected boolean										mOrderByAscending;


	public enum AggregateColumn
	{
		TIME_PERIOD, LIST, OPENED, OPENED_MOBILE, CLICKED, CLICKED_MOBILE, UNSUBSCRIBED, UNBOUNCED, BOUNCED
	}

	public enum ReportColumn
	{
		TIME_PERIOD, JOB_FOLDER, JOB_ID, JOB_TITLE, LIST, OWNER_SCOPE,
		HOUR_OF_DAY, DAY_OF_WEEK, HOUR_OF_WEEK,
		JOB_COUNT, TOTAL_RECIPIENTS,
		OPENED, OPENED_MOBILE, UNBOUNCED, CLICKED, CLICKED_TO_OPENED, CLICKED_MOBILE, UNSUBSCRIBED, BOUNCED;

		/**
		 * Tells whether a change in this column is good. For BOUNCED and UNSUBSCRIBED a fall or no
		 * change counts as positive; for every other column a rise or no change does. For example,
		 * -2.5 gives true for BOUNCED but false for OPENED, and 0 gives true for all columns.
		 */
		public boolean isPositiveDelta(double pDelta)
		{
			switch (this)
			{
			case BOUNCED:
			case UNSUBSCRIBED:
				return pDelta <= 0;
			default:
				return pDelta >= 0;
			}
		}

		/**
		 * Maps a column to the sort type used when ordering by it. JOB_ID and JOB_TITLE share JOB,
		 * and CLICKED_TO_OPENED sorts by CLICKED.
		 */
		public SystemReportOrderByType getOrderByType()
		{
			switch (this)
			{
			case TIME_PERIOD:
				return SystemReportOrderByType.SEND_TIME;
			case JOB_ID:
			case JOB_TITLE:
				return SystemReportOrderByType.JOB;
			case LIST:
				return SystemReportOrderByType.LIST;
			case OWNER_SCOPE:
				return SystemReportOrderByType.OWNER_SCOPE;
			case JOB_COUNT:
				return SystemReportOrderByType.JOB_COUNT;
			case TOTAL_RECIPIENTS:
				return SystemReportOrderByType.TOTAL_RECIPIENTS;
			case OPENED:
				return SystemReportOrderByType.OPENED;
			case OPENED_MOBILE:
				return SystemReportOrderByType.OPENED_MOBILE;
			case UNBOUNCED:
				return SystemReportOrderByType.UNBOUNCED;
			case CLICKED:
			case CLICKED_TO_OPENED:
				return SystemReportOrderByType.CLICKED;
			case CLICKED_MOBILE:
				return SystemReportOrderByType.CLICKED_MOBILE;
			case UNSUBSCRIBED:
				return SystemReportOrderByType.UNSUBSCRIBED;
			case BOUNCED:
				return SystemReportOrderByType.BOUNCED;
			}
			// Reached by columns with no case above: JOB_FOLDER, HOUR_OF_DAY, DAY_OF_WEEK and
			// HOUR_OF_WEEK.
			throw new Error();
		}
	}

	protected JobStatisticsReportResultSettings(PreferencesUser pPreferencesUser)
	{
		super(pPreferencesUser);
	}

	/**
	 * Moves each period entry from the overview pane key to this report's key and deletes it from
	 * the old key only after it has been copied. The string entries move only when present. For
	 * the numeric entries the lookup is given a default (93 past intervals, the current time in
	 * milliseconds), and the result is moved whenever it is non-null.
	 */
	public void convertOldRegistryToV12Registry(PreferencesUser pPreferencesUser)
	{
		Key fromKey = Key.EXPLORER_FRAME__REPORT_OVERVIEW_PANE;
		String value;

		value = (String) pPreferencesUser.get(fromKey, Entry.REPORT_PERIOD_TYPE);
		if (value != null)
		{
			pPreferencesUser.put(getRegKey(), Entry.REPORT_PERIOD_TYPE, value);
			pPreferencesUser.deleteEntry(fromKey, Entry.REPORT_PERIOD_TYPE);
		}

		value = (String) pPreferencesUser.get(fromKey, Entry.REPORT_PAST_INTERVALS_SIZE);
		if (value != null)
		{
			pPreferencesUser.put(getRegKey(), Entry.REPORT_PAST_INTERVALS_SIZE, value);
			pPreferencesUser.deleteEntry(fromKey, Entry.REPORT_PAST_INTERVALS_SIZE);
		}

		Integer intValue = pPreferencesUser.get(fromKey, Entry.REPORT_PAST_INTERVALS, Integer.valueOf(93));
		if (intValue != null)
		{
			pPreferencesUser.put(getRegKey(), Entry.REPORT_PAST_INTERVALS, intValue);
			pPreferencesUser.deleteEntry(fromKey, Entry.REPORT_PAST_INTERVALS);
		}

		Long longValue = pPreferencesUser.get(fromKey, Entry.REPORT_PERIOD_FROM, System.currentTimeMillis());
		if (longValue != null)
		{
			pPreferencesUser.put(getRegKey(), Entry.REPORT_PERIOD_FROM, longValue);
			pPreferencesUser.deleteEntry(fromKey, Entry.REPORT_PERIOD_FROM);
		}

		longValue = pPreferencesUser.get(fromKey, Entry.REPORT_PERIOD_TO, System.currentTimeMillis());
		if (longValue != null)
		{
			pPreferencesUser.put(getRegKey(), Entry.REPORT_PERIOD_TO, longValue);
			pPreferencesUser.deleteEntry(fromKey, Entry.REPORT_PERIOD_TO);
		}
	}

	@Override
	public String getBundleKeyPrefix()
	{
		return "explorer/reports/jobStatisticsReportPane";
	}

	@Override
	public void readFrom(ReportResultPeriodSettings pFrom, PreferencesUser pPreferencesUser, Locale locale)
	{
		super.readFrom(pFrom, pPreferencesUser, locale);

		// The cast requires pFrom to be a JobStatisticsReportResultSettings; any other type throws
		// ClassCastException.
		JobStatisticsReportResultSettings from = (JobStatisticsReportResultSettings) pFrom;

		mFolderSeqNo = from.mFolderSeqNo;
		mJobFolderSelectionRecursive = from.mJobFolderSelectionRecursive;
		mJobsRootFolderSelected = from.mJobsRootFolderSelected;
		// The warehouse filter is rebuilt from its three fields, so the two instances do not hold
		// the same filter object, whereas mScopeFilter below is assigned by reference.
		mWarehouseObjectFilter = (from.mWarehouseObjectFilter == null ? null : new ZWarehouseObjectFilter(from.mWarehouseObjectFilter.mListContainerSeqNo, from.mWarehouseObjectFilter.mListSeqNo, from.mWarehouseObjectFilter.mClassicListservListName));
		mScopeFilter = from.mScopeFilter;
		mOrderBy = from.mOrderBy;
		mOrderByAscending = from.mOrderByAscending;
	}

	@Override
	public PreferencesUser readFromRegistry(HttpSession pSession) throws InternalServerException
	{
		// Fetched before the superclass read so the same store is used throughout and can be
		// returned to the caller.
		PreferencesUser preferencesUser = PreferencesUser.getFromSession(pSession);

		try
		{
			super.readFromRegistry(pSession);

			User user = (User) LUIMain.getFromSessionSafely(pSession, User.SESSION_KEY);
			// The user's jobs folder tree supplies the root folder used when no folder is stored.
			JobFolderTree rootTree = (JobFolderTree) ScopeSharedTreeType.JOBS.get(user);

			mFolderSeqNo = (String) preferencesUser.get(getRegKey(), Entry.FOLDER_SEQNO_FOR_REPORT);
			if (mFolderSeqNo == null)
			{
				mFolderSeqNo = rootTree.getmRootSeqNo();
				mJobsRootFolderSelected = true;
			}

			// Recursive selection defaults to true when no entry exists.
			mJobFolderSelectionRecursive = preferencesUser.get(getRegKey(), Entry.FOLDER_FOR_REPORT_RECURSIVE, true);

			String nextOwnerKey = preferencesUser.get(getRegKey(), Entry.SCOPE_FILTER_KEY, "All");
			// Non-admin users always get a scope built from the user. For admins the key is
			// parsed: "All" ignores rights, "NoOwner" selects jobs without an owner, and "U_42"
			// selects user reference 42. Any other key is treated as a group with its first two
			// characters dropped, so "G_sales" gives group "sales". A "U_" key with a non-numeric
			// suffix throws NumberFormatException.
			if (!user.isAdmin())
			{
				mScopeFilter = ZCacheScopeFilterSettings.createForUser(user);
			}
			else if ("All".equals(nextOwnerKey))
			{
				mScopeFilter = new ZCacheScopeFilterSettings(JobFilterType.IGNORE_RIGHTS);
			}
			else if ("NoOwner".equals(nextOwnerKey))
			{
				mScopeFilter = new ZCacheScopeFilterSettings(JobFilterType.OWNER_UNKNOWN);
			}
			else if (nextOwnerKey.startsWith("U_"))
			{
				mScopeFilter = new ZCacheScopeFilterSettings(Integer.parseInt(nextOwnerKey.substring("U_".length())), JobFilterType.USER_IS_OWNER);
			}
			else
			{
				mScopeFilter = new ZCacheScopeFilterSettings(nextOwnerKey.substring("G_".length()), JobFilterType.OWNER_IS_IN_SELECTED_GROUP);
			}

			// Missing list numbers become -1. The filter is still built and then checked with
			// isValid, and it becomes null if the check fails.
			Integer datasetSeqNo = (Integer) preferencesUser.get(getRegKey(), Entry.DATASET_SEQNO_FOR_REPORT);
			if (datasetSeqNo == null)
			{
				datasetSeqNo = -1;
			}
			Integer listSeqNo = (Integer) preferencesUser.get(getRegKey(), Entry.LIST_SEQNO_FOR_REPORT);
			if (listSeqNo == null)
			{
				listSeqNo = -1;
			}
			String classicListservListName = (String) preferencesUser.get(getRegKey(), Entry.CLASSIC_LIST_NAME_FOR_REPORT);
			mWarehouseObjectFilter = new ZWarehouseObjectFilter(datasetSeqNo, listSeqNo, classicListservListName);
			if (!mWarehouseObjectFilter.isValid(user))
			{
				mWarehouseObjectFilter = null;
			}

			mOrderBy = preferencesUser.get(getRegKey(), Entry.ORDER_BY_COLUMN, Defaults.JOB_STATISTICS_ORDER_BY_COLUMN);
			// A stored JOB_STATE order is not kept for this report and is replaced by the default
			// column.
			if (mOrderBy == SystemReportOrderByType.JOB_STATE)
			{
				mOrderBy = Defaults.JOB_STATISTICS_ORDER_BY_COLUMN;
			}
			mOrderByAscending = preferencesUser.get(getRegKey(), Entry.ORDER_ASCENDING, false);
		}
		catch (InvalidUsageException ex)
		{
			// Any InvalidUsageException from the superclass read or the session lookup is reported
			// as a server error.
			throw new InternalServerException("Unable to prepare job statistics report", ex);
		}

		return preferencesUser;
	}

	@Override
	protected void loadScopeFilter(HttpSession pSession, User pUser) throws InvalidUsageException
	{
		// Only admins have a selectable owner scope; for other users neither the JobList nor the
		// preferences are touched.
		if (!pUser.isAdmin())
		{
			return;
		}

		JobList sl = (JobList) LUIMain.getFromSessionSafely(pSession, JobList.SESSION_KEY);

		// The current owner key is pushed into the session's JobList and mirrored under the shared
		// REPORT key, the same key storeInRegistry also writes.
		String nextOwnerKey = getOwnerKeyFromScopeFilter();

		sl.setmCurrentOwnerKey(nextOwnerKey);

		if (nextOwnerKey == null)
		{
			mPreferencesUser.deleteEntry(Key.REPORT, Entry.SCOPE_FILTER_KEY);
		}
		else
		{
			mPreferencesUser.put(Key.REPORT, Entry.SCOPE_FILTER_KEY, nextOwnerKey);
		}
	}

	@Override
	protected void appendWarehouseObjectInfoToTitle(ResourceBundle pResourceBundle, User pUser, StringBuilder pTitleStringBuiler, String pOpenBracket, String pCloseBracket) throws InternalServerException
	{
		// The list selection is added only when the user has list containers or jobs sent to
		// classic lists. It is appended as open bracket, selection text, close bracket and " / ".
		if (ListContainer.getCount(pUser) > 0 || ListservConnection.hasJobsSentToClassicLists(pUser))
		{
			pTitleStringBuiler.append(pOpenBracket);
			pTitleStringBuiler.append(HostedObjectSelectionTreeViewState.getSelectionInfo(pResourceBundle, mWarehouseObjectFilter, pUser));
			pTitleStringBuiler.append(pCloseBracket).append(" / ");
		}
	}

	@Override
	protected void appendJobFolderInfoToTitle(ResourceBundle pResourceBundle, User pUser, StringBuilder pTitleStringBuiler, String pOpenBracket, String pCloseBracket) throws InternalServerException
	{
		// Folder info is shown only to non-admin users.
		if (!pUser.isAdmin())
		{
			boolean isFolderSelectionSet;
			JobFolderTree rootTree = (JobFolderTree) ScopeSharedTreeType.JOBS.get(pUser);

			// True when a non-root folder is chosen or the selection is not recursive. For
			// example, the root with recursive selection gives false, and the root without
			// recursion gives true.
			isFolderSelectionSet = (mFolderSeqNo != null && !rootTree.isRoot(mFolderSeqNo)) || !mJobFolderSelectionRecursive;

			try
			{
				pTitleStringBuiler.append(pOpenBracket);
				pTitleStringBuiler.append(JobFolderSelectionTreeViewState.getSelectionInfo(pResourceBundle, isFolderSelectionSet, rootTree, mJobFolderSelectionRecursive, mFolderSeqNo, false));
				pTitleStringBuiler.append(pCloseBracket).append(" / ");
			}
			catch (TreeViewTree.NodeNotFoundException ex)
			{
				// Raised when mFolderSeqNo names no node in the user's jobs tree.
				throw new InternalServerException("Unable to get preset title", ex);
			}
		}
	}

	@Override
	protected void appendOwnerScopeInfoToTitle(ResourceBundle pResourceBundle, User pUser, StringBuilder pTitleStringBuiler, String pOpenBracket, String pCloseBracket)
	{
		// The owner scope is shown only to admins, the only users whose scope is chosen from the
		// stored key.
		if (pUser.isAdmin())
		{
			String ownerScopeText;
			if (mScopeFilter.mFilterType == JobFilterType.IGNORE_RIGHTS)
			{
				ownerScopeText = pResourceBundle.getString("app.msg.ownerSelectionListChoiceAll");
			}
			else if (mScopeFilter.mFilterType == JobFilterType.OWNER_UNKNOWN)
			{
				ownerScopeText = pResourceBundle.getString("app.msg.ownerSelectionListChoiceNoOwner");
			}
			else if (mScopeFilter.mFilterType == JobFilterType.USER_IS_OWNER)
			{
				User selectedUser = LUIMain.getUserCache().getUser(mScopeFilter.mUserRef);
				ownerScopeText = selectedUser.getUserInfoTextForDisplay(pResourceBundle);
			}
			else
			{
				// The group name is HTML-encoded before it is inserted into the message.
				ownerScopeText = Util.format(pResourceBundle, "app.msg.ownerSelectionListChoiceAnyInGroup", new Object[] { Util.encodeHTMLString(mScopeFilter.mGroup) });
			}
			pTitleStringBuiler.append(pOpenBracket).append(ownerScopeText).append(pCloseBracket).append(" / ");
		}
	}

	@Override
	public void storeInRegistry()
	{
		// The superclass stores its own settings first; the entries below all go under this
		// report's key.
		super.storeInRegistry();

		Key regKey = getRegKey();
		if (mJobsRootFolderSelected)
		{
			mPreferencesUser.deleteEntry(regKey, Entry.FOLDER_SEQNO_FOR_REPORT);
		}
		else
		{
			mPreferencesUser.put(regKey, Entry.FOLDER_SEQNO_FOR_REPORT, mFolderSeqNo);
		}
		mPreferencesUser.put(regKey, Entry.FOLDER_FOR_REPORT_RECURSIVE, mJobFolderSelectionRecursive);
		// The owner key is written both under this report's key and under the shared REPORT key,
		// which loadScopeFilter also writes.
		String ownerKey = getOwnerKeyFromScopeFilter();
		if (ownerKey == null)
		{
			mPreferencesUser.deleteEntry(regKey, Entry.SCOPE_FILTER_KEY);
			mPreferencesUser.deleteEntry(Key.REPORT, Entry.SCOPE_FILTER_KEY);
		}
		else
		{
			mPreferencesUser.put(regKey, Entry.SCOPE_FILTER_KEY, ownerKey);
			mPreferencesUser.put(Key.REPORT, Entry.SCOPE_FILTER_KEY, ownerKey);
		}
		// A filter is stored either as a classic list name or as a dataset and list number, and
		// the other form is deleted so a later read rebuilds exactly one kind of filter.
		if (mWarehouseObjectFilter == null)
		{
			mPreferencesUser.deleteEntry(regKey, Entry.CLASSIC_LIST_NAME_FOR_REPORT);
			mPreferencesUser.deleteEntry(regKey, Entry.DATASET_SEQNO_FOR_REPORT);
			mPreferencesUser.deleteEntry(regKey, Entry.LIST_SEQNO_FOR_REPORT);
		}
		else if (mWarehouseObjectFilter.mClassicListservListName != null)
		{
			mPreferencesUser.deleteEntry(regKey, Entry.DATASET_SEQNO_FOR_REPORT);
			mPreferencesUser.deleteEntry(regKey, Entry.LIST_SEQNO_FOR_REPORT);
			mPreferencesUser.put(regKey, Entry.CLASSIC_LIST_NAME_FOR_REPORT, mWarehouseObjectFilter.mClassicListservListName);
		}
		else
		{
			mPreferencesUser.deleteEntry(regKey, Entry.CLASSIC_LIST_NAME_FOR_REPORT);
			mPreferencesUser.put(regKey, Entry.DATASET_SEQNO_FOR_REPORT, mWarehouseObjectFilter.mListContainerSeqNo);
			// A list number of -1 is not stored, and readFromRegistry turns the missing entry back
			// into -1.
			if (mWarehouseObjectFilter.mListSeqNo == -1)
			{
				mPreferencesUser.deleteEntry(regKey, Entry.LIST_SEQNO_FOR_REPORT);
			}
			else
			{
				mPreferencesUser.put(regKey, Entry.LIST_SEQNO_FOR_REPORT, mWarehouseObjectFilter.mListSeqNo);
			}
		}

		mPreferencesUser.put(getRegKey(), Entry.ORDER_BY_COLUMN, mOrderBy);
		mPreferencesUser.put(getRegKey(), Entry.ORDER_ASCENDING, mOrderByAscending);
	}

	/**
	 * Builds the key that readFromRegistry parses; a null filter counts as "All". For example,
	 * USER_IS_OWNER with user reference 42 gives "U_42", and a group filter for "sales" gives
	 * "G_sales".
	 */
	protected String getOwnerKeyFromScopeFilter()
	{
		String ownerKey;
		if (mScopeFilter == null || mScopeFilter.mFilterType == JobFilterType.IGNORE_RIGHTS)
		{
			ownerKey = "All";
		}
		else if (mScopeFilter.mFilterType == JobFilterType.OWNER_UNKNOWN)
		{
			ownerKey = "NoOwner";
		}
		else if (mScopeFilter.mFilterType == JobFilterType.USER_IS_OWNER)
		{
			ownerKey = "U_" + mScopeFilter.mUserRef;
		}
		else
		{
			ownerKey = "G_" + mScopeFilter.mGroup;
		}
		return ownerKey;
	}

	/**
	 * This report offers no interval size, and getIntervalSizePredicate likewise returns null.
	 */
	@Override
	public IntervalSize getIntervalSize()
	{
		return null;
	}

	@Override
	public Predicate<IntervalSize> getIntervalSizePredicate()
	{
		return null;
	}

	public boolean isJobFolderSelectionRecursive()
	{
		return mJobFolderSelectionRecursive;
	}

	/**
	 * Like the setters below, this marks the settings as worth saving as a preset only when the
	 * value differs from the current one.
	 */
	public void setJobFolderSelectionRecursive(boolean pJobFolderSelectionRecursive)
	{
		if (mJobFolderSelectionRecursive != pJobFolderSelectionRecursive)
		{
			mJobFolderSelectionRecursive = pJobFolderSelectionRecursive;
			setSaveAsPresetRecommended(true);
		}
	}

	public void setJobsRootFolderSelected(boolean pValue)
	{
		if (mJobsRootFolderSelected != pValue)
		{
			mJobsRootFolderSelected = pValue;
			setSaveAsPresetRecommended(true);
		}
	}

	public boolean isJobsRootFolderSelected()
	{
		return mJobsRootFolderSelected;
	}

	public String getFolderSeqNo()
	{
		return mFolderSeqNo;
	}

	public void setFolderSeqNo(String pValue)
	{
		// Util.areObjectsEqual is used here and in the other reference setters instead of != so
		// that a change is detected by value.
		if (!Util.areObjectsEqual(mFolderSeqNo, pValue))
		{
			mFolderSeqNo = pValue;
			setSaveAsPresetRecommended(true);
		}
	}

	public ZWarehouseObjectFilter getWarehouseObjectFilter()
	{
		return mWarehouseObjectFilter;
	}

	public void setWarehouseObjectFilter(ZWarehouseObjectFilter pValue)
	{
		if (!Util.areObjectsEqual(mWarehouseObjectFilter, pValue))
		{
			mWarehouseObjectFilter = pValue;
			setSaveAsPresetRecommended(true);
		}
	}

	public ZCacheScopeFilterSettings getScopeFilter()
	{
		return mScopeFilter;
	}

	public void setScopeFilter(ZCacheScopeFilterSettings pValue)
	{
		if (!Util.areObjectsEqual(mScopeFilter, pValue))
		{
			mScopeFilter = pValue;
			setSaveAsPresetRecommended(true);
		}
	}

	public SystemReportOrderByType getOrderBy()
	{
		return mOrderBy;
	}

	public void setOrderBy(SystemReportOrderByType pOrderBy)
	{
		if (mOrderBy != pOrderBy)
		{
			mOrderBy = pOrderBy;
			setSaveAsPresetRecommended(true);
		}
	}

	public boolean isOrderByAscending()
	{
		return mOrderByAscending;
	}

	public void setOrderByAscending(boolean pValue)
	{
		if (mOrderByAscending != pValue)
		{
			mOrderByAscending = pValue;
			setSaveAsPresetRecommended(true);
		}
	}

	@Override
	public void setReportResultPeriod(ReportResultPeriod pValue)
	{
		// The comparison comes first so an unchanged period neither reaches the superclass setter
		// nor recommends saving a preset.
		if (!Util.areObjectsEqual(mReportResultPeriod, pValue))
		{
			super.setReportResultPeriod(pValue);
			setSaveAsPresetRecommended(true);
		}
	}

	/**
	 * Fixed at false in this class; being public and non-final it can be overridden.
	 */
	public boolean isUseTotalsToOrderMetrics()
	{
		return false;
	}
}
