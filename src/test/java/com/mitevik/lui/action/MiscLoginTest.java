package com.mitevik.lui.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.IdentityForm;
import com.mitevik.hub.adminui.IdentityList;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.model.LUIMessagePageContent;
import com.mitevik.lui.model.it019.User;

import java.lang.reflect.Field;
import java.util.TreeSet;

import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The login (/login.do) as Struts calls LoginAction: a second login of an account where only one login at a time is
 * allowed asks on its page and takes the login over; the message after the login comes before the start page; an
 * account switches to another account of its identity; an administrator logs in with the HUB's name and password.
 */
class MiscLoginTest {

	private static final String FORWARD_NAMES[] = {"home", "explorer", "login", "message", "loggedInFromSameWorkstation"};

	@Test
	void secondLoginAsksAndTakesTheLoginOver() throws Exception {
		LUITestSession.addUser("Lena");
		LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.DISALLOW_MULTIPLE_LOGINS, Boolean.TRUE);
		try {
			LUITestSession first = new LUITestSession();
			assertEquals("home", first.logIn("Lena").getName());
			LUITestSession second = new LUITestSession();
			assertEquals("/loggedInFromSameWorkstation", logIn(second, "Lena", LUITestSession.PASSWORD).getPath());
			// the page's OK: a prepared login, the form with the password waits in the session
			second.mParams.put(LoginAction.OK, "ok");
			GroupLoginForm ok = new GroupLoginForm();
			ok.setmUsername("Lena");
			ok.setmPrepareForLogin(true);
			assertEquals("home", new LoginAction().perform(mapping(), ok, second.request(), null).getName());
			assertTrue(second.mSessionAttrs.containsKey("com.mitevik.lib.LoginForm$sessionKey"));
			assertNull(first.mSessionAttrs.get("com.mitevik.lib.LoginForm$sessionKey"));
		} finally {
			LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.DISALLOW_MULTIPLE_LOGINS, Boolean.FALSE);
		}
	}

	@Test
	void messageAfterTheLoginComesFirst() throws Exception {
		LUITestSession.addUser("Mona");
		LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.AFTER_LOGIN_MESSAGE, "Closed on Sunday");
		try {
			LUITestSession s = new LUITestSession();
			assertEquals("message", logIn(s, "Mona", LUITestSession.PASSWORD).getName());
			LUIMessagePageContent content = (LUIMessagePageContent) s.mSessionAttrs.get(LUIMessagePageContent.SESSION_KEY);
			assertEquals("Closed on Sunday", content.getMessageBoxes().get(0).get(0));
			assertEquals("/home", content.getConfirmForward().getPath());
		} finally {
			LUIMain.getHubRegistry().delete(HUBReg.Key.APPLICATION, HUBReg.Entry.AFTER_LOGIN_MESSAGE);
		}
	}

	@Test
	void accountSwitchesToAnotherOfItsIdentity() throws Exception {
		int nina = LUITestSession.addUser("Nina");
		int nora = LUITestSession.addUser("Nora");
		IdentityForm identity = new IdentityForm();
		identity.setmName("N");
		identity.setmAccountSeqNos(new TreeSet<>(java.util.Set.of(nina, nora)));
		// the HUB's identity list, as RegistryHub's start prepares it (LUITestStarter starts the HUB without it)
		Field identities = RegistryHub.class.getDeclaredField("sIdentityList");
		identities.setAccessible(true);
		identities.set(null, IdentityList.getInstance());
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getIdentityList().add(identity, RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO));
		}
		LUITestSession s = new LUITestSession();
		s.logIn("Nina");
		GroupLoginForm peer = new GroupLoginForm();
		peer.setmPeerAccountSeqNo(nora);
		new LoginAction().perform(mapping(), peer, s.request(), null);
		assertEquals(nora, ((User) s.mSessionAttrs.get(User.SESSION_KEY)).getmRef().intValue());
	}

	@Test
	void administratorLogsInWithTheHubPassword() throws Exception {
		LUITestSession.addUser("Otto");
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO).setPasswordDigest(PasswordUtil.digestPassword("Admin-123"));
		}
		LUITestSession s = new LUITestSession();
		assertEquals("/index.jsp", logIn(s, "admin", "wrong").getPath());
		assertEquals("home", logIn(s, "admin", "Admin-123").getName());
		assertTrue(((User) s.mSessionAttrs.get(User.SESSION_KEY)).isAdmin());
	}

	private static org.apache.struts.action.ActionForward logIn(LUITestSession pSession, String pName, String pPassword) throws Exception {
		GroupLoginForm form = new GroupLoginForm();
		form.setmUsername(pName);
		form.setmPassword(pPassword);
		return new LoginAction().perform(mapping(), form, pSession.request(), null);
	}

	private static ActionMapping mapping() {
		ActionMapping mapping = LUITestSession.mapping(FORWARD_NAMES);
		mapping.setInput("/index.jsp");
		return mapping;
	}
}
