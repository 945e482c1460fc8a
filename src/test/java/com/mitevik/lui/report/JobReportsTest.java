package com.mitevik.lui.report;

import com.mitevik.hub.MainRegistry;
import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.action.ExplorerTreeViewAction;
import com.mitevik.lui.actions2.ExplorerNavigationAction;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.actions2.JobOverviewReportAction;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.action.DataSourceDefinitionAction;
import com.mitevik.lui.report.action.DataSourceDefinitionJobsUpdateAjaxAction;
import com.mitevik.lui.report.actions2.JobReportAction;
import com.mitevik.lui.report.actions2.ReportResultAction;
import com.mitevik.lui.report.form.DataSourceDefinitionForm;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.trk.TRKTestStarter;

import java.lang.reflect.Field;

import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * L33: a user's report is defined over two delivered jobs on its data source page (the jobs' events through
 * /reports/dataSourceDefinitionJobsUpdate.do; a data source without jobs is refused) and its figures are computed
 * (reportResult_waitForReportDetailsResultToComplete); a report on the two jobs selected in the job list
 * (jobReport_prepareForQuickReport, _showReport, _saveReport) stands under My reports with data sources of both; L34: the
 * overview of a delivered job (explorerNavigation_viewOverviewReportForJob) has its figures.
 */
class JobReportsTest {

	private final LUITestSession mSession = new LUITestSession();
	private static int[] sRefs = new int[2];
	private static String[] sIDs = new String[2];

