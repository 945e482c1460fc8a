/*
 * Calls the HUB admin's Struts 1.0 actions for the admin's own password, the security options and
 * identities directly. request() fakes the servlet request and session over in-memory maps.
 * setUpHub builds the account registry, user list, identity list and account validator once for
 * the whole class in a shared temporary folder, and gives the system administrator the password
 * Admin-123. Because that setup is shared, state one test leaves behind, such as the minimum
 * password length, is still there for the other test. Helpers build ActionMappings with named
 * forwards and read the first error key that an action left in the request.
 */
package com.mitevik.hub;

import com.mitevik.hub.adminui.AdminPasswordForm;
import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.ChangeAdminPasswordAction;
import com.mitevik.hub.adminui.DeleteIdentityAction;
import com.mitevik.hub.adminui.IdentityAction;
import com.mitevik.hub.adminui.IdentityForm;
import com.mitevik.hub.adminui.IdentityList;
import com.mitevik.hub.adminui.SecurityOptionsAction;
import com.mitevik.hub.adminui.SecurityOptionsForm;
import com.mitevik.hub.adminui.SelectIdentityForEditAction;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lib.util.PasswordUtil;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HUB admin's own password (/changeAdminPassword.do), security options (/securityOptions.do)
 * and identities (/selectIdentity.do, /identity.do, /deleteIdentity.do), called as Struts 1.0
 * calls them, on a HUB set up as RegistryHub.main sets it up.
 */
class HubAdminScreensTest {

	@TempDir
	static Path sHome;

	/**
	 * Kept across all request() calls within one test method, unlike mRequestAttrs.
	 */
	private final Map<String, Object> mSessionAttrs = new HashMap<>();

	/**
	 * Cleared by every call to request(), so error() sees only the latest action's errors.
	 */
	private final Map<String, Object> mRequestAttrs = new HashMap<>();

	/**
	 * Answers getParameter. It stays empty unless a test puts a parameter in.
	 */
	private final Map<String, String> mParams = new HashMap<>();

