package com.mitevik.lui.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.ListServerTestSetup;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.actions2.JobListAction;
import com.mitevik.lui.actions2.SelectCSVFileAction;
import com.mitevik.lui.form.ChangeJobOwnerForm;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.JobListRows;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.CSV.CSVListRecipientsWizardAction;
import com.mitevik.lui.recipients.action.simpleHosted.SimpleHostedRecipientsRecipientsWizardAction;
import com.mitevik.lui.recipients.form.CSVListRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsFormBase;
import com.mitevik.lui.recipients.model.it019.RecipientsRestriction;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.util.List;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The job list's copy (jobList_copySelectedJobs) makes a copy of the selected job; an administrator, logged in with
 * the HUB's name and password, archives the selected job, never sent (/archiveJob.do), imports it back from the archived jobs list
 * (jobList_toggleArchivedJobsShown, /importArchivedJob.do) and gives it a new owner (/changeJobOwner.do).
 */
class JobListArchiveImportTest {

	@Test
	void copiedArchivedImportedAndMovedToAnotherOwner() throws Exception {
		LUITestSession.addUser("Cora");
		int otherSeqNo = LUITestSession.addUser("Dirk");
		LUITestSession user = new LUITestSession();
		user.logIn("Cora");
		String id = createJob(user, "Kept");
		recipientsFromFile(user, "EMAIL\nkay@example.org\n");
		JobList userList = (JobList) user.mSessionAttrs.get(JobList.SESSION_KEY);
		userList.setSelectedJobs(List.of(id), false);
		JobListAction copy = new JobListAction();
		copy.setServletRequest(user.request());
		assertEquals("explorer", copy.copySelectedJobs());
		String copyID = ((MailJob) user.mSessionAttrs.get(MailJob.SESSION_KEY)).getmID();
		assertFalse(id.equals(copyID));
		assertEquals("Copy of Kept", LUIMain.getJobCache().getJob(copyID).getmTitle());

		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO).setPasswordDigest(PasswordUtil.digestPassword(LUITestSession.PASSWORD));
		}
		LUITestSession admin = new LUITestSession();
		admin.logIn(RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO).getmUserName());
		assertTrue(((User) admin.mSessionAttrs.get(User.SESSION_KEY)).isAdmin());
		JobList list = (JobList) admin.mSessionAttrs.get(JobList.SESSION_KEY);
		ActionMapping mapping = LUITestSession.mapping("progress", "error", "explorer");

		list.setSelectedJobs(List.of(id), false);
		new ArchiveJobAction().perform(mapping, null, admin.request(), admin.response());
		awaitCompletion(admin);
		assertNull(LUIMain.getJobCache().getJob(id));

		JobListAction toggle = new JobListAction();
		toggle.setServletRequest(admin.request());
		assertEquals("explorer", toggle.toggleArchivedJobsShown());
		String archive = list.getRows().stream().map(row -> row.mID).filter(name -> name.endsWith(id + ".zip")).findFirst().orElseThrow();
		list.setSelectedJobs(List.of(archive), false);
		new ImportArchivedJobAction().perform(mapping, null, admin.request(), admin.response());
		awaitCompletion(admin);
		assertNotNull(LUIMain.getJobCache().getJob(id));

		list.setmArchivedJobsShown(false);
		list.setSelectedJobs(List.of(id), false);
		ChangeJobOwnerForm.prepareSessionForJobList(admin.session());
		ChangeJobOwnerForm owner = (ChangeJobOwnerForm) admin.mSessionAttrs.get(ChangeJobOwnerForm.NAME);
		User dirk = LUIMain.getUserCache().getUser(otherSeqNo);
		owner.setmNewUserKey(ChangeJobOwnerForm.getUserKeyFromAccount(dirk.getmRef(), dirk.getmName(), dirk.getmGroup(), dirk.getmGroupName()));
		new ChangeJobOwnerAction().perform(mapping, owner, admin.request(), admin.response());
		awaitCompletion(admin);
		assertEquals(otherSeqNo, LUIMain.getJobCache().getJob(id).getmOwner().getmRef());
	}

	/**
	 * Two ticked jobs linked in the order chosen on the job list, through Struts with LUI's struts.xml as the
	 * page posts (jobList_prepareAddSequenceLinksPopupDialog, jobList_applyAddSequenceLinksPopupDialog), the list then in
	 * its message-sequence view; the link back, which would close a loop, is refused with its message and changes nothing
	 */
	@Test
	void sequenceLinkThatClosesALoopIsRefused() throws Exception {
		LUITestSession.addUser("Enno");
		LUITestSession user = new LUITestSession();
		user.logIn("Enno");
		String first = createJob(user, "First"), second = createJob(user, "Second");
		JobList list = (JobList) user.mSessionAttrs.get(JobList.SESSION_KEY);
		list.setSelectedJobs(List.of(first, second), false);
		list.loadJobListFromCacheAndUpdateCounts();
		String jobs = jobListAjax(user, "jobList_prepareAddSequenceLinksPopupDialog", null);
		assertTrue(jobs.contains(">" + first + "<") && jobs.contains(">Second<"), jobs);
		assertTrue(jobListAjax(user, "jobList_applyAddSequenceLinksPopupDialog", first + ";" + second).contains("<ok/>"));
		assertEquals(JobList.JobViewType.MESSAGE_SEQUENCE, list.getJobViewType());
		list.loadJobListFromCacheAndUpdateCounts();
		assertEquals(List.of(first, second), list.getRows().stream().map(row -> row.mID).toList());

		String refused = jobListAjax(user, "jobList_applyAddSequenceLinksPopupDialog", second + ";" + first);
		assertTrue(refused.contains(Util.format(LUIMain.getBundle(user.session()), "explorer/jobList.err.messageSequenceLoop", first, second)) && !refused.contains("<ok/>"), refused);
		assertFalse(LUIMain.getJobCache().getJob(first).isPredecessorJobID(second));
		assertTrue(LUIMain.getJobCache().getJob(second).isPredecessorJobID(first));
	}

	/** One ajax request of the job list to a jobList_* action, with the order of the sequence links given: its answer */
	private static String jobListAjax(LUITestSession pSession, String pName, String pJobIdsInMessageSequence) throws Exception {
		pSession.mParams.clear();
		if (pJobIdsInMessageSequence != null) {
			pSession.mParams.put(JobListAction.ADD_SEQUENCE_LINKS_JOBS_PARAM, pJobIdsInMessageSequence);
		}
		pSession.mBody.reset();
		pSession.struts("/", pName);
		return pSession.mBody.toString();
	}

	/** The background work that the session's progress reporter follows, completed without failure */
	private static void awaitCompletion(LUITestSession pSession) throws Exception {
		ProgressReporter reporter = (ProgressReporter) pSession.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 300 && !reporter.isComplete() && !reporter.isFailed(); i++) {
			Thread.sleep(50);
		}
		assertTrue(reporter.isComplete() && !reporter.isFailed(), String.valueOf(reporter.getAttribute(ProgressReporter.FAILURE_ERRORS_KEY)));
	}

	/**
	 * The session's job gets its recipients from an uploaded file (the recipients page's type switch, the file's
	 * upload, the wizard's pages); as the job is never sent, the archive keeps them for its import
	 */
	private static void recipientsFromFile(LUITestSession pSession, String pCSV) throws Exception {
		// as the HUB's recipients restrictions page stores it: recipients from files
		java.util.Hashtable<RecipientsType, RecipientsRestriction> restrictions = HUBReg.Entry.createDefaultRecipientsRestrictions();
		restrictions.put(RecipientsType.CSV, RecipientsRestriction.AVAILABLE);
		ListServerTestSetup.put(HUBReg.Key.APPLICATION.mName, HUBReg.Entry.RECIPIENTS_TYPE_RESTRICTIONS, restrictions);
		ActionMapping mapping = LUITestSession.mapping("recipientsSimpleHosted", "recipientsCSV", "select", "source", "sourceDetails",
			"recipientDetails", "advancedSettings", "summary", "progress", "error", "explorer", "workflow", "type");
		pSession.mParams.put("detail", "editRecipients");
		new SelectJobDetailAction().perform(mapping, null, pSession.request(), pSession.response());
		RecipientsFormBase hosted = (RecipientsFormBase) pSession.mSessionAttrs.get("simpleHostedRecipientsForm");
		hosted.setmRecipientsType_Page("csv");
		wizard(pSession, new SimpleHostedRecipientsRecipientsWizardAction(), mapping, hosted, "source", "switchRecipientsType");
		CSVListRecipientsForm csv = (CSVListRecipientsForm) pSession.mSessionAttrs.get(CSVListRecipientsForm.NAME);
		wizard(pSession, new CSVListRecipientsWizardAction(), mapping, csv, "source", "selectCSVFile");
		java.io.File upload = java.io.File.createTempFile("recipients", ".csv");
		java.nio.file.Files.writeString(upload.toPath(), pCSV);
		SelectCSVFileAction select = new SelectCSVFileAction();
		select.setServletRequest(pSession.request());
		select.getModel();
		select.prepareForRecipients();
		select.getModel().setUploadedFile(upload);
		select.getModel().setUploadedFileFileName("recipients.csv");
		select.selectFile();
		awaitCompletion(pSession);
		for (String page : new String[] {"sourceDetails", "recipientDetails", "advancedSettings", "summary"}) {
			wizard(pSession, new CSVListRecipientsWizardAction(), mapping, csv, page, "next");
			awaitCompletion(pSession);
		}
		assertTrue(LUIMain.getJobCache().getJob(((MailJob) pSession.mSessionAttrs.get(MailJob.SESSION_KEY)).getmID()).getmOuterRecipients().ismComplete());
	}

	/** A wizard page's button, as the page posts it */
	private static void wizard(LUITestSession pSession, org.apache.struts.action.Action pAction, ActionMapping pMapping, ActionForm pForm, String pPage, String pButton) throws Exception {
		pSession.mParams.clear();
		pSession.mParams.put("currentPage", pPage);
		pSession.mParams.put(pButton, "");
		pAction.perform(pMapping, pForm, pSession.request(), pSession.response());
	}

	/** createMailJob_prepareForNewJobWithDefaultRecipients and createMailJob_createJob: the new job's ID */
	private static String createJob(LUITestSession pSession, String pTitle) throws Exception {
		CreateMailJobAction prepare = new CreateMailJobAction();
		prepare.setServletRequest(pSession.request());
		prepare.getModel();
		prepare.prepareForNewJobWithDefaultRecipients();
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(pSession.request());
		create.setServletResponse(pSession.response());
		create.getModel().setTitle(pTitle);
		create.createJob();
		return ((MailJob) pSession.mSessionAttrs.get(MailJob.SESSION_KEY)).getmID();
	}
}
