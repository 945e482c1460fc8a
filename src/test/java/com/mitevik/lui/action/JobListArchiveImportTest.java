package com.mitevik.lui.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.actions2.JobListAction;
import com.mitevik.lui.form.ChangeJobOwnerForm;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.JobListRows;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;

import java.util.List;

import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * L6: the job list's copy (jobList_copySelectedJobs) makes a copy of the selected job; an administrator, logged in with
 * the HUB's name and password, archives the selected job (/archiveJob.do), imports it back from the archived jobs list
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

	/** The background work that the session's progress reporter follows, completed without failure */
	private static void awaitCompletion(LUITestSession pSession) throws Exception {
		ProgressReporter reporter = (ProgressReporter) pSession.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 300 && !reporter.isComplete() && !reporter.isFailed(); i++) {
			Thread.sleep(50);
		}
		assertTrue(reporter.isComplete() && !reporter.isFailed(), String.valueOf(reporter.getAttribute(ProgressReporter.FAILURE_ERRORS_KEY)));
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
