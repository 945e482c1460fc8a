package com.mitevik.hub;

import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.GroupInfo;
import com.mitevik.hub.adminui.IdentityList;
import com.mitevik.hub.adminui.SelectGroupAction;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.hub.adminui.actions2.CopyGroupAction;
import com.mitevik.hub.adminui.actions2.CopyUserAction;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.hubplugin.it019.form.SuppressionListSettingsForm;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Copying a user (CopyUserAction) and a group with its accounts (CopyGroupAction) as Struts calls the
 * actions, on the HUB and LUI that LUITestStarter starts: a copy under a name in use is refused; the copies get the
 * source's data and its LUI settings (the job ID prefix, as the settings page stores it), which LUI copies as the
 * HUB's account change listener.
 */
class HubCopyActionsTest {

	private final Map<String, Object> mSessionAttrs = new HashMap<>();

	@BeforeAll
	static void startHubAndLUI() throws Exception {
		LUITestStarter.start();
		AccountValidatorServer.getValidator().waitForLUI();
		RegistryHub.sIdentityList = IdentityList.getInstance();
		TreeMap<String, MitevikProperties> plugins = new TreeMap<>();
		plugins.put("LUI", new MitevikProperties(
				Path.of("src/main/resources/com/mitevik/setup/alone/root/setup-data/data/hub/plugin/LUI19.properties").toString()));
		Field f = SessionAwarePluginServlet.class.getDeclaredField("sPlugins");
		f.setAccessible(true);
		f.set(null, plugins);
		// the copies share the default suppression list (an own one is named from the texts the plug-in servlet loads)
		put(HUBReg.Key.APPLICATION, HUBReg.Entry.SUPPRESSION_LIST_TYPE, SuppressionListSettingsForm.SuppressionListType.SHARED_DEFAULT_LIST.toString());
	}

	@Test
	void userIsCopiedWithItsSettingsUnderANewName() throws Exception {
		int alice = LUITestStarter.addHubUser("Alice");
		put(HUBReg.Key.USER.subkey(alice), HUBReg.Entry.JOB_ID_PREFIX, "ALC");
		mSessionAttrs.put(User.SESSION_KEY, RegistryHub.getUserList().getUser(alice));

		// /user/copyUser_prepareForEdit.action, then the page's name posted to copyUser_save.action
		assertEquals("prepareForEdit", copyUser(null).prepareForEdit());
		CopyUserAction copy = copyUser("ALICE");
		assertEquals("input", copy.save());
		assertFalse(copy.getActionErrors().isEmpty());
		copy = copyUser("Bob");
		assertEquals("success", copy.save());

		User bob = RegistryHub.getUserList().getUser(copy.getSeqNo());
		assertEquals("bob", bob.getmUserName());
		assertEquals("alice@example.org", bob.getmNotificationAddresses());
		assertEquals("ALC", new HUBReg(RegistryHub.getMainRegistry()).get(HUBReg.Key.USER.subkey(bob.getmSeqNo()), HUBReg.Entry.JOB_ID_PREFIX));
		// selecting it (the success result) shows its authentication page, where it gets its own password
		assertTrue(bob.isAuthenticationSettingsIncomplete());
	}

	@Test
	void groupIsCopiedWithItsAccountsAndSettings() throws Exception {
		UserList list = RegistryHub.getUserList();
		User carol;
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			list.addGroup("team", "team", "Team Org", "team@example.org");
			UserDataForm form = new UserDataForm();
			form.setmUserName("Carol");
			form.setmGroup("team");
			form.setmNotificationAddresses("carol@example.org");
			carol = list.addUser(form, PasswordUtil.digestPassword("Carol-123x"), UserList.EXPIRATION_DATE_NEVER,
					list.getAdministrator(UserList.ADMIN_SEQ_NO));
		}
		put(HUBReg.Key.GROUP.subkey("team"), HUBReg.Entry.JOB_ID_PREFIX, "TEAM");
		mSessionAttrs.put(SelectGroupAction.SESSION_KEY_GROUP, "team");

		// /group/copyGroup_save.action with a name in use, then with a new one
		CopyGroupAction copy = copyGroup("Team");
		assertEquals("input", copy.save());
		assertFalse(copy.getActionErrors().isEmpty());
		assertEquals("success", copyGroup("Team2").save());

		String id = (String) mSessionAttrs.get(SelectGroupAction.SESSION_KEY_GROUP);
		GroupInfo team2 = list.getGroup(id);
		assertEquals("team2", team2.getName());
		assertEquals("Team Org", team2.getmOrganizationName());
		assertEquals("team@example.org", team2.getmNotificationAddresses());
		assertTrue(list.isGroupDisplayed(id));
		User carol2 = list.getUserByName("carol", "team2");
		assertEquals(carol.getmPasswordDigest(), carol2.getmPasswordDigest());
		assertEquals("carol@example.org", carol2.getmNotificationAddresses());
		assertEquals("TEAM", new HUBReg(RegistryHub.getMainRegistry()).get(HUBReg.Key.GROUP.subkey(id), HUBReg.Entry.JOB_ID_PREFIX));
		assertEquals(1, list.getUsersInGroup("team").size());
	}

	/** Stores a LUI setting as the plug-in's settings pages do: through LUI's registry proxy */
	private static void put(HUBReg.Key pKey, HUBReg.Entry pEntry, String pValue) throws Exception {
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			new HUBReg(RegistryHub.getRegistryProxy("LUI", "application", "HubRegProxy")).put(pKey, pEntry, pValue);
		}
	}

	private CopyUserAction copyUser(String pUserName) {
		CopyUserAction action = new CopyUserAction();
		action.setServletRequest(request());
		action.setUserName(pUserName);
		return action;
	}

	private CopyGroupAction copyGroup(String pName) {
		CopyGroupAction action = new CopyGroupAction();
		action.setServletRequest(request());
		action.setName(pName);
		return action;
	}

	private HttpServletRequest request() {
		mSessionAttrs.put("com.mitevik.lib.LoginForm$sessionKey", "admin");
		mSessionAttrs.put(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY, RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO));
		ClassLoader cl = getClass().getClassLoader();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			default -> null;
		});
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getServletPath" -> "/test.action";
			default -> null;
		});
	}
}
