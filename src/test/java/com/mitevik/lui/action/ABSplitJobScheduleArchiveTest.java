package com.mitevik.lui.action;

import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.actions2.AutoSelectBestSamplingVariantAction;
import com.mitevik.lui.actions2.AutoSelectMainJobDeliverySettingsAction;
import com.mitevik.lui.actions2.CreateABSplitJobAction;
import com.mitevik.lui.actions2.JobListAction;
import com.mitevik.lui.actions2.LUIStruts2ModelDrivenAction;
import com.mitevik.lui.form.ABSplitJobScheduleInfoForm;
import com.mitevik.lui.form.ABSplitJobSummaryForm;
import com.mitevik.lui.form.ChangeABSplitJobForm;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.AutoSelectSettings;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StatisticsType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZAuthorizeSendData;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.recipients.action.simpleHosted.SimpleHostedRecipientsRecipientsWizardAction;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.net.NetUtil;

import java.util.Date;
import java.util.Iterator;

import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The variants of an A/B split job are scheduled together (/abSplitJobs/selectDetail.do?detail=SCHEDULE_ALL_VARIANT_JOBS,
 * /abSplitJobs/scheduleSending.do); a main job's share over 100 percent is refused on the properties page; the job is
 * archived with its variants (/archiveABSplitJob.do).
 */
class ABSplitJobScheduleArchiveTest {

	@Test
	void variantsScheduledShareOver100RefusedJobArchived() throws Exception {
		LUITestSession s = new LUITestSession();
		ABSplitJob job = newJob(s, "Aldo");
		String id = job.getmID();

		s.mParams.put(SelectABSplitJobDetailAction.DETAIL, SelectABSplitJobDetailAction.Detail.SCHEDULE_ALL_VARIANT_JOBS.name());
		assertEquals("schedule", new SelectABSplitJobDetailAction().perform(LUITestSession.mapping("schedule"), null, s.request(), s.response()).getName());
		ABSplitJobScheduleInfoForm schedule = (ABSplitJobScheduleInfoForm) s.session().getAttribute(ABSplitJobScheduleInfoForm.NAME);
		schedule.setmScheduleType_Page(ScheduleType.TRIGGERED.name());
		s.mParams.clear();
		s.mParams.put(ABSplitJobScheduleSendingAction.OK_BUTTON, "OK");
		assertNull(schedule.validate(null, s.request()));
		assertEquals("abSplitJobSummary", new ABSplitJobScheduleSendingAction()
				.perform(LUITestSession.mapping("abSplitJobSummary"), schedule, s.request(), s.response()).getName());
		for (Iterator<MailJob> it = job.getVariantJobs(); it.hasNext(); ) {
			MailJob variant = LUIMain.getJobCache().getJob(it.next().getmID());
			assertTrue(variant.getmScheduleInfo().ismComplete());
			assertEquals(ScheduleType.TRIGGERED, variant.getmScheduleInfo().getmScheduleType());
		}

		s.mParams.clear();
		s.mParams.put(SelectABSplitJobDetailAction.DETAIL, SelectABSplitJobDetailAction.Detail.JOB_INFO.name());
		new SelectABSplitJobDetailAction().perform(LUITestSession.mapping("changeABSplitJob"), null, s.request(), s.response());
		ChangeABSplitJobForm properties = (ChangeABSplitJobForm) s.session().getAttribute(ChangeABSplitJobForm.NAME);
		properties.setmMinimumMainJobRecipientsPercentage(150);
		s.mParams.clear();
		s.mParams.put(ChangeABSplitJobAction.OK_BUTTON, "OK");
		assertNotNull(properties.validate(null, s.request()));

		new ArchiveABSplitJobAction().perform(LUITestSession.mapping("progress", "error", "explorer"), null, s.request(), s.response());
		ProgressReporter reporter = (ProgressReporter) s.session().getAttribute(ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 300 && !reporter.isComplete() && !reporter.isFailed(); i++) {
			Thread.sleep(50);
		}
		assertTrue(reporter.isComplete() && !reporter.isFailed(), String.valueOf(reporter.getAttribute(ProgressReporter.FAILURE_ERRORS_KEY)));
		assertNull(LUIMain.getJobCache().getABSplitJob(id));
	}

