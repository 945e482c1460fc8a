package com.mitevik.lui.actions2;

import static com.mitevik.lib.jdbc.DummyConnection.GET_INTERNAL_CONNECTION;

import com.mitevik.lib.gui.TreeViewNode.AddChildNotSupportedException;
import com.mitevik.lib.gui.TreeViewNode.ChildInvalidInParentException;
import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState.SelectedNode;
import com.mitevik.lib.gui.TreeViewTree.NodeNotFoundException;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.OneElementCollection;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.SelectJobDetailAction;
import com.mitevik.lui.actions2.CreateNewJobAction.JobCannotBeCopiedException;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.AdvancedTemplateStyles;
import com.mitevik.lui.model.ExplorerTree.ExplorerTreeViewNodeContent;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeNodeType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.JobList.JobViewType;
import com.mitevik.lui.model.JobList.MarkerType;
import com.mitevik.lui.model.JobList.MessageSequenceCycleException;
import com.mitevik.lui.model.JobList.MessageSequenceScheduleConflictException;
import com.mitevik.lui.model.JobListGroupByEntry;
import com.mitevik.lui.model.JobListRows.Row;
import com.mitevik.lui.model.MailJobSummary;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.SelectedMailJobNotFoundException;
import com.mitevik.lui.model.TreeOfTrees;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AbstractJob;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.HTMLContentEditMode;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.JobFolderNodeContent;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.PlainContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.JobListColumn;
import com.mitevik.lui.model.v06.MailJobVariantCollection;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.report.model.DeliveredRecipientsReportResult;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.templates.model.TemplateCache;
import com.mitevik.lui.templates.model.TemplateCacheUtil;
import com.mitevik.lui.templates.model.it028.TemplateSelectionDetails;
import com.mitevik.lui.templates.model.it028.UserDesignStationery;
import com.mitevik.lui.templates.model.it028.UserDesignStationeryNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplate;
import com.mitevik.lui.templates.model.it028.UserTemplateNodeContent;
import com.mitevik.lui.templates.model.it028.UserTemplateTree;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map.Entry;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

import org.apache.struts.action.ActionError;

/**
 * Builds on JobActionBase, which supplies the fields and helpers used here without a declaration:
 * mJobList, mSession, mRequest, mBundle, mCurrentUser, mSelectedJobID, mIdOfJobGroupToOpenClose,
 * execute, executeAjax, selectMailJob, selectABSplitJob(boolean), doSelectMailJob and
 * prepareSessionForSelectedJob.
 */
public class JobListAction extends JobActionBase {

    /**
     * Holds the child job ID passed to selectABSplitJob(String). selectStandardMailJob and
     * selectMailJobAndRedirectToJobFrame remove it, and the workflow redirect removes it when it
     * belongs to another A/B split job.
     */
    public static final String INITIALLY_SELECTED_VARIANT_SESSION_KEY = JobListAction.class.getSimpleName() + ".initiallySelectedVariant";

    public static final String SELECT_AB_SPLIT_JOB_PARENT_ACTION = "/jobList_selectABSplitParentJob.action?selectedJobID=";

    /**
     * Used by setSelectedJobID to split one parameter into several IDs; "a;b" gives the two IDs a
     * and b.
     */
    public static final char SELECTED_JOB_ID_SEPARATOR = ';';

    /**
     * Each of these string values equals the property name of a setter below, for example orderBy
     * for setOrderBy and sourceFolderSeqNo for setSourceFolderSeqNo.
     */
    public static final String ORDER_BY = "orderBy";
    public static final String ADD_ORDER_BY_AS_FIRST_ENTRY = "addOrderByAsFirstEntry";

    public static final String SOURCE_FOLDER_SEQNO = "sourceFolderSeqNo";
    public static final String TARGET_FOLDER_SEQNO = "targetFolderSeqNo";

    public static final String KEEP_SELECTION_OF_CLOSED_GROUPS = "keepSelectionOfClosedGroups";

    public static final String TOUCH_MULTI_SELECT_ACTIVE = "touchMultiSelectActive";

    public static final String JOB_LIST_VIEW_TYPE = "jobListViewType";

    /**
     * The session key under which copyJobs and createTemplatesBasedOnSelectedJobs leave a
     * localized error message when some jobs could not be copied or found.
     */
    public static final String COPY_ERROR_MESSAGE_SESSION_KEY = JobListAction.class.getSimpleName() + ".copyErrorMessageSessionKey";

    /**
     * Keys that pasteMarkedJobs and copyJobsToNewFolder write into the AJAX result only when at
     * least one JobCannotBeCopiedException was caught.
     */
    public static final String HAS_JOBS_WITH_COPY_ERROR = "hasJobsWithError";
    public static final String IS_SINGLE_JOB_SELECTED = "isSingleJobSelected";

    /**
     * The first two keys hold parallel lists written by prepareAddSequenceLinksPopupDialog, so
     * index i of the IDs and index i of the titles describe the same job.
     */
    public static final String ADD_SEQUENCE_LINKS_JOB_IDS = "jobIds";
    public static final String ADD_SEQUENCE_LINKS_JOB_TITLES = "jobTitles";
    public static final String ADD_SEQUENCE_LINKS_JOBS_PARAM = "jobIdsInMessageSequence";

    public static final String SEQUENCE_LINK_PREDECESSOR_PARAM = "sequenceLinkPredecessorId";
    public static final String SEQUENCE_LINK_SUCCESSOR_PARAM = "sequenceLinkSuccessorId";

    /**
     * The result key for every validation message in this class: title checks, duplicate variant
     * titles and message sequence errors.
     */
    public static final String VALIDATION_ERROR_MESSAGES = "validationErrorMessages";

    /**
     * A sorted TreeSet built by setSelectedJobID. pasteMarkedJobs overwrites it first with the
     * marked jobs and then, for a copy, with the IDs of the new jobs. It stays null until one of
     * these assigns it.
     */
    private Collection<String> mSelectedJobIDsSet;

    private boolean mIsTouchMultiSelectActive;

    private boolean mKeepSelectionOfClosedGroups;

    /**
     * Kept as received; getTargetFolderSeqNo turns it into the folder number that is stored on
     * jobs.
     */
    private String mTargetFolderSeqNo;

    /**
     * Already passed through TreeOfTrees.extractSubtreeNodeSeqNo by its setter, so
     * copyJobsToNewFolder can compare it with the result of getTargetFolderSeqNo.
     */
    private String mSourceFolderSeqNo;

    private String mOwnerKey;

    /**
     * Set by setOrderBy through Util.safeValueOf from the request string.
     */
    private JobListColumn mOrderBy;

    private boolean mAddOrderByAsFirstEntry;

    private String mGroupingType;

    /**
     * Semicolon separated job IDs, split in applyAddSequenceLinksPopupDialog.
     */
    private String mJobIdsInMessageSequence;

    private String mSequenceLinkPredecessorId;

    private String mSequenceLinkSuccessorId;

    private String mNewTitleForJob;

    private String mNewTitleForContentVariant;

    /**
     * An int, so it stays 0 when no value was set.
     */
    private int mContentVariantRef;
    
