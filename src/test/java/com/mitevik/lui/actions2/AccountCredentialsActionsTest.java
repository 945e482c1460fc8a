/*
 * Starts LUI through LUITestStarter, adds a HUB user and calls the Struts 2 account actions
 * directly, after giving each one a proxy request. It then checks the outcome through
 * LUIMain.validateAccount, the user cache and the change-request registries. All requests of one
 * test instance share mSessionAttrs, so a login by LoginAction stays visible to the actions that
 * follow it. Each change is first requested, which records a pending request with a confirmation
 * token. The change is applied only when the confirm action gets the user's sequence number as "a"
 * and that token as "t".
 */
package com.mitevik.lui.actions2;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.struts2.Struts2ActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.model.it019.NotificationAddressChangeRequest;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserPasswordChangeRequest;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The own-account and forgotten-password actions on a running LUI, called as the Struts 2 filter
 * calls them (request, model, parameters, method): a new password and a new notification address
 * take effect only through the confirmation link that the mail carries.
 */
class AccountCredentialsActionsTest {

	/**
	 * Backs every proxy session. JUnit 5 creates a test instance per method by default, so each
	 * test starts with an empty session.
	 */
	private final Map<String, Object> mSessionAttrs = new HashMap<>();

	@Test
	void forgottenPasswordIsReplacedOnlyThroughTheConfirmationLink() throws Exception {
		startWithLUIPlugin();
		// seqNo keys the user in the change-request registries and is passed as the "a" parameter
		// of the confirm actions.
		int seqNo = LUITestStarter.addHubUser("Paul");

		DefineNewUserPasswordAction define = action(new DefineNewUserPasswordAction());
		define.getModel().setAccountName("Paul");
		define.getModel().setPassword("Fresh-Pass-7");
		define.getModel().setPasswordConfirmation("Fresh-Pass-7");
		assertEquals("redirectToSuccess", define.execute());
		// The token is read straight from the pending request rather than from a mail.
		String token = UserPasswordChangeRequest.getFromRegistry(seqNo).getConfirmToken();
		// A null result means the new password is not accepted yet, since the define step alone
		// does not apply it.
		assertNull(LUIMain.validateAccount("Paul", null, "Fresh-Pass-7"));

		ConfirmUserPasswordAction wrong = action(new ConfirmUserPasswordAction());
		wrong.setA(String.valueOf(seqNo));
		// Appending one character makes the token wrong. The action answers "input", and the check
		// below shows the password is unchanged.
		wrong.setT(token + "x");
		assertEquals("input", wrong.execute());
		assertNull(LUIMain.validateAccount("Paul", null, "Fresh-Pass-7"));

		ConfirmUserPasswordAction confirm = action(new ConfirmUserPasswordAction());
		confirm.setA(String.valueOf(seqNo));
		confirm.setT(token);
		assertEquals("redirectToSuccess", confirm.execute());
		assertNotNull(LUIMain.validateAccount("Paul", null, "Fresh-Pass-7"));
		// After a successful confirmation, the registry holds no pending request for this user any
		// more.
		assertNull(UserPasswordChangeRequest.getFromRegistry(seqNo));
	}

	@Test
	void ownPasswordAndNotificationAddressChange() throws Exception {
		startWithLUIPlugin();
		int seqNo = LUITestStarter.addHubUser("Olga");
		// The password digest is written while inside the HUB gatekeeper, which try-with-resources
		// leaves before the login.
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getUser(seqNo).setPasswordDigest(PasswordUtil.digestPassword("Old-Pass-1"), null);
		}
		logIn("Olga", "Old-Pass-1");

		ChangeUserPasswordAction prepare = action(new ChangeUserPasswordAction());
		// Creates the model before prepareForPasswordChange runs; the returned model is not used.
		prepare.getModel();
		assertEquals("redirectToInput", prepare.prepareForPasswordChange());
		ChangeUserPasswordAction save = action(new ChangeUserPasswordAction());
		save.getModel().setOldPassword("wrong");
		save.getModel().setNewPassword("New-Pass-2");
		save.getModel().setConfirmPassword("New-Pass-2");
		// A wrong old password keeps the user on "input". A new action is built for the second
		// attempt.
		assertEquals("input", save.save());
		save = action(new ChangeUserPasswordAction());
		save.getModel().setOldPassword("Old-Pass-1");
		save.getModel().setNewPassword("New-Pass-2");
		save.getModel().setConfirmPassword("New-Pass-2");
		assertEquals("redirectToSuccess", save.save());
		// The old password no longer validates and the new one does, so the save replaced the
		// digest.
		assertNull(LUIMain.validateAccount("Olga", null, "Old-Pass-1"));
		assertNotNull(LUIMain.validateAccount("Olga", null, "New-Pass-2"));

