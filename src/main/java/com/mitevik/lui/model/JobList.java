/*
 * Keeps one session's state for the job list view: the loaded rows, the selected jobs, the closed
 * groups, the cut/copy markers, the sort orders, the view type and the tab scroll positions.
 * loadJobListFromCacheAndUpdateCounts replaces mList in one of three ways: from the job cache for
 * the folder view, from the selected jobs for the message-sequence view, or as archived rows. It
 * then recounts the groups and prunes the selection. writeJobList turns the current rows into item
 * data plus rendered JSP inside a DataAjaxResult. Message-sequence links are added and removed
 * while holding the multi-job lock and per-job write locks, and are then written to the database.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.ExplorerNavigationAction;
import com.mitevik.lui.actions2.JobActionBase;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.TableJoinTree;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tables.AutoRepeatInfoTable;
import com.mitevik.lui.db.tables.JobRightsTable;
import com.mitevik.lui.db.tables.JobSummariesTable;
import com.mitevik.lui.form.CacheScopeFilterForm;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AbstractJob;
import com.mitevik.lui.model.it019.JobFilterType;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZAuthorizeSendData;
import com.mitevik.lui.model.it019.ZCacheScopeFilterSettings;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.model.v06.JobListColumn;
import com.mitevik.lui.model.v06.JobListFilterSettings;
import com.mitevik.lui.model.v06.JobListRecursiveDummyCondition;
import com.mitevik.lui.model.v06.JobListType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public class JobList
{
   /**
    * Key for storing this object in the HTTP session. It is built from the simple class name, so
    * it reads "JobList.sessionKey".
    */
   public static final String SESSION_KEY = JobList.class.getSimpleName() + ".sessionKey";
   public static final String PAGE_CONTEXT_KEY = JobList.class.getSimpleName() + ".pageContextKey";

   /**
    * Rows of the current list. Stays null until the first load, and each load replaces it as a
    * whole. Most readers dereference it without a null check, so a load must come first;
    * reselectJob is the one method that tests it.
    */
   private JobListRows mList;
   /**
    * IDs of the selected jobs. They survive reloads, but cleanupSelectedJobsIds prunes them in the
    * folder view.
    */
   private final SelectedJobs mSelectedJobs;
   private boolean mIsTouchMultiSelectActive;
   /**
    * Closed groups of the normal list. Null means no group is closed, and openCloseJobGroup sets
    * it back to null when it becomes empty.
    */
   private TreeSet<JobListGroupByEntry> mClosedJobGroups;
   /**
    * Closed groups of the archive view. Because this set is separate, switching the archive on and
    * off keeps the open/closed state of both views.
    */
   private TreeSet<JobListGroupByEntry> mClosedArchivedJobGroups;
   private MarkerType mMarkerType;
   /**
    * Job IDs marked for cut or copy, taken from the selection when marking happens. Null when
    * nothing is marked; getMarkedJobs hands out a copy.
    */
   private Collection<String> mMarkedJobs;
   /**
    * Touch multi-select state as it was when the jobs were marked, so the paste side can tell how
    * they were picked.
    */
   private boolean mMarkedJobsWhileTouchMultiSelectActive;
   private boolean mUseFullId;
   private final User mCurrentUser;
   private ExplorerTreeViewState mExplorerTreeViewState;

   private final HttpSession mSession;
   /**
    * Row count per group, rebuilt from mList on each load. The keys are also the list of groups
    * that openCloseJobGroup searches and getJobGroups returns.
    */
   private final TreeMap<JobListGroupByEntry, Integer> mJobGroupCounts = new TreeMap<>();
   /**
    * Set only in the non-archive folder-view load. It is true only for group-scope users whose
    * whole-group count in this folder is higher than the count under the current scope.
    */
   private boolean mFolderContainsMoreJobsOfWholeGroup;
   private final JobListFilterSettings mFilterSettings;
   private final JobListOrderBy mOrderBy;
   /**
    * Updated on each non-archive load; the archive load leaves it and mAutoRepeatChains unchanged.
    */
   private boolean mABSplitJobsFound;
   private Vector<ZAutoRepeatChainInfo> mAutoRepeatChains;
   private boolean mArchivedJobsShown;
   /**
    * Assigned in the constructor only for admin users; for other users it stays null.
    */
   private JobListOrderBy mArchivedJobsOrderBy;

   public enum JobViewType { FOLDER, MESSAGE_SEQUENCE }
   /**
    * FOLDER lists the cached summaries by group; MESSAGE_SEQUENCE builds its rows from the
    * selected jobs.
    */
   private JobViewType mJobViewType = JobViewType.FOLDER;

   // scroll positions of the job list tabs
   private int mJobsInFolderTabScrollPosition;
   private int mMessageSequenceTabScrollPosition;

   // list header cdata section
   public static final String CDATA_LIST_HEADER = "tabControl";
   // list table cdata section - content of the jobList div in explorerIncludes.jsp
   public static final String CDATA_JOB_LIST = "jobList";
   // maximum number of job list rows transferred and rendered unless archived
   // jobs are shown
   public static final int MAX_JOB_LIST_ROWS_COUNT = 1000;

   // job whose title has just changed: after the new job list is loaded its
   // group is opened again and the list is scrolled to it
   private AbstractJob mNewJobForTitleChange;
   /**
    * Key under which writeJobListJavaScriptItemData writes how many items, group entries included,
    * it emitted.
    */
   public static final String COUNT = "count";

   /**
    * Reads the user, the full-ID preference, the filter settings and the sort order from the
    * session or registry. It does not load rows, so a load call must follow before row accessors
    * are used. For non-admin users setExplorerTreeViewState must also be called first, because
    * getJobFolderFilterSettings reads it.
    */
   public JobList(HttpSession session) throws InvalidUsageException, InternalServerException
   {
      mSession = session;
      mCurrentUser = (User) LUIMain.getFromSessionSafely(mSession, User.SESSION_KEY);
      mUseFullId = JobListOrderBy.isUserPreferenceShowFullJobID(mSession);

      mFilterSettings = JobListFilterSettings.readFromRegistry(session);

      mOrderBy = JobListOrderBy.getFromPreferences(session);
      // Admins get an archive order that sorts ascending by full ID or by short ID, following the
      // same preference as mUseFullId.
      if (mCurrentUser.isAdmin())
         mArchivedJobsOrderBy = JobListOrderBy.isUserPreferenceShowFullJobID(mSession) ? //
               JobListOrderBy.FULL_ID_ASCENDING : JobListOrderBy.ID_ASCENDING;

      mSelectedJobs = new SelectedJobs();
   }

   public void setExplorerTreeViewState(ExplorerTreeViewState explorerTreeViewState)
   {
      mExplorerTreeViewState = explorerTreeViewState;
   }

   /**
    * Admins use the scope chosen in the cache scope filter form; other users always get a scope
    * built from their own user.
    */
   public ZCacheScopeFilterSettings getScopeFilter()
   {
      return mCurrentUser.isAdmin() ?
         getScopeFilterForm().getScopeFilter() : ZCacheScopeFilterSettings.createForUser(mCurrentUser);

   }

   private CacheScopeFilterForm getScopeFilterForm()
   {
      return CacheScopeFilterForm.get(mSession);
   }

   /**
    * Returns true as soon as one job summary in the given scope has a full job ID containing '#'.
    * A null scope filter adds no scope condition. Only existence is checked, because the query
    * selects a constant and reads a single row.
    */
   public static boolean isABSplitJobsFound(ZCacheScopeFilterSettings scopeFilterSettings, Connection con) throws InternalServerException
   {
      try
      {
         Vector<Object> params = new Vector<>();
         StringBuilder conditions = new StringBuilder();

         if (scopeFilterSettings != null)
         {
            // restrict to the scope filter
            if (scopeFilterSettings.mFilterType == JobFilterType.OWNER_UNKNOWN)
            {
               JobIteratorBase.addCondition(conditions, "summaries.owner_ref is null");
            }
            else if (scopeFilterSettings.mFilterType == JobFilterType.USER_IS_OWNER)
            {
               JobIteratorBase.addCondition(conditions, "summaries.owner_ref = ?");
               params.add(scopeFilterSettings.mUserRef);
            }
            else if (scopeFilterSettings.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP)
            {
               JobIteratorBase.applyOwnerIsInSelectedGroupFilter(params, conditions, scopeFilterSettings);
            }
            else if (scopeFilterSettings.mFilterType == JobFilterType.USER_HAS_ANY_RIGHT)
            {
               JobIteratorBase.addCondition(conditions, "rights.user_ref = ?");
               params.add(scopeFilterSettings.mUserRef);
            }
         }

         SystemDatabasePlugin db = LUIMain.getMainDBPlugin();
         char q = db.getQuote();
         // This condition is always added, so conditions is never empty and the plain query's
         // "where" is always followed by a clause.
         JobIteratorBase.addCondition(conditions, "summaries.full_job_id like " + q + "%#%" + q);

         String sql;
         // The rights table is joined only for USER_HAS_ANY_RIGHT, whose condition uses the rights
         // alias, and for OWNER_IS_IN_SELECTED_GROUP. The other types query summaries alone.
         if (scopeFilterSettings != null && (scopeFilterSettings.mFilterType == JobFilterType.USER_HAS_ANY_RIGHT || scopeFilterSettings.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP))
         {
            sql = db.getJoin("'x'", new TableJoinTree(JobSummariesTable.name() + " summaries", JobRightsTable.name() + " rights", "summaries.job_id", "rights.job_id",
               true), conditions.toString());
         }
         else
         {
            sql = "select 'x' from " + JobSummariesTable.name() + " summaries where " + conditions;
         }

         try (PreparedStatement preparedStatement = DBUtil.createPreparedStatement(sql, params, con))
         {
            ResultSet rs = preparedStatement.executeQuery();
            // Rows beyond the first are never read, so several matches give the same result as
            // one.
            return rs.next();
         }
      }
      catch (SQLException ex)
      {
         throw new InternalServerException("Unable to check if A/B split jobs are present", ex);
      }

   }

   /**
    * One auto-repeat chain as read from the database: the chain ID, its display ID, and the ID and
    * title of the chain's root job.
    */
   public static class ZAutoRepeatChainInfo
   {
      public final String mChainID;
      public final String mChainDisplayID;
      public final String mRootJobID;
      public final String mRootJobTitle;

      public ZAutoRepeatChainInfo(String chainID, String chainDisplayID, String rootJobID, String rootJobTitle)
      {
         mChainID = chainID;
         mChainDisplayID = chainDisplayID;
         mRootJobID = rootJobID;
         mRootJobTitle = rootJobTitle;
      }
   }

   /**
    * Lists the root job of each auto-repeat chain within the given scope. The scope conditions are
    * the same as in isABSplitJobsFound, with autorpt.is_root = true added. Returns an empty vector
    * when nothing matches, and wraps any SQL failure in InternalServerException.
    */
   public static Vector<ZAutoRepeatChainInfo> getAutoRepeatChainInfo(ZCacheScopeFilterSettings scopeFilterSettings, Connection con) throws InternalServerException
   {
      try
      {
         Vector<Object> params = new Vector<>();
         StringBuilder conditions = new StringBuilder();

         if (scopeFilterSettings != null)
         {
            // restrict to the scope filter
            if (scopeFilterSettings.mFilterType == JobFilterType.OWNER_UNKNOWN)
            {
               JobIteratorBase.addCondition(conditions, "summaries.owner_ref is null");
            }
            else if (scopeFilterSettings.mFilterType == JobFilterType.USER_IS_OWNER)
            {
               JobIteratorBase.addCondition(conditions, "summaries.owner_ref = ?");
               params.add(scopeFilterSettings.mUserRef);
            }
            else if (scopeFilterSettings.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP)
            {
               JobIteratorBase.applyOwnerIsInSelectedGroupFilter(params, conditions, scopeFilterSettings);
            }
            else if (scopeFilterSettings.mFilterType == JobFilterType.USER_HAS_ANY_RIGHT)
            {
               JobIteratorBase.addCondition(conditions, "rights.user_ref = ?");
               params.add(scopeFilterSettings.mUserRef);
            }
         }

         SystemDatabasePlugin db = LUIMain.getMainDBPlugin();
         JobIteratorBase.addCondition(conditions, "autorpt.is_root = ?");
         params.add(true);

         TableJoinTree tables = new TableJoinTree(JobSummariesTable.name() + " summaries", AutoRepeatInfoTable.name() + " autorpt",
            "summaries.job_id", "autorpt.job_id", false);

         String groupingStr = "";
         String countStr = "";
         String selectStr = "autorpt.chain_id, autorpt.display_id, summaries.job_id, summaries.title";
         if (scopeFilterSettings != null && (scopeFilterSettings.mFilterType == JobFilterType.USER_HAS_ANY_RIGHT || scopeFilterSettings.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP))
         {
            // The rights join is nested on top of the summaries/auto-repeat join, so the rights
            // alias is available to the scope condition.
            tables = new TableJoinTree(tables, JobRightsTable.name() + " rights", "summaries.job_id", "rights.job_id", true);

            // With the group filter, one job can match through several rights rows. Grouping by
            // the four selected columns collapses those rows into one per root job. The count
            // column is added but never read.
            if (scopeFilterSettings.mFilterType == JobFilterType.OWNER_IS_IN_SELECTED_GROUP)
            {
               // groupingStr is built before countStr is appended to selectStr, so the aggregate
               // stays out of the group-by list.
               groupingStr = " group by " + selectStr;
               countStr = ", count(rights.user_ref)";
               selectStr += countStr;
            }
         }

         // The group-by clause is appended after the generated join, so it follows the conditions.
         String sql = db.getJoin(selectStr, tables, conditions.toString()) + groupingStr;
         Vector<ZAutoRepeatChainInfo> chains = new Vector<>();
         try (PreparedStatement statement = DBUtil.createPreparedStatement(sql, params, con))
         {
            ResultSet resultSet = statement.executeQuery();
            while (resultSet.next())
               chains.add(new ZAutoRepeatChainInfo(resultSet.getString(1), resultSet.getString(2), resultSet.getString(3), resultSet.getString(4)));
         }

         return chains;
      }
      catch (SQLException ex)
      {
         throw new InternalServerException("Unable to collect auto-repeat jobs info", ex);
      }

   }

   /**
    * Rebuilds mList for the current mode and view, then refreshes the counts and flags that depend
    * on it. The connection is only read from and is closed at the end. The selection is pruned
    * last, because the pruning checks against the new rows.
    */
   public void loadJobListFromCacheAndUpdateCounts() throws InternalServerException, SQLException, InvalidUsageException
   {
      JobListFilterSettings filterSettings = getFilterSettings();
      ZJobFolderFilterSettings jobFolderFilterSettings = getJobFolderFilterSettings();

      try (Connection con = LUIMain.getMainDBConnection())
      {
         if (!mArchivedJobsShown)
         {
            ZCacheScopeFilterSettings scopeFilterSettings = getScopeFilter();

            if (mJobViewType == JobViewType.FOLDER)
            {
               // A scope covering everyone in the user's group. It is compared with the current
               // scope to fill mFolderContainsMoreJobsOfWholeGroup.
               ZCacheScopeFilterSettings wholeGroupScopeFilterSettings =
                  new ZCacheScopeFilterSettings(mCurrentUser.getmGroup(), JobFilterType.OWNER_IS_IN_SELECTED_GROUP);

               // The fine-grained owner key stored in the scope filter form further narrows the
               // cached summaries.
               String ownerFilter = getScopeFilterForm().getmFineGrainedOwnerKey();

               mList = JobCache.getJobSummaries(mOrderBy, scopeFilterSettings, filterSettings, jobFolderFilterSettings,
                  -1, -1, mUseFullId, mSession, ownerFilter);

               updateJobCountInformation(scopeFilterSettings, wholeGroupScopeFilterSettings, con);
            }
            else
            {
               // In the message-sequence view the rows come from the selected job IDs, so the
               // selection drives what is shown.
               mList = new JobListRows(mSelectedJobs.getSelectedJobs(), mSession);
            }

            // The A/B split and auto-repeat flags are computed in both views, always with the same
            // scope filter as the list.
            mABSplitJobsFound = isABSplitJobsFound(scopeFilterSettings, con);
            mAutoRepeatChains = getAutoRepeatChainInfo(scopeFilterSettings, con);
         }
         else
         {
            // Archive rows use the archive sort order. Only the group counts are refreshed here;
            // the A/B split, auto-repeat and whole-group values keep whatever the last non-archive
            // load set.
            mList = new JobListRows(mArchivedJobsOrderBy, mUseFullId, mSession, true);

            updateJobGroupCounts();
         }

         // the job list might contain different entries than the user expects
         // -> e.g. he selected a job that does not match the filter settings
         // anymore -> cleanup the selected jobs
         cleanupSelectedJobsIds();
      }
   }

   /**
    * In the folder view, drops selected IDs according to the new rows; the message-sequence view
    * keeps its selection as is. With exactly one selected job still in the cache, that job is put
    * into the session for later actions. With several selected, the application area is set to
    * JOB. With none, nothing else happens.
    */
   public void cleanupSelectedJobsIds() throws InternalServerException
   {
      if (mJobViewType == JobViewType.FOLDER)
      {
         mList.cleanupSelectedJobsIds(mSelectedJobs);
      }

      if (isSingleJobSelected())
      {
         // getJob returning null means the job is no longer cached; the session is then left
         // untouched.
         MailJob mail = LUIMain.getJobCache().getJob(mSelectedJobs.first());
         if (mail != null)
         {
            // this allows to work with the mail in an action without needing
            // to reload or getting a copy - the object can be taken from
            // the session and used when needed
            JobActionBase.prepareSessionForSelectedJob(mail, false, mSession, true);
         }
      }
      else if (mSelectedJobs.size() > 0)
         ApplicationArea.set(mSession, ApplicationArea.JOB);
   }

   /**
    * Writes the per-row item data first and then the rendered table page, both into the same
    * result.
    */
   public void writeJobList(DataAjaxResult data, HttpServletRequest request) throws InternalServerException
   {
      writeJobListJavaScriptItemData(data);
      writeJobListRowsPage(data, request);
   }

   public Vector<JobListRows.Row> getRows()
   {
      return mList.getmRows();
   }

   public String getMessageKeyToShowInsteadOfJobsInSequence()
   {
      return mList.getMessageKeyToShowInsteadOfJobsInSequence();
   }

   /**
    * Emits one item per group and one per visible job, numbered with a single running index. It
    * relies on rows of the same group being next to each other: a group entry is written whenever
    * a row's group differs from the previous row's. Example: rows A1, A2, B1 with group B closed
    * give group A at 0, A1 at 1, A2 at 2 and group B at 3, so the count is 4.
    */
   public void writeJobListJavaScriptItemData(DataAjaxResult data)
   {
      int rowIndex = 0;
      JobListGroupByEntry lastGroupByEntry = null;

      int rowIndexWithoutFolderUniqueEntries = 0;

      for (JobListRows.Row row : mList.getmRows())
      {
         JobListGroupByEntry previousGroupByEntry = lastGroupByEntry;
         lastGroupByEntry = row.mGroupByEntry;

         // Group entries exist only in the folder view; the message-sequence view writes job items
         // alone.
         if (mJobViewType == JobViewType.FOLDER)
         {
            // reference data for job group, written once per group
            if (previousGroupByEntry == null || lastGroupByEntry.compareTo(previousGroupByEntry) != 0)
               row.mGroupByEntry.writeToAjaxResult(data, rowIndex++);
         }

         // job data, skipped for closed groups
         if (mJobViewType == JobViewType.MESSAGE_SEQUENCE || !isJobGroupClosed(row.mGroupByEntry))
         {
            // The 1000-row cap counts only written job rows, so group entries and rows of closed
            // groups never use it up. Because of the short-circuit, the counter is not even
            // incremented while the archive is shown, and then every row is written.
            if (mArchivedJobsShown || ++rowIndexWithoutFolderUniqueEntries <= MAX_JOB_LIST_ROWS_COUNT)
            {
               row.writeToAjaxResult(data, rowIndex++, mSelectedJobs.contains(row.mID));
            }
         }
      }
      // The total includes the group entries, so it can be larger than the number of jobs written.
      data.writeInt(COUNT, rowIndex);
   }

   /**
    * Besides clearing the selection, removes the mail job and A/B split job that a single
    * selection put into the session. reset clears the selection only.
    */
   public void unSelectAllCurrentlySelectedJobs()
   {
      mSelectedJobs.clear();
      mSession.removeAttribute(MailJob.SESSION_KEY);
      mSession.removeAttribute(ABSplitJob.SESSION_KEY);
   }

   /**
    * Renders the header JSP for the current mode and stores it under the tab-control CDATA key.
    */
   public void writeJobListHeader(DataAjaxResult data, HttpServletRequest request) throws InternalServerException
   {
      final String jsp = mArchivedJobsShown ?
            "/JSP/handledJobs/jobArchiveListHeader.jsp" : "/JSP/explorer/jobs/jobListHeader.jsp";

      String result = NetUtil.getResultFromJSP(jsp, null, request, LUIMain.getContext(), IconTag.SVGWriter.SPRITE);
      data.writeCData(CDATA_LIST_HEADER, result);
   }

   /**
    * Always renders the same table JSP and passes the archive or normal list JSP as its
    * listTablePage parameter.
    */
   public void writeJobListRowsPage(DataAjaxResult data, HttpServletRequest request) throws InternalServerException
   {
      final String jsp = "/JSP/explorer/jobs/jobListTable.jsp";

      InternalJSPRequest.Parameters parameters = new InternalJSPRequest.Parameters();
      final String content = mArchivedJobsShown ?
            "/JSP/handledJobs/jobArchiveList.jsp" : "/JSP/explorer/jobs/jobList.jsp";
      parameters.put("listTablePage", content);

      String result = NetUtil.getResultFromJSP(jsp, parameters, request, LUIMain.getContext(), IconTag.SVGWriter.SPRITE);
      data.writeCData(CDATA_JOB_LIST, result);
   }

   /**
    * Groups that are not in the current counts, including any from an older load, report 0.
    */
   public int getJobCount(JobListGroupByEntry entry)
   {
      Integer count = mJobGroupCounts.get(entry);
      return count == null ? 0 : count.intValue();
   }

   public JobViewType getJobViewType()
   {
      return mJobViewType;
   }

   public void setJobViewType(JobViewType jobViewType)
   {
      mJobViewType = jobViewType;
   }

   /**
    * Passes the one selected job ID when exactly one job is selected; otherwise it passes null.
    */
   public void updatePredecessorSuccessorInformation() throws InternalServerException
   {
      if (mSelectedJobs.size() == 1)
         mList.updatePredecessorSuccessorInformation(mSelectedJobs.first(), true);
      else
         mList.updatePredecessorSuccessorInformation(null, true);
   }

   /**
    * Adds message sequence links to the jobs given.
    * @param jobIds IDs of the jobs the links shall be added to
    * @param currentUser The current user, used for the multi job lock
    * @throws InternalServerException
    * @throws MessageSequenceCycleException If a cycle in the message sequences would be created
    * @throws MessageSequenceScheduleConflictException If the send schedule is invalid
    */
   public void addMessageSequenceLinks(Vector<String> jobIds, User currentUser) throws InternalServerException,
      MessageSequenceCycleException, MessageSequenceScheduleConflictException
   {
      // Only the first job that still exists is selected afterwards. It is added to the current
      // selection without clearing it.
      String firstJobId = null;
      // The order of acquisition is the gatekeeper, then the multi-job lock, then, inside
      // addMessageSequenceLink, a write lock for each job in list order. Jobs that are missing or
      // deleted are skipped, and the remaining jobs keep the order of jobIds.
      try (Gatekeeper g = LUIMain.GATEKEEPER.enter())
      {
         try (Sync.Lock multiLock = Sync.getLock(JobCache.MULTI_JOB_LOCK, currentUser)) {
            // Both vectors get the same jobs. lockedJobs is used up by the recursive locking,
            // while jobSequence stays whole for the checks and the linking.
            Vector<MailJob> jobSequence = new Vector<>();
            Vector<MailJob> lockedJobs = new Vector<>();
            for (String jobID : jobIds)
            {
               MailJob job = LUIMain.getJobCache().getJob(jobID);

               // jobs could have been deleted in the meantime
               if (job != null && job.getmState() != StateType.DELETED)
               {
                  if (firstJobId == null)
                     firstJobId = job.getmID();
                  jobSequence.add(job);
                  lockedJobs.add(job);
               }
            }
            try (Connection con = LUIMain.getMainDBConnection())
            {
               addMessageSequenceLink(lockedJobs, jobSequence, con);
               // The commit is reached only when the checks passed and every row was written. A
               // cycle or schedule exception leaves before it and also skips the selection and
               // view changes below.
               con.commit();
            }
            catch (SQLException | ZXObjectStoreException ex)
            {
               throw new InternalServerException("Unable to add message sequence links", ex);
            }
         }
      }

      if (firstJobId != null)
         mSelectedJobs.add(firstJobId);

      // The view switches even if every given job had disappeared and nothing was linked.
      setJobViewType(JobViewType.MESSAGE_SEQUENCE);
   }

   // locks the remaining jobs one by one recursively, then links the job sequence
   private void addMessageSequenceLink(Vector<MailJob> remainingLockedJobs,
      Vector<MailJob> jobSequence, Connection con) throws ZXObjectStoreException,
      SQLException, InternalServerException, MessageSequenceCycleException, MessageSequenceScheduleConflictException
   {
      if (remainingLockedJobs == null || remainingLockedJobs.isEmpty())
      {
         MailJob lastSuccessor = null;
         // Message-sequence graphs built so far. A new graph is built for a job only when no
         // existing graph already contains it, so jobs that are already connected share one graph.
         Vector<JobMessageSequenceGraph> messageSequenceGraphs = new Vector<>();

         // check for cycles and schedule conflicts
         for (MailJob successor : jobSequence)
         {
            boolean messageSequenceGraphExists = false;
            for (JobMessageSequenceGraph messageSequenceGraph : messageSequenceGraphs)
            {
               if (messageSequenceGraph.contains(successor.getmID()))
               {
                  messageSequenceGraphExists = true;
                  break;
               }
            }

            if (!messageSequenceGraphExists)
               messageSequenceGraphs.add(new JobMessageSequenceGraph(successor.getmID(), successor.getmOwner(), con));

            if (lastSuccessor != null)
            {
               // exclude sequence links that already exist
               Collection<String> sourceJobIDs = successor.getSourceJobIDs(mCurrentUser, con);
               // The cycle check is skipped when lastSuccessor is already a source of successor,
               // because that link already exists and adds nothing new.
               if (sourceJobIDs == null || !sourceJobIDs.contains(lastSuccessor.getmID()))
               {
                  for (JobMessageSequenceGraph messageSequenceGraph : messageSequenceGraphs)
                  {
                     // If successor already comes before lastSuccessor, the new link would close a
                     // loop. Example: with the sequence [A, B] where B already precedes A, B is in
                     // A's recursive predecessors, so linking A before B throws the cycle
                     // exception for (A, B).
                     TreeSet<String> followUpJobIDs = messageSequenceGraph.getPredecessorJobsRecursively(lastSuccessor
                        .getmID());

                     if (followUpJobIDs != null)
                     {
                        if (followUpJobIDs.contains(successor.getmID()))
                           throw new MessageSequenceCycleException(lastSuccessor.getmID(), successor.getmID());
                     }
                  }
               }

               // An authorized job counts from its authorize send time and a handled-OK job from
               // its actual send date; any other state uses -1. A predecessor dated later than its
               // successor is a conflict. Example: predecessor 2000 and successor in another state
               // (-1) gives 2000 > -1, so it throws. This date check runs even for links that
               // already exist.
               long lastSuccesorSendDate = -1;
               if (lastSuccessor.getmState() == StateType.AUTHORIZED)
               {
                  ZAuthorizeSendData authorizeSendData = lastSuccessor.getmAuthorizeSendData();
                  if (authorizeSendData != null)
                     lastSuccesorSendDate = authorizeSendData.mSendTime;
               }
               else if (lastSuccessor.getmState() == StateType.HANDLED_OK)
                  lastSuccesorSendDate = lastSuccessor.getmSendDate().getTime();

               long successorSendDate = -1;
               if (successor.getmState() == StateType.AUTHORIZED)
               {
                  ZAuthorizeSendData authorizeSendData = successor.getmAuthorizeSendData();
                  if (authorizeSendData != null)
                     successorSendDate = authorizeSendData.mSendTime;
               }
               else if (successor.getmState() == StateType.HANDLED_OK)
                  successorSendDate = successor.getmSendDate().getTime();

               if (lastSuccesorSendDate > successorSendDate)
                  throw new MessageSequenceScheduleConflictException(lastSuccessor.getmID(), successor.getmID());

            }
            lastSuccessor = successor;
         }

         // no exception has been thrown -> no cycles, no schedule conflicts
         lastSuccessor = null;
         for (MailJob successor : jobSequence)
         {
            // Each job gets the previous one as predecessor, unless the two are already linked in
            // either direction. Example: [A, B, C] gives B ← A and C ← B.
            if (lastSuccessor != null && !successor.isPredecessorJobID(lastSuccessor.getmID())
               && !lastSuccessor.isPredecessorJobID(successor.getmID()))
               successor.addPredecessorJobID(lastSuccessor.getmID());

            lastSuccessor = successor;
         }

         // Source and follow-up rows are written for every job in the sequence; the caller
         // commits.
         for (MailJob successor : jobSequence)
            successor.updateSourceFollowUpRowsInDB(mCurrentUser, con);

         return;
      }

      // remove(0) both picks the job to lock and shrinks the list, and the empty list is what ends
      // the recursion.
      try (Sync.Lock lock = Sync.getWriteLock(remainingLockedJobs.remove(0)))
      {
         addMessageSequenceLink(remainingLockedJobs, jobSequence, con);
      }
   }

   /**
    * Exception used if adding a message sequence link would create a cycle between jobs
    */
   public static class MessageSequenceCycleException extends Exception
   {
      /**
       * The job that would come first in the rejected link.
       */
      public final String mPredecessorId;
      public final String mSuccessorId;

      public MessageSequenceCycleException(String predecessorId, String successorId)
      {
         mPredecessorId = predecessorId;
         mSuccessorId = successorId;
      }
   }

   /**
    * Exception used if the send schedule is inconsistent
    */
   public static class MessageSequenceScheduleConflictException extends Exception
   {
      /**
       * The job whose send time comes after its successor's in the rejected link.
       */
      public final String mPredecessorId;
      public final String mSuccessorId;

      public MessageSequenceScheduleConflictException(String predecessorId, String successorId)
      {
         mPredecessorId = predecessorId;
         mSuccessorId = successorId;
      }
   }

   /**
    * Returns silently if either job is not cached or has been deleted. The order of acquisition is
    * the multi-job lock, then the successor's write lock, then the predecessor's write lock. The
    * deleted check is repeated under each lock, because the state can change before the lock is
    * granted.
    */
   public void removeSequenceLink(User currentUser, String predecessorJobId, String successorJobId) throws InternalServerException
   {
      JobCache jobCache = LUIMain.getJobCache();
      MailJob predecessor = jobCache.getJob(predecessorJobId);
      MailJob successor = jobCache.getJob(successorJobId);
      if (predecessor == null || successor == null)
         return;

      try (Sync.Lock l = Sync.getLock(JobCache.MULTI_JOB_LOCK, currentUser);
         Sync.Lock lock = Sync.getWriteLock(successor))
      {
         // the job may have been deleted in the meantime
         if (successor.getmState() == StateType.DELETED)
            return;

         try (Sync.Lock lock2 = Sync.getWriteLock(predecessor))
         {
            // the job may have been deleted in the meantime
            if (predecessor.getmState() == StateType.DELETED)
               return;

            try (Connection con = LUIMain.getMainDBConnection())
            {
               // The link is stored on the successor, but both jobs have their source/follow-up
               // rows rewritten, because each side changes.
               successor.removePredecessorJobID(predecessorJobId);
               predecessor.updateSourceFollowUpRowsInDB(currentUser, con);
               successor.updateSourceFollowUpRowsInDB(currentUser, con);
               con.commit();

               if (mJobViewType == JobViewType.MESSAGE_SEQUENCE)
               {
                  // The graph is rebuilt from the successor. If the predecessor no longer appears
                  // in it, the sequence has split into two. The selection then moves to one of the
                  // parts: to the successor if the predecessor has no sources, otherwise to the
                  // predecessor.
                  JobMessageSequenceGraph graph = new JobMessageSequenceGraph(successorJobId, currentUser, con);
                  if (!graph.contains(predecessorJobId))
                  {
                     TreeSet<String> jobsToSelect = new TreeSet<>();
                     Collection<String> sourceJobIDs = predecessor.getSourceJobIDs(currentUser, con);
                     if (sourceJobIDs == null || sourceJobIDs.isEmpty())
                        jobsToSelect.add(successorJobId);
                     else
                        jobsToSelect.add(predecessorJobId);

                     // The UI flag makes setSelectedJobs leave out the job if its group is closed.
                     setSelectedJobs(jobsToSelect, true);
                  }
               }
            }
            catch (SQLException | ZXObjectStoreException ex)
            {
               throw new InternalServerException("Unable to remove sequence link", ex);
            }
         }
      }
   }

   /**
    * Counts every row, including those in closed groups and those past the 1000-row cap.
    */
   public int getJobCount()
   {
      return mList.getmRows().size();
   }

   public boolean isCurrentFolderContainsMoreJobsOfWholeGroup()
   {
      return mFolderContainsMoreJobsOfWholeGroup;
   }

   /**
    * Changes only the order of the mode currently shown; the other mode's order stays as it was.
    */
   public void setOrderBy(JobListColumn c, boolean isAscending, HttpSession session)
   {
      assert c != null;
      if (mArchivedJobsShown)
         mArchivedJobsOrderBy.setOrToggleOrderByForColumn(c, isAscending, session);
      else
         mOrderBy.setOrToggleOrderByForColumn(c, isAscending, session);
   }

   public JobListOrderBy getOrderBy()
   {
      if (mArchivedJobsShown)
         return mArchivedJobsOrderBy;
      else
         return mOrderBy;
   }

   public boolean isABSplitJobsFound()
   {
      return mABSplitJobsFound;
   }

   public Vector<ZAutoRepeatChainInfo> getAutoRepeatChains()
   {
      return mAutoRepeatChains;
   }

   public boolean ismArchivedJobsShown()
   {
      return mArchivedJobsShown;
   }

   /**
    * A reload happens only when the value really changes, so setting the same value again costs
    * nothing.
    */
   public void setmArchivedJobsShown(boolean archivedJobsShown) throws InternalServerException, InvalidUsageException, SQLException
   {
      if (mArchivedJobsShown != archivedJobsShown)
      {
         mArchivedJobsShown = archivedJobsShown;
         loadJobListFromCacheAndUpdateCounts();
      }
   }

   /**
    * Clears only the selection; unlike unSelectAllCurrentlySelectedJobs, it leaves the session
    * attributes in place.
    */
   public void reset()
   {
      mSelectedJobs.clear();
   }

   /**
    * Toggles the first group in the current counts whose ID matches, using the set that belongs to
    * the mode shown. An ID not found in the counts changes nothing. An emptied set goes back to
    * null, so null and empty never both mean "none closed".
    */
   public void openCloseJobGroup(String id)
   {
      for (JobListGroupByEntry groupByEntry : mJobGroupCounts.keySet())
      {
         if (!groupByEntry.getID().equals(id))
            continue;

         if (!mArchivedJobsShown)
         {
            if (mClosedJobGroups == null || !mClosedJobGroups.contains(groupByEntry))
            {
               if (mClosedJobGroups == null)
                  mClosedJobGroups = new TreeSet<>();
               mClosedJobGroups.add(groupByEntry);
            }
            else
            {
               mClosedJobGroups.remove(groupByEntry);
               if (mClosedJobGroups.isEmpty())
                  mClosedJobGroups = null;
            }
         }
         else
         {
            if (mClosedArchivedJobGroups == null || !mClosedArchivedJobGroups.contains(groupByEntry))
            {
               if (mClosedArchivedJobGroups == null)
                  mClosedArchivedJobGroups = new TreeSet<>();
               mClosedArchivedJobGroups.add(groupByEntry);
            }
            else
            {
               mClosedArchivedJobGroups.remove(groupByEntry);
               if (mClosedArchivedJobGroups.isEmpty())
                  mClosedArchivedJobGroups = null;
            }
         }

         break;
      }
   }

   /**
    * Looks only at the set of the mode shown, so the same group can be closed in one mode and open
    * in the other.
    */
   public boolean isJobGroupClosed(JobListGroupByEntry groupByEntry)
   {
      if (!mArchivedJobsShown)
         return mClosedJobGroups != null && mClosedJobGroups.contains(groupByEntry);
      else
         return mClosedArchivedJobGroups != null && mClosedArchivedJobGroups.contains(groupByEntry);
   }

   /**
    * Opens every group in both modes at once.
    */
   public void openAllJobGroups()
   {
      mClosedJobGroups = null;
      mClosedArchivedJobGroups = null;
   }

   public JobListGroupByEntry getJobListGroupByEntry(String jobID)
   {
      return mList.getJobListGroupByEntry(jobID);
   }

   /**
    * User-interface calls pass a predicate that drops IDs whose group is closed in the current
    * mode; other calls pass no predicate.
    */
   public void setSelectedJobs(Collection<String> selectedJobIds, boolean isUserInterface)
   {
      // jobs in closed groups are only skipped if requested
      mSelectedJobs.setSelectedJobs(selectedJobIds, !isUserInterface ?
            null : id -> !isJobGroupClosed(mList.getJobListGroupByEntry(id)));
   }

   public int getSelectedJobsCount()
   {
      return mSelectedJobs.size();
   }

   public String getSingleSelectedJob()
   {
      return mSelectedJobs.getSingleSelectedJob();
   }

   /**
    * Counts the selected IDs whose row's group compares equal to the given group, using the
    * current rows.
    */
   public int getSelectedJobsCount(JobListGroupByEntry groupByEntry)
   {
      int selectedJobsCount = 0;

      Vector<String> selectedJobIds = mSelectedJobs.getSelectedJobs();
      if (selectedJobIds != null)
      {
         for (String jobId : selectedJobIds)
         {
            if (mList.getJobListGroupByEntry(jobId).compareTo(groupByEntry) == 0)
               selectedJobsCount++;
         }
      }
      return selectedJobsCount;
   }

   /**
    * Sums the selected jobs in every group that is closed in the current mode. The result is 0
    * when no group is closed.
    */
   public int getSelectedJobsInClosedGroupsCount()
   {
      int selectedJobsCount = 0;

      Iterator<JobListGroupByEntry> closedGroupsIterator = null;

      if (!mArchivedJobsShown && mClosedJobGroups != null)
         closedGroupsIterator = mClosedJobGroups.iterator();
      else
      if (mArchivedJobsShown && mClosedArchivedJobGroups != null)
         closedGroupsIterator = mClosedArchivedJobGroups.iterator();

      while (closedGroupsIterator != null && closedGroupsIterator.hasNext())
         selectedJobsCount += getSelectedJobsCount(closedGroupsIterator.next());

      return selectedJobsCount;
   }

   /**
    * Counts selected jobs that are still in the job cache. In the message-sequence view each job
    * must also still be visible in the sequence.
    */
   public int getSelectedJobsCountAndCheckWithMessageSequenceAndCache()
   {
      int selectedJobsCount = 0;

      Vector<String> selectedJobIds = mSelectedJobs.getSelectedJobs();
      if (selectedJobIds != null)
      {
         JobCache jobCache = LUIMain.getJobCache();
         for (String jobId : selectedJobIds)
         {
            // skip jobs not visible in the message sequence anymore
            if (mJobViewType == JobViewType.FOLDER || mList.isJobIdVisibleInMessageSequence(jobId))
            {
               // skip jobs no longer in the cache
               MailJobSummary summary = jobCache.getJobSummary(jobId, DummyConnection.GET_INTERNAL_CONNECTION);
               if (summary != null)
                  selectedJobsCount++;
            }
         }
      }

      return selectedJobsCount;
   }

   /**
    * True only if at least one selected job is in the cache and every cached one belongs to the
    * HANDLED list. Selected jobs missing from the cache are ignored. Example: one handled job plus
    * one job no longer cached gives true, and an empty selection gives false.
    */
   public boolean isOnlyHandledJobsSelected()
   {
      boolean search = false;
      boolean unhandledJobsFound = false;

      Vector<String> selectedJobIds = mSelectedJobs.getSelectedJobs();
      if (selectedJobIds != null)
      {
         JobCache jobCache = LUIMain.getJobCache();
         for (String jobId : selectedJobIds)
         {
            MailJobSummary summary = jobCache.getJobSummary(jobId, DummyConnection.GET_INTERNAL_CONNECTION);
            if (summary != null)
            {
               if (summary.getmState().mMatchingJobList == JobListType.HANDLED)
                  search = true;
               else
                  unhandledJobsFound = true;
            }
         }
      }

      return search && !unhandledJobsFound;
   }

   public int getMarkedJobsCount()
   {
      return mMarkedJobs == null ? 0 : mMarkedJobs.size();
   }

   public Collection<String> getSelectedJobs()
   {
      return mSelectedJobs.getSelectedJobs();
   }

   public boolean ismIsTouchMultiSelectActive()
   {
      return mIsTouchMultiSelectActive;
   }

   public void setmIsTouchMultiSelectActive(boolean isTouchMultiSelectActive)
   {
      mIsTouchMultiSelectActive = isTouchMultiSelectActive;
   }

   public boolean ismUseFullId()
   {
      return mUseFullId;
   }

   /**
    * Also changes whether the order of the mode shown sorts by full ID; the other mode's order is
    * left alone.
    */
   public void setmUseFullId(boolean useFullId)
   {
      mUseFullId = useFullId;

      getOrderBy().setFullIdUsedForSorting(mUseFullId);
   }

   /**
    * The owner key lives in the scope filter form, so it is shared with the loading code that
    * reads it.
    */
   public String getmCurrentOwnerKey()
   {
      return getScopeFilterForm().getmFineGrainedOwnerKey();
   }

   public void setmCurrentOwnerKey(String currentOwnerKey)
   {
      getScopeFilterForm().setmFineGrainedOwnerKey(currentOwnerKey);
   }

   public boolean isSingleJobSelected()
   {
      return mSelectedJobs.size() == 1;
   }

   public AbstractJob getmNewJobForTitleChange()
   {
      return mNewJobForTitleChange;
   }

   public void setmNewJobForTitleChange(AbstractJob newJobForTitleChange)
   {
      mNewJobForTitleChange = newJobForTitleChange;
   }

   /**
    * Only for a MailJob: reopens its group in the normal closed set and stores its ID in the
    * session as the scroll target. In every case the pending job is cleared afterwards, so the
    * step runs once.
    */
   public void doAfterNewJobWithChangedTitleReady(HttpSession session)
   {
      if (mNewJobForTitleChange instanceof MailJob)
      {
         JobListGroupByEntry jobListGroupByEntry = mList.getJobListGroupByEntry(mNewJobForTitleChange.getmID());
         if (jobListGroupByEntry != null && mClosedJobGroups != null)
            mClosedJobGroups.remove(jobListGroupByEntry);

         session.setAttribute(ExplorerNavigationAction.JOB_ID_TO_SCROLL_TO_SESSION_KEY,
            mNewJobForTitleChange.getmID());
      }

      setmNewJobForTitleChange(null);
   }

   /**
    * Selects the job's folder in the explorer tree and makes the job the only selection. A job in
    * the jobs root maps to the folders anchor node. Any other job maps to the anchor seq no, then
    * "_", then the folder seq no; for example, anchor "7" and folder "12" give "7_12". An unknown
    * node falls back to the anchor, and only a failing anchor raises Error.
    */
   public void reselectJob(MailJob job) throws InternalServerException
   {
      if (job.getmState() == StateType.DELETED)
         return;
      try
      {
         String jobsRootNodeSeqNo = ScopeSharedTreeType.JOBS.get(mCurrentUser).getmRootSeqNo();
         String jobsTreeAnchorSeqNo = ((ExplorerTree)mExplorerTreeViewState.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.JOBS_BY_FOLDERS);
         String selectedNodeSeqNo;
         if (!jobsRootNodeSeqNo.equals(job.getmFolderSeqNo()))
            selectedNodeSeqNo = jobsTreeAnchorSeqNo + "_" + job.getmFolderSeqNo();
         else
            selectedNodeSeqNo = jobsTreeAnchorSeqNo;

         try
         {
            mExplorerTreeViewState.selectNode(selectedNodeSeqNo);
         }
         catch (TreeViewTree.NodeNotFoundException ex)
         {
            mExplorerTreeViewState.selectNode(((ExplorerTree)mExplorerTreeViewState.getmTree()).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.JOBS_BY_FOLDERS));
         }
      }
      catch (TreeViewTree.NodeNotFoundException ex)
      {
         throw new Error("not supposed to happen", ex);
      }

      // The whole selection is replaced, even though the tree selection above may have fallen back
      // to the anchor.
      mSelectedJobs.clear();
      mSelectedJobs.add(job.getmID());

      MailJobSummary mailJobSummary = LUIMain.getJobCache().getJobSummary(job.getmID(),
         DummyConnection.GET_INTERNAL_CONNECTION);
      // mailJobSummary may be null because the job has been deleted just
      // before this code is invoked
      Pair<JobListRows.Row, JobListRows.Row> updateRows =
         mList == null ? null : mList.updateRowForJobSummary(mailJobSummary);

      if (updateRows != null)
      {
         // The two rows returned for the updated summary are compared under the normal sort order.
         // If they do not compare equal, the list is re-sorted so the job lands in its new place.
         if (mOrderBy.getComparator(JobListRows::getComparator)
            .compare(updateRows.mFirst, updateRows.mSecond) != 0)
         {
            // a change in the job summary results in an invalid position of this
            // job in the list and needs to be sorted correctly after that
            mList.sortRows(mOrderBy);
         }

         // the change of a job can require to open the group containing that job
         if (mClosedJobGroups != null)
         {
            // Opens the job's group in the normal closed set so the reselected job is visible.
            mClosedJobGroups.remove(updateRows.mFirst.getGroupByEntry(mList.getJobListGroupByType()));
         }
      }
   }

   public boolean isRecursive()
   {
      return mFilterSettings.isRecursive();
   }

   public JobListFilterSettings getFilterSettings()
   {
      return mFilterSettings;
   }

   /**
    * Refreshes the group counts from the rows. For group-scope users it also compares the current
    * scope's job count in this folder with the whole group's count; for other users the flag is
    * false.
    */
   private void updateJobCountInformation(ZCacheScopeFilterSettings scopeFilterSettings,
      ZCacheScopeFilterSettings wholeGroupScopeFilterSettings, Connection con) throws SQLException, InternalServerException
   {
      JobListFilterSettings filterSettings = getFilterSettings();
      ZJobFolderFilterSettings jobFolderFilterSettings = getJobFolderFilterSettings();

      int currentJobCount = (int)JobCache.getJobCount(null, scopeFilterSettings, filterSettings, jobFolderFilterSettings, con);

      // update information about the group by job count
      updateJobGroupCounts();

      if (mCurrentUser.isGroupScope()) // only relevant for group scope
      {
         // check if there are more jobs in the current folder and the whole
         // group than in the current folder and the fine grained owner scope
         // combination
         mFolderContainsMoreJobsOfWholeGroup = JobCache.getJobCount(null, wholeGroupScopeFilterSettings, filterSettings,
            jobFolderFilterSettings, con) > currentJobCount;

      }
      else
         mFolderContainsMoreJobsOfWholeGroup = false;
   }

   /**
    * Rebuilds the per-group counts from the current rows, for example rows in groups A, A, B give
    * {A: 2, B: 1}. Groups with no rows disappear.
    */
   private void updateJobGroupCounts() {
      mJobGroupCounts.clear();
      for (JobListRows.Row row : mList.getmRows()) {
         Integer count = mJobGroupCounts.get(row.mGroupByEntry);
         if (count == null) {
            mJobGroupCounts.put(row.mGroupByEntry, 1);
         }
         else {
            mJobGroupCounts.put(row.mGroupByEntry, ++count);
         }
      }
   }

   /**
    * A live key view of the counts map, so it changes with the next recount.
    */
   public Collection<JobListGroupByEntry> getJobGroups()
   {
      return mJobGroupCounts.keySet();
   }

   /**
    * Returns null for admins. When the "jobs by folders" anchor itself is selected, the filter
    * starts at the root jobs folder with the second flag true. Otherwise it uses the subtree seq
    * no of the selected node with that flag false. The recursive flag always follows the filter
    * settings.
    */
   public ZJobFolderFilterSettings getJobFolderFilterSettings() throws InternalServerException
   {
      if (mCurrentUser.isAdmin())
         return null;

      if (mExplorerTreeViewState.isAnchorOfTypeSelected(ExplorerTreeAnchorType.JOBS_BY_FOLDERS))
         return new ZJobFolderFilterSettings(ScopeSharedTreeType.JOBS.get(mCurrentUser).getmRootSeqNo(), true,
            mFilterSettings.isRecursive());
      else
      {
         String selectedNodeSeqNo = mExplorerTreeViewState.getmSelectedNode().getmNodeSeqNo();
         return new ZJobFolderFilterSettings(TreeOfTrees.extractSubtreeNodeSeqNo(selectedNodeSeqNo), false,
            mFilterSettings.isRecursive());
      }
   }

   /**
    * A null job does not count as missing, so jobs that are gone from the cache never block an
    * owner change.
    */
   private boolean isJobMissingInSelectedJobs(MailJob mailJob)
   {
      return mailJob != null && !mSelectedJobs.contains(mailJob.getmID());
   }

   /**
    * For an A/B split child job, every job of the parent must be selected. For an auto-repeat
    * chain of more than one job, every job of the chain must be selected. All other jobs give
    * true. The A/B split check wins when both IDs are present.
    */
   public boolean canChangeOwnerOfJobWithId(String jobID) throws InternalServerException
   {
      try
      {
         JobCache jobCache = LUIMain.getJobCache();

         String abSplitJobID = ABSplitJob.getParentABSplitJobID(jobID);
         String autoRepeatChainID = MailJobUtil.getAutoRepeatChainID(jobID);

         if (abSplitJobID != null)
         {
            // all A/B split jobs of the parent must be selected
            ABSplitJob abSplitJob = jobCache.getABSplitJob(abSplitJobID);
            Iterator<MailJob> mailJobIt = abSplitJob.getJobs();
            while (mailJobIt.hasNext())
            {
               if (isJobMissingInSelectedJobs(mailJobIt.next()))
                  return false;
            }
         }
         else if (autoRepeatChainID != null)
         {
            // all jobs of the auto repeat chain must be selected
            Vector<String> autoRepeatJobIDs = MailJobUtil.getAllJobsInAutoRepeatChain(autoRepeatChainID);
            if (autoRepeatJobIDs.size() > 1)
               for (String autoRepeatJobID : autoRepeatJobIDs)
                  if (isJobMissingInSelectedJobs(jobCache.getJob(autoRepeatJobID)))
                     return false;
         }
         return true;
      }
      catch (SQLException ex)
      {
         throw new InternalServerException("Unable to check if owner change can be performed on selected jobs", ex);
      }
   }

   /**
    * Returns the selected jobs whose A/B split parent or auto-repeat chain is not fully selected.
    * Each parent or chain is checked once and the result is cached, so the second member reuses
    * it. Example: a chain with jobs X and Y where only X is selected returns [X]. Standalone jobs
    * are never listed, and null stands for "none".
    */
   public Collection<String> getSelectedJobsThatDoNotAllowOwnerChange() throws InternalServerException
   {
      Vector<String> selectedJobs = mSelectedJobs.getSelectedJobs();
      if (selectedJobs == null || selectedJobs.isEmpty())
         return null;

      Hashtable<String, Boolean> checkedABSplittedJobs = new Hashtable<>();
      Hashtable<String, Boolean> checkedAutoRepeatedJobs = new Hashtable<>();
      Vector<String> missingJobs = new Vector<>();

      try
      {
         for (String jobID : selectedJobs)
         {
            String abSplittedJobParentID = ABSplitJob.getParentABSplitJobID(jobID);
            String autoRepeatedJobChainID = MailJobUtil.getAutoRepeatChainID(jobID);

            if (abSplittedJobParentID != null)
            {
               Boolean canChangeOwner = checkedABSplittedJobs.get(abSplittedJobParentID);
               if (canChangeOwner == null)
               {
                  canChangeOwner = Boolean.valueOf(canChangeOwnerOfJobWithId(jobID));
                  checkedABSplittedJobs.put(abSplittedJobParentID, canChangeOwner);
               }

               if (!canChangeOwner.booleanValue())
                  missingJobs.add(jobID);
            }
            else if (autoRepeatedJobChainID != null)
            {
               Boolean canChangeOwner = checkedAutoRepeatedJobs.get(autoRepeatedJobChainID);
               if (canChangeOwner == null)
               {
                  canChangeOwner = Boolean.valueOf(canChangeOwnerOfJobWithId(jobID));
                  checkedAutoRepeatedJobs.put(autoRepeatedJobChainID, canChangeOwner);
               }

               if (!canChangeOwner.booleanValue())
                  missingJobs.add(jobID);
            }
         }

         return missingJobs.isEmpty() ? null : missingJobs;
      }
      catch (SQLException ex)
      {
         throw new InternalServerException("Unable to check if owner change can be performed on all selected jobs", ex);
      }
   }

   public void clearCutAndCopyMarker()
   {
      mMarkedJobs = null;
      mMarkerType = null;
   }

   /**
    * Marks the current selection for cut or copy. An empty selection clears any existing marker
    * instead.
    */
   public void markSelectedJobs(JobList.MarkerType markerType)
   {
      Vector<String> selectedJobs = mSelectedJobs.getSelectedJobs();
      if (selectedJobs == null || selectedJobs.isEmpty())
      {
         clearCutAndCopyMarker();
      }
      else
      {
         // Stores the vector returned by SelectedJobs; getMarkedJobs returns a copy of it.
         mMarkedJobs = selectedJobs;
         mMarkerType = markerType;

         mMarkedJobsWhileTouchMultiSelectActive = mIsTouchMultiSelectActive;
      }
   }

   public MarkerType getMarkerType()
   {
      return mMarkerType;
   }

   public Collection<String> getMarkedJobs()
   {
      return mMarkedJobs == null ? null : new Vector<>(mMarkedJobs);
   }

   public boolean isMarkedJobsWhileTouchMultiSelectActive()
   {
      return mMarkedJobsWhileTouchMultiSelectActive;
   }

   public int getJobsInFolderTabScrollPosition()
   {
      return mJobsInFolderTabScrollPosition;
   }

   public void setJobsInFolderTabScrollPosition(int jobsInFolderTabScrollPosition)
   {
      mJobsInFolderTabScrollPosition = jobsInFolderTabScrollPosition;
   }

   public int getMessageSequenceTabScrollPosition()
   {
      return mMessageSequenceTabScrollPosition;
   }

   public void setMessageSequenceTabScrollPosition(int messageSequenceTabScrollPosition)
   {
      mMessageSequenceTabScrollPosition = messageSequenceTabScrollPosition;
   }

   public static enum MarkerType
   {
      CUT, COPY
   }

   public static enum AutoRepeatChainRowType
   {
      ROOT, CHILD, NONE
   }

   /**
    * True only when the folder view is shown, the folder column is not filtered by the recursive
    * dummy condition, and the selected tree node has children. A node that cannot be found counts
    * as having no children.
    */
   public boolean hasPossibleFurtherEntriesInSubfolders(@NotNull ExplorerTreeViewState explorerTreeViewState)
   {
      // only the folder view without the recursive dummy folder filter can
      // have further entries in subfolders
      if (this.getJobViewType() == JobList.JobViewType.FOLDER //
         && !(mFilterSettings.getFilterForColumn(JobListColumn.FOLDER) instanceof JobListRecursiveDummyCondition))
      {
         try
         {
            return explorerTreeViewState.getmTree().hasChildren(explorerTreeViewState.getmSelectedNode().getmNodeSeqNo());
         }
         catch (TreeViewTree.NodeNotFoundException e)
         {
            // can happen and means there cannot be any child
            return false;
         }
      }
      else
      {
         return false;
      }
   }
}
