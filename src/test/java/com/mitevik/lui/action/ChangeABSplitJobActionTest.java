package com.mitevik.lui.action;

import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.actions2.CreateABSplitJobAction;
import com.mitevik.lui.form.ABSplitJobSummaryForm;
import com.mitevik.lui.form.ChangeABSplitJobForm;
import com.mitevik.lui.model.it019.ABSplitJob;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * L26: the split of a new A/B split job is changed on its properties page (/abSplitJobs/selectDetail.do?detail=JOB_INFO,
 * /abSplitJobs/changeJob.do) and a variant is added (/abSplitJobs/addVariant.do); both are kept in the stored job.
 */
class ChangeABSplitJobActionTest {

	@Test
	void changedSplitAndAddedVariantAreStored() throws Exception {
		LUITestSession.addUser("Abby");
		LUITestSession s = new LUITestSession();
		s.logIn("Abby");
		CreateABSplitJobAction prepare = new CreateABSplitJobAction();
		prepare.setServletRequest(s.request());
		prepare.getModel();
		prepare.prepareForNewJobWithDefaultRecipients();
		CreateABSplitJobAction create = new CreateABSplitJobAction();
		create.setServletRequest(s.request());
		create.setServletResponse(s.response());
		create.getModel().setTitle("Offer");
		create.createJob();
		String id = ((ABSplitJob) s.session().getAttribute(ABSplitJob.SESSION_KEY)).getmID();
		// the summary page keeps its form in the session
		s.session().setAttribute("abSplitJobForm", new ABSplitJobSummaryForm(LUIMain.getBundle(s.session())));

		s.mParams.put(SelectABSplitJobDetailAction.DETAIL, "JOB_INFO");
		assertEquals("changeABSplitJob", new SelectABSplitJobDetailAction()
				.perform(LUITestSession.mapping("changeABSplitJob"), null, s.request(), s.response()).getName());
		ChangeABSplitJobForm form = (ChangeABSplitJobForm) s.session().getAttribute(ChangeABSplitJobForm.NAME);
		form.setmMinimumMainJobRecipientsPercentage(60);
		form.setmMaximumSamplingJobRecipientsCount(400);
		s.mParams.clear();
		s.mParams.put(ChangeABSplitJobAction.OK_BUTTON, "OK");
		assertNull(form.validate(null, s.request()));
		assertEquals("abSplitJobSummary", new ChangeABSplitJobAction()
				.perform(LUITestSession.mapping("abSplitJobSummary"), form, s.request(), s.response()).getName());
		assertEquals("abSplitJobSummary", new AddABSplitVariantJobAction()
				.perform(LUITestSession.mapping("abSplitJobSummary"), null, s.request(), s.response()).getName());

		ABSplitJob stored = LUIMain.getJobCache().getABSplitJob(id);
		assertEquals(60, stored.getmMinimumMainJobRecipientsPercentage());
		assertEquals(400, stored.getmMaximumSamplingJobRecipientsCount());
		assertEquals(3, stored.getVariantJobCount());
	}
}
