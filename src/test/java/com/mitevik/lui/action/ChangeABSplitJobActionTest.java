package com.mitevik.lui.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.ListservListsTestSetup;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.actions2.CreateABSplitJobAction;
import com.mitevik.lui.actions2.JobListAction;
import com.mitevik.lui.form.ABSplitJobSummaryForm;
import com.mitevik.lui.form.ChangeABSplitJobForm;
import com.mitevik.lui.form.ChangeJobOwnerForm;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;

import java.io.File;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The split of a new A/B split job is changed on its properties page (/abSplitJobs/selectDetail.do?detail=JOB_INFO,
 * /abSplitJobs/changeJob.do) and a variant is added (/abSplitJobs/addVariant.do); both are kept in the stored job. The
 * way back from a variant to its A/B split job (jobList_selectABSplitParentJob) leads its owner to the summary, an
 * administrator to the owner change of the whole A/B split job; an ordinary job opened afterwards
 * (jobList_selectMailJobAndRedirectToWorkflow) has no such way back.
 */
class ChangeABSplitJobActionTest {

	@Test
	void changedSplitAndAddedVariantAreStored() throws Exception {
		LUITestSession.addUser("Abby");
		LUITestSession s = new LUITestSession();
		s.logIn("Abby");
		String id = newABSplitJob(s, "Offer").getmID();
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

	@Test
	void administratorGoesBackToTheOwnerChangeOfTheWholeABSplitJob() throws Exception {
		LUITestSession.addUser("Bert");
		LUITestSession s = new LUITestSession();
		s.logIn("Bert");
		String variant = newABSplitJob(s, "Sale").getFirstVariantJob().getmID();
		assertEquals("abSplitJobSummary", jobList(s, variant).selectABSplitParentJob());

		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO).setPasswordDigest(PasswordUtil.digestPassword(LUITestSession.PASSWORD));
		}
		LUITestSession admin = new LUITestSession();
		admin.logIn(RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO).getmUserName());
		assertEquals("abSplitJobAdministration", jobList(admin, variant).selectABSplitParentJob());
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// the DTD is not read
		builder.setEntityResolver((pPublicId, pSystemId) -> new InputSource(new StringReader("")));
		assertEquals("/JSP/explorer/jobs/selectedJobsNewOwner.jsp", XPathFactory.newInstance().newXPath().evaluate(
			"//action[@name='jobList_*']/result[@name='abSplitJobAdministration']", builder.parse(new File("src/main/webapp/lui/WEB-INF/classes/struts.xml"))));
		ChangeJobOwnerForm owner = (ChangeJobOwnerForm) admin.mSessionAttrs.get(ChangeJobOwnerForm.NAME);
		assertTrue(owner.isChangeOwnerOfABSplitJob());
		assertEquals(((User) s.mSessionAttrs.get(User.SESSION_KEY)).getmName(), owner.getmUsername());
	}

	@Test
	void anOrdinaryJobOpenedAfterAnABSplitJobIsNotTakenForItsVariant() throws Exception {
		LUITestSession.addUser("Cleo");
		LUITestSession s = new LUITestSession();
		s.logIn("Cleo");
		ListservListsTestSetup.newJob(s, "Plain");
		String plain = ((MailJob) s.mSessionAttrs.get(MailJob.SESSION_KEY)).getmID();
		String variant = newABSplitJob(s, "Split").getFirstVariantJob().getmID();

		assertEquals("workflow", jobList(s, variant).selectMailJobAndRedirectToWorkflow());
		assertEquals(JobListAction.SELECT_AB_SPLIT_JOB_PARENT_ACTION + Util.encodeURLString(variant), ABSplitJob.getReturnURLForPotentialVariantJob(s.request()));
		assertEquals("workflow", jobList(s, plain).selectMailJobAndRedirectToWorkflow());
		assertNull(ABSplitJob.getReturnURLForPotentialVariantJob(s.request()));
	}

	/** A new A/B split job of the session's user, made as its dialog makes it */
	private static ABSplitJob newABSplitJob(LUITestSession pSession, String pTitle) throws Exception {
		CreateABSplitJobAction prepare = new CreateABSplitJobAction();
		prepare.setServletRequest(pSession.request());
		prepare.getModel();
		prepare.prepareForNewJobWithDefaultRecipients();
		CreateABSplitJobAction create = new CreateABSplitJobAction();
		create.setServletRequest(pSession.request());
		create.setServletResponse(pSession.response());
		create.getModel().setTitle(pTitle);
		create.createJob();
		return (ABSplitJob) pSession.session().getAttribute(ABSplitJob.SESSION_KEY);
	}

	/** The job list's action on the job pJobID, as the links to a job name it (the "open" link of the start page, the job
	 * list and the A/B split job's summary: selectMailJobAndRedirectToWorkflow; a variant's way to its A/B split job:
	 * selectABSplitParentJob) */
	private static JobListAction jobList(LUITestSession pSession, String pJobID) {
		JobListAction action = new JobListAction();
		action.setServletRequest(pSession.request());
		action.setServletResponse(pSession.response());
		action.setSelectedJobID(pJobID);
		return action;
	}
}