		DefineNewNotificationAddressAction define = action(new DefineNewNotificationAddressAction());
		// A value that is not a mail address is refused with "input".
		define.getModel().setNotificationAddress("no address");
		assertEquals("input", define.changeNotificationAddress());
		define = action(new DefineNewNotificationAddressAction());
		define.getModel().setNotificationAddress("olga.new@example.org");
		assertEquals("redirectToSuccess", define.changeNotificationAddress());
		User user = LUIMain.getUserCache().getUser(seqNo);
		// The cached user still reports the old address until the confirm action runs.
		assertEquals("olga@example.org", user.getNotificationMailAddress(false));

		ConfirmNotificationAddressAction confirm = action(new ConfirmNotificationAddressAction());
		confirm.setA(String.valueOf(seqNo));
		// Takes the token from the pending request registered by the define step above.
		confirm.setT(NotificationAddressChangeRequest.getFromRegistry(seqNo).getConfirmToken());
		assertEquals("redirectToSuccess", confirm.execute());
		assertEquals("olga.new@example.org", user.getNotificationMailAddress(false));
	}

	/** LUI, and the HUB's LUI plug-in as SessionAwarePluginServlet loads it (the HUB asks LUI whether a password may be set) */
	private static void startWithLUIPlugin() throws Exception {
		LUITestStarter.start();
		// The relative path resolves against the working directory, so the test expects to run
		// from the project root.
		MitevikProperties lui = new MitevikProperties(
				Path.of("src/main/resources/com/mitevik/setup/alone/root/setup-data/data/hub/plugin/LUI19.properties").toString());
		TreeMap<String, MitevikProperties> plugins = new TreeMap<>();
		// The map is keyed by the plug-in's component name, read from its own properties with null
		// as the default.
		plugins.put(lui.getIniString(SessionAwarePluginServlet.PLUGIN_COMPONENT, null), lui);
		// sPlugins is a private static field. Setting it with a null target replaces it for the
		// whole JVM, so later tests in the same JVM see this map too.
		Field field = SessionAwarePluginServlet.class.getDeclaredField("sPlugins");
		field.setAccessible(true);
		field.set(null, plugins);
	}

	/** The action with this test's request, as the servlet-config interceptor hands it in */
	private <A extends Struts2ActionBase> A action(A pAction) {
		// Every action gets a new request object but the same session map.
		pAction.setServletRequest(request());
		return pAction;
	}

	private void logIn(String pName, String pPassword) throws Exception {
		ActionMapping mapping = new ActionMapping();
		// The input path is set, although the test expects the "home" forward.
		mapping.setInput("/index.jsp");
		// the session's locale, as the action servlet sets it before the action
		mSessionAttrs.put(Globals.LOCALE_KEY, Locale.US);
		ActionForward home = new ActionForward("/JSP/index.jsp");
		home.setName("home");
		mapping.addForward(home);
		GroupLoginForm form = new GroupLoginForm();
		form.setmUsername(pName);
		form.setmPassword(pPassword);
		// assertSame requires the very forward object that was registered as "home", not just one
		// with an equal path.
		assertSame(home, new LoginAction().perform(mapping, form, request(), null));
	}

	/** A request to localhost:80 with this test's session */
	private HttpServletRequest request() {
		ClassLoader cl = getClass().getClassLoader();
		Map<String, Object> requestAttrs = new HashMap<>();
		// Reads and writes go to mSessionAttrs. Equality follows identity, and hashCode answers
		// the identity hash, because the default branch's null cannot be returned as an int.
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			case "getId" -> "S2";
			case "hashCode" -> System.identityHashCode(p);
			case "equals" -> p == a[0];
			default -> null;
		});
		// Each call makes a new request attribute map, serves fixed server data for building URLs,
		// and has no getParameter case, so every parameter reads as null. The actions here take
		// their input from the model and setters instead.
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getAttribute" -> requestAttrs.get(a[0]);
			case "setAttribute" -> requestAttrs.put((String) a[0], a[1]);
			case "getScheme" -> "http";
			case "getServerName" -> "localhost";
			case "getServerPort" -> 80;
			case "getContextPath" -> "/lui";
			case "getServletPath" -> "/x.action";
			case "getRemoteAddr", "getRemoteHost" -> "127.0.0.1";
			default -> null;
		});
	}
}
