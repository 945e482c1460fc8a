package com.mitevik.lui.action;

import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.actions2.CreateABSplitJobAction;
import com.mitevik.lui.form.ABSplitJobScheduleInfoForm;
import com.mitevik.lui.form.ABSplitJobSummaryForm;
import com.mitevik.lui.form.ChangeABSplitJobForm;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.v06.ScheduleType;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * L26: the variants of an A/B split job are scheduled together (/abSplitJobs/selectDetail.do?detail=SCHEDULE_ALL_VARIANT_JOBS,
 * /abSplitJobs/scheduleSending.do); a main job's share over 100 percent is refused on the properties page; the job is
 * archived with its variants (/archiveABSplitJob.do).
 */
class ABSplitJobScheduleArchiveTest {

	@Test
	void variantsScheduledShareOver100RefusedJobArchived() throws Exception {
		LUITestSession.addUser("Aldo");
		LUITestSession s = new LUITestSession();
		s.logIn("Aldo");
		CreateABSplitJobAction prepare = new CreateABSplitJobAction();
		prepare.setServletRequest(s.request());
		prepare.getModel();
		prepare.prepareForNewJobWithDefaultRecipients();
		CreateABSplitJobAction create = new CreateABSplitJobAction();
		create.setServletRequest(s.request());
		create.setServletResponse(s.response());
		create.getModel().setTitle("Offer");
		create.createJob();
		ABSplitJob job = (ABSplitJob) s.session().getAttribute(ABSplitJob.SESSION_KEY);
		String id = job.getmID();
		s.session().setAttribute(ABSplitJobSummaryForm.NAME, new ABSplitJobSummaryForm(LUIMain.getBundle(s.session())));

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
}