    /**
     * Trims the new title and checks it before saving. An empty title or one longer than 255
     * characters only adds a validation message. Otherwise the job renamed is the first ID
     * returned by the selection's iterator. When nothing is selected, the method writes nothing
     * and reports no error.
     */
    public String applyChangedJobTitle() {
        return executeAjax((result) -> {
            // A missing parameter counts as an empty title, so it gets the empty-title message
            // instead of a NullPointerException.
            String newTitle = (mNewTitleForJob == null) ? "" : mNewTitleForJob.trim();
            if(newTitle.isEmpty()) {
                result.writeString(VALIDATION_ERROR_MESSAGES, Util.format(mBundle, "explorer/jobList.alert.illegalEmptyTitle"));
            } else if(newTitle.length() > 255) {
                result.writeString(VALIDATION_ERROR_MESSAGES, Util.format(mBundle, "explorer/jobList.alert.illegalTooLongTitle", Integer.valueOf(255)));
            } else {
                Collection<String> selectedJobs = mJobList.getSelectedJobs();
                
                if(selectedJobs != null && !selectedJobs.isEmpty()) {
                    // With several jobs selected, only this first one is renamed.
                    String jobId = selectedJobs.iterator().next();
                    
                    try(Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                        LUIMain.getJobCache().renameMailJob(jobId, newTitle);
                    }
                }
            }
        });
    }
    
