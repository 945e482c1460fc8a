package com.mitevik.lui.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.model.it019.User;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A HUB account with a password logs in to a running LUI through /login.do and out through
 * /logout.do, the actions called as Struts 1.0 calls them: a wrong password is refused.
 */
class LoginLogoutActionTest {

	private final Map<String, Object> mSessionAttrs = new HashMap<>();

	@Test
	void accountLogsInWithItsPasswordOnlyAndLogsOut() throws Exception {
		LUITestStarter.start();
		int seqNo = LUITestStarter.addHubUser("Lena");
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getUser(seqNo).setPasswordDigest(PasswordUtil.digestPassword("Secret-42"), null);
		}
		ActionMapping mapping = new ActionMapping();
		mapping.setInput("/index.jsp");
		ActionForward home = new ActionForward("/JSP/index.jsp");
		home.setName("home");
		mapping.addForward(home);
		HttpServletRequest request = request();
		// the session's locale, as the action servlet sets it before the action
		mSessionAttrs.put(Globals.LOCALE_KEY, Locale.US);

		ActionForward refused = new LoginAction().perform(mapping, form("wrong"), request, null);
		assertEquals("/index.jsp", refused.getPath());
		ActionErrors errors = (ActionErrors) mRequestAttrs.get("org.apache.struts.action.ERROR");
		assertEquals("login.err.loginFailed", ((ActionError) errors.get("errors").next()).getKey());
		assertFalse(mSessionAttrs.containsKey("com.mitevik.lib.LoginForm$sessionKey"));
		assertTrue(mSessionAttrs.containsKey(Globals.LOCALE_KEY));

		assertSame(home, new LoginAction().perform(mapping, form("Secret-42"), request, null));
		User user = (User) mSessionAttrs.get(User.SESSION_KEY);
		assertEquals(seqNo, user.getmRef().intValue());
		assertTrue(LoginAction.isUserLoggedIn(user));

		ActionForward loggedOut = new LogoutAction().perform(mapping, null, request, null);
		assertTrue(loggedOut.getPath().startsWith("/login.do?mPrepareForLogin=true"));
		assertTrue(mSessionAttrs.isEmpty());
		assertFalse(LoginAction.isUserLoggedIn(user));
		// the logout link again, after the session has timed out: a new session without a login also goes to the login page
		assertTrue(new LogoutAction().perform(mapping, null, request(), null).getPath().startsWith("/login.do?mPrepareForLogin=true"));
	}

	@Test
	void accountWithALegacySha1DigestLogsInWithItsPassword() throws Exception {
		LUITestStarter.start();
		int seqNo = LUITestStarter.addHubUser("Lars");
		String sha1 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-1").digest("Secret-42".getBytes(StandardCharsets.UTF_8)));
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getUser(seqNo).setPasswordDigest(sha1, null);
		}
		ActionMapping mapping = new ActionMapping();
		mapping.setInput("/index.jsp");
		ActionForward home = new ActionForward("/JSP/index.jsp");
		home.setName("home");
		mapping.addForward(home);
		mSessionAttrs.put(Globals.LOCALE_KEY, Locale.US);
		GroupLoginForm form = form("Secret-42");
		form.setmUsername("Lars");

		assertSame(home, new LoginAction().perform(mapping, form, request(), null));
		assertEquals(seqNo, ((User) mSessionAttrs.get(User.SESSION_KEY)).getmRef().intValue());
	}

	private static GroupLoginForm form(String pPassword) {
		GroupLoginForm form = new GroupLoginForm();
		form.setmUsername("Lena");
		form.setmPassword(pPassword);
		return form;
	}

	private final Map<String, Object> mRequestAttrs = new HashMap<>();

	/** A request to localhost:80, whose session unbinds its attributes as a container does */
	private HttpServletRequest request() {
		ClassLoader cl = getClass().getClassLoader();
		HttpSession[] session = new HttpSession[1];
		session[0] = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "getAttributeNames" -> Collections.enumeration(new HashMap<>(mSessionAttrs).keySet());
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> unbind((String) a[0], session[0]);
			case "invalidate" -> {
				for (String name : new HashMap<>(mSessionAttrs).keySet())
					unbind(name, session[0]);
				yield null;
			}
			case "getId" -> "S1";
			case "hashCode" -> System.identityHashCode(p);
			case "equals" -> p == a[0];
			default -> null;
		});
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session[0];
			case "getAttribute" -> mRequestAttrs.get(a[0]);
			case "setAttribute" -> mRequestAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mRequestAttrs.remove(a[0]);
			case "getScheme" -> "http";
			case "getServerName" -> "localhost";
			case "getServerPort" -> 80;
			case "getContextPath" -> "/lui";
			case "getRemoteAddr", "getRemoteHost" -> "127.0.0.1";
			default -> null;
		});
	}

	private Object unbind(String pName, HttpSession pSession) {
		Object value = mSessionAttrs.remove(pName);
		if (value instanceof HttpSessionBindingListener)
			((HttpSessionBindingListener) value).valueUnbound(new HttpSessionBindingEvent(pSession, pName));
		return null;
	}
}
