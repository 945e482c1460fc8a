package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.ListServerTestSetup;
import com.mitevik.lui.hubplugin.it019.form.ListservSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.SectionListservConnectionForm;
import com.mitevik.lui.model.StandardServerRunMode;
import com.mitevik.lui.model.it019.User;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HUB's "Mailing list server connection" page of the LUI plug-in (its session form posted to
 * SetListservConnectionAction as Struts calls it) stores the connection to the list server stand-in, a port that is no
 * number refused; LUI uses the stored connection at the user's next login, where it had no server before: the stand-in
 * refuses LUI's licence, so the run mode is DEMO, with LUI's demo-mode message.
 */
class SetListservConnectionActionTest {

	private final Map<String, Object> mSessionAttrs = new HashMap<>();

	@Test
	void storedConnectionServesTheNextLogin() throws Exception {
		ListServerTestSetup.start();
		LUITestSession.addUser("Hugo");
		LUITestSession before = new LUITestSession();
		before.logIn("Hugo");
		assertNotNull(((User) before.mSessionAttrs.get(User.SESSION_KEY)).determineRunMode());

		ListservSettingsForm form = new ListservSettingsForm("LUI");
		form.readFromRegistry();
		mSessionAttrs.put(ListservSettingsForm.NAME, form);
		SectionListservConnectionForm connection = form.getmListservConnection();
		connection.setmHost("127.0.0.1");
		connection.setmTCPGUIPort("23o6");
		connection.setmUseExternalHostType(SectionListservConnectionForm.USE_EXTERNAL_HOST_NAME);
		connection.setmExternalHost("lists.localhost");
		connection.setmClientAccount(ListServerTestSetup.CLIENT);
		connection.setmClientPassword(ListServerTestSetup.CLIENT_PASSWORD);
		ActionErrors errors = form.validate(LUITestSession.mapping(), request());
		assertTrue(errors.get("mListservConnection.mTCPGUIPort").hasNext());
		connection.setmTCPGUIPort(String.valueOf(ListServerTestSetup.getPort()));
		assertTrue(form.validate(LUITestSession.mapping(), request()).empty());
		assertEquals("home", new SetListservConnectionAction().perform(LUITestSession.mapping("home"), form, request(), null).getName());
		assertNull(mSessionAttrs.get(ListservSettingsForm.NAME));

		LUITestSession after = new LUITestSession();
		after.logIn("Hugo");
		User user = (User) after.mSessionAttrs.get(User.SESSION_KEY);
		ActionErrors runMode = user.determineRunMode();
		assertSame(StandardServerRunMode.DEMO, user.getStandardServerStatus().mRunMode);
		assertEquals("runmode.msg.defaultDemo", ((org.apache.struts.action.ActionError) runMode.get("messageStandardServer").next()).getKey());
	}

	/** A post of the page's OK button in the admin's session */
	private HttpServletRequest request() {
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class},
			(p, m, a) -> switch (m.getName()) {
				case "getAttribute" -> mSessionAttrs.get(a[0]);
				case "removeAttribute" -> mSessionAttrs.remove(a[0]);
				default -> null;
			});
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
			(p, m, a) -> switch (m.getName()) {
				case "getSession" -> session;
				case "getParameter" -> SetListservConnectionAction.OK.equals(a[0]) ? "Save" : null;
				default -> null;
			});
	}
}
