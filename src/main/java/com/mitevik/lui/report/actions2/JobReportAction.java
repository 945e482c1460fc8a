package com.mitevik.lui.report.actions2;

import com.mitevik.lib.gui.TreeViewNode;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.CalendarUtil;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.ViewMailJobVariantInfo;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.ReportFolderTree;
import com.mitevik.lui.model.v06.ReportTreeNodeContent;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.model.ExplorerReportResultsManager;
import com.mitevik.lui.report.model.QuickReport;
import com.mitevik.lui.report.model.ReportCache;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.UserReportPeriodSettings;

import java.sql.SQLException;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.TimeZone;

import javax.servlet.http.HttpSession;

/**
 * Job report action
 */
public class JobReportAction extends LUIStruts2ModelDrivenAction<JobReportViewData>
{
	/* (non-Javadoc)
	 * @see com.mitevik.lib.struts2.Struts2ModelDrivenActionBase#createNewViewData()
	 */
	@Override
	protected JobReportViewData createNewViewData()
		throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException
	{
		return new JobReportViewData(mBundle);
	}

	/* (non-Javadoc)
	 * @see com.mitevik.lib.struts2.Struts2ModelDrivenActionBase#isValidViewDataInstance(java.lang.Object, javax.servlet.http.HttpSession)
	 */
	protected boolean isValidViewDataInstance(Object theModel, @SuppressWarnings("unused") HttpSession theSession)
	{
		return theModel instanceof JobReportViewData;
	}

	/**
	 * Show the input page
	 * @return the name of the forward action
	 */
	public String showInput()
	{
		return "input";
	}

	/**
	 * Called upon entry to the quick report, basically prepares the data sources
	 * @return the name of the forward action
	 */
	public String prepareForQuickReport()
	{
		return execute(() -> {
			JobList jobList = (JobList)LUIMain.getFromSessionSafely(mSession, JobList.SESSION_KEY);
			PreferencesUser preferencesUser = PreferencesUser.getFromSession(mSession);
			// Unlike the controls refresh, this passes the user preferences, which showReport and
			// saveReport later update with the report settings.
			mViewData.prepareSettings(jobList, preferencesUser, mCurrentUser , ViewMailJobVariantInfo.get(mSession));

			// mark the current application area as report
			ApplicationArea.set(mSession, ApplicationArea.JOB_REPORT);

			return "redirectToInput";
		});
	}

	/**
	 * Called when user cancels out of editing the job report
	 *
	 * @return the name of the forward action
	 */
	public String cancel()
	{
		return execute(() -> "explorer");
	}

	/**
	 * Used to show quick report result.  Allows the standard action result page (e.g., reportResult.ftl)
	 * to be configured in the struts.xml file according to the current report
	 *
	 * @return the name of the forward action
	 */
	public String showReportResultPage()
	{
		return "reportResult";
	}

	/**
	 * View current job(s) report
	 *
	 * @return the name of the forward action
	 */
	public String showReport()
	{
		return execute(() -> {
			// takes down the data sources settings
			mViewData.applyDataSourcesSettings();

			// determines the date range for the quick report based on selected job sent dates
			long	minDateTime = Long.MAX_VALUE;

			try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
			{
				QuickReport quickReport = new QuickReport(mViewData, mBundle, mCurrentUser);
				// Jobs missing from the cache or marked deleted do not affect the start date.
				for (String jobID : mViewData.getSelectedJobs())
				{
					MailJob job = LUIMain.getJobCache().getJob(jobID);
					if (job != null && !job.isDeleted())
					{
						minDateTime = Math.min(minDateTime, job.getmSendDate().getTime());
					}
				}
				if (minDateTime == Long.MAX_VALUE)
				{
					minDateTime = System.currentTimeMillis();
				}
				// If no selected job is live, the current time is used instead. Otherwise, for
				// example, a job sent at 14:35 gives a start of 00:00 that day in the default time
				// zone.
				ZonedDateTime minZonedDateTime = CalendarUtil.createZonedDateTime(minDateTime, TimeZone.getDefault())
					.truncatedTo(ChronoUnit.DAYS); // reset hour/minutes/etc. to day start (results in 00:00:00.000)

				// create the report object with bogus id and save the report in the session
				Report report = new Report(-1, quickReport.getReportTitle(),
					new UserReportPeriodSettings(minZonedDateTime, ZonedDateTime.now()),
					quickReport.getEventDataSources());

				// Every quick report uses ID -1 and this session key, and saveReport reads it back
				// from there.
				mSession.setAttribute(Report.SESSION_KEY_JOB_REPORT, report);

				// delete any existing result for this (super quick) report

				ExplorerReportResultsManager reportResultCache =
					(ExplorerReportResultsManager)LUIMain.getFromSessionSafely(mSession, ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);

				// All quick reports share ID -1, so the cached result for -1 is cleared to stop
				// the previous quick report's result from being shown.
				reportResultCache.removeReportResult(-1, null);

				// save the report preferences
				PreferencesUser.getFromSession(mSession).put(PreferencesUser.Key.REPORT, PreferencesUser.Entry.JOB_REPORT_SETTINGS,
					mViewData.getReportSettings());

				// also store the action tags of the quick report
				mSession.setAttribute(QuickReport.ACTION_TAGS_SESSION_KEY, mViewData.getActionTags());
			}

			return "redirectToReportResult";
		});
	}