	@BeforeAll
	static void twoDeliveredJobs() throws Exception {
		LUITestSession.addUser("Rob");
		LUITestSession login = new LUITestSession();
		login.logIn("Rob");
		// the tracker beside the HUB's main registry, where delivery registers the jobs
		Field registry = RegistryHub.class.getDeclaredField("sMainRegistry");
		registry.setAccessible(true);
		TRKTestStarter.startBesideHub(LUIMain.determineHubRMIPort(), (MainRegistry) registry.get(null));
		// two jobs as the create dialog makes them (with the tracking preset), with HTML content, as their delivery leaves
		// them: sent, registered with the tracker
		for (int i = 0; i < 2; i++) {
			CreateMailJobAction create = new CreateMailJobAction();
			create.setServletRequest(login.request());
			create.setServletResponse(login.response());
			create.getModel();
			create.prepareForNewJobWithDefaultRecipients();
			create.getModel().setTitle("Issue " + (i + 1));
			create.createJob();
			MailJob job = (MailJob) login.mSessionAttrs.get(MailJob.SESSION_KEY);
			try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
				try (Sync.Lock lock = Sync.getWriteLock(job)) {
					job.setmContent(new HTMLContent(job, PreferencesUser.getFromSession(login.session())));
				}
				job.getmTrackingInfo().updateOpenUpTrackingFlagAndStore(job.getmContent());
				job.setmSendDate(new Date(System.currentTimeMillis() - 3600000L));
				job.setmTrackerJobRef(JobsTable.get().registerOrUpdateTrackingInfoForJob(-1, job.getmID(), job.getmFullID(),
					job.getmSendDate().getTime(), job.getTrackingType()));
				job.setmState(StateType.HANDLED_OK);
				job.store();
				LUIMain.getJobCache().updateJobSummary(job, DummyConnection.GET_INTERNAL_CONNECTION);
			}
			sRefs[i] = job.getmTrackerJobRef();
			sIDs[i] = job.getmID();
		}
	}

	@Test
	void reportOverTwoJobsIsComputed() throws Exception {
		mSession.logIn("Rob");
		// the report made on the My reports pane, selected, opens its data source page
		tree(ExplorerTreeViewAction.ACTION_PREPARE_FOR_CREATE_EMPTY_REPORT);
		mSession.mBody.reset();
		tree(ExplorerTreeViewAction.ACTION_CREATE_EMPTY_REPORT, ExplorerTreeViewAction.PARAM_NAME, "Monthly");
		Matcher node = Pattern.compile("name=\"" + ExplorerTreeViewAction.SELECTED_NODE_SEQ_NO + "\">([^<]+)<").matcher(mSession.mBody.toString());
		assertTrue(node.find(), mSession.mBody.toString());
		mSession.mParams.clear();
		mSession.mParams.put(ExplorerNavigationAction.NODE_SEQ_NO_PARAM, node.group(1));
		ExplorerNavigationAction select = new ExplorerNavigationAction();
		select.setServletRequest(mSession.request());
		select.setServletResponse(mSession.response());
		select.selectNode();
		assertEquals("reportDataSourceDefinition", tree(ExplorerTreeViewAction.ACTION_PREPARE_FOR_CREATE_REPORT_DATA_SOURCE).getName());
		DataSourceDefinitionForm form = (DataSourceDefinitionForm) mSession.mSessionAttrs.get(DataSourceDefinitionForm.NAME);

		// the page asks which events the two checked jobs have
		String jobs = sRefs[0] + "," + sRefs[1];
		mSession.mParams.clear();
		mSession.mServletPath = "/reports/dataSourceDefinitionJobsUpdate.do";
		form.setmSelectedVariants_Page(jobs);
		mSession.mBody.reset();
		HttpServletResponse answer = mSession.response();
		new DataSourceDefinitionJobsUpdateAjaxAction().perform(new ActionMapping(), form, mSession.request(), answer);
		answer.getWriter().flush();
		assertTrue(mSession.mBody.toString().contains("name=\"someJobsSupportOpenUps\">true<") && !mSession.mBody.toString().contains("deletedJobs"),
			mSession.mBody.toString());

		// no jobs are refused, the two jobs kept
		mSession.mServletPath = "/reports/dataSourceDefinition.do";
		form.setmName("Both issues");
		form.setmUseOpenUpEvents(true);
		form.setDevicesToInclude_Page("IGNORE");
		form.setmSelectedVariants_Page("");
		assertTrue(form.validate(new ActionMapping(), mSession.request()).get("errors").hasNext());
		form.setmSelectedVariants_Page(jobs);
		assertEquals(null, form.validate(new ActionMapping(), mSession.request()));
		assertEquals("explorer", new DataSourceDefinitionAction().perform(LUITestSession.mapping("explorer", "reports", "error"), form,
			mSession.request(), mSession.response()).getName());
		Report report = (Report) mSession.mSessionAttrs.get(Report.SESSION_KEY_REPORT);
		int[] refs = report.getEventDataSources().get(0).getSelectedJobRefs();
		assertEquals(Set.of(sRefs[0], sRefs[1]), Set.of(refs[0], refs[1]));

		// its figures, as the report pane asks for them
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		mSession.mBody.reset();
		ReportResultAction run = new ReportResultAction();
		run.setServletRequest(mSession.request());
		run.setServletResponse(mSession.response());
		run.setReportID(String.valueOf(report.getReportID()));
		run.waitForReportDetailsResultToComplete();
		assertTrue(mSession.mBody.toString().contains("reportDetailsResultInnerHTML"), mSession.mBody.toString());
	}

	@Test
	void reportOnTheSelectedJobsIsSaved() throws Exception {
		mSession.logIn("Rob");
		((JobList) mSession.mSessionAttrs.get(JobList.SESSION_KEY)).setSelectedJobs(List.of(sIDs[0], sIDs[1]), false);
		assertEquals("redirectToInput", quickReport().prepareForQuickReport());
		JobReportAction show = quickReport();
		// one data source of opens for both jobs
		show.getModel().getReportSettings().getDataSources().setVariantCombination_String("JOBS_AND_VARIANTS_COMBINED");
		show.getModel().setOpenUpsDataSourcesSelected_Page("false");
		assertEquals("redirectToReportResult", show.showReport());
		assertEquals("explorer", quickReport().saveReport());
		Report saved = (Report) mSession.mSessionAttrs.get(Report.SESSION_KEY_REPORT);
		assertTrue(saved.getReportID() >= 0, String.valueOf(saved.getReportID()));
		assertTrue(saved.getDataSourceCount() > 0, saved.getReportTitle());
		assertEquals(saved.getReportTitle(), LUIMain.getReportCache().getReport(saved.getReportID()).getReportTitle());
	}

	@Test
	void overviewOfADeliveredJobShowsItsFigures() throws Exception {
		mSession.logIn("Rob");
		// the job menu's statistics item of a delivered job, as its page computes them (L34)
		mSession.mParams.clear();
		mSession.mParams.put(ExplorerNavigationAction.JOB_ID_PARAM, sIDs[0]);
		ExplorerNavigationAction overview = new ExplorerNavigationAction();
		overview.setServletRequest(mSession.request());
		overview.setServletResponse(mSession.response());
		assertEquals("jobStatisticsOverviewReport", overview.viewOverviewReportForJob());
		MailJob job = (MailJob) mSession.mSessionAttrs.get(MailJob.SESSION_KEY);
		assertEquals(sIDs[0], job.getmID());
		JobOverviewReportAction.ZJobTrackingData figures = JobOverviewReportAction.getJobTrackingData(job.getmID(), 0,
			(User) mSession.mSessionAttrs.get(User.SESSION_KEY));
		assertEquals(0, figures.getOpenUpCount());
		assertTrue(figures.isOpenUpEventsPossible());
	}

	private JobReportAction quickReport() {
		mSession.mParams.clear();
		JobReportAction action = new JobReportAction();
		action.setServletRequest(mSession.request());
		action.setServletResponse(mSession.response());
		action.getModel();
		return action;
	}

	/** One request to /explorerTreeView.do with the given action and parameters */
	private ActionForward tree(String pAction, String... pParams) throws Exception {
		mSession.mParams.clear();
		mSession.mParams.put("action", pAction);
		for (int i = 0; i < pParams.length; i += 2)
			mSession.mParams.put(pParams[i], pParams[i + 1]);
		mSession.mServletPath = "/explorerTreeView.do";
		return new ExplorerTreeViewAction().perform(LUITestSession.mapping("reportDataSourceDefinition", "explorer", "error"), null,
			mSession.request(), mSession.response());
	}
}
