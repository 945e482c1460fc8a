package com.mitevik.hub;

import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.DeleteGroupAction;
import com.mitevik.hub.adminui.DeleteScopeForm;
import com.mitevik.hub.adminui.GroupInfo;
import com.mitevik.hub.adminui.IdentityList;
import com.mitevik.hub.adminui.SecurityOptionsAction;
import com.mitevik.hub.adminui.SecurityOptionsForm;
import com.mitevik.hub.adminui.SelectGroupAction;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.hub.adminui.actions2.EditAdministratorAction;
import com.mitevik.hub.adminui.actions2.EditGroupAction;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Groups (EditGroupAction, DeleteGroupAction) and administrators (EditAdministratorAction) as Struts calls
 * them, on a HUB whose registries are set up as RegistryHub.main sets them up.
 */
class GroupAndAdministratorActionsTest {

	@TempDir
	Path mHome;

	private static boolean sValidatorCreated;

	private final Map<String, Object> mSessionAttrs = new HashMap<>();

	@BeforeEach
	void startHub() throws Exception {
		int rmiPort;
		try (ServerSocket s = new ServerSocket(0)) {
			rmiPort = s.getLocalPort();
		}
		Files.writeString(mHome.resolve(RegistryHub.INI_FILE_NAME), "HostName=localhost\r\nRMIPort=" + rmiPort + "\r\n");
		assert GatekeeperChecker.registerGatekeeper(RegistryHub.GATEKEEPER);
		RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		RegistryHub.sIniValues = new HUBIni(mHome.resolve(RegistryHub.INI_FILE_NAME).toFile());
		setField(RegistryHub.class, "sHome", mHome.toFile());
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			setField(RegistryHub.class, "sMainRegistry",
					new MainRegistry(rmiPort, Files.createDirectories(mHome.resolve(RegistryHub.HUB_REG_FOLDER)).toString(), null));
			RegistryHub.sAccountRegistry = new BackupAwareFileObjectStoreRegistry("hub.reg.accounts",
					Files.createDirectories(mHome.resolve("accountreg")).toString(), false, new GatekeeperChecker(RegistryHub.sLogger));
			RegistryHub.sUserList = new UserList();
			RegistryHub.sIdentityList = IdentityList.getInstance();
		}
		// one validator per JVM (a singleton)
		if (!sValidatorCreated) {
			AccountValidatorServer.createValidator("hub.reg", rmiPort);
			sValidatorCreated = true;
		}
		// a logged-in admin's session
		mSessionAttrs.put("com.mitevik.lib.LoginForm$sessionKey", "admin");
		mSessionAttrs.put(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY, RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO));
	}

	@Test
	void groupIsEditedThenDeletedWithItsAccounts() throws Exception {
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().addGroup("team", "Team", "Org", "team@example.org");
			UserDataForm alice = new UserDataForm();
			alice.setmUserName("Alice");
			alice.setmGroup("team");
			alice.setmNotificationAddresses("alice@example.org");
			RegistryHub.getUserList().addUserWithoutPassword(alice, RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO));
		}
		mSessionAttrs.put(SelectGroupAction.SESSION_KEY_GROUP, "team");

		// /group/editGroup_save.action: servlet request, then the parameters, then the method
		EditGroupAction edit = new EditGroupAction();
		edit.setServletRequest(request());
		edit.setName("Team Two");
		edit.setOrganizationName(" ");
		edit.setNotificationAddresses("ops@example.org");
		assertEquals("success", edit.save());
		GroupInfo group = RegistryHub.getUserList().getGroup("team");
		assertEquals("team two", group.getName());
		assertNull(group.getmOrganizationName());
		assertEquals("ops@example.org", group.getmNotificationAddresses());

		// /deleteGroup.do
		DeleteScopeForm form = new DeleteScopeForm();
		form.setmDeleteUserDetails_String("GROUP_AND_LAST_USER__KEEP_DATA");
		ActionMapping mapping = new ActionMapping();
		ActionForward success = new ActionForward("/JSP/userList.jsp");
		success.setName("success");
		mapping.addForward(success);
		assertEquals(success, new DeleteGroupAction().perform(mapping, form, request(), null));
		assertNull(RegistryHub.getUserList().getGroup("team"));
		assertTrue(RegistryHub.getUserList().getUsersInGroup("team").isEmpty());
	}

	@Test
	void administratorIsCreatedAndEditedAgainstItsChangeTime() throws Exception {
		// /admin/editAdmin_save.action for a new administrator (seqNo -1), first without a name
		EditAdministratorAction create = new EditAdministratorAction();
		create.setServletRequest(request());
		create.setUserName(" ");
		assertEquals("input", create.save());
		assertFalse(create.getActionErrors().isEmpty());
		create = new EditAdministratorAction();
		create.setServletRequest(request());
		create.setUserName("Carol");
		assertEquals("success", create.save());
		int seqNo = create.getSeqNo();
		assertEquals("Carol", RegistryHub.getUserList().getAdministrator(seqNo).getmUserName());

		// /admin/editAdmin_prepareForEdit.action?seqNo=, then saved twice from the same page
		EditAdministratorAction edit = new EditAdministratorAction();
		edit.setServletRequest(request());
		edit.setSeqNo(seqNo);
		assertEquals("prepareForEdit", edit.prepareForEdit());
		long lastChangeTime = edit.getLastChangeTime();
		Thread.sleep(5);
		for (String name : new String[] {"Caroline", "Carla"}) {
			edit = new EditAdministratorAction();
			edit.setServletRequest(request());
			edit.setSeqNo(seqNo);
			edit.setLastChangeTime(lastChangeTime);
			edit.setUserName(name);
			assertEquals("Caroline".equals(name) ? "success" : "input", edit.save());
		}
		assertEquals("Caroline", RegistryHub.getUserList().getAdministrator(seqNo).getmUserName());
		// the system administrator is not edited here
		edit = new EditAdministratorAction();
		edit.setServletRequest(request());
		edit.setSeqNo(UserList.ADMIN_SEQ_NO);
		assertEquals("error", edit.prepareForEdit());
	}

	@Test
	void administratorWithoutPasswordKeepsItsExpirationAfterARestart() throws Exception {
		// /admin/editAdmin_save.action without a password, then /securityOptions.do with a maximum password age
		EditAdministratorAction create = new EditAdministratorAction();
		create.setServletRequest(request());
		create.setUserName("Dora");
		assertEquals("success", create.save());
		SecurityOptionsForm options = new SecurityOptionsForm();
		options.readFromRegistry();
		options.setmMaximumPasswordAge_String("30");
		ActionMapping mapping = new ActionMapping();
		ActionForward home = new ActionForward("/home");
		home.setName("home");
		mapping.addForward(home);
		assertTrue(options.validate(mapping, request()).empty());
		assertEquals(home, new SecurityOptionsAction().perform(mapping, options, request(), null));
		long expiration = RegistryHub.getUserList().getAdministrator(create.getSeqNo()).getPasswordExpirationDate();
		assertTrue(expiration < UserList.EXPIRATION_DATE_NEVER);

		// the HUB's start reads the administrators from the account registry
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			assertEquals(expiration, new UserList().getAdministrator(create.getSeqNo()).getPasswordExpirationDate());
		}
	}

	private HttpServletRequest request() {
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class}, (p, m, a) -> {
			switch (m.getName()) {
				case "getAttribute" :
					return mSessionAttrs.get(a[0]);
				case "setAttribute" :
					mSessionAttrs.put((String) a[0], a[1]);
					return null;
				case "removeAttribute" :
					mSessionAttrs.remove(a[0]);
					return null;
				default :
					return null;
			}
		});
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
			switch (m.getName()) {
				case "getSession" :
					return session;
				case "getServletPath" :
					return "/test.action";
				default :
					return null;
			}
		});
	}

	private static void setField(Class<?> pClass, String pName, Object pValue) throws Exception {
		Field f = pClass.getDeclaredField(pName);
		f.setAccessible(true);
		f.set(null, pValue);
	}
}