	@BeforeAll
	static void setUpHub() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path ini = sHome.resolve(RegistryHub.INI_FILE_NAME);
		Files.writeString(ini, "HostName=localhost\r\nRMIPort=" + port + "\r\n");
		assert GatekeeperChecker.registerGatekeeper(RegistryHub.GATEKEEPER);
		RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		RegistryHub.sIniValues = new HUBIni(ini.toFile());
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.sAccountRegistry = new BackupAwareFileObjectStoreRegistry(RegistryHub.ACCOUNT_REGISTRY_NAME,
					Files.createDirectories(sHome.resolve(RegistryHub.ACCOUNT_REG_FOLDER)).toString(), false,
					new GatekeeperChecker(RegistryHub.sLogger));
			RegistryHub.sUserList = new UserList();
			RegistryHub.sIdentityList = IdentityList.getInstance();
			AccountValidatorServer.createValidator(RegistryHub.ACCOUNT_VALIDATOR_NAME, port);
			// Gives the system administrator a known password, which the password test then
			// changes.
			RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO).setPasswordDigest(PasswordUtil.digestPassword("Admin-123"));
		}
	}

	@Test
	void securityOptionsRuleAppliesToOwnPasswordChange() throws Exception {
		Administrator admin = RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO);
		mSessionAttrs.put(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY, admin);
		ActionMapping mapping = mapping("/JSP/securityOptions.jsp", "home", "securityOptions");
		SecurityOptionsForm options = new SecurityOptionsForm();
		options.readFromRegistry();
		options.setmMinimumPasswordLength_String("8");
		assertTrue(options.validate(mapping, request()).empty());
		assertEquals("home", new SecurityOptionsAction().perform(mapping, options, request(), null).getName());

		mapping = mapping("/JSP/changeAdminPassword.jsp", "success");
		// Abc-123 has 7 characters, one below the limit of 8, so the action returns to the input
		// page with newPasswordTooShort.
		assertEquals("/JSP/changeAdminPassword.jsp", new ChangeAdminPasswordAction().perform(mapping, password("Admin-123", "Abc-123"), request(), null).getPath());
		assertEquals("changeAdminPassword.err.newPasswordTooShort", error());
		// A new password that is long enough, sent with a wrong old one, also goes back to the
		// input page.
		assertEquals("/JSP/changeAdminPassword.jsp", new ChangeAdminPasswordAction().perform(mapping, password("wrong", "Abcd-1234"), request(), null).getPath());
		assertEquals("changeAdminPassword.err.wrongOldPassword", error());
		assertEquals("success", new ChangeAdminPasswordAction().perform(mapping, password("Admin-123", "Abcd-1234"), request(), null).getName());
		// Only the successful change replaces the stored digest.
		assertTrue(PasswordUtil.checkIfPasswordMatchesDigest("Abcd-1234", admin.getmPasswordDigest()));
	}

	@Test
	void identityIsCreatedEditedInAnotherSessionAndDeleted() throws Exception {
		mSessionAttrs.put(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY, RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO));
		ActionMapping mapping = mapping("/JSP/identity.jsp", "edit", "userlist", "success");
		// Without a seq_no parameter the action forwards to edit and leaves a new IdentityForm in
		// the session.
		assertEquals("edit", new SelectIdentityForEditAction().perform(mapping, null, request(), null).getName());
		IdentityForm form = (IdentityForm) mSessionAttrs.get(IdentityForm.NAME);
		form.setmName("Jane Doe");
		form.setmAccountSeqNos_String("");
		assertEquals("userlist", new IdentityAction().perform(mapping, form, request(), null).getName());

		// another session opens the identity for editing
		mSessionAttrs.remove(IdentityForm.NAME);
		// The first identity got sequence number 1, which the edit and the check below rely on.
		mParams.put("seq_no", "1");
		new SelectIdentityForEditAction().perform(mapping, null, request(), null);
		form = (IdentityForm) mSessionAttrs.get(IdentityForm.NAME);
		assertEquals("Jane Doe", form.getmName());
		form.setmName("Jane Smith");
		assertEquals("userlist", new IdentityAction().perform(mapping, form, request(), null).getName());
		assertEquals("Jane Smith", RegistryHub.getIdentityList().get(1).getmName());

		// seq_no is still 1 in mParams when the identity is deleted.
		assertEquals("success", new DeleteIdentityAction().perform(mapping, null, request(), null).getName());
		assertTrue(RegistryHub.getIdentityList().isEmpty());
	}

	/**
	 * Each forward's path is / followed by its name, so home gives /home. Actions that reject
	 * input return a forward with the input path.
	 */
	private static ActionMapping mapping(String pInput, String... pForwards) {
		ActionMapping mapping = new ActionMapping();
		mapping.setInput(pInput);
		for (String name : pForwards) {
			ActionForward forward = new ActionForward("/" + name);
			forward.setName(name);
			mapping.addForward(forward);
		}
		return mapping;
	}

	private static AdminPasswordForm password(String pOld, String pNew) {
		AdminPasswordForm form = new AdminPasswordForm();
		form.setmOldPassword(pOld);
		form.setmNewPassword(pNew);
		form.setmConfirmPassword(pNew);
		return form;
	}

	/** @return the key of the error that the input page shows */
	private String error() {
		// Takes the ActionErrors from the request attribute Struts uses for errors and returns the
		// key of the first error under the errors property. It throws if no error was stored.
		return ((ActionError) ((ActionErrors) mRequestAttrs.get("org.apache.struts.action.ERROR")).get("errors").next()).getKey();
	}

	private HttpServletRequest request() {
		mRequestAttrs.clear();
		ClassLoader cl = getClass().getClassLoader();
		// setAttribute and removeAttribute return the map's previous value, which the void
		// interface methods ignore.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			default -> null;
		});
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getParameter" -> mParams.get(a[0]);
			case "getAttribute" -> mRequestAttrs.get(a[0]);
			case "setAttribute" -> mRequestAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mRequestAttrs.remove(a[0]);
			default -> null;
		});
	}
}
