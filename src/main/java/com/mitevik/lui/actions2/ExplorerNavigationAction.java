/*
 * Struts 2 action that moves the explorer sidebar and the application area between sections (mail
 * jobs, reports, warehouse, target groups and others) and selects single jobs or tree nodes. All
 * state lives in the HTTP session: the job list read in setServletRequest, the
 * ExplorerTreeViewState, and the current ExplorerSection and ApplicationArea markers. Most section
 * handlers go through the private showSection overloads, which apply a callback to the session
 * tree view and write dashboard refresh properties into the Ajax result for non-admin users. The
 * job report methods share prepareForJobStatisticsReportPage and differ only in the result name
 * they return. prepareBeforeExecute rejects a task whose session holds no job list.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.TreeViewActionBase;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.ExplorerTreeViewAction;
import com.mitevik.lui.action.SelectJobDetailAction;
import com.mitevik.lui.action.SelectJobSubsetAction;
import com.mitevik.lui.menu.CreateMenu;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerSection;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.JobListGroupByType;
import com.mitevik.lui.model.JobListTypeGroupByEntry;
import com.mitevik.lui.model.SelectedMailJobNotFoundException;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.ViewJobPageType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.JobStatisticsReportResultSettings;
import com.mitevik.lui.report.model.ReportsNodeContentBase;
import com.mitevik.lui.report.model.TrackingStatisticsReportResultSettings;
import com.mitevik.lui.report.actions2.JobStatisticsReportResultSettingsViewData;
import com.mitevik.lui.report.model.it012.ReportPeriodType;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.io.IOException;
import java.sql.SQLException;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.JspException;

public class ExplorerNavigationAction extends LUIStruts2ActionBase {

    public static final String JOB_ID_PARAM = "job";
    public static final String TRACKING_STATS_FROM_PARAM = "trackingStatsFrom";
    public static final String TRACKING_STATS_TO_PARAM = "trackingStatsTo";
    public static final String TRACKING_STATS_AGGREGATION_TYPE_PARAM = "trackingStatsAggregationType";
    public static final String NODE_SEQ_NO_PARAM = "nodeSeqNo";
    /**
     * Session key built from the simple class name, so its value is
     * "ExplorerNavigationAction.jobIdToScrollTo"; selectJob, prepareForJobStatisticsReportPage and
     * reselectSessionJob store a job id under it.
     */
    public static final String JOB_ID_TO_SCROLL_TO_SESSION_KEY = ExplorerNavigationAction.class.getSimpleName() + ".jobIdToScrollTo";
    public static final String JOB_TAB_PARAM = "jobTab";

    /**
     * Session-scoped job list captured when the request is injected; it can be null, which
     * prepareBeforeExecute turns into an InvalidUsageException before any task body runs.
     */
    private JobList mJobList;

    @Override
    public void setServletRequest(HttpServletRequest request) {
        super.setServletRequest(request);
        // Must come after the super call, because mSession is read here and is only available once
        // the base class has handled the request.
        mJobList = (JobList) mSession.getAttribute(JobList.SESSION_KEY);
    }

    @Override
    public void prepareBeforeExecute(Enum<?> task)
            throws InvalidUsageException {
        if (mJobList == null) {
            throw new InvalidUsageException();
        }
    }

    /**
     * For non-admins, restores the last node selected in the mail jobs section, or falls back to
     * the jobs-by-folders anchor, and returns the refreshed dashboard properties as Ajax output;
     * admins only get the application area switched to JOB.
     */
    public String showMailJobs() {

        return executeAjax(
                result -> {
                    if (!mCurrentUser.isAdmin()) {
                        try {
                            TreeViewActionBase.forwardUserActionSequenceCounterFromRequestToSession(mRequest);

                            // build main page
                            ExplorerTreeViewState treeView = ExplorerTreeUtil.getTreeViewFromSession(mSession);
                            ExplorerTree tree = (ExplorerTree) treeView.getmTree();

                            // find node to select
                            String seqNo = treeView.getPreviouslySelectedNode(ExplorerSection.MAIL_JOBS);
                            if (seqNo == null) {
                                seqNo = tree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.JOBS_BY_FOLDERS);
                            }

                            treeView.selectNode(seqNo);

                            // don't forget to write result
                            ExplorerSection.set(mSession, ExplorerSection.MAIL_JOBS);
                            // Runs after the node selection and the section change, so the
                            // properties are written from the already updated tree view.
                            ExplorerTreeViewAction.writePropertiesForDashboardRefresh(mRequest, mResponse, mSession, result, treeView);
                            ApplicationArea.set(mSession, ApplicationArea.JOB);
                        } catch (TreeViewTree.NodeNotFoundException | IOException | JspException e) {
                            throw new InternalServerException("Problem with explorer tree", e);
                        }
                    } else {
                        ApplicationArea.set(mSession, ApplicationArea.JOB);
                    }
                }
        );
    }

    /**
     * Shared path for the simple sections: the remembered selection of the section wins, otherwise
     * the anchor node of the given type is used; the chosen node is then prepared for display and
     * the application area switched. For admins this callback only runs for MAIL_JOBS, so for
     * these sections admins get no state change.
     */
    private String showSection(
            final @NotNull ExplorerSection section,
            final @NotNull ExplorerTreeAnchorType type,
            final @NotNull ApplicationArea area
    ) {
        return showSection(
                (treeView) -> {
                    ExplorerTree tree = (ExplorerTree) treeView.getmTree();

                    String nodeSeqNo = treeView.getPreviouslySelectedNode(section);
                    if (nodeSeqNo == null) {
                        nodeSeqNo = ((ExplorerTree) treeView.getmTree()).getTreeAnchorSeqNoByType(type);
                    }

                    // Assertions are only checked when the JVM runs with -ea; otherwise a null
                    // seqNo reaches selectNode unchecked.
                    assert nodeSeqNo != null : "Anchor must always exist";

                    treeView.selectNode(nodeSeqNo);

                    ExplorerSection.set(mSession, section);

                    ((ExplorerTree.ExplorerTreeViewNodeContent) tree.getNodeContent(nodeSeqNo)).prepareNodeForView(mSession);
                    ApplicationArea.set(mSession, area);
                },
                section
        );
    }

    /**
     * Callback that changes the explorer tree view for one section; it receives null when
     * showSection runs it for an admin in the mail jobs section.
     */
    @FunctionalInterface
    private static interface ShowExplorerSectionRunnable {

        public abstract void applyToTreeViewState(ExplorerTreeViewState treeView)
                throws TreeViewTree.NodeNotFoundException, InvalidUsageException, InternalServerException;
    }

    /**
     * Ajax wrapper for section switches. Non-admins get the sequence counter forwarded, the
     * callback applied to the session tree view and dashboard properties written; admins skip the
     * tree entirely, and only the MAIL_JOBS section still runs the callback, with a null tree
     * view.
     */
    private String showSection(final ShowExplorerSectionRunnable runnable, ExplorerSection explorerSection) {
        return executeAjax(
                result-> {
                    if (!mCurrentUser.isAdmin()) {
                        try {
                            TreeViewActionBase.forwardUserActionSequenceCounterFromRequestToSession(mRequest);

                            ExplorerTreeViewState treeView = ExplorerTreeUtil.getTreeViewFromSession(mSession);

                            runnable.applyToTreeViewState(treeView);

                            ExplorerTreeViewAction.writePropertiesForDashboardRefresh(mRequest, mResponse, mSession, result, treeView);
                        } catch (TreeViewTree.NodeNotFoundException | IOException | JspException e) {
                            throw new InternalServerException("Problem with explorer tree", e);
                        }
                    } else {
                        // prepare admin page
                        if (explorerSection == ExplorerSection.MAIL_JOBS) {
                            try {
                                runnable.applyToTreeViewState(null);
                            } catch (TreeViewTree.NodeNotFoundException e) {
                                // The only callback passed with MAIL_JOBS is the one from
                                // showJobs, whose tree calls are guarded by its own non-admin
                                // check, so with a null tree view it cannot raise
                                // NodeNotFoundException.
                                throw new Error(e);
                                // cannot happen
                            }
                        }
                    }
                }
        );
    }

    /**
     * Full page request rather than Ajax: it puts a fresh marker object into the session under the
     * create-report key, selects the first user reports anchor and forwards to the "explorer"
     * result.
     */
    public String showReportsWithCreateDialog() {
        return execute(
                ()-> {
                    mSession.setAttribute(CreateMenu.PREPARE_CREATE_REPORT_HERE_SESSION_KEY, new Object());

                    ExplorerTreeViewState treeView;
                    try {
                        treeView = ExplorerTreeUtil.getTreeViewFromSession(mSession);
                        treeView.selectFirstAnchorNodeWithType(ExplorerTreeAnchorType.USER_REPORTS);
                    } catch (TreeViewTree.NodeNotFoundException e) {
                        throw new InternalServerException("Problem with explorer tree", e);
                    }
                    return "explorer";
                }
        );
    }

    /**
     * Unlike the simple sections, the fallback when nothing was selected before is the tracking
     * statistics report node, not an anchor, and both job statistics folder trees are prepared
     * before the node is selected.
     */
    public String showReports() {
        return showSection(
                (treeView) -> {
                    ExplorerTree tree = (ExplorerTree) treeView.getmTree();

                    String nodeSeqNo = treeView.getPreviouslySelectedNode(ExplorerSection.REPORTS);
                    if (nodeSeqNo == null) {
                        nodeSeqNo = tree.getTrackingStatisticsReportNodeSeqNo();
                    }

                    // prepare folder trees
                    ReportsNodeContentBase.prepareFolderTreeView(mSession, SelectJobSubsetAction.JobSubsetDefinitionTree.JOB_STATISTICS_JOB_TREE);
                    ReportsNodeContentBase.prepareFolderTreeView(mSession, SelectJobSubsetAction.JobSubsetDefinitionTree.JOB_STATISTICS_WAREHOUSE_TREE);

                    treeView.selectNode(nodeSeqNo);

                    ((ExplorerTree.ExplorerTreeViewNodeContent) tree.getNodeContent(nodeSeqNo)).prepareNodeForView(mSession);
                    ApplicationArea.set(mSession, ApplicationArea.REPORT);
                },
                ExplorerSection.REPORTS
        );
    }

    /**
     * Optionally updates the tracking statistics period and aggregation from request parameters,
     * then always selects the tracking statistics node, ignoring any remembered selection.
     */
    public String showTrackingStatisticsReport() {
        return execute(
                ()-> {
                    try {

                        String from = mRequest.getParameter(TRACKING_STATS_FROM_PARAM);
                        String to = mRequest.getParameter(TRACKING_STATS_TO_PARAM);
                        String aggregationType = mRequest.getParameter(TRACKING_STATS_AGGREGATION_TYPE_PARAM);

                        // The settings change only when both bounds are present or an aggregation
                        // type is given; for example a request with only trackingStatsFrom changes
                        // nothing and just selects the node.
                        if(
                                (from != null && to != null)
                                        ||
                                        aggregationType != null
                        ) {
                            // change result of tracking statistics report
                            JobStatisticsReportResultSettingsViewData trackingStatisticsReportResult = TrackingStatisticsReportResultSettings.get(mSession);
                            JobStatisticsReportResultSettings result = trackingStatisticsReportResult.getPeriodSettings();

                            // Runs whenever the block is entered, so a request with from and to
                            // but no aggregation type still passes null here, with JOB_DETAILS
                            // given as the fallback value.
                            result.setAggregationType(
                                    Util.safeValueOf(
                                            ReportResultPeriod.AggregationType.class,
                                            aggregationType,
                                            ReportResultPeriod.AggregationType.JOB_DETAILS
                                    )
                            );

                            // Both bounds are parsed as long values and converted in the time zone
                            // of the user's preferences. The period type becomes FIXED and the
                            // preset is cleared, since the period is now explicit.
                            if (from != null && to != null) {
                                try {
                                    TimeZone tz = TimeZoneUtil.getTimeZone(PreferencesUser.getFromSession(mSession));
                                    result.setReportResultPeriod(
                                            new ReportResultPeriod(
                                                    CalendarUtil.createZonedDateTime(Long.parseLong(from), tz),
                                                    CalendarUtil.createZonedDateTime(Long.parseLong(to), tz)
                                            )
                                    );
                                    result.setReportPeriodType(ReportPeriodType.FIXED);
                                    result.setPresetType(null);
                                } catch (NumberFormatException e) {
                                    LUIMain.sLogger.log("Invalid from/to: " + Util.getStackTrace(e));
                                }
                            }
                        }

                        ExplorerTreeViewState treeView = ExplorerTreeUtil.getTreeViewFromSession(mSession);
                        ExplorerTree tree = (ExplorerTree) treeView.getmTree();

                        // select node
                        String nodeSeqNo = tree.getTrackingStatisticsReportNodeSeqNo();
                        ReportsNodeContentBase.prepareFolderTreeView(mSession, SelectJobSubsetAction.JobSubsetDefinitionTree.JOB_STATISTICS_JOB_TREE);
                        ReportsNodeContentBase.prepareFolderTreeView(mSession, SelectJobSubsetAction.JobSubsetDefinitionTree.JOB_STATISTICS_WAREHOUSE_TREE);

                        treeView.selectNode(nodeSeqNo);

                        ((ExplorerTree.ExplorerTreeViewNodeContent) tree.getNodeContent(nodeSeqNo)).prepareNodeForView(mSession);
                        return SUCCESS;
                    } catch (TreeViewTree.NodeNotFoundException e) {
                        throw new InternalServerException("Problem with explorer tree", e);
                    }
                }
        );
    }

    /**
     * Switches the job list to grouping by list type and leaves exactly the group of showType
     * open. The callback ignores its tree view argument and reads the tree from the session
     * itself, and only for non-admins.
     */
    private String showJobs(final JobListType showType) {
        return showSection(
                (state) -> {
                    try {
                        // set group by & grouping to handle selected job
                        PreferencesUser.getFromSession(mSession)
                                .putDefaultEntry(
                                        PreferencesUser.Key.DISPLAY__JOB_LIST_GROUP_BY_TYPE,
                                        JobListGroupByType.LIST_TYPE.toString()
                                );

                        // close groups of other job types & open group of selected type
                        mJobList.loadJobListFromCacheAndUpdateCounts();

                        // openCloseJobGroup is a toggle, so it is only called where the state
                        // differs from the target. Example with showType NEW: an open UNHANDLED
                        // group is closed, an already closed HANDLED group is left alone, and a
                        // closed NEW group is opened.
                        for (JobListType jlt : JobListType.values()) {
                            if (jlt != showType) {
                                JobListTypeGroupByEntry entry = new JobListTypeGroupByEntry(jlt);
                                if (!mJobList.isJobGroupClosed(entry)) {
                                    mJobList.openCloseJobGroup(entry.getID());
                                }
                            }
                        }
                        JobListTypeGroupByEntry entryToOpen = new JobListTypeGroupByEntry(showType);
                        if (mJobList.isJobGroupClosed(entryToOpen)) {
                            mJobList.openCloseJobGroup(entryToOpen.getID());
                        }

                        // update tree if we're not admin
                        if (!mCurrentUser.isAdmin()) {
                            // build main page
                            ExplorerTreeViewState treeView = ExplorerTreeUtil.getTreeViewFromSession(mSession);
                            ExplorerTree tree = (ExplorerTree) treeView.getmTree();

                            // find node to select
                            String seqNo = treeView.getPreviouslySelectedNode(ExplorerSection.MAIL_JOBS);
                            if (seqNo == null) {
                                seqNo = tree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.JOBS_BY_FOLDERS);
                            }
                            treeView.selectNode(seqNo);
                        }

                        // reset list state & set application area
                        mJobList.reset();
                        ApplicationArea.set(mSession, ApplicationArea.JOB);
                    } catch (TreeViewTree.NodeNotFoundException | SQLException e) {
                        throw new InternalServerException("Problem with explorer tree", e);
                    }
                },
                ExplorerSection.MAIL_JOBS
        );
    }

    /**
     * Always selects the datasets anchor and marks the WAREHOUSE section, without consulting a
     * remembered selection; unlike showWarehouse it leaves the application area unchanged and is
     * not an Ajax call.
     */
    public String showDatasets() {
        return execute(
                ()-> {
                    try {
                        ExplorerTreeViewState treeView = ExplorerTreeUtil.getTreeViewFromSession(mSession);
                        ExplorerTree tree = (ExplorerTree) treeView.getmTree();

                        // select node
                        String nodeSeqNo = tree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.DATASETS);
                        treeView.selectNode(nodeSeqNo);

                        ExplorerSection.set(mSession, ExplorerSection.WAREHOUSE);

                        ((ExplorerTree.ExplorerTreeViewNodeContent) tree.getNodeContent(nodeSeqNo)).prepareNodeForView(mSession);
                        return SUCCESS;
                    } catch (TreeViewTree.NodeNotFoundException e) {
                        throw new InternalServerException("Problem with explorer tree", e);
                    }
                }
        );
    }

    /**
     * Each of the following section methods only picks a section, the anchor type used when
     * nothing was selected before, and the application area, then delegates to showSection.
     */
    public String showWarehouse() {
        return showSection(
                ExplorerSection.WAREHOUSE,
                ExplorerTreeAnchorType.DATASETS,
                ApplicationArea.DATASET
        );
    }

    public String showTargetGroups() {
        return showSection(
                ExplorerSection.TARGET_GROUPS,
                ExplorerTreeAnchorType.TARGET_GROUPS,
                ApplicationArea.TARGET_GROUP
        );
    }

    public String showLookupTables() {
        return showSection(
                ExplorerSection.LOOKUP_TABLES,
                ExplorerTreeAnchorType.LOOKUP_TABLES,
                ApplicationArea.SELECTION_LIST
        );
    }

    /**
     * Templates use the USER_TEMPLATES anchor as their fallback node.
     */
    public String showTemplates() {
        return showSection(
                ExplorerSection.CONTENT_TEMPLATES,
                ExplorerTreeAnchorType.USER_TEMPLATES,
                ApplicationArea.CONTENT_TEMPLATE
        );
    }

    public String showDropIns() {
        return showSection(
                ExplorerSection.DROP_INS,
                ExplorerTreeAnchorType.DROP_INS,
                ApplicationArea.DROP_IN
        );
    }

    public String showSenderProfiles() {
        return showSection(
                ExplorerSection.SENDER_PROFILES,
                ExplorerTreeAnchorType.SENDER_PROFILES,
                ApplicationArea.SENDER_PROFILE
        );
    }

    /**
     * Selects the job named by the job parameter, reselects it in the job list and optionally
     * opens a detail tab. A missing parameter or a job that cannot be found both end in
     * InvalidUsageException.
     */
    public String selectJob() {
        return execute(
                ()-> {
                    String jobID = mRequest.getParameter(JOB_ID_PARAM);
                    if (jobID == null) {
                        throw new InvalidUsageException();
                    }

                    // user may call script with job id that is not
                    // in database
                    try {
                        JobActionBase.doSelectMailJob(jobID, mCurrentUser, false, mSession, true);
                        // Reads the job back from the session, where doSelectMailJob is expected
                        // to have placed it.
                        mJobList.reselectJob((MailJob) LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY));
                        String selectedTabName = mRequest.getParameter(JOB_TAB_PARAM);
                        if (selectedTabName != null) {
                            SelectJobDetailsTabAction.selectTabForJob(ViewJobPageType.getTypeByName(selectedTabName), mSession);
                        }
                    } catch (SelectedMailJobNotFoundException e) {
                        throw new InvalidUsageException();
                    }

                    // Stores the request string itself, whereas prepareForJobStatisticsReportPage
                    // and reselectSessionJob store job.getmID().
                    mSession.setAttribute(JOB_ID_TO_SCROLL_TO_SESSION_KEY, jobID);

                    ExplorerSection.set(mSession, ExplorerSection.MAIL_JOBS);
                    return SUCCESS;
                }
        );
    }

    /**
     * The job view methods below share the same preparation; the returned string alone decides
     * which result page is rendered.
     */
    public String viewStatisticsForJob() {
        return execute(
                ()-> {
                    prepareForJobStatisticsReportPage();
                    return "jobStatisticsReport";
                }
        );
    }

    public String viewContentOfJob() {
        return execute(
                ()-> {
                    prepareForJobStatisticsReportPage();
                    return "jobContentView";
                }
        );
    }

    public String viewOverviewReportForJob() {
        return execute(
                ()-> {
                    prepareForJobStatisticsReportPage();
                    return "jobStatisticsOverviewReport";
                }
        );
    }

    public String viewClicksReportForJob() {
        return execute(
                ()-> {
                    prepareForJobStatisticsReportPage();
                    return "jobStatisticsClicksReport";
                }
        );
    }

    public String viewPublishingReportForJob() {
        return execute(
                ()-> {
                    prepareForJobStatisticsReportPage();
                    return "jobStatisticsPublishingReport";
                }
        );
    }

    public String viewSocialSharingReportForJob() {
        return execute(
                ()-> {
                    prepareForJobStatisticsReportPage();
                    return "jobStatisticsSharingReport";
                }
        );
    }

    /**
     * Selects the job from the request parameter, prepares its content and tracking data and
     * remembers it for scrolling; a job that cannot be found becomes an InvalidUsageException.
     */
    public void prepareForJobStatisticsReportPage()
            throws InternalServerException, ActionException, InvalidUsageException {
        String jobIdString = mRequest.getParameter(JOB_ID_PARAM);

        try {
            MailJob job = prepareJobDataForStatisticsReport(jobIdString, mCurrentUser, mSession, mRequest, mResponse);
            mSession.setAttribute(JOB_ID_TO_SCROLL_TO_SESSION_KEY, job.getmID());
        } catch (SelectedMailJobNotFoundException e) {
            throw new InvalidUsageException();
        }

    }

    /**
     * Static and given the user, session, request and response as arguments, so it uses no action
     * instance state. The job is selected into the session, read back from it, and then its
     * content and tracking data are prepared for the view.
     */
    public static MailJob prepareJobDataForStatisticsReport(
            @NotNull String jobIdString,
            User mCurrentUser,
            HttpSession mSession,
            HttpServletRequest mRequest,
            HttpServletResponse mResponse
    ) throws InternalServerException, ActionException, InvalidUsageException, SelectedMailJobNotFoundException {
        // select job
        JobActionBase.doSelectMailJob(jobIdString, mCurrentUser, false, mSession, false);
        MailJob job = (MailJob) LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY);

        // prepare data
        SelectJobDetailAction.prepareContentAndTrackingDataForView(mSession, job, mCurrentUser, mRequest, mResponse);

        return job;
    }

    /**
     * Works on the job already held in the session rather than on a request parameter, and makes
     * it the selected and scroll target entry of the job list again.
     */
    public String reselectSessionJob() {
        return execute(
                ()-> {
                    MailJob job = (MailJob) LUIMain.getFromSessionSafely(mSession, MailJob.SESSION_KEY);
                    mJobList.reselectJob(job);
                    mSession.setAttribute(JOB_ID_TO_SCROLL_TO_SESSION_KEY, job.getmID());
                    return SUCCESS;
                }
        );
    }

    /**
     * The three job list views differ only in the JobListType whose group is left open.
     */
    public String showNewJobs() {
        return showJobs(JobListType.NEW);
    }

    public String showUnhandledJobs() {
        return showJobs(JobListType.UNHANDLED);
    }

    public String showHandledJobs() {
        return showJobs(JobListType.HANDLED);
    }

    /**
     * Selects and opens the node named by nodeSeqNo and prepares it for display when it is an
     * explorer node; a missing parameter is an InvalidUsageException.
     */
    public String selectNode() {
        return execute(
                ()-> {
                    String nodeSeqNo = mRequest.getParameter(NODE_SEQ_NO_PARAM);

                    if (nodeSeqNo == null) {
                        throw new InvalidUsageException();
                    }

                    // Typed as the base TreeViewState, so the node content has to be checked with
                    // instanceof before the explorer-specific preparation.
                    TreeViewState treeViewState = ExplorerTreeUtil.getTreeViewFromSession(mSession);

                    try {
                        treeViewState.selectNode(nodeSeqNo);
                        treeViewState.openNode(nodeSeqNo);

                        TreeViewNodeContent node = treeViewState.getmTree().getNodeContent(nodeSeqNo);
                        if (node instanceof ExplorerTree.ExplorerTreeViewNodeContent) {
                            ((ExplorerTree.ExplorerTreeViewNodeContent) node).prepareNodeForView(mRequest.getSession());
                        }
                    } catch (TreeViewTree.NodeNotFoundException e) {
                        try {
                            treeViewState.selectNode(treeViewState.getmTree().getmRootSeqNo());
                        } catch (TreeViewTree.NodeNotFoundException ex) {
                            throw new Error();
                        }
                    }

                    return SUCCESS;
                }
        );
    }

    /**
     * For non-admins, prepares the content of whatever node is currently selected, falling back to
     * the root when the node cannot be found; admins return SUCCESS with nothing prepared.
     */
    public String prepareSelectedNodeForView() {
        return execute(
                ()-> {
                    if (!mCurrentUser.isAdmin()) {
                        ExplorerTreeViewState treeView = ExplorerTreeUtil.getTreeViewFromSession(mSession);

                        try {
                            ExplorerTree.ExplorerTreeViewNodeContent content =
                                    (ExplorerTree.ExplorerTreeViewNodeContent) treeView.getmSelectedNode().getmNodeContent();

                            content.prepareNodeForView(mSession);
                        } catch (TreeViewTree.NodeNotFoundException e) {
                            try {
                                treeView.selectNode(treeView.getmTree().getmRootSeqNo());
                            } catch (TreeViewTree.NodeNotFoundException e2) {
                                throw new Error();
                            }
                        }
                    }
                    return SUCCESS;
                }
        );
    }

}
