package com.mitevik.lui.report;

import com.mitevik.hub.MainRegistry;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.action.ExplorerTreeViewAction;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.action.SelectJobSubsetAction;
import com.mitevik.lui.actions2.ExplorerNavigationAction;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.actions2.JobOverviewReportAction;
import com.mitevik.lui.db.tables.EventsTable;
import com.mitevik.lui.db.tables.JobDeliveryStatsTable;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.model.BounceProcessor;
import com.mitevik.lui.model.ExplorerTree;
import com.mitevik.lui.model.ExplorerTreeAnchorType;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.HardBounceProcessorForDeliveryStatsTable;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.TreeOfTrees;
import com.mitevik.lui.model.it019.BounceInfo;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SpreadsheetDocumentType;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZJobFolderFilterSettings;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.action.DataSourceDefinitionAction;
import com.mitevik.lui.report.action.DataSourceDefinitionJobsUpdateAjaxAction;
import com.mitevik.lui.report.action.TrackingEventComparisonReportAction;
import com.mitevik.lui.report.actions2.JobReportAction;
import com.mitevik.lui.report.actions2.DeliveryStatisticsReportResultAction;
import com.mitevik.lui.report.actions2.JobStatisticsReportResultAction;
import com.mitevik.lui.report.actions2.ReportResultAction;
import com.mitevik.lui.report.actions2.TrackingStatisticsReportResultAction;
import com.mitevik.lui.report.form.DataSourceDefinitionForm;
import com.mitevik.lui.report.model.DeliveredRecipientsReportResult;
import com.mitevik.lui.report.model.DeliveryStatisticsReportResultSettings;
import com.mitevik.lui.report.model.ExplorerReportResultsManager;
import com.mitevik.lui.report.model.JobStatisticsReportResult;
import com.mitevik.lui.report.model.SumReportResult;
import com.mitevik.lui.report.model.TrackingEventComparisonReportResult;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.ReportEventDataSource;
import com.mitevik.lui.report.model.it012.ReportType;
import com.mitevik.lui.servlet.DownloadServlet;
import com.mitevik.trk.TRKTestStarter;
import com.mitevik.trk.store.EventDeviceType;
import com.mitevik.trk.store.EventType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javax.servlet.http.HttpServletResponse;
import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A user's report is defined over two delivered jobs on its data source page (the jobs' events through
 * /reports/dataSourceDefinitionJobsUpdate.do; a data source without jobs is refused) and its figures are computed
 * (reportResult_waitForReportDetailsResultToComplete); a report on the two jobs selected in the job list
 * (jobReport_prepareForQuickReport, _showReport, _saveReport) shows its figures in its pane and stands under My reports
 * with data sources of both; the data source page's folder subset (/selectJobSubsetForDataSource.do) names the folder
 * of its jobs; the overview of a delivered job (explorerNavigation_viewOverviewReportForJob) has its figures; two
 * jobs ticked in the job list are compared (trackingEventComparisonReport_refresh) with their figures, also in the CSV.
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

		// its figures, as the report pane asks for them; the pane offers the downloads of its result once that exists
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		String pane = "/JSP/explorer/reports/reportDetailsPane.jsp";
		assertTrue(NetUtil.getResultFromJSP(pane, null, mSession.request(), LUIMain.getContext(), null)
			.contains("id=\"reportDownload\" hidden"));
		// the details tab (2), as the pane's "Run the report" asks for it
		PreferencesUser.getFromSession(mSession.session()).putDefaultEntry(PreferencesUser.Key.REPORT__ACTIVE_TAB, 2);
		mSession.mBody.reset();
		ReportResultAction run = new ReportResultAction();
		run.setServletRequest(mSession.request());
		run.setServletResponse(mSession.response());
		run.setReportID(String.valueOf(report.getReportID()));
		run.waitForReportDetailsResultToComplete();
		assertTrue(mSession.mBody.toString().contains("reportDetailsResultInnerHTML"), mSession.mBody.toString());
		String shown = NetUtil.getResultFromJSP(pane, null, mSession.request(), LUIMain.getContext(), null);
		assertTrue(shown.contains("id=\"reportDownload\">") && shown.contains("downloadFormat=xls"), shown);
		// its spreadsheet, as the pane's link downloads it, for a user whose spreadsheet type is XLS
		PreferencesUser.getFromSession(mSession.session()).putDefaultEntry(PreferencesUser.Key.DISPLAY__SPREADSHEET_DOCUMENT_TYPE, SpreadsheetDocumentType.XLS);
		mSession.mParams.clear();
		mSession.mParams.put(DownloadServlet.PARAM_DOWNLOAD_TYPE, "REPORT_RESULT");
		mSession.mParams.put(DownloadServlet.PARAM_DOWNLOAD_FORMAT, "xls");
		mSession.mBody.reset();
		new DownloadServlet().doGet(mSession.request(), mSession.response());
		try (HSSFWorkbook xls = new HSSFWorkbook(new ByteArrayInputStream(mSession.mBody.toByteArray()))) {
			assertEquals("Recipient details", xls.getSheetName(0));
		}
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
		// its figures in the result pane, as the page asks for those of the unsaved report (ID -1)
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		mSession.mBody.reset();
		ReportResultAction run = new ReportResultAction();
		run.setServletRequest(mSession.request());
		run.setServletResponse(mSession.response());
		run.setReportID("-1");
		run.waitForReportDetailsResultToComplete();
		assertTrue(mSession.mBody.toString().contains("reportDetailsResultInnerHTML") && mSession.mBody.toString().contains("Recipients:"), mSession.mBody.toString());
		assertEquals("explorer", quickReport().saveReport());
		Report saved = (Report) mSession.mSessionAttrs.get(Report.SESSION_KEY_REPORT);
		assertTrue(saved.getReportID() >= 0, String.valueOf(saved.getReportID()));
		assertTrue(saved.getDataSourceCount() > 0, saved.getReportTitle());
		assertEquals(saved.getReportTitle(), LUIMain.getReportCache().getReport(saved.getReportID()).getReportTitle());
	}

	@Test
	void summaryOfAReportOnTheSelectedJobs() throws Exception {
		mSession.logIn("Rob");
		// two recipients opened the first job; the report on both jobs has a data source of opens per job
		openedFirstJob(new String[] {"10", "11"});
		((JobList) mSession.mSessionAttrs.get(JobList.SESSION_KEY)).setSelectedJobs(List.of(sIDs[0], sIDs[1]), false);
		quickReport().prepareForQuickReport();
		JobReportAction show = quickReport();
		show.getModel().getReportSettings().getDataSources().setVariantCombination_String("JOBS_SEPARATELY_VARIANTS_COMBINED");
		show.getModel().setOpenUpsDataSourcesSelected_Page("false");
		assertEquals("redirectToReportResult", show.showReport());
		List<ReportEventDataSource> sources = ((Report) mSession.mSessionAttrs.get(Report.SESSION_KEY_JOB_REPORT)).getEventDataSources();
		// the summary tab (1) as the page asks for it: the sums per data source and the counts per interval
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		ReportResultAction run = resultAction();
		run.setActiveTab(1);
		run.setActiveReportTabInPreferences();
		run = resultAction();
		run.setReportID("-1");
		mSession.mBody.reset();
		run.waitForReportSummaryResultToComplete();
		String page = mSession.mBody.toString(), first = sources.get(0).getmName();
		assertTrue(page.contains(first + "&lt;/td>\n&lt;td>2&lt;/td>") && Pattern.compile("&lt;td>2&lt;/td>(&lt;td>\\d&lt;/td>)?&lt;/tr>").matcher(page).find(), page);
		// its CSV has the same figures; a data source hidden is left out of it
		String csv = summaryCSV();
		assertTrue(Pattern.compile("\"" + Pattern.quote(first) + "\",[^\n]*\"2\"").matcher(csv).find() && csv.matches("(?s).*:\\d\\d\",\"2\"(,\"\\d\")?\\s.*"), csv);
		run = resultAction();
		run.setDataSourceID(sources.get(0).getmID());
		run.setShowHide(false);
		run.applyShowHideDataSource();
		csv = summaryCSV();
		assertTrue(!csv.contains(first) && csv.contains(sources.get(1).getmName()), csv);
		deleteEventsOfFirstJob();
	}

	/** Opens of the first job by the given recipients, the first ones on the given device types, the others on none known */
	private static void openedFirstJob(String[] pRecipients, byte... pDevices) throws Exception {
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter(); Connection c = LUIMain.getMainDBConnection();
			 PreparedStatement opened = c.prepareStatement("insert into " + EventsTable.name() + " (JOB_REF, CONTENT_VARIANT_REF, RANDOM_ID, URL_REF, RECIPIENT_ID, EVENT_TIME, CLIENT_ADDRESS, EVENT_TYPE, PROFILE_ID, DEVICE_TYPE) values (?, 0, 1, -1, ?, ?, '0.0.0.0', ?, '0', ?)")) {
			for (int i = 0; i < pRecipients.length; i++) {
				opened.setInt(1, sRefs[0]);
				opened.setString(2, pRecipients[i]);
				opened.setLong(3, System.currentTimeMillis() - 1000L);
				opened.setByte(4, EventType.OPEN_UP.mCode);
				opened.setByte(5, i < pDevices.length ? pDevices[i] : 0);
				opened.executeUpdate();
			}
			c.commit();
		}
	}

	private static void deleteEventsOfFirstJob() throws Exception {
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter(); Connection c = LUIMain.getMainDBConnection();
			 PreparedStatement delete = c.prepareStatement("delete from " + EventsTable.name() + " where JOB_REF = ?")) {
			delete.setInt(1, sRefs[0]);
			delete.executeUpdate();
			c.commit();
		}
	}

	/** The entries of the REPORT_RESULT CSV download, one after the other */
	private String summaryCSV() throws Exception {
		mSession.mParams.put(DownloadServlet.PARAM_DOWNLOAD_TYPE, "REPORT_RESULT");
		mSession.mParams.put(DownloadServlet.PARAM_DOWNLOAD_FORMAT, "csv");
		mSession.mBody.reset();
		new DownloadServlet().doGet(mSession.request(), mSession.response());
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(mSession.mBody.toByteArray()));
		StringBuilder entries = new StringBuilder();
		while (zip.getNextEntry() != null)
			entries.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		return entries.toString();
	}

	private ReportResultAction resultAction() {
		mSession.mParams.clear();
		ReportResultAction action = new ReportResultAction();
		action.setServletRequest(mSession.request());
		action.setServletResponse(mSession.response());
		return action;
	}

	@Test
	void twoSelectedJobsAreComparedWithTheirFigures() throws Exception {
		mSession.logIn("Rob");
		// two recipients of each job, one of whom opened the second job
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter(); Connection c = LUIMain.getMainDBConnection();
			 PreparedStatement delivered = c.prepareStatement("insert into " + JobDeliveryStatsTable.name() + " (JOB_ID, CONTENT_VARIANT_REF, SUBSCRIBER_SEQ_NO, LUI_PR_ID, SUBSCRIBER_INDEX, SEND_TIME, UEMAIL, BOUNCED) values (?, 0, ?, '-1', ?, ?, ?, 0)");
			 PreparedStatement opened = c.prepareStatement("insert into " + EventsTable.name() + " (JOB_REF, CONTENT_VARIANT_REF, RANDOM_ID, URL_REF, RECIPIENT_ID, EVENT_TIME, CLIENT_ADDRESS, EVENT_TYPE, PROFILE_ID, DEVICE_TYPE) values (?, 0, 1, -1, '0', ?, '0.0.0.0', ?, '0', 0)")) {
			for (int i = 0; i < 4; i++) {
				delivered.setString(1, sIDs[i / 2]);
				delivered.setInt(2, i);
				delivered.setInt(3, i);
				delivered.setLong(4, System.currentTimeMillis() - 3600000L);
				delivered.setString(5, "R" + i + "@EXAMPLE.ORG");
				delivered.executeUpdate();
			}
			opened.setInt(1, sRefs[1]);
			opened.setLong(2, System.currentTimeMillis());
			opened.setByte(3, EventType.OPEN_UP.mCode);
			opened.executeUpdate();
			c.commit();
		}
		// both ticked in the job list, its comparison (trackingEventComparisonReport_refresh) and the CSV that the menu downloads
		JobList jobList = (JobList) mSession.mSessionAttrs.get(JobList.SESSION_KEY);
		jobList.loadJobListFromCacheAndUpdateCounts();
		jobList.setSelectedJobs(List.of(sIDs[0], sIDs[1]), false);
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		TrackingEventComparisonReportAction compare = new TrackingEventComparisonReportAction();
		compare.setServletRequest(mSession.request());
		compare.setServletResponse(mSession.response());
		mSession.mBody.reset();
		compare.refresh();
		String page = mSession.mBody.toString();
		assertTrue(page.contains(sIDs[0]) && page.contains(sIDs[1]) && page.contains("50.0 %"), page);
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		((TrackingEventComparisonReportResult) mSession.mSessionAttrs.get(TrackingEventComparisonReportResult.SESSION_KEY))
			.writeDownloadableResult(new ZipOutputStream(zip), mSession.request());
		ZipInputStream csv = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
		csv.getNextEntry();
		String rows = new String(csv.readAllBytes(), StandardCharsets.ISO_8859_1);
		assertTrue(rows.contains("\"" + sIDs[1] + "\",\"2\",\"0\",\"0.0\",\"1\",\"50.0\"") && rows.contains("\"" + sIDs[0] + "\",\"2\",\"0\",\"0.0\",\"0\""), rows);
	}

	@Test
	void dataSourceSubsetOfAFolderHasItsJobs() throws Exception {
		mSession.logIn("Rob");
		// a folder under Mail jobs as the explorer makes it, the second job moved into it
		ExplorerTree explorer = ExplorerTreeUtil.getTreeFromSession(mSession.session());
		tree("create", "node", explorer.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.JOBS_BY_FOLDERS), "type", "folder");
		String folder = TreeOfTrees.extractSubtreeNodeSeqNo(ExplorerTreeUtil.getTreeViewFromSession(mSession.session()).getmSelectedNode().getmNodeSeqNo());
		MailJob job = LUIMain.getJobCache().getJob(sIDs[1]);
		String before = job.getmFolderSeqNo();
		move(job, folder);
		try {
			// the data source page's subset: the folder chosen in its tree, copied to the session's, then applied
			DataSourceDefinitionAction.prepareSessionForDataSourceWizard(ReportEventDataSource.EMPTY_SOURCE, null, mSession.session());
			subset("sourcePage", "DATA_SOURCE_DEFINITION_JOB_TREE", "subsetSelectionState", "true", "action", "select", "node", folder);
			assertTrue(mSession.mBody.toString().contains("name=\"jobCount\">1<"), mSession.mBody.toString());
			subset("sourcePage", "DATA_SOURCE_DEFINITION_JOB_TREE", "jobFolderSelectionRecursive", "true");
			subset("sourcePage", "DATA_SOURCE_DEFINITION_JOB_TREE", "dialogTreeToSession", "true");
			subset("applyFolderSelection", "true");
			assertTrue(mSession.mBody.toString().contains("name=\"selectedNodeSeqNos\">" + folder + "<")
				&& !mSession.mBody.toString().contains(">" + LUIMain.getJobCache().getJob(sIDs[0]).getmFolderSeqNo() + "<"), mSession.mBody.toString());
		} finally {
			move(job, before);
		}
	}

	/** The summary of one data source (toJSONString with its ID) of the report on both jobs has the sum of that source alone */
	@Test
	void summaryOfOneDataSourceHasItsSumAlone() throws Exception {
		mSession.logIn("Rob");
		((JobList) mSession.mSessionAttrs.get(JobList.SESSION_KEY)).setSelectedJobs(List.of(sIDs[0], sIDs[1]), false);
		quickReport().prepareForQuickReport();
		JobReportAction show = quickReport();
		show.getModel().getReportSettings().getDataSources().setVariantCombination_String("JOBS_SEPARATELY_VARIANTS_COMBINED");
		show.getModel().setOpenUpsDataSourcesSelected_Page("false");
		show.showReport();
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		ReportResultAction run = resultAction();
		run.setReportID("-1");
		run.waitForReportSummaryResultToComplete();
		SumReportResult sum = (SumReportResult) ((ExplorerReportResultsManager) mSession.mSessionAttrs.get(ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY))
			.getResultForReport(-1, ReportType.SUM);
		String first = ((Report) mSession.mSessionAttrs.get(Report.SESSION_KEY_JOB_REPORT)).getEventDataSources().get(0).getmID();
		JSONObject json = new JSONObject(sum.toJSONString(mSession.session(), first));
		assertEquals(1, json.getJSONArray("dataSources").length());
		assertEquals(1, json.getJSONArray("resultValues").length(), json.toString());
	}

	/** A delivery statistics preset saved with the order by averages brings that order back when loaded */
	@Test
	void deliveryStatisticsPresetKeepsTheOrderByTotals() throws Exception {
		mSession.logIn("Rob");
		DeliveryStatisticsReportResultSettings settings = (DeliveryStatisticsReportResultSettings) DeliveryStatisticsReportResultSettings.get(mSession.session()).getPeriodSettings();
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			settings.setUseTotalsToOrderMetrics(false);
			settings.saveAsUserPreset(mSession.session());
			settings.setUseTotalsToOrderMetrics(true);
			// the user's first preset
			settings.loadFromUserPreset(mSession.session(), 1);
		}
		assertFalse(settings.isUseTotalsToOrderMetrics());
	}

	/** A job folder filter of a folder deleted since keeps to that folder: it selects no job, not those of all folders */
	@Test
	void folderFilterOfADeletedFolderSelectsNoOtherFolders() throws Exception {
		mSession.logIn("Rob");
		ExplorerTree explorer = ExplorerTreeUtil.getTreeFromSession(mSession.session());
		tree("create", "node", explorer.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.JOBS_BY_FOLDERS), "type", "folder");
		String node = ExplorerTreeUtil.getTreeViewFromSession(mSession.session()).getmSelectedNode().getmNodeSeqNo();
		tree("delete", "node", node);
		String folder = TreeOfTrees.extractSubtreeNodeSeqNo(node);
		ZJobFolderFilterSettings filter = new ZJobFolderFilterSettings(folder, false, true);
		assertEquals(new Pair<>("summaries.folder = ?", folder), filter.getSQLCondition("summaries.folder", (User) mSession.mSessionAttrs.get(User.SESSION_KEY)));
	}

	/**
	 * The delivery statistics pane's choices (deliveryStatisticsReportResult_*): per day the two jobs make one row,
	 * per job two; the order by job and its reverse turn the CSV's rows round; the job folder chosen in its dialog keeps
	 * its job only; the administrator's owner choice keeps the jobs of that owner
	 */
	@Test
	void deliveryStatisticsGroupSortAndKeepAFoldersOrAnOwnersJobs() throws Exception {
		int nina = LUITestSession.addUser("Nina");
		mSession.logIn("Rob");
		ExplorerTree explorer = ExplorerTreeUtil.getTreeFromSession(mSession.session());
		mSession.mParams.clear();
		mSession.mParams.put(ExplorerNavigationAction.NODE_SEQ_NO_PARAM, explorer.getDeliveryStatisticsReportNodeSeqNo());
		ExplorerNavigationAction select = new ExplorerNavigationAction();
		select.setServletRequest(mSession.request());
		select.setServletResponse(mSession.response());
		select.selectNode();
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		statistics(mSession).refreshReportResult();
		JobStatisticsReportResult result = (JobStatisticsReportResult) mSession.mSessionAttrs.get(DeliveredRecipientsReportResult.SESSION_KEY);
		for (String grouping : new String[] {"DAY", "JOB_DETAILS"}) {
			JobStatisticsReportResultAction group = statistics(mSession);
			group.setAggregationSize(grouping);
			group.applyAggregationChange();
			assertEquals(grouping.equals("DAY") ? 1 : 2, result.getReportRows().size(), grouping);
		}
		// by job, then by job again (the reverse): the CSV's rows the other way round
		boolean[] firstBeforeSecond = new boolean[2];
		for (int i = 0; i < 2; i++) {
			JobStatisticsReportResultAction order = statistics(mSession);
			order.setOrderBy("JOB");
			order.applyChangedOrderBy();
			String csv = csv(result);
			firstBeforeSecond[i] = csv.indexOf(sIDs[0]) < csv.indexOf(sIDs[1]);
		}
		assertTrue(firstBeforeSecond[0] != firstBeforeSecond[1]);
		// the second job in a folder of its own, chosen in the dialog's tree
		tree("create", "node", explorer.getTreeAnchorSeqNoByType(ExplorerTreeAnchorType.JOBS_BY_FOLDERS), "type", "folder");
		String folder = TreeOfTrees.extractSubtreeNodeSeqNo(ExplorerTreeUtil.getTreeViewFromSession(mSession.session()).getmSelectedNode().getmNodeSeqNo());
		MailJob job = LUIMain.getJobCache().getJob(sIDs[1]);
		String before = job.getmFolderSeqNo();
		move(job, folder);
		try {
			assertEquals("jobFolderInputControls", statistics(mSession).prepareJobFolderSettingsDialog());
			subset("sourcePage", "JOB_STATISTICS_JOB_TREE", "subsetSelectionState", "true", "action", "select", "node", folder);
			subset("sourcePage", "JOB_STATISTICS_JOB_TREE", "dialogTreeToSession", "true");
			statistics(mSession).applyJobFolderSelection();
			result = (JobStatisticsReportResult) mSession.mSessionAttrs.get(DeliveredRecipientsReportResult.SESSION_KEY);
			assertTrue(csv(result).contains(sIDs[1]) && !csv(result).contains(sIDs[0]), csv(result));
		} finally {
			move(job, before);
		}
		// the administrator's owner choice: Rob's two jobs, none of Nina's
		LUITestSession admin = new LUITestSession();
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO).setPasswordDigest(PasswordUtil.digestPassword("Admin-123"));
		}
		GroupLoginForm login = new GroupLoginForm();
		login.setmUsername("admin");
		login.setmPassword("Admin-123");
		new LoginAction().perform(LUITestSession.mapping("home"), login, admin.request(), null);
		int[] jobs = new int[2];
		for (int owner : new int[] {nina, ((User) mSession.mSessionAttrs.get(User.SESSION_KEY)).getmRef()}) {
			JobStatisticsReportResultAction choice = statistics(admin);
			choice.setOwnerKey("U_" + owner);
			choice.applyOwnerChange();
			statistics(admin).refreshReportResult();
			jobs[owner == nina ? 0 : 1] = ((JobStatisticsReportResult) admin.mSessionAttrs.get(DeliveredRecipientsReportResult.SESSION_KEY)).getTotalJobsCount();
		}
		assertEquals(List.of(0, 2), List.of(jobs[0], jobs[1]));
	}

	/**
	 * A job delivered to three recipients whose bounces were never counted: the delivery statistics count them while
	 * they are built (one bounce, as the bounce processor answers) and show that bounce in the job's row
	 */
	@Test
	void deliveryStatisticsShowTheBouncesCountedWhileBuilt() throws Exception {
		LUITestSession.addUser("Bea");
		mSession.logIn("Bea");
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(mSession.request());
		create.setServletResponse(mSession.response());
		create.getModel();
		create.prepareForNewJobWithDefaultRecipients();
		create.createJob();
		MailJob job = (MailJob) mSession.mSessionAttrs.get(MailJob.SESSION_KEY);
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			job.setmSendDate(new Date(System.currentTimeMillis() - 3600000L));
			job.setmSentRecipientsCount(3);
			job.setmState(StateType.HANDLED_OK);
			job.store();
			LUIMain.getJobCache().updateJobSummary(job, DummyConnection.GET_INTERNAL_CONNECTION);
		}
		Field factory = BounceProcessor.class.getDeclaredField("sUnitTestFactory");
		factory.setAccessible(true);
		factory.set(null, (BounceProcessor.BounceProcessorTestFactory) pUser -> new BounceProcessor(pUser) {
			@Override
			public BounceInfo countBounces(MailJob pJob, HardBounceProcessorForDeliveryStatsTable pTable) {
				BounceInfo.CountArray counts = new BounceInfo.CountArray();
				counts.mHardBounceCount[BounceInfo.BounceReason.REASON_ADDRESS.mCode] = 1;
				return new BounceInfo(counts);
			}
		});
		try {
			JspFactory.setDefaultFactory(new JspFactoryImpl());
			statistics(mSession).refreshReportResult();
			String csv = csv((JobStatisticsReportResult) mSession.mSessionAttrs.get(DeliveredRecipientsReportResult.SESSION_KEY));
			// one job, three recipients, two delivered, one bounced
			assertTrue(csv.trim().endsWith("\"1\",\"3\",\"2\",\"1\""), csv);
		} finally {
			factory.set(null, null);
		}
	}

	private static JobStatisticsReportResultAction statistics(LUITestSession pSession) {
		JobStatisticsReportResultAction action = new DeliveryStatisticsReportResultAction();
		action.setServletRequest(pSession.request());
		action.setServletResponse(pSession.response());
		action.getModel();
		return action;
	}

	/** The CSV of the result that the pane's download writes */
	private String csv(JobStatisticsReportResult pResult) throws Exception {
		ByteArrayOutputStream zip = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(zip);
		pResult.writeDownloadableResult(out, mSession.request(), true);
		out.close();
		ZipInputStream csv = new ZipInputStream(new ByteArrayInputStream(zip.toByteArray()));
		csv.getNextEntry();
		return new String(csv.readAllBytes(), StandardCharsets.UTF_8);
	}

	/** The job into the folder, as the job list's move does it */
	private static void move(MailJob pJob, String pFolder) throws Exception {
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			pJob.setmFolderSeqNo(pFolder);
			LUIMain.getJobCache().updateJobSummary(pJob, DummyConnection.GET_INTERNAL_CONNECTION);
		}
	}

	/** One request of the data source page to /selectJobSubsetForDataSource.do */
	private void subset(String... pParams) throws Exception {
		mSession.mParams.clear();
		for (int i = 0; i < pParams.length; i += 2)
			mSession.mParams.put(pParams[i], pParams[i + 1]);
		mSession.mServletPath = "/selectJobSubsetForDataSource.do";
		mSession.mBody.reset();
		HttpServletResponse answer = mSession.response();
		assertEquals(null, new SelectJobSubsetAction().perform(LUITestSession.mapping("error"), null, mSession.request(), answer));
		answer.getWriter().flush();
	}

	@Test
	void overviewOfADeliveredJobShowsItsFigures() throws Exception {
		mSession.logIn("Rob");
		// the job menu's statistics item of a delivered job, as its page computes them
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

	/** The figures of a job whose three recipients all bounced: its open, click and unsubscribe rates are 0%, not NaN */
	@Test
	void overviewOfAJobWhoseRecipientsAllBouncedShowsRatesOfZero() throws Exception {
		mSession.logIn("Rob");
		JobOverviewReportAction.ZJobTrackingData figures = new JobOverviewReportAction.ZJobTrackingData(
			(User) mSession.mSessionAttrs.get(User.SESSION_KEY),
			LUIMain.getJobCache().getJobSummary(sIDs[0], DummyConnection.GET_INTERNAL_CONNECTION), TrackingType.PERSONAL,
			3, 3, 0, 0, 0, 0, 0, 0, 0L, true, true, true, true);
		assertEquals(List.of(0.0, 0.0, 0.0), List.of(figures.getOpenRate(), figures.getClickRate(), figures.getUnsubscribeRate()));
	}

	/**
	 * A job to a list of the list server: behind its opened figure's "on mobile devices" link
	 * (jobOverviewReport_showClassicListSubscribersWhoOpenedOnMobile) the address that opened it on a phone, not the other
	 */
	@Test
	void classicListJobsMobileOpenerIsListed() throws Exception {
		mSession.logIn("Rob");
		String[] addresses = {"PHONE@EXAMPLE.ORG", "DESK@EXAMPLE.ORG"};
		openedFirstJob(addresses, EventDeviceType.MOBILE.mByteCode);
		try {
			JobOverviewReportAction show = new JobOverviewReportAction();
			show.setServletRequest(mSession.request());
			show.setServletResponse(mSession.response());
			show.setJobID(sIDs[0]);
			assertEquals("redirectToClassicListSubscribersView", show.showClassicListSubscribersWhoOpenedOnMobile());
			JspFactory.setDefaultFactory(new JspFactoryImpl());
			String page = NetUtil.getResultFromJSP("/JSP/reports/jobOverviewSubscribers.jsp", null, mSession.request(), LUIMain.getContext(), null);
			assertTrue(page.contains(addresses[0]) && !page.contains(addresses[1]), page);
		} finally {
			deleteEventsOfFirstJob();
		}
	}

	/**
	 * The PDF downloads that the report pages offer (their menus' PDF items) render their pages with the
	 * session's figures: the tracking and delivery statistics once refreshed, the report on the selected jobs once
	 * computed, the overview of a delivered job
	 */
	@ParameterizedTest
	@ValueSource(strings = {"TRACKING_STATISTICS", "DELIVERY_STATISTICS", "REPORT_RESULT", "TRACKING_EVENTS_OVERVIEW"})
	void pdfDownloadShowsTheFigures(String pType) throws Exception {
		mSession.logIn("Rob");
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		String expected;
		if (pType.endsWith("_STATISTICS")) {
			JobStatisticsReportResultAction refresh = pType.startsWith("TRACKING") ? new TrackingStatisticsReportResultAction()
				: new DeliveryStatisticsReportResultAction();
			refresh.setServletRequest(mSession.request());
			refresh.setServletResponse(mSession.response());
			refresh.getModel();
			refresh.refreshReportResult();
			expected = pType.startsWith("TRACKING") ? "Tracking statistics" : "Delivery statistics";
		} else if (pType.equals("REPORT_RESULT")) {
			((JobList) mSession.mSessionAttrs.get(JobList.SESSION_KEY)).setSelectedJobs(List.of(sIDs[0], sIDs[1]), false);
			quickReport().prepareForQuickReport();
			quickReport().showReport();
			// the details tab (2), as the page shows it first
			PreferencesUser.getFromSession(mSession.session()).putDefaultEntry(PreferencesUser.Key.REPORT__ACTIVE_TAB, 2);
			ReportResultAction run = new ReportResultAction();
			run.setServletRequest(mSession.request());
			run.setServletResponse(mSession.response());
			run.setReportID("-1");
			run.waitForReportDetailsResultToComplete();
			expected = "Recipients:";
		} else {
			mSession.mParams.clear();
			mSession.mParams.put(ExplorerNavigationAction.JOB_ID_PARAM, sIDs[0]);
			ExplorerNavigationAction overview = new ExplorerNavigationAction();
			overview.setServletRequest(mSession.request());
			overview.setServletResponse(mSession.response());
			overview.viewOverviewReportForJob();
			expected = sIDs[0];
		}
		mSession.mParams.clear();
		mSession.mParams.put(DownloadServlet.PARAM_DOWNLOAD_TYPE, pType);
		mSession.mParams.put(DownloadServlet.PARAM_DOWNLOAD_FORMAT, "pdf");
		mSession.mBody.reset();
		new DownloadServlet().doGet(mSession.request(), mSession.response());
		try (PDDocument pdf = PDDocument.load(mSession.mBody.toByteArray())) {
			String text = new PDFTextStripper().getText(pdf);
			assertTrue(text.contains(expected) && !text.contains("internal server error"), text);
		}
	}

	/** A PDF's page whose SVG shows an image from another server renders its text without that image being requested */
	@Test
	void pdfDoesNotRequestTheImageOfAnSVG() throws Exception {
		java.util.concurrent.atomic.AtomicInteger requests = new java.util.concurrent.atomic.AtomicInteger();
		com.sun.net.httpserver.HttpServer server = com.sun.net.httpserver.HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			requests.incrementAndGet();
			exchange.sendResponseHeaders(404, -1);
			exchange.close();
		});
		server.start();
		try {
			mSession.mBody.reset();
			DownloadServlet.writePdfToResponse("<html><body><p>Opening hours</p><svg xmlns=\"http://www.w3.org/2000/svg\" xmlns:xlink=\"http://www.w3.org/1999/xlink\""
				+ " width=\"20\" height=\"20\"><image xlink:href=\"http://127.0.0.1:" + server.getAddress().getPort() + "/logo.png\" width=\"20\" height=\"20\"/></svg></body></html>",
				mSession.response(), null, null);
			try (PDDocument pdf = PDDocument.load(mSession.mBody.toByteArray())) {
				assertTrue(new PDFTextStripper().getText(pdf).contains("Opening hours"));
			}
			assertEquals(0, requests.get());
		} finally {
			server.stop(0);
		}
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
