/*
 * Builds a minimal HUB in a temporary folder: an ini naming a free port, a logger, a file-backed
 * account registry, a user list, an account validator and a login attempt manager placed by
 * reflection. It then sets a lock of 3 failures and 5 minutes and an admin password. LoginAction
 * and LogoutAction are driven through proxy requests whose session and request attributes live in
 * two maps. The test checks the error key of each refused attempt, the lock, the one-time unlock
 * from the ini, and the session state after login and logout.
 */
package com.mitevik.hub;

import com.mitevik.hub.adminui.AdminLoginForm;
import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.LoginAction;
import com.mitevik.hub.adminui.LogoutAction;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.servlet.UserAndGroupLoginAttemptManager;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lib.util.PasswordUtil;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HUB admin's /login.do and /logout.do, called as Struts 1.0 calls them, on a HUB set up as
 * RegistryHub.main sets it up: a wrong password is refused, the configured number of failures locks
 * the login even for the right password until hub.ini's UnlockLockedAccess lifts the lock once.
 */
class AdminLoginActionTest {

	/**
	 * JUnit supplies a fresh folder for the test; it holds the ini file and the account registry
	 * folder.
	 */
	@TempDir
	Path mHome;

	/**
	 * Kept across request() calls, so login state persists as in a real session, while request
	 * attributes are cleared for each new request.
	 */
	private final Map<String, Object> mSessionAttrs = new HashMap<>();

	private final Map<String, Object> mRequestAttrs = new HashMap<>();

	private final ActionMapping mMapping = new ActionMapping();

	@Test
	void adminLogsInLocksAfterFailuresAndLogsOut() throws Exception {
		int port;
		// Binding port 0 yields a free port, and the socket is closed at once so the validator can
		// bind that port.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Path ini = mHome.resolve(RegistryHub.INI_FILE_NAME);
		Files.writeString(ini, "HostName=localhost\r\nRMIPort=" + port + "\r\n");
		assert GatekeeperChecker.registerGatekeeper(RegistryHub.GATEKEEPER);
		RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		RegistryHub.sIniValues = new HUBIni(ini.toFile());
		// The account registry and user list are set up while inside the gatekeeper, and the
		// registry is given a GatekeeperChecker.
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.sAccountRegistry = new BackupAwareFileObjectStoreRegistry(RegistryHub.ACCOUNT_REGISTRY_NAME,
					Files.createDirectories(mHome.resolve(RegistryHub.ACCOUNT_REG_FOLDER)).toString(), false,
					new GatekeeperChecker(RegistryHub.sLogger));
			RegistryHub.sUserList = new UserList();
			AccountValidatorServer.createValidator(RegistryHub.ACCOUNT_VALIDATOR_NAME, port);
			// The field is private in RegistryHub, so reflection is used to install the manager.
			setField("sUserAndGroupLoginAttemptManager", new UserAndGroupLoginAttemptManager(AccountValidatorServer.getValidator()));
			// the security options page's login lock: 3 attempts, 5 minutes
			RegistryHub.getAccountRegistry().put(UserList.SECURITY_ROOT, null, UserList.ENTRY_MAX_NO_OF_UNSUCCESSFUL_LOGINS, 3);
			RegistryHub.getAccountRegistry().put(UserList.SECURITY_ROOT, null, UserList.ENTRY_LOGIN_LOCK_TIME_MINUTES, 5);
			RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO).setPasswordDigest(PasswordUtil.digestPassword("Admin-123"));
		}
		// A refused login goes back to this input path, which refused() checks.
		mMapping.setInput("/index.jsp");
		ActionForward home = new ActionForward("/JSP/index.jsp");
		home.setName("home");
		mMapping.addForward(home);
		ActionForward login = new ActionForward("/index.jsp");
		login.setName("login");
		mMapping.addForward(login);

		// Worked trace with a limit of 3: the first two wrong passwords give wrongPassword, the
		// third reaches the limit and locks, and the fourth is refused even with the right
		// password.
		assertEquals("login.err.wrongPassword", refused("wrong"));
		assertEquals("login.err.wrongPassword", refused("wrong"));
		assertEquals("login.err.loginFailedAccessNowLocked", refused("wrong"));
		assertEquals("login.err.accessIsLockedForMinutes", refused("Admin-123"));

		// hub.ini's flag lifts the lock for one login and is removed
		Files.writeString(ini, "UnlockLockedAccess=true\r\n", StandardOpenOption.APPEND);
		// With the flag appended, the right password now returns the "home" forward and stores the
		// administrator and the validated form in the session.
		assertSame(home, new LoginAction().perform(mMapping, form("Admin-123"), request(), null));
		Administrator admin = (Administrator) mSessionAttrs.get(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY);
		assertEquals(UserList.ADMIN_SEQ_NO, admin.getmSeqNo());
		assertTrue(((AdminLoginForm) mSessionAttrs.get("com.mitevik.lib.LoginForm$sessionKey")).isUserValid());
		// The flag is consumed by that login, so it lifts the lock only once.
		assertFalse(Files.readString(ini).contains("UnlockLockedAccess"));

		// Logout answers with the "login" forward and leaves no administrator in the session.
		assertSame(login, new LogoutAction().perform(mMapping, null, request(), null));
		assertNull(mSessionAttrs.get(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY));
	}

	/** @return the key of the error a refused login shows on the login page */
	private String refused(String pPassword) throws Exception {
		// A refused login must leave the session map empty, so no partial login state remains.
		assertEquals("/index.jsp", new LoginAction().perform(mMapping, form(pPassword), request(), null).getPath());
		assertTrue(mSessionAttrs.isEmpty());
		// Struts stores the ActionErrors as a request attribute under this key; the test reads the
		// first error filed under the "errors" property.
		return ((ActionError) ((ActionErrors) mRequestAttrs.get("org.apache.struts.action.ERROR")).get("errors").next()).getKey();
	}

	private static AdminLoginForm form(String pPassword) {
		AdminLoginForm form = new AdminLoginForm();
		form.setmUsername("admin");
		form.setmPassword(pPassword);
		return form;
	}

	private HttpServletRequest request() {
		mRequestAttrs.clear();
		ClassLoader cl = getClass().getClassLoader();
		// The proxies answer only the calls the actions make, and every other method returns null.
		// getMaxInactiveInterval needs a real int, because a null returned for a primitive return
		// type makes the proxy throw NullPointerException.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			// The keys are copied first, so an enumeration is not disturbed when attributes change
			// while it is being walked.
			case "getAttributeNames" -> Collections.enumeration(new HashMap<>(mSessionAttrs).keySet());
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			case "invalidate" -> {
				mSessionAttrs.clear();
				yield null;
			}
			case "getMaxInactiveInterval" -> 1800;
			default -> null;
		});
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			// Every getSession overload returns the same session, which is backed by
			// mSessionAttrs.
			case "getSession" -> session;
			case "getAttribute" -> mRequestAttrs.get(a[0]);
			case "setAttribute" -> mRequestAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mRequestAttrs.remove(a[0]);
			default -> null;
		});
	}

	private static void setField(String pName, Object pValue) throws Exception {
		Field f = RegistryHub.class.getDeclaredField(pName);
		f.setAccessible(true);
		// A null target sets the static field.
		f.set(null, pValue);
	}
}