	/**
	 * Save current job(s) report as a new  report.
	 *
	 * @return the name of the forward action
	 */
	public String saveReport()
	{
		return execute(() -> {
			try
			{
				try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter())
				{
					// Relies on showReport having stored the quick report in the session first.
					Report aQuickReport = (Report)LUIMain.getFromSessionSafely(mSession, Report.SESSION_KEY_JOB_REPORT);
					// Choosing a unique title and persisting both happen under this per-user lock,
					// so two saves cannot end up with the same title.
					try (Sync.Lock lock = Sync.getLock(ReportCache.MULTI_REPORT_LOCK, mCurrentUser))
					{	// no one else allowed to create a report with the same title
						// The rename happens before the copy below so the session copy also gets
						// the unique title.
						aQuickReport.rename(
							LUIMain.getReportCache().getUniqueReportTitle(mCurrentUser, aQuickReport.getReportTitle()));

							// replace the report in the session with a copy that has the bogus ID
							Report aNewReport = new Report(
								-1, aQuickReport.getReportTitle(), aQuickReport.getPeriodSettings(), aQuickReport.getmEventDataSources());
							// The session keeps an unsaved copy with ID -1, while aQuickReport is
							// the one persisted. Its ID is read only after makePersistent.
							mSession.setAttribute(Report.SESSION_KEY_JOB_REPORT, aNewReport);

						// store the report
						aQuickReport.makePersistent();
					}

					// give the current user creator rights on the report
					mCurrentUser.setRightsForReport(aQuickReport.getReportID(), UserRightType.ROLE_REPORT_CREATOR);

					// place the new report in the report explorer tree (under My Reports)
					ReportTreeNodeContent aReportNode = new ReportTreeNodeContent(aQuickReport);
					ExplorerTreeViewState aTreeState = ExplorerTreeUtil.getTreeViewFromSession(mSession);
					ExplorerTree aTree = (ExplorerTree)aTreeState.getmTree();

					try
					{
						// The new node is selected here because the selected node's sequence
						// number is what gets saved for the user below.
						aTreeState.selectNode(
							aTree.createNode(aTree.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.USER_REPORTS), aReportNode));
					}
					catch (TreeViewTree.NodeNotFoundException | TreeViewNode.AddChildNotSupportedException | TreeViewNode.ChildInvalidInParentException e)
					{
						// Tree failures become an Error, so InternalServerException handling does
						// not catch them.
						throw new Error("Error editing report", e);
					}

					ReportFolderTree aScopeSharedReportFolderTree = (ReportFolderTree)ScopeSharedTreeType.REPORTS.get(mCurrentUser);

					aScopeSharedReportFolderTree.createInitialNodesForReport(aQuickReport, aScopeSharedReportFolderTree.getNodeSeqNoByContent(aReportNode));

					// save the explorer tree and remember this report as the selected node for the user
					aTree.saveForUser(mCurrentUser, aTreeState.getmSelectedNode().getmNodeSeqNo());

					// The saved report moves to the regular report session key, and the area below
					// switches to REPORT.
					mSession.setAttribute(Report.SESSION_KEY_REPORT, aQuickReport);

					// mark the current application area as report
					ApplicationArea.set(mSession, ApplicationArea.REPORT);

					// save the last-used settings
					PreferencesUser.getFromSession(mSession).put(PreferencesUser.Key.REPORT, PreferencesUser.Entry.JOB_REPORT_SETTINGS,
						mViewData.getReportSettings());
				}

				return "explorer";
			}
			catch (SQLException | ExceptionAwareIterator.IteratorException e)
			{
				// Database and iteration failures reach the caller as InternalServerException.
				throw new InternalServerException("Unable to create report from selected job(s)", e);
			}
		});
	}

	/**
	 * Apply the selected recipients subset to the data source definitions
	 *
	 * @return the name of the forward action
	 */
	public String applyDataSourcesDetailsChange()
	{
		// Settings must be applied before the display list is loaded so the list reflects the
		// current selection.
		return execute(() -> {
			// takes down the data sources settings
			mViewData.applyDataSourcesSettings();

			// loads the job recipients for display on the fly
			mViewData.prepareDataSourcesDisplayList(mCurrentUser);

			return "dataSourcesDetails";
		});
	}

	/**
	 * Apply change in the controls of data sources (add, remove)
	 *
	 * @return the name of the forward action
	 */
	public String applyDataSourcesControlsChange()
	{
		return execute(() -> {
			// takes down the data sources settings
			mViewData.applyDataSourcesSettings();

			// re-prepares the control list
			JobList jobList = (JobList)LUIMain.getFromSessionSafely(mSession, JobList.SESSION_KEY);
			// Preferences are passed as null here, unlike prepareForQuickReport.
			mViewData.prepareSettings(jobList, null, mCurrentUser, ViewMailJobVariantInfo.get(mSession));

			return "dataSourcesControls";
		});
	}

	/**
	 * Shows the details tab again
	 *
	 * @return the name of the forward action
	 */
	public String reloadDataSourcesDetails()
	{
		// Re-renders without applying any submitted settings.
		return "dataSourcesDetails";
	}

	/**
	 * Shows the control tab again
	 *
	 * @return the name of the forward action
	 */
	public String reloadDataSourcesControls()
	{
		// Re-renders without applying any submitted settings.
		return "dataSourcesControls";
	}

}