    /**
     * Uses the same checks as applyChangedJobTitle, then renames the content variant that is
     * currently selected for the job in the session. A title already used by another variant of
     * that job is refused with a message.
     */
    public String applyChangedContentVariantTitle() {
        return executeAjax((result) -> {
            String newTitle = (mNewTitleForContentVariant == null) ? "" : mNewTitleForContentVariant.trim();
            if(newTitle.isEmpty()) {
                result.writeString(VALIDATION_ERROR_MESSAGES, Util.format(mBundle, "explorer/jobList.alert.illegalEmptyTitle"));
            } else if(newTitle.length() > 255) {
                result.writeString(VALIDATION_ERROR_MESSAGES, Util.format(mBundle, "explorer/jobList.alert.illegalTooLongTitle", Integer.valueOf(255)));
            } else {
                MailJob job = (MailJob) LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY);
                
                // The gatekeeper is entered before the job's write lock is taken, and
                // try-with-resources releases them in the reverse order.
                try (Gatekeeper gk = LUIMain.GATEKEEPER.enter();
                     Sync.Lock jobLock = Sync.getWriteLock(job)) {
                    MailJobVariantCollection variants = job.getContentVariants();
                    // The variant to rename comes from ViewMailJobVariantInfo in the session, not
                    // from mContentVariantRef.
                    int contentVariantRefToChange = ViewMailJobVariantInfo.getSelectedContentVariantRef(this.mSession, job);
                    // Passes the ref of the variant being renamed along with the title, so the
                    // check is made against the other variants.
                    if(variants.existsVariantWithCustomTitle(newTitle, contentVariantRefToChange)) {
                        result.writeString(VALIDATION_ERROR_MESSAGES, Util.format(mBundle, "explorer/jobList.alert.contentVariantTitleNotUnique", newTitle));
                    } else {
                        variants.setContentVariantTitle(job.getmID(), contentVariantRefToChange, newTitle);
                        // The job is marked modified before store is called.
                        job.setModified();
                        job.store();
                    }
                }
            }
        });
    }
    
    /**
     * Reloads from the job cache and writes only the rows. loadJobList and applyNewSortOrder also
     * write the header.
     */
    public String refreshJobListTable() {
        return executeAjax((result) -> {
            try {
                mJobList.loadJobListFromCacheAndUpdateCounts();
                mJobList.writeJobList(result, mRequest);
            } catch (SQLException e) {
                // SQLException is a checked exception, so it is wrapped to leave the lambda.
                throw new InternalServerException("Unable to refresh job list", e);
            }
        });
    }

    /**
     * The new order is set on mJobList before the reload, so the rows written afterwards already
     * come in that order.
     */
    public String applyNewSortOrder() {
        return executeAjax((result) -> {
            mJobList.setOrderBy(mOrderBy, mAddOrderByAsFirstEntry, mSession);
            try {
                mJobList.loadJobListFromCacheAndUpdateCounts();
                mJobList.writeJobListHeader(result, mRequest);
                mJobList.writeJobList(result, mRequest);
            } catch (SQLException e) {
                throw new InternalServerException("Unable to refresh job list after resort", e);
            }
        });
    }

    /**
     * Does the same as refreshJobListTable, plus the header.
     */
    public String loadJobList() {
        return executeAjax((result) -> {
            try {
                mJobList.loadJobListFromCacheAndUpdateCounts();
                mJobList.writeJobListHeader(result, mRequest);
                mJobList.writeJobList(result, mRequest);
            } catch (SQLException e) {
                throw new InternalServerException("Unable to refresh job list", e);
            }
        });
    }

    /**
     * mSelectedJobID holds the clicked child variant here and is replaced by its parent's ID.
     * Admins go to the administration page, other users to the summary.
     */
    public String selectABSplitParentJob() {
        return execute(() -> {
            selectABSplitJob(mSelectedJobID);
            return mCurrentUser.isAdmin() ? "abSplitJobAdministration" : "abSplitJobSummary";
        });
    }

    /**
     * Reopens the A/B split job of the MailJob in the session, not of a request parameter.
     */
    public String selectABSplitAutomaticMainVariant() {
        return execute(() -> {
            MailJob oldJob = (MailJob) LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY);
            selectABSplitJob(oldJob.getmID());
            return mCurrentUser.isAdmin() ? "abSplitJobAdministration" : "abSplitAutomaticMainVariant";
        });
    }

    /**
     * Same parent lookup as selectABSplitAutomaticMainVariant, with a fixed forward for every
     * user.
     */
    public String selectABSplitAuthorizeVariants() {
        return execute(() -> {
            MailJob oldJob = (MailJob) LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY);
            selectABSplitJob(oldJob.getmID());
            return "abSplitAuthorizeVariants";
        });
    }

    public String selectABSplitTriggerParent() {
        return execute(() -> {
            MailJob oldJob = (MailJob) LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY);
            selectABSplitJob(oldJob.getmID());
            return "abSplitTriggerParent";
        });
    }

    /**
     * The order matters. mSelectedJobID is set to the parent ID before the boolean overload runs,
     * and the child ID is stored in the session only after that overload succeeds. If the overload
     * throws, the session is left unchanged.
     */
    private void selectABSplitJob(String aChildJobID) throws InternalServerException, SelectedMailJobNotFoundException, InvalidUsageException {
        mSelectedJobID = ABSplitJob.getParentABSplitJobID(aChildJobID);
        selectABSplitJob(false);
        mSession.setAttribute(INITIALLY_SELECTED_VARIANT_SESSION_KEY, aChildJobID);
    }

    /**
     * Toggles one group and writes header and rows from the current data without a cache reload,
     * so there is no SQLException path.
     */
    public String openCloseJobGroup() {
        return executeAjax((result) -> {
            mJobList.openCloseJobGroup(mIdOfJobGroupToOpenClose);
            mJobList.setmIsTouchMultiSelectActive(mIsTouchMultiSelectActive);
            mJobList.writeJobListHeader(result, mRequest);
            mJobList.writeJobList(result, mRequest);
        });
    }

    /**
     * The grouping choice is stored as a user preference. All groups are opened before the reload,
     * so the newly formed groups start open.
     */
    public String changeGroupingType() {
        return executeAjax((result) -> {
            PreferencesUser.getFromSession(mSession).putDefaultEntry(PreferencesUser.Key.DISPLAY__JOB_LIST_GROUP_BY_TYPE, mGroupingType);
            try {
                mJobList.openAllJobGroups();
                mJobList.loadJobListFromCacheAndUpdateCounts();
                mJobList.writeJobListHeader(result, mRequest);
                mJobList.writeJobList(result, mRequest);
            } catch (SQLException e) {
                throw new InternalServerException("Unable to refresh job list after opening/closing job group", e);
            }
        });
    }

    /**
     * Applies the selection sent by the client and, when exactly one job is selected, loads it
     * into the session. In the message sequence view it also recomputes predecessor and successor
     * data and sends the JavaScript item data.
     */
    public String selectStandardMailJob() {
        return executeAjax((result) -> {
            // The previous job, A/B split job and remembered variant are removed first. A
            // selection of zero or several jobs therefore leaves no stale job in the session.
            mSession.removeAttribute(MailJob.SESSION_KEY);
            mSession.removeAttribute(ABSplitJob.SESSION_KEY);
            mSession.removeAttribute(INITIALLY_SELECTED_VARIANT_SESSION_KEY);

            mJobList.setSelectedJobs(mSelectedJobIDsSet, mKeepSelectionOfClosedGroups);
            mJobList.setmIsTouchMultiSelectActive(mIsTouchMultiSelectActive);

            // A null result means there is no single job to open, and the session stays empty.
            String selectedJobId = mJobList.getSingleSelectedJob();
            if (selectedJobId != null) {
                JobListGroupByEntry selectedJobEntry = mJobList.getJobListGroupByEntry(selectedJobId);
                // A closed group holding the selected job is toggled open by its group ID.
                if(mJobList.isJobGroupClosed(selectedJobEntry)) {
                    mJobList.openCloseJobGroup(selectedJobEntry.getID());
                }
                
                doSelectMailJob(selectedJobId, mCurrentUser, false, mSession, true);
            }

            // This must run before the rows page is written, so the rows show the current links.
            if(mJobList.getJobViewType() == JobViewType.MESSAGE_SEQUENCE) {
                mJobList.updatePredecessorSuccessorInformation();    
            }
            
            mJobList.writeJobListRowsPage(result, mRequest);
            
            if (mJobList.getJobViewType() == JobViewType.MESSAGE_SEQUENCE) {
                mJobList.writeJobListJavaScriptItemData(result);
            }
        });
    }

    /**
     * Drops the remembered variant before selecting, so the job frame opens the job in
     * mSelectedJobID as it is.
     */
    public String selectMailJobAndRedirectToJobFrame() {
        return execute(() -> {
            mSession.removeAttribute(INITIALLY_SELECTED_VARIANT_SESSION_KEY);
            selectMailJob(false);
            return "explorer";
        });
    }

    public String selectMailJobAndRedirectToWorkflow() {
        return execute(() -> {
            // With prepareCustomMainJob present, the A/B split job in the session is marked as no
            // longer an unchanged main copy and stored. This happens under its write lock and
            // before the job is selected.
            if (mRequest.getParameter("prepareCustomMainJob") != null) {
                ABSplitJob abSplitJob = (ABSplitJob) LUIMain.getFromSessionSafely(mSession, ABSplitJob.SESSION_KEY);

                try (Gatekeeper gk = LUIMain.GATEKEEPER.enter();
                     Sync.Lock abSplitJobLock = Sync.getWriteLock(abSplitJob)) {
                    abSplitJob.setMainJobUnchangedCopy(false);
                    abSplitJob.store(abSplitJob.getmID());
                }
            }
            selectMailJob(false);
            // The start page and the job list open their jobs here too: the variant remembered by
            // selectABSplitJob stays only for a job of its own A/B split job, as its summary opens them.
            String variantID = (String) mSession.getAttribute(INITIALLY_SELECTED_VARIANT_SESSION_KEY);
            // Compares the parent A/B split IDs of the remembered variant and of the job now
            // selected. The key is removed only when the two parents differ.
            if (variantID != null && !ABSplitJob.getParentABSplitJobID(variantID).equals(ABSplitJob.getParentABSplitJobID(mSelectedJobID))) {
                mSession.removeAttribute(INITIALLY_SELECTED_VARIANT_SESSION_KEY);
            }
            return "workflow";
        });
    }

    /**
     * Selects the job in mSelectedJobID and forwards to the variant job summary.
     */
    public String selectMailJobAndRedirectToSummary() {
        return execute(() -> {
            selectMailJob(false);
            return "variantJobSummary";
        });
    }

    public String selectMailJobAndRedirectToJobInfo() {
        return execute(() -> {
            // The job returned by selectMailJob is handed on, so the job info page is prepared for
            // exactly the job that was selected.
            MailJob job = selectMailJob(false);
            SelectJobDetailAction.prepareSessionForJobInfo(mSession, job, mCurrentUser);
            return "editJobInfo";
        });
    }

    /**
     * Walks the rows in their displayed order and keeps those whose ID is selected. The lists
     * therefore follow the list order, not the order of the selection. A selected job without a
     * row, or whose summary is null in the cache, is left out of both lists.
     */
    public String prepareAddSequenceLinksPopupDialog() {
        return executeAjax((result) -> {
            Collection<String> selectedJobIds = mJobList.getSelectedJobs();
            Vector<String> jobIds = new Vector<>();
            Vector<String> jobTitles = new Vector<>();
            MailJobSummary jobSummary;
            JobCache jobCache = LUIMain.getJobCache();
            
            for(Row row : mJobList.getRows()) {
                if(selectedJobIds.contains(row.mID)) {
                    // The summary is read through the internal connection constant rather than a
                    // connection opened here.
                    jobSummary = jobCache.getJobSummary(row.mID, GET_INTERNAL_CONNECTION);
                    if(jobSummary != null) {
                        jobIds.add(row.mID);
                        jobTitles.add(jobSummary.getmTitle());
                    }
                }
            }
            
            result.writeStringCollection(ADD_SEQUENCE_LINKS_JOB_IDS, jobIds);
            result.writeStringCollection(ADD_SEQUENCE_LINKS_JOB_TITLES, jobTitles);
            result.writeOk();
        });
    }

    /**
     * Splits the semicolon separated IDs and links them as a message sequence. A cycle or a
     * schedule conflict produces a validation message framed by the header and footer texts, and
     * writeOk is skipped in that case. After success, a single selected job is loaded into the
     * session again.
     */
    public String applyAddSequenceLinksPopupDialog() {
        return executeAjax((result) -> {
            try {
                mJobList.addMessageSequenceLinks(Util.tokensToVector(new StringTokenizer(mJobIdsInMessageSequence, ";")), mCurrentUser);
                String selectedJobId = mJobList.getSingleSelectedJob();
                if(selectedJobId != null) {
                    mSelectedJobID = selectedJobId;
                    selectMailJob(false);
                }
                result.writeOk();
            } catch (MessageSequenceCycleException e) {
                // The format arguments are passed with the successor ID first and the predecessor
                // ID second.
                String error = Util.format(mBundle, "explorer/jobList.err.messageSequenceLoop", e.mSuccessorId, e.mPredecessorId);
                result.writeString(VALIDATION_ERROR_MESSAGES, mBundle.getString("explorer/jobList.err.messageSequence.header") + error + mBundle.getString("explorer/jobList.err.messageSequence.footer"));
            } catch (MessageSequenceScheduleConflictException e) {
                String error = Util.format(mBundle, "explorer/jobList.err.messageSequenceScheduleConflict", e.mSuccessorId, e.mPredecessorId);
                result.writeString(VALIDATION_ERROR_MESSAGES, mBundle.getString("explorer/jobList.err.messageSequence.header") + error + mBundle.getString("explorer/jobList.err.messageSequence.footer"));
            }
        });
    }
    
    /**
     * Removes the one link between the two IDs from the request, inside the gatekeeper, and
     * answers OK.
     */
    public String removeSequenceLink() {
        return executeAjax((result) -> {
            try(Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                mJobList.removeSequenceLink(mCurrentUser, mSequenceLinkPredecessorId, mSequenceLinkSuccessorId);
                result.writeOk();
            }
        });
    }

    /**
     * Moves the selected jobs to the target folder and moves their groups with them. Selecting any
     * variant moves every variant of its A/B split job and also sets the parent's folder.
     * Selecting any job of an auto repeat chain moves the whole chain. For example, with two
     * variants of one A/B split job selected, the first moves all variants and records the parent,
     * and the second is skipped. The rows page is written even when nothing was selected.
     */
    public String moveJobsToNewFolder() {
        return executeAjax((result) -> {
            // Passing true keeps the selection of jobs in closed groups, so those jobs are moved
            // as well.
            mJobList.setSelectedJobs(mSelectedJobIDsSet, true);
            if (mJobList.getSelectedJobsCount() > 0) {
                JobCache jobCache = LUIMain.getJobCache();
                try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                    TreeSet<String> processedABSplitJobIDs = new TreeSet<>(); // All jobs of these AB split jobs have already been moved.
                    TreeSet<String> processedChainIDs = new TreeSet<>(); // All jobs in these auto repeat chains have already been moved.
                    for(String jobId : mJobList.getSelectedJobs()) {
                        String parentABSplitJobId = ABSplitJob.getParentABSplitJobID(jobId);
                        String chainId = MailJobUtil.getAutoRepeatChainID(jobId);
                        
                        // The A/B split check comes first, so a job with both a parent ID and a
                        // chain ID is handled as an A/B split variant.
                        if(parentABSplitJobId != null) { // If AB Split jobs are selected
                            if(!processedABSplitJobIDs.contains(parentABSplitJobId)) { // If the AB Split jobs have not been moved already
                                ABSplitJob parentABSplitJob = jobCache.getABSplitJob(parentABSplitJobId); // get AB Split job
                                Iterator<MailJob> variantsIterator = parentABSplitJob.getJobs(); // get all variant jobs of AB Split job
                                while(variantsIterator.hasNext()) {
                                    moveJobToTargetFolder(jobCache, variantsIterator.next());
                                }
                                processedABSplitJobIDs.add(parentABSplitJobId);
                                // The parent A/B split job gets its folder only after all its
                                // variants have been updated.
                                parentABSplitJob.setmFolderSeqNo(getTargetFolderSeqNo()); // Set the new folder for the parent AB split job
                            } 
                        } else if (chainId != null){ // If auto repeat chain jobs are selected
                            if(!processedChainIDs.contains(chainId)) { // If the auto repeat chain jobs have not been moved already
                                for(String chainJobId : MailJobUtil.getAllJobsInAutoRepeatChain(chainId)) { // Move all Jobs in chain
                                    moveJobToTargetFolder(jobCache, jobCache.getJob(chainJobId));
                                }
                                processedChainIDs.add(chainId);
                            } 
                        } else { // If standard jobs are selected
                            moveJobToTargetFolder(jobCache, jobCache.getJob(jobId));
                        }
                    }
                    // Reloads while still inside the gatekeeper. This call is also the source of
                    // the caught SQLException.
                    mJobList.loadJobListFromCacheAndUpdateCounts();
                } catch (SQLException e) {
                    throw new InternalServerException("Unable to move jobs to target folder", e);
                }
                // The selection is cleared only when jobs were moved, so the moved rows are no
                // longer selected.
                mJobList.setSelectedJobs(null, false);
            }

            mJobList.writeJobListRowsPage(result, mRequest);
            mJobList.writeJobListJavaScriptItemData(result);
        });
    }

    /**
     * Sets the folder on the job object and then updates its summary in the cache. Each call
     * computes the target folder again from mTargetFolderSeqNo.
     */
    private void moveJobToTargetFolder(JobCache jobCache, MailJob job) throws InternalServerException, InvalidUsageException {
        job.setmFolderSeqNo(getTargetFolderSeqNo());
        jobCache.updateJobSummary(job, GET_INTERNAL_CONNECTION);
    }

    /**
     * If mTargetFolderSeqNo equals the node number of the JOBS_BY_FOLDERS anchor in the explorer
     * tree, the target is the root of the current user's shared JOBS tree. Any other node number
     * is reduced with TreeOfTrees.extractSubtreeNodeSeqNo. A missing anchor is turned into an
     * Error.
     */
    private String getTargetFolderSeqNo() throws InternalServerException, InvalidUsageException {
        String folderSeqNo;
        try {
            folderSeqNo = ExplorerTreeUtil.getTreeFromSession(mSession).getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.JOBS_BY_FOLDERS);
        } catch (NodeNotFoundException e) {
            throw new Error("Not supposed to happen", e); //$NON-NLS-1$
        }
        String targetFolderSeqNo;
        // The comparison is made on the raw value as sent, before any extraction.
        if (folderSeqNo.equals(mTargetFolderSeqNo)) {
            targetFolderSeqNo = ScopeSharedTreeType.JOBS.get(mCurrentUser).getmRootSeqNo();
        } else {
            targetFolderSeqNo = TreeOfTrees.extractSubtreeNodeSeqNo(mTargetFolderSeqNo);
        }
        return targetFolderSeqNo;
    }

    public void setTargetFolderSeqNo(String folderSeqNo) {
        mTargetFolderSeqNo = folderSeqNo;
    }

    /**
     * Pastes the jobs marked for cut or copy into the folder selected in the explorer tree. If no
     * marker is set, no node is selected, or the selected node is not of type MAIL_JOB_PARENT, it
     * throws InvalidUsageException. CUT moves the jobs the same way moveJobsToNewFolder does. COPY
     * creates copies and relinks them to each other. Afterwards the affected jobs are selected,
     * the session job is updated, the list is reloaded and the markers are cleared.
     */
    public String pasteMarkedJobs() {
        return executeAjax((result) -> {
            ExplorerTreeViewState treeView = ExplorerTreeUtil.getTreeViewFromSession(mSession);
            SelectedNode selectedNode = treeView.getmSelectedNode();
            
            MarkerType markerType = mJobList.getMarkerType();
            
            if(markerType != null && selectedNode != null
            && treeView.getTypeOfNode(selectedNode.getmNodeSeqNo()) == ExplorerTreeNodeType.MAIL_JOB_PARENT) {
                // The marked jobs replace any selection from the request, and the selected tree
                // node becomes the target folder.
                mSelectedJobIDsSet = mJobList.getMarkedJobs();
                mTargetFolderSeqNo = selectedNode.getmNodeSeqNo();
                TreeSet<String> processedABSplitJobIDs = new TreeSet<>();
                TreeSet<String> processedChainIDs = new TreeSet<>();
                JobCache jobCache = LUIMain.getJobCache();
                
                String targetFolderSeqNo;
                
                // Computed once for the parent A/B split folder and for the copies;
                // moveJobToTargetFolder derives the same value from mTargetFolderSeqNo each time.
                targetFolderSeqNo = getTargetFolderSeqNo();
    
                boolean hasJobsWithCopyError = false;
                
                try(Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                    switch(markerType) {
                    case CUT:
                        for(String jobId : mSelectedJobIDsSet) {
                            String parentABSplitJobId = ABSplitJob.getParentABSplitJobID(jobId);
                            String chainId = MailJobUtil.getAutoRepeatChainID(jobId);
                            if(parentABSplitJobId != null) { // If AB split jobs are selected
                                if(!processedABSplitJobIDs.contains(parentABSplitJobId)) {
                                    Iterator<MailJob> variantsIterator = jobCache.getABSplitJob(parentABSplitJobId).getJobs(); // get all variant jobs of AB Split job
                                    while(variantsIterator.hasNext()) {
                                        moveJobToTargetFolder(jobCache, variantsIterator.next());
                                    }
                                    processedABSplitJobIDs.add(parentABSplitJobId);
                                    // The parent is fetched from the cache again here instead of
                                    // keeping the instance used for its variants.
                                    jobCache.getABSplitJob(parentABSplitJobId).setmFolderSeqNo(targetFolderSeqNo); // Set the new folder for the parent AB split job
                                }
                            } else if (chainId != null){ // If auto repeat chain jobs are selected
                                if(!processedChainIDs.contains(chainId)) { // If the auto repeat chain jobs have not been moved already
                                    for(String chainJobId : MailJobUtil.getAllJobsInAutoRepeatChain(chainId)) { // Move all Jobs in chain
                                        moveJobToTargetFolder(jobCache, jobCache.getJob(chainJobId));
                                    }
                                    processedChainIDs.add(chainId);
                                } 
                            } else { // If standard jobs are selected
                                moveJobToTargetFolder(jobCache, jobCache.getJob(jobId));
                            }
                        }
                        break;
                    
                    case COPY:
                        LUIResources bundle = LUIMain.getBundle(mSession);
                        TreeSet<String> newJobIDs = new TreeSet<>();
                        HashMap<String, MailJob> sourceAndReplacementJobs = new HashMap<>();
                        AbstractJob copyJob;
                        for(String jobId : mSelectedJobIDsSet) {
                            try {
                                // Passes null as the map argument. The map used for relinking is
                                // filled below, keyed by source ID, and only with copies that are
                                // MailJob instances. Copies of any other AbstractJob type only go
                                // into newJobIDs. processedABSplitJobIDs is shared across the
                                // loop.
                                copyJob = JobFolderNodeContent.createCopyOfJobWithId(mCurrentUser, bundle, jobCache, processedABSplitJobIDs, jobId, targetFolderSeqNo, null, mSession);
                                if (copyJob != null) {
                                    newJobIDs.add(copyJob.getmID());
                                    if (copyJob instanceof MailJob) {
                                        sourceAndReplacementJobs.put(jobId, (MailJob) copyJob);
                                    }
                                }
                            } catch (JobCannotBeCopiedException e) {
                                hasJobsWithCopyError = true;
                            }
                        }
                        // Relinking runs only after every copy exists, so references between jobs
                        // of the same batch can be resolved.
                        replaceAllSourceJobsWithReplacementJobs(sourceAndReplacementJobs, mCurrentUser);
                        // The selection becomes the new copies, so the list highlights them
                        // instead of the originals.
                        mSelectedJobIDsSet = newJobIDs;
                        break;
                    }
                } catch (ZXObjectStoreException | SQLException e) {
                    throw new InternalServerException("Unable to paste jobs", e);
                }
                
                mJobList.setSelectedJobs(mSelectedJobIDsSet, false);
                mJobList.setmIsTouchMultiSelectActive(mJobList.isMarkedJobsWhileTouchMultiSelectActive());
                
                // The session job is replaced only when it is missing or not part of the new
                // selection. If the chosen ID is no longer in the cache, the selection is cleared
                // instead.
                if(mJobList.isSingleJobSelected()) {
                    MailJob oldSelectedJob = (MailJob) mSession.getAttribute(MailJob.SESSION_KEY);
                    if(oldSelectedJob == null || !mSelectedJobIDsSet.contains(oldSelectedJob.getmID())) {
                        String newSelectedJob = mSelectedJobIDsSet.iterator().next();
                        MailJob job = jobCache.getJob(newSelectedJob);
                        if(job != null) {
                            prepareSessionForSelectedJob(job, false, mSession, true);
                        } else {
                            mJobList.setSelectedJobs(null, false);
                        }
                    }
                }
                
                // Both flags are written only on error. IS_SINGLE_JOB_SELECTED tells the client
                // which message to show.
                if(hasJobsWithCopyError) {
                    result.writeBoolean(HAS_JOBS_WITH_COPY_ERROR, true);
                    result.writeBoolean(IS_SINGLE_JOB_SELECTED, mJobList.isSingleJobSelected());
                }
                
                try {
                    mJobList.loadJobListFromCacheAndUpdateCounts();
                    mJobList.writeJobListRowsPage(result, mRequest);
                    mJobList.writeJobListJavaScriptItemData(result);
                    mJobList.writeJobListRowsPage(result, mRequest);
                } catch (SQLException e) {
                    throw new InternalServerException("Unable to load job list from cache", e);
                }

                // Markers are cleared only on the success path; an exception above leaves them in
                // place.
                mJobList.clearCutAndCopyMarker();
            } else {
                throw new InvalidUsageException();
            }
        });
    }

    /**
     * Marks the current selection for copying. The copy is made by pasteMarkedJobs.
     */
    public String markSelectedJobsForCopy() {
        return execute(() -> {
            mJobList.markSelectedJobs(MarkerType.COPY);
            return "explorer";
        });
    }

    /**
     * Marks the current selection for moving. The move is made by pasteMarkedJobs.
     */
    public String markSelectedJobsForCut() {
        return execute(() -> {
            mJobList.markSelectedJobs(MarkerType.CUT);
            return "explorer";
        });
    }

    public String clearCutAndCopyMarker() {
        return execute(() -> {
            mJobList.clearCutAndCopyMarker();
            return "explorer";
        });
    }

    /**
     * Copies into mTargetFolderSeqNo as it was set, without the conversion done in
     * getTargetFolderSeqNo.
     */
    public String copySelectedJobs() {
        return execute(() -> {
            copyJobs(mJobList.getSelectedJobs());
            return "explorer";
        });
    }

    /**
     * Only forwards to the explorer page.
     */
    public String followUpForSelectedJob() {
        return execute(() -> "explorer");
    }

    /**
     * Copies the A/B split job in the session by passing the ID of its first variant. When no A/B
     * split job is in the session, nothing is copied.
     */
    public String copyCurrentABSplitJob() {
        return execute(() -> {
            ABSplitJob currentABSplitJob = (ABSplitJob) mSession.getAttribute(ABSplitJob.SESSION_KEY);
            if (currentABSplitJob != null) {
                copyJobs(new OneElementCollection<>(currentABSplitJob.getFirstVariantJob().getmID()));
            }
            return "explorer";
        });
    }

    /**
     * Does nothing for a null or empty collection. A single copy hands only the first ID to
     * JobFolderNodeContent and gives the result (null on failure) to setmNewJobForTitleChange. A
     * batch copy runs under MULTI_JOB_LOCK and is then relinked. Errors leave a message in the
     * session. Copies recorded in sourceAndReplacementJobs are then selected: with one copy it is
     * opened, otherwise the list is reset and every copy is selected.
     */
    private void copyJobs(Collection<String> jobIDsToCopy) throws InternalServerException, SelectedMailJobNotFoundException, ActionException {
        if (jobIDsToCopy != null && !jobIDsToCopy.isEmpty()) {
            TreeSet<String> processedABSplitJobIDs = new TreeSet<>();
            HashMap<String, MailJob> sourceAndReplacementJobs = new HashMap<>();
            boolean hasJobsWithCopyError = false;
            JobCache jobCache = LUIMain.getJobCache();
            LUIResources bundle = LUIMain.getBundle(mSession);
            // The lock owner is the User from the session attribute, while the copies are made for
            // mCurrentUser.
            User currentUser = (User) mSession.getAttribute(User.SESSION_KEY);
            try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                // For example, two variant IDs of the same A/B split job count as a single copy,
                // so only the first ID is passed on.
                if (isSingleJobCopy(jobIDsToCopy)) {
                    AbstractJob copyJob = null;
                    try {
                        copyJob = JobFolderNodeContent.createCopyOfJobWithId(mCurrentUser, bundle, jobCache, processedABSplitJobIDs,
                                jobIDsToCopy.iterator().next(), mTargetFolderSeqNo, sourceAndReplacementJobs, mSession);
                    } catch (JobCannotBeCopiedException e) {
                        hasJobsWithCopyError = true;
                    }
                    mJobList.setmNewJobForTitleChange(copyJob);
                } else {
                    // The lock is held over the whole loop and the relinking, so the batch is not
                    // interleaved with another multi-job operation by the same lock.
                    try (Sync.Lock lock = Sync.getLock(JobCache.MULTI_JOB_LOCK, currentUser)) {
                        for (String jobId : jobIDsToCopy) {
                            try {
                                JobFolderNodeContent.createCopyOfJobWithId(mCurrentUser, bundle, jobCache, processedABSplitJobIDs,
                                        jobId, mTargetFolderSeqNo, sourceAndReplacementJobs, mSession);
                            } catch (JobCannotBeCopiedException e) {
                                hasJobsWithCopyError = true;
                            }
                        }
                        replaceAllSourceJobsWithReplacementJobs(sourceAndReplacementJobs, mCurrentUser);
                    }
                }

                if (hasJobsWithCopyError) {
                    // The message is chosen by whether the list has a single selection, not by how
                    // many copies failed.
                    if (mJobList.isSingleJobSelected()) {
                        mSession.setAttribute(COPY_ERROR_MESSAGE_SESSION_KEY, bundle.getString("explorer/jobList.alert.singleJobSelectedCopyError"));
                    } else {
                        mSession.setAttribute(COPY_ERROR_MESSAGE_SESSION_KEY, bundle.getString("explorer/jobList.alert.multipleJobsSelectedCopyError"));
                    }
                }

                // Only jobs recorded in sourceAndReplacementJobs count here, so a copy missing
                // from the map is not selected.
                TreeSet<String> newJobIDs = sourceAndReplacementJobs.values().stream().map((v) -> { return v.getmID(); }).collect(Collectors.toCollection(TreeSet::new));
                // With no copies at all, the else branch runs: the list is reset and an empty
                // selection is set.
                if (newJobIDs.size() == 1) {
                    String newJob = newJobIDs.first();
                    doSelectMailJob(newJob, mCurrentUser, false, mSession, true);
                    mJobList.reselectJob(jobCache.getJob(newJob));
                } else {
                    mJobList.reset();
                    mJobList.setSelectedJobs(newJobIDs, false);
                }
            } catch (ZXObjectStoreException | SQLException e) {
                throw new InternalServerException("Unable to copy jobs", e);
            }
        }
    }

    /**
     * Runs two passes over the copies, keyed by the IDs of their originals. The first pass
     * repoints each copy's source references to other copies from the same batch. For example, if
     * A and B are copied to A' and B' and B refers to A, then B' is changed to refer to A' and
     * stored. The second pass updates each copy's follow-up rows in the database and commits them.
     * Every iteration uses its own connection, closed by try-with-resources.
     */
    public static void replaceAllSourceJobsWithReplacementJobs(HashMap<String, MailJob> sourceAndReplacementJobs, User currentUser)
            throws SQLException, ZXObjectStoreException, InternalServerException {
        for(MailJob replacementJob : sourceAndReplacementJobs.values()) {  
            try(Connection con = LUIMain.getMainDBConnection()) {
                Collection<String> sourceJobIDs = replacementJob.getSourceJobIDs(currentUser, con);
                // A copy without source references is skipped.
                if (sourceJobIDs == null) {
                    continue;
                }
                for (String sourceJobID : sourceJobIDs) {
                    MailJob replacement = sourceAndReplacementJobs.get(sourceJobID);
                    if(replacement != null) {
                        // The copy is stored once per matching source ID, right after each
                        // replacement.
                        replacementJob.replaceSourceJob(sourceJobID, replacement, currentUser);
                        replacementJob.setModified();
                        replacementJob.store();
                    }
                }
            }
        }
        
        for (Entry<String, MailJob> maybeFollowUpJobEntry : sourceAndReplacementJobs.entrySet()) {
            try (Connection con = LUIMain.getMainDBConnection()) {
                ABSplitJob newABSplitJob = null;
                MailJob maybeFollowUpJob = maybeFollowUpJobEntry.getValue();
                String oldJobID = maybeFollowUpJobEntry.getKey();
                // The variant test is made on the original job's ID. The new parent is reached
                // through the copy's recipients, and the cast relies on variant copies holding
                // ABSplitJobVariantRecipients.
                if (ABSplitJob.isVariantJobID(oldJobID)) {
                    ABSplitJobVariantRecipients variantRecipients = (ABSplitJobVariantRecipients) maybeFollowUpJob.getmRecipients();
                    newABSplitJob = variantRecipients.getmParentRecipients().getmMyJob();
                }
                // newABSplitJob stays null when the original ID is not a variant, and it is passed
                // on unchanged.
                try(Sync.Lock abSplitLock = Sync.getWriteLock(newABSplitJob)) {
                    maybeFollowUpJob.updateSourceFollowUpRowsInDB(currentUser, con);
                    // Commits on this iteration's connection while the lock is still held.
                    con.commit();
                }
            }
        }
    }

    /**
     * Creates one template per selected job and adds it under the root of the user template tree,
     * which is saved after each one. A job whose content has a selected template becomes a user
     * template. Any other job becomes a design stationery built from its HTML page, or from its
     * plain text wrapped in a new HTMLPage. Jobs missing from the cache are skipped and produce a
     * session message. A null selection returns before the rights check.
     */
    public String createTemplatesBasedOnSelectedJobs() {
        return execute(() -> {
            ExplorerTreeViewState treeView = ExplorerTreeUtil.getTreeViewFromSession(mSession);
            
            Collection<String> selectedJobIDs = mJobList.getSelectedJobs();

            if (selectedJobIDs == null) {
                return "explorer";
            }

            if (!mCurrentUser.hasUserRight(UserRightType.CONTENT_TEMPLATES)) {
                // A user without the CONTENT_TEMPLATES right gets an ActionException, and nothing
                // is created.
                throw new ActionException(new ActionError("app.err.insufficientRights"));
            }

            // The first pattern is used only for counter 1 and the second for every later attempt.
            String[] titlePatterns = {mBundle.getString("app.msg.templateBasedOnJobForFirstCopy"), mBundle.getString("app.msg.templateBasedOnJobForSubsequentCopies")};

            ExplorerTreeViewNodeContent selectedNodeContent = null;
            try {
                UserTemplateTree tree = (UserTemplateTree) ScopeSharedTreeType.USER_TEMPLATES.get(mCurrentUser);
                TemplateCache cache = TemplateCache.getInstance();
                int templatesCount = 0;

                boolean hasCopyErrorDueToMissingJob = false;

                for (String jobID : selectedJobIDs) {
                    MailJob job = LUIMain.getJobCache().getJob(jobID);
                    if (job == null) {
                        hasCopyErrorDueToMissingJob = true;
                        continue;
                    }
                    
                    String jobTitle = job.getmTitle();
                    Content jobContent = job.getmContent();

                    // The stationery name is built for every job but is not checked for
                    // uniqueness, unlike the template name below.
                    String defaultDesignStationeryName = Util.format(mBundle, "app.msg.templateBasedOnJob", job.getmTitle());

                    try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                        if (jobContent.getmSelectedTemplate() != null) {
                            String actualTemplateName;
                            try (Sync.Lock templateUpdateLock = Sync.getLock(TemplateCache.MULTI_TEMPLATE_LOCK, mCurrentUser)) {
                                // Looks for a free name. The first try uses pattern 0 with counter
                                // 1. If that name exists, pattern 1 is tried with 2, 3 and so on
                                // until the cache reports no entry. The check and the creation
                                // both run under MULTI_TEMPLATE_LOCK.
                                int counter = 1;
                                do {
                                    actualTemplateName = Util.format(titlePatterns[(counter == 1) ? 0 : 1], jobTitle, counter);
                                    counter++;
                                } while (cache.existsEntryWithCompareAttribute(mCurrentUser, actualTemplateName, null));
                                TemplateSelectionDetails selectedTemplate = jobContent.getmSelectedTemplate();
                                UserTemplate template = TemplateCacheUtil.createUserTemplate(actualTemplateName, jobContent.getmSubject(),
                                        selectedTemplate.ismUseDropIns(), selectedTemplate.ismHasAltText(),
                                        selectedTemplate.getmTemplateContentType(), jobContent.getmDropInOpeningTag(),
                                        jobContent.getmDropInClosingTag(), jobContent.getmCharset(),
                                        selectedTemplate.getmTemplateSource().clone(), false, mCurrentUser);
                                selectedNodeContent = new UserTemplateNodeContent(template);
                            }
                        } else {
                            FontList actualWebFonts = null;
                            HTMLPage jobPage;
                            if (jobContent instanceof HTMLContent) {
                                jobPage = ((HTMLContent) jobContent).getmHTMLPage();
                                actualWebFonts = ((HTMLContent) jobContent).getmWebFonts();
                                // In design stationery mode the custom style markers are stripped,
                                // and the cleaned HTML is set back on the job's own page object
                                // before the stationery is created from it.
                                if (((HTMLContent) jobContent).getmEditMode() == HTMLContentEditMode.DESIGN_STATIONERY) {
                                    StringBuilder contentHTML = new StringBuilder(jobPage.getmHTMLCode());
                                    AdvancedTemplateStyles.removeCustomStyleMarkersFromHtml(contentHTML);
                                    String newContentHTML = contentHTML.toString();
                                    jobPage.setmHTMLCode(newContentHTML);
                                }
                            } else {
                                // Plain text content gets a new HTMLPage with an empty Hashtable,
                                // and the web fonts stay null.
                                jobPage = new HTMLPage(((PlainContent) jobContent).getmText(), new Hashtable<>());
                            }
                            UserDesignStationery stationery = TemplateCacheUtil.createUserStationery(defaultDesignStationeryName,
                                    jobPage, actualWebFonts, job.isContentDropInsEnabled(), job.getContentDropInOpeningTag(),
                                    job.getContentDropInClosingTag(), job.getContentCharset(), job.isContentAutoCSSInlining(), false,
                                    mCurrentUser);
                            selectedNodeContent = new UserDesignStationeryNodeContent(stationery);
                        }
                        tree.createNode(tree.getmRootSeqNo(), (TreeViewNodeContent) selectedNodeContent);
                        tree.getTreeType().saveForUser(mCurrentUser, tree);
                    }

                    // Counts only jobs that produced a template; skipped missing jobs are not
                    // counted.
                    templatesCount++;
                }

                // With exactly one template, selectedNodeContent is that template's node, which is
                // prepared and selected. With zero or several, the first USER_TEMPLATES anchor is
                // selected instead.
                if (templatesCount == 1) {
                    selectedNodeContent.prepareNodeForView(mSession);
                    treeView.selectNode((TreeViewNodeContent) selectedNodeContent);
                } else {
                    treeView.selectFirstAnchorNodeWithType(ExplorerTreeAnchorType.USER_TEMPLATES);
                }

                if (hasCopyErrorDueToMissingJob) {
                    // The message is chosen by the size of the whole selection, not by how many
                    // jobs were missing.
                    if (selectedJobIDs.size() == 1) {
                        mSession.setAttribute(COPY_ERROR_MESSAGE_SESSION_KEY,
                                mBundle.getString("explorer/jobList.alert.singleJobSelectedTemplateCreateError"));
                    } else {
                        mSession.setAttribute(COPY_ERROR_MESSAGE_SESSION_KEY,
                                mBundle.getString("explorer/jobList.alert.multipleJobsSelectedTemplateCreateError"));
                    }
                }
                return "explorer";
            } catch (NodeNotFoundException | AddChildNotSupportedException | ChildInvalidInParentException e) {
                throw new Error("Not supposed to happen", e); //$NON-NLS-1$
            }
        });
    }

    /**
     * Returns true for zero or one ID. With more IDs, it returns true only when every ID is an A/B
     * split variant and all of them share the parent of the first. For example, two variants of
     * parent P give true, a variant of P with a variant of Q gives false, and any non-variant ID
     * gives false. The labelled break stops at the first mismatch.
     */
    private boolean isSingleJobCopy(Collection<String> jobIDsToCopy) {
        boolean isSingleJobCopy = true;
        if (jobIDsToCopy.size() > 1) {
            String savedParentID = null;
            search: for (String jobID : jobIDsToCopy) {
                if (ABSplitJob.isVariantJobID(jobID)) {
                    if (savedParentID == null) {
                        savedParentID = ABSplitJob.getParentABSplitJobID(jobID);
                    } else {
                        String parentID = ABSplitJob.getParentABSplitJobID(jobID);
                        if (!savedParentID.equals(parentID)) {
                            isSingleJobCopy = false;
                            break search;
                            
                        }
                    }
                } else {
                    isSingleJobCopy = false;
                    break search;
                }
            }
        } else {
            isSingleJobCopy = true;
        }
        return isSingleJobCopy;
    }

    /**
     * Copies the selected jobs into the target folder and relinks them to each other, then decides
     * what to send back. If the source folder equals the target, the list is reloaded and the rows
     * are sent, so the new copies appear. If a newly selected single job was loaded into the
     * session, the rows are sent without a reload. Otherwise the answer is only OK.
     */
    public String copyJobsToNewFolder() {
        return executeAjax((result) -> {
            // The target is computed before the selection is applied, so a missing tree anchor
            // fails before anything changes.
            String targetFolderSeqNo = getTargetFolderSeqNo();

            boolean hasJobsWithCopyError = false;
            
            // Passing true keeps jobs of closed groups in the selection, so they are copied too.
            mJobList.setSelectedJobs(mSelectedJobIDsSet, true);
            if (mJobList.getSelectedJobsCount() > 0) {
                JobCache jobCache = LUIMain.getJobCache();
                
                try(Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
                    TreeSet<String> processedABSplitJobIDs = new TreeSet<>();
                    LUIResources bundle = LUIMain.getBundle(mSession);
                    HashMap<String, MailJob> sourceAndReplacementJobs = new HashMap<>();
                    for (String jobId : mJobList.getSelectedJobs()) {
                        try {
                            JobFolderNodeContent.createCopyOfJobWithId(mCurrentUser, bundle, jobCache, processedABSplitJobIDs, jobId,
                                    targetFolderSeqNo, sourceAndReplacementJobs, mSession);
                        } catch (JobCannotBeCopiedException e) {
                            hasJobsWithCopyError = true;
                        }
                    }
                    replaceAllSourceJobsWithReplacementJobs(sourceAndReplacementJobs, mCurrentUser);
                } catch (ZXObjectStoreException | SQLException e) {
                    throw new InternalServerException("Unable to copy jobs", e);
                }
            }
            
            boolean sendJobData = false;
            String selectedJobId = mJobList.getSingleSelectedJob();
            if (selectedJobId != null) {
                MailJob oldSelectedJob = (MailJob) mSession.getAttribute(MailJob.SESSION_KEY);
                // The session job is replaced only when it is missing or was not among the
                // requested IDs. If the single selected job has left the cache, the selection is
                // cleared.
                if (oldSelectedJob == null || !mSelectedJobIDsSet.contains(oldSelectedJob.getmID())) {
                    MailJob job = LUIMain.getJobCache().getJob(selectedJobId);
                    if(job != null) {
                        prepareSessionForSelectedJob(job, false, mSession, true);
                        sendJobData = true;
                    } else {
                        mJobList.setSelectedJobs(null, false);
                    }
                }
            }

            if(hasJobsWithCopyError) {
                result.writeBoolean(HAS_JOBS_WITH_COPY_ERROR, true);
                result.writeBoolean(IS_SINGLE_JOB_SELECTED, mJobList.isSingleJobSelected());
            }

            // Both values went through TreeOfTrees.extractSubtreeNodeSeqNo (or are the JOBS root),
            // so equal numbers mean the same folder. Util.areObjectsEqual is used because the
            // source may be null.
            if (Util.areObjectsEqual(mSourceFolderSeqNo, targetFolderSeqNo)) {
                try {
                    mJobList.loadJobListFromCacheAndUpdateCounts();
                    mJobList.writeJobListRowsPage(result, mRequest);
                    mJobList.writeJobListJavaScriptItemData(result);
                } catch (SQLException e) {
                    throw new InternalServerException("Unable to load job list from cache", e);
                }
            } else if (sendJobData) {
                mJobList.writeJobListRowsPage(result, mRequest);
                mJobList.writeJobListJavaScriptItemData(result);
            } else {
                result.writeOk();
            }
        });
    }

    /**
     * Admin only. The owner key is set on the list, and the delivered recipients report result
     * kept in the session is removed. The three public variants differ only in the forward
     * returned.
     */
    public String changeOwnerSelectionOnJobFrame() {
        return applyOwnerSelectionChange("explorer");
    }

    public String changeOwnerSelectionOnDeliveryStatistics() {
        return applyOwnerSelectionChange("handledJobsDeliveryStatistics");
    }

    public String changeOwnerSelectionOnTrackingStatistics() {
        return applyOwnerSelectionChange("handledJobsTrackingStatistics");
    }

    private String applyOwnerSelectionChange(String targetPage) {
        return execute(() -> {
            // A non-admin user, or an admin without an owner key, gets InvalidUsageException and
            // the list is not changed.
            if (mCurrentUser.isAdmin() && mOwnerKey != null) {
                mJobList.setmCurrentOwnerKey(mOwnerKey);
                mSession.removeAttribute(DeliveredRecipientsReportResult.SESSION_KEY);
            } else {
                throw new InvalidUsageException();
            }
            return targetPage;
        });
    }
    /**
     * Admin only. Switches the list between archived and standard jobs by flipping the current
     * flag. The SQLException from the switch is wrapped.
     */
    public String toggleArchivedJobsShown() {
        return execute(() -> {            
            if (!mCurrentUser.isAdmin()) {
                throw new InvalidUsageException();
            }
            
            try {
                mJobList.setmArchivedJobsShown(!mJobList.ismArchivedJobsShown());
            } catch (SQLException e) {
                throw new InternalServerException("Unable to toggle between archived jobs list and standard jobs list", e);
            }
            return "explorer";
        });
    }

    
    /**
     * Stores mContentVariantRef as the selected content variant of the job in the session. The ref
     * is 0 when no value was set.
     */
    public String selectContentVariantForSelectedJob() {
        return execute(() -> {
            MailJob job = (MailJob) LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY);
            ViewMailJobVariantInfo variantInfo = ViewMailJobVariantInfo.get(mSession);
            variantInfo.setSelectedContentVariantRef(job, mContentVariantRef);
            return "explorer";
        });
    }
    
    /**
     * Keeps the raw string through the base class and also splits it into a sorted set.
     * StringTokenizer skips empty tokens, so "b;;a" gives the set {a, b}.
     */
    @Override
    public void setSelectedJobID(String selectedJobIDs) {
        super.setSelectedJobID(selectedJobIDs);
        StringTokenizer st = new StringTokenizer(selectedJobIDs, String.valueOf(SELECTED_JOB_ID_SEPARATOR));
        mSelectedJobIDsSet = new TreeSet<>();
        while (st.hasMoreTokens()) {
            mSelectedJobIDsSet.add(st.nextToken());
        }
    }

    public void setKeepSelectionOfClosedGroups(boolean keepSelectionOfClosedGroups) {
        mKeepSelectionOfClosedGroups = keepSelectionOfClosedGroups;
    }

    public void setTouchMultiSelectActive(boolean isTouchMultiSelectActive){
        mIsTouchMultiSelectActive = isTouchMultiSelectActive;
    }
    
    /**
     * Applies the view type to mJobList at once. Enum valueOf throws IllegalArgumentException for
     * a name that is not a JobViewType.
     */
    public void setJobListViewType(String value) {
        mJobList.setJobViewType(JobViewType.valueOf(value));
    }

    /**
     * Converted when it is set, so copyJobsToNewFolder can compare it directly with the computed
     * target.
     */
    public void setSourceFolderSeqNo(String folderSeqNo) {
        this.mSourceFolderSeqNo = TreeOfTrees.extractSubtreeNodeSeqNo(folderSeqNo);
    }

    public void setOrderBy(String aOrderByAsString) {
        this.mOrderBy = Util.safeValueOf(JobListColumn.class, aOrderByAsString);
    }

    public void setAddOrderByAsFirstEntry(boolean aAddOrderByAsFirstEntry) {
        this.mAddOrderByAsFirstEntry = aAddOrderByAsFirstEntry;
    }

    public void setOwnerKey(String aOwnerKey) {
        this.mOwnerKey = aOwnerKey;
    }

    public void setGroupingType(String aGroupingType) {
        mGroupingType = aGroupingType;
    }

    /**
     * Builds an HTML link that calls the client function selectABSplitParentJob with the
     * URL-encoded child ID. The link text is the parent ID as returned by
     * getParentABSplitJobID(childJob, true).
     */
    public static String getSelectABSplitJobParentLink(MailJob childJob) {
        return "<a href=\"javascript:selectABSplitParentJob('" + Util.encodeURLString(childJob.getmID()) + "')\">" + ABSplitJob.getParentABSplitJobID(childJob, true) + "</a>";
    }

    public void setJobIdsInMessageSequence(String jobIdsInMessageSequence) {
        mJobIdsInMessageSequence = jobIdsInMessageSequence;
    }

    public void setSequenceLinkPredecessorId(String sequenceLinkPredecessorId) {
        mSequenceLinkPredecessorId = sequenceLinkPredecessorId;
    }
    
    public void setSequenceLinkSuccessorId(String sequenceLinkSuccessorId) {
        mSequenceLinkSuccessorId = sequenceLinkSuccessorId;
    }
    
    public void setNewTitleForJob(String newTitleForJob) {
        mNewTitleForJob = newTitleForJob;
    }
    
    /**
     * Read only by selectContentVariantForSelectedJob; applyChangedContentVariantTitle takes its
     * variant from the session instead.
     */
    public void setContentVariantRef(int contentVariantRef) {
        mContentVariantRef = contentVariantRef;
    }
    
    public void setNewTitleForContentVariant(String newTitle) {
        mNewTitleForContentVariant = newTitle;
    }
    
}
