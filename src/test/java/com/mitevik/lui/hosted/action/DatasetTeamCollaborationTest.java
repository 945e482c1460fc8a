package com.mitevik.lui.hosted.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.hosted.form.ContainerCollaborationForm;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.preferences.action.ChangeContainerCollaborationPreferencesAction;
import com.mitevik.lui.preferences.form.ContainerCollaborationPreferencesForm;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A group member's default right to browse new datasets, set on the defaults page
 * (listContainerTeamCollaborationPreferences, /changeDefaultContainerCollaboration.do; "multi" only redisplays it),
 * is the member's right on a dataset made afterwards; the dataset's team collaboration page
 * (/hostedList/selectContainer.do?collaboration, /hostedList/containerCollaboration.do) gives it the right to modify.
 */
class DatasetTeamCollaborationTest {

	private final String mGroupName = "Desk" + System.nanoTime();

	@Test
	void defaultRightsReachANewDatasetAndItsCollaborationChangesThem() throws Exception {
		LUITestStarter.start();
		String group = RegistryHub.getUserList().getUser(addGroupUser("Tara", null)).getmGroup();
		int memberSeqNo = addGroupUser("Toni", group);
		// the member is no data administrator, so the datasets' collaboration gives its rights
		LUIMain.getHubRegistry().put(HUBReg.Key.USER.subkey(memberSeqNo), HUBReg.Entry.USER_RIGHTS,
				new UserRightType(Defaults.STANDARD_USER_RIGHTS.mValue & ~UserRightType.ADMIN_DATASETS.mValue));
		User member = LUIMain.getUserCache().getUser(memberSeqNo);
		LUITestSession s = new LUITestSession();
		GroupLoginForm login = new GroupLoginForm();
		login.setmUsername("Tara");
		login.setmGroupName(mGroupName);
		login.setmPassword(LUITestSession.PASSWORD);
		assertEquals("home", new LoginAction().perform(LUITestSession.mapping("home", "explorer"), login, s.request(), null).getName());

		// the defaults page, as it opens
		ContainerCollaborationPreferencesForm defaults = new ContainerCollaborationPreferencesForm();
		defaults.readFromRegistry(s.session());
		defaults.initContainerCollaborationInfo((User) s.mSessionAttrs.get(User.SESSION_KEY));
		s.mSessionAttrs.put(ContainerCollaborationPreferencesForm.NAME, defaults);
		s.mParams.put("multi", "multi-" + ListContainerCollaboration.Right.BROWSE);
		assertEquals("listContainerTeamCollaborationPreferences", post(s, new ChangeContainerCollaborationPreferencesAction(), defaults));
		s.mParams.clear();
		post(s, new ChangeContainerCollaborationPreferencesAction(), defaults);

		ListContainer dataset = HostedTestLists.newList(s).getListContainer();
		assertTrue(dataset.hasRight(member, ListContainerCollaboration.Right.BROWSE));
		assertFalse(dataset.hasRight(member, ListContainerCollaboration.Right.MODIFY));

		s.mParams.put(SelectListContainerAction.PARAM_TEAM_COLLABORATION, "true");
		assertEquals("teamCollaboration", post(s, new SelectListContainerAction(), null));
		ContainerCollaborationForm collaboration = (ContainerCollaborationForm) s.mSessionAttrs.get(ContainerCollaborationForm.NAME);
		collaboration.setModify(0, true);
		s.mParams.clear();
		s.mParams.put("browse[0]", "true");
		s.mParams.put("modify[0]", "true");
		assertEquals("success", post(s, new ContainerCollaborationAction(), collaboration));
		assertTrue(dataset.hasRight(member, ListContainerCollaboration.Right.MODIFY));
	}

	/** A HUB account with the test password in the given group, or in a new group where none is given; its seq no */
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

	private static String post(LUITestSession pSession, org.apache.struts.action.Action pAction, org.apache.struts.action.ActionForm pForm) throws Exception {
		org.apache.struts.action.ActionForward f = pAction.perform(LUITestSession.mapping("success", "home", "explorer", "teamCollaboration",
				"listContainerTeamCollaborationPreferences"), pForm, pSession.request(), null);
		return f.getName() != null ? f.getName() : f.getPath();
	}
}
