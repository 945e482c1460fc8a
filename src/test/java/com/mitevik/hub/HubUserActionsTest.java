package com.mitevik.hub;

import com.mitevik.hub.adminui.ChangeUserDataAction;
import com.mitevik.hub.adminui.DeleteScopeForm;
import com.mitevik.hub.adminui.DeleteUserAction;
import com.mitevik.hub.adminui.PrepareSelectedUserForEditAction;
import com.mitevik.hub.adminui.SelectUserAction;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.hub.adminui.UserListFilterForm;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lib.util.MitevikProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The HUB's user screens as Struts 1.0 calls their actions: /selectUser.do without seq_no starts a new user,
 * /changeUserData.do stores it (here in a new group) and starts the LUI plug-in's initial settings pages; edited, the
 * list's filter follows it to its group; /deleteUser.do deletes the last user of the group together with the group.
 * LUI is not running.
 */
class HubUserActionsTest {

	@TempDir
	Path mHome;

	private final Map<String, Object> mSessionAttrs = new HashMap<>();

	@Test
	void userIsCreatedMovedToNewGroupAndDeleted() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(mHome.resolve(RegistryHub.INI_FILE_NAME), "HostName=localhost\r\nRMIPort=" + port + "\r\n");
		assert GatekeeperChecker.registerGatekeeper(RegistryHub.GATEKEEPER);
		RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		RegistryHub.sIniValues = new HUBIni(mHome.resolve(RegistryHub.INI_FILE_NAME).toFile());
		setField(RegistryHub.class, "sHome", mHome.toFile());
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			setField(RegistryHub.class, "sMainRegistry",
					new MainRegistry(port, Files.createDirectories(mHome.resolve(RegistryHub.HUB_REG_FOLDER)).toString(), null));
			RegistryHub.sAccountRegistry = new BackupAwareFileObjectStoreRegistry("hub.reg.accounts",
					Files.createDirectories(mHome.resolve("accountreg")).toString(), false, new GatekeeperChecker(RegistryHub.sLogger));
			RegistryHub.sUserList = new UserList();
			setField(RegistryHub.class, "sIdentityList", com.mitevik.hub.adminui.IdentityList.getInstance());
		}
		AccountValidatorServer.createValidator(RegistryHub.ACCOUNT_VALIDATOR_NAME, port);
		// the LUI plug-in as SessionAwarePluginServlet loads it from the HUB's plugin folder
		MitevikProperties lui = new MitevikProperties(
				Path.of("src/main/resources/com/mitevik/setup/alone/root/setup-data/data/hub/plugin/LUI19.properties").toString());
		TreeMap<String, MitevikProperties> plugins = new TreeMap<>();
		plugins.put("LUI", lui);
		setField(SessionAwarePluginServlet.class, "sPlugins", plugins);
		mSessionAttrs.put(com.mitevik.hub.adminui.Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY,
				RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO));
		UserListFilterForm filter = new UserListFilterForm();
		mSessionAttrs.put(UserListFilterForm.NAME, filter);
		ActionMapping mapping = mapping("create", "lui19AuthenticationSettings", "editUserSettings", "userSettings", "userlist",
				"success", "back");

		// New account in a new group "Sales": an empty form, then stored
		assertEquals("create", new SelectUserAction().perform(mapping, null, request(), null).getName());
		UserDataForm form = (UserDataForm) mSessionAttrs.get(UserDataForm.NAME);
		form.setmUserName("Alice");
		form.setmCreateNewGroup(true);
		form.setmGroupName("Sales");
		form.setmPrimaryNotificationAddress_Page("alice@example.org");
		assertEquals("lui19AuthenticationSettings", new ChangeUserDataAction().perform(mapping, form, request(), null).getName());
		User alice = RegistryHub.getUserList().getUserByName("alice", "sales");
		assertSame(alice, mSessionAttrs.get(User.SESSION_KEY));
		assertEquals("alice@example.org", alice.getmNotificationAddresses());

		// Edit: renamed; the list's filter (accounts without a group) now shows the user's group
		assertEquals("editUserSettings", new PrepareSelectedUserForEditAction().perform(mapping, null, request(), null).getName());
		form = (UserDataForm) mSessionAttrs.get(UserDataForm.NAME);
		form.setmUserName("Alicia");
		assertEquals("lui19AuthenticationSettings", new ChangeUserDataAction().perform(mapping, form, request(), null).getName());
		assertEquals("alicia", alice.getmUserName());
		assertSame(alice, RegistryHub.getUserList().getUserByName("alicia", "sales"));
		assertEquals(UserListFilterForm.FilterType.GROUP, filter.getmType());
		assertEquals(alice.getmGroup(), filter.getmGroup());

		// Delete the last user of the group with its data: the group goes too
		DeleteScopeForm delete = new DeleteScopeForm();
		delete.setmDeleteUserDetails_String("GROUP_AND_LAST_USER__DELETE_DATA");
		assertEquals("success", new DeleteUserAction().perform(mapping, delete, request(), null).getName());
		assertNull(RegistryHub.getUserList().getUser(alice.getmSeqNo()));
		assertNull(RegistryHub.getUserList().getGroup(alice.getmGroup()));
		filter.removeFilterIfNoLongerApplicable(UserListFilterForm.FilterType.ALL);
		assertEquals(UserListFilterForm.FilterType.ALL, filter.getmType());
	}

	private static ActionMapping mapping(String... pForwards) {
		ActionMapping mapping = new ActionMapping();
		mapping.setInput("/JSP/editUserSettings.jsp");
		for (String name : pForwards) {
			ActionForward forward = new ActionForward("/" + name);
			forward.setName(name);
			mapping.addForward(forward);
		}
		return mapping;
	}

	private HttpServletRequest request() {
		ClassLoader cl = getClass().getClassLoader();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			default -> null;
		});
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			default -> null;
		});
	}

	private static void setField(Class<?> pClass, String pName, Object pValue) throws Exception {
		Field f = pClass.getDeclaredField(pName);
		f.setAccessible(true);
		f.set(null, pValue);
	}
}