	/**
	 * A new A/B split job chooses its main job automatically: Save on the metric page without a metric stays there
	 * (autoSelectBestSamplingVariant_save); with the variants sent and no delivery defined for the main job the summary
	 * does not offer to authorize it; the delivery page refuses a period of 0 and keeps 1 hour with immediate delivery
	 * (autoSelectMainJobDeliverySettings_save), after which it does.
	 */
	@Test
	void mainJobChosenAutomatically() throws Exception {
		LUITestSession s = new LUITestSession();
		ABSplitJob job = newJob(s, "Bert");
		User user = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		HostedTestLists.addSubscriber(s, HostedTestLists.newList(s), "ann@example.org");
		s.mParams.put(SelectABSplitJobDetailAction.DETAIL, SelectABSplitJobDetailAction.Detail.EDIT_RECIPIENTS.name());
		new SelectABSplitJobDetailAction().perform(LUITestSession.mapping("recipientsSimpleHosted"), null, s.request(), s.response());
		SimpleHostedRecipientsForm recipients = (SimpleHostedRecipientsForm) s.mSessionAttrs.get("simpleHostedRecipientsForm");
		TreeViewTree tree = recipients.getTreeViewState(null).getmTree();
		String list = tree.getChildSeqNos(tree.getChildSeqNos(tree.getmRootSeqNo()).next()).next();
		for (String[] page : new String[][] {{"source", "action", "select", "node", list}, {"source", "next", ""}, {"advancedSettings", "next", ""}, {"summary", "next", ""}}) {
			s.mParams.clear();
			s.mParams.put("currentPage", page[0]);
			for (int i = 1; i < page.length; i += 2)
				s.mParams.put(page[i], page[i + 1]);
			new SimpleHostedRecipientsRecipientsWizardAction().perform(LUITestSession.mapping("source", "advancedSettings", "summary", "abSplitJobSummary",
				"warehouseObjectSelectionTree", "sourceDetails", "error"), recipients, s.request(), s.response());
		}
		s.mParams.clear();
		AutoSelectBestSamplingVariantAction metric = struts2(new AutoSelectBestSamplingVariantAction(), s);
		assertEquals("input", metric.showInput());
		assertEquals("input", metric.save());
		assertFalse(metric.getActionErrors().isEmpty());
		// the metric, and the variants sent as the send queue closes a job it has sent
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			job.initAutoSelect(new AutoSelectSettings(StatisticsType.CLICK_RATE), user);
			for (Iterator<MailJob> it = job.getVariantJobs(); it.hasNext(); ) {
				MailJob variant = it.next();
				variant.setmAuthorizeSendData(new ZAuthorizeSendData(System.currentTimeMillis(), user.getmRef()));
				variant.setmSendDate(new Date());
				variant.closeAsOK(null, null);
			}
		}
		ABSplitJobSummaryForm summary = new ABSplitJobSummaryForm(LUIMain.getBundle(s.session()));
		summary.initFromJob(job, user, s.session());
		assertFalse(summary.getAuthorizeDeliveryLinkInfo().mEnabled);

		AutoSelectMainJobDeliverySettingsAction delivery = struts2(new AutoSelectMainJobDeliverySettingsAction(), s);
		assertEquals("input", delivery.showInput());
		delivery.getModel().setPeriodLength_Page("0");
		delivery.getModel().setTimeUnit_Page(AutoSelectSettings.TimeUnit.HOURS.name());
		delivery.getModel().setDeliveryType_Page(AutoSelectSettings.DeliveryType.IMMEDIATELY.name());
		assertEquals("input", delivery.save());
		delivery.getModel().setPeriodLength_Page("1");
		// a delivery time with more than HH:mm is refused, not stored
		delivery.getModel().setDeliveryType_Page(AutoSelectSettings.DeliveryType.TIME.name());
		delivery.getModel().setDeliveryZone_Page("Europe/Berlin");
		delivery.getModel().setDeliveryTime_Page("2:30 pm");
		assertEquals("input", struts2(new AutoSelectMainJobDeliverySettingsAction(), s).save());
		delivery.getModel().setDeliveryType_Page(AutoSelectSettings.DeliveryType.IMMEDIATELY.name());
		assertEquals("success", struts2(new AutoSelectMainJobDeliverySettingsAction(), s).save());
		assertEquals(1, job.getmAutoSelectSettings().mPeriodLength);
		assertEquals(ScheduleType.TIMED_AUTO, job.getmMainJob().getmScheduleInfo().getmScheduleType());
		summary.initFromJob(job, user, s.session());
		assertTrue(summary.getAuthorizeDeliveryLinkInfo().mEnabled);
	}

	/**
	 * A variant opened by its job-list row (jobList_selectMailJobAndRedirectToWorkflow) is the session's job: the
	 * explorer's job pane shows its summary (its recipients type has no text)
	 */
	@Test
	void variantAsTheSessionsJobShowsItsSummaryInTheJobPane() throws Exception {
		LUITestSession s = new LUITestSession();
		String variant = newJob(s, "Carl").getVariantJobs().next().getmID();
		JobListAction open = new JobListAction();
		open.setServletRequest(s.request());
		open.setSelectedJobID(variant);
		assertEquals("workflow", open.selectMailJobAndRedirectToWorkflow());
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		String pane = NetUtil.getResultFromJSP("/JSP/explorer/jobs/jobSummaryTable.jsp", null, s.request(), LUIMain.getContext(), null);
		assertTrue(pane.contains("</table>"), pane);
	}

	/** A job made by the New A/B split job page of a new user, who is logged in; the A/B split summary's form in the session */
	private static ABSplitJob newJob(LUITestSession pSession, String pUser) throws Exception {
		LUITestSession.addUser(pUser);
		pSession.logIn(pUser);
		CreateABSplitJobAction prepare = new CreateABSplitJobAction();
		prepare.setServletRequest(pSession.request());
		prepare.getModel();
		prepare.prepareForNewJobWithDefaultRecipients();
		CreateABSplitJobAction create = new CreateABSplitJobAction();
		create.setServletRequest(pSession.request());
		create.setServletResponse(pSession.response());
		create.getModel().setTitle("Offer");
		create.createJob();
		pSession.session().setAttribute(ABSplitJobSummaryForm.NAME, new ABSplitJobSummaryForm(LUIMain.getBundle(pSession.session())));
		return (ABSplitJob) pSession.session().getAttribute(ABSplitJob.SESSION_KEY);
	}

	/** A request to a Struts 2 action with the parameters set on its model: a new action, its model from the session */
	private static <A extends LUIStruts2ModelDrivenAction<?>> A struts2(A pAction, LUITestSession pSession) {
		pAction.setServletRequest(pSession.request());
		pAction.setServletResponse(pSession.response());
		pAction.getModel();
		return pAction;
	}
}
