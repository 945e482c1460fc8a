package com.mitevik.lui.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.form.ChangeJobForm;
import com.mitevik.lui.form.EditMultiJobTeamCollaborationForm;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.model.JobList;
import com.mitevik.lui.model.TeamCollaboration;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.tracking.form.TrackingInfoForm;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The owner changes a job's info (/selectDetail.do?detail=editJobInfo, /changeJob.do); an empty title is refused.
 * The team collaboration of the jobs selected in the job list (the job edit menu's form, /editMultiJobTeamCollaboration.do)
 * gives a member the view role on both, and the member sees a job's tracking (/selectDetail.do?detail=viewTracking).
 */
class JobInfoAndTeamViewTest {

	private final String mGroupName = "Team" + System.nanoTime();

	@Test
	void ownerChangesTheJobInfo() throws Exception {
		LUITestStarter.start();
		LUITestSession owner = logIn(addGroupUser("Olga", null));
		String id = createJob(owner, "Crew news");

		owner.mParams.put(SelectJobDetailAction.DETAIL, SelectJobDetailAction.JOB_INFO);
		assertEquals("changeJob", new SelectJobDetailAction().perform(LUITestSession.mapping("changeJob"), null, owner.request(), owner.response()).getName());
		ChangeJobForm form = (ChangeJobForm) owner.mSessionAttrs.get(ChangeJobForm.NAME);
		owner.mParams.clear();
		owner.mParams.put(ChangeJobAction.OK_BUTTON, "OK");
		form.setmTitle(" ");
		assertNotNull(form.validate(null, owner.request()));
		form.setmTitle("Crew news of May");
		assertNull(form.validate(null, owner.request()));
		new ChangeJobAction().perform(LUITestSession.mapping(), form, owner.request(), owner.response());
		assertEquals("Crew news of May", LUIMain.getJobCache().getJob(id).getmTitle());
	}

	@Test
	void membersGetTheViewRoleOnTheSelectedJobsAndViewTheirTracking() throws Exception {
		LUITestStarter.start();
		int ownerSeqNo = addGroupUser("Ida", null);
		String group = RegistryHub.getUserList().getUser(ownerSeqNo).getmGroup();
		int memberSeqNo = addGroupUser("Max", group);
		LUITestSession owner = logIn(ownerSeqNo);
		String first = createJob(owner, "First");
		String second = createJob(owner, "Second");
		User member = LUIMain.getUserCache().getUser(memberSeqNo);
		assertFalse(member.hasRightForJob(first, UserRightType.VIEW_JOB));

		// the job list's selection, the form that the job edit menu's item puts in the session
		((JobList) owner.mSessionAttrs.get(JobList.SESSION_KEY)).setSelectedJobs(List.of(first, second), false);
		User ownerUser = (User) owner.mSessionAttrs.get(User.SESSION_KEY);
		EditMultiJobTeamCollaborationForm form = new EditMultiJobTeamCollaborationForm(ownerUser, ownerUser.getmRef(), "explorer");
		assertEquals(1, form.getCount());
		form.setViewJobState_Page(0, TeamCollaboration.State.YES.name());
		owner.mParams.clear();
		owner.mParams.put(EditMultiJobTeamCollaborationAction.OK_BUTTON, "OK");
		assertEquals("explorer", new EditMultiJobTeamCollaborationAction().perform(LUITestSession.mapping("explorer"), form, owner.request(), owner.response()).getName());
		assertTrue(member.hasRightForJob(first, UserRightType.VIEW_JOB) && member.hasRightForJob(second, UserRightType.VIEW_JOB));

		LUITestSession viewer = logIn(memberSeqNo);
		MailJob job = LUIMain.getJobCache().getJob(first);
		viewer.mSessionAttrs.put(MailJob.SESSION_KEY, job);
		viewer.mParams.put(SelectJobDetailAction.DETAIL, SelectJobDetailAction.VIEW_TRACKING);
		assertEquals("viewTracking", new SelectJobDetailAction().perform(LUITestSession.mapping("viewTracking"), null, viewer.request(), viewer.response()).getName());
		assertEquals(job.getmTrackingInfo().getmType(), ((TrackingInfoForm) viewer.mSessionAttrs.get("trackingInfoForm")).getmType());
		// the member may not change the job's info
		viewer.mParams.put(SelectJobDetailAction.DETAIL, SelectJobDetailAction.JOB_INFO);
		assertEquals("error", new SelectJobDetailAction().perform(LUITestSession.mapping("changeJob", "error"), null, viewer.request(), viewer.response()).getName());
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

	/** A HUB account with a password in the given group, or in a new group where none is given; its seq no */
	private int addGroupUser(String pName, String pGroup) throws Exception {
		UserDataForm form = new UserDataForm();
		form.setmUserName(pName);
		form.setmNotificationAddresses(pName.toLowerCase() + "@example.org");
		form.setmGroup(pGroup == null ? "" : pGroup);
		form.setmCreateNewGroup(pGroup == null);
		form.setmGroupName(mGroupName);
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			com.mitevik.hub.adminui.User user = RegistryHub.getUserList().addUserWithoutPassword(form, RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO));
			user.setPasswordDigest(PasswordUtil.digestPassword(LUITestSession.PASSWORD), Long.MAX_VALUE);
			return user.getmSeqNo();
		}
	}

	/** A new session logged into the group account through /login.do */
	private LUITestSession logIn(int pSeqNo) throws Exception {
		LUITestSession session = new LUITestSession();
		GroupLoginForm form = new GroupLoginForm();
		form.setmUsername(RegistryHub.getUserList().getUser(pSeqNo).getmUserName());
		form.setmGroupName(mGroupName);
		form.setmPassword(LUITestSession.PASSWORD);
		assertEquals("home", new LoginAction().perform(LUITestSession.mapping("home", "explorer"), form, session.request(), null).getName());
		return session;
	}
}
