package com.mitevik.lui.actions2;

import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.hubplugin.it019.action.SocialMediaSharingSettingsAction;
import com.mitevik.lui.hubplugin.it019.form.SocialMediaSharingApplicationSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.SocialMediaSharingSettingsForm;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Two sharing applications that the HUB admin adds (enabled by default) join a LUI user's social media drop-in;
 * the user moves the first one down (socialMediaSysDropInContents_*.action) and saves, and the next login shows the
 * new order.
 */
class SocialMediaSysDropInContentsActionTest {

	@Test
	void savedOrderIsShownAtTheNextLogin() throws Exception {
		LUITestSession.addUser("Sina");
		String first = addApplication("Board");
		String second = addApplication("Wall");
		LUITestSession s = new LUITestSession();
		s.logIn("Sina");
		SocialMediaSysDropInContentsAction action = action(s);
		assertEquals("input", action.prepareForEdit());
		List<String> names = names(action);
		int pos = names.indexOf(first);
		assertEquals(pos + 1, names.indexOf(second));
		action = action(s);
		action.setPosToReorder(String.valueOf(pos));
		assertEquals("input", action.moveSettingsDown());
		assertEquals("success", action(s).saveSettings());

		LUITestSession next = new LUITestSession();
		next.logIn("Sina");
		action = action(next);
		action.prepareForEdit();
		assertEquals(pos, names(action).indexOf(second));
		assertEquals(pos + 1, names(action).indexOf(first));
	}

	private static List<String> names(SocialMediaSysDropInContentsAction pAction) {
		List<String> names = new ArrayList<>();
		for (SocialMediaSharingApplicationViewData app : pAction.getModel().getSocialMedia())
			names.add(app.getName());
		return names;
	}

	/** A sharing application added on the HUB admin's page, enabled by default; returns its name */
	private static String addApplication(String pName) throws Exception {
		ActionMapping mapping = new ActionMapping();
		for (String forward : new String[] {"lui19SocialMediaSettings", "socialMediaSharingApplicationSettings"}) {
			ActionForward f = new ActionForward("/" + forward);
			f.setName(forward);
			mapping.addForward(f);
		}
		SocialMediaSharingSettingsForm form = new SocialMediaSharingSettingsForm("LUI");
		form.readFromRegistry();
		SocialMediaSharingSettingsAction action = new SocialMediaSharingSettingsAction();
		action.perform(mapping, form, hubRequest(Map.of("userAction", "ADD")), null);
		SocialMediaSharingApplicationSettingsForm app = (SocialMediaSharingApplicationSettingsForm) form.getmSelectedNetwork();
		String name = pName + " " + System.nanoTime();
		app.setmType(SocialMediaSharingApplicationSettingsForm.OTHER_TYPE_VALUE);
		app.setmName(name);
		app.setmShareURL("https://share.example/?u={{URL}}");
		app.setmEnabledByDefault(true);
		action.perform(mapping, form, hubRequest(Map.of()), null);
		return name;
	}

	private static HttpServletRequest hubRequest(Map<String, String> pParams) {
		HttpSession session = (HttpSession) Proxy.newProxyInstance(SocialMediaSysDropInContentsActionTest.class.getClassLoader(),
				new Class<?>[] {HttpSession.class}, (p, m, a) -> null);
		return (HttpServletRequest) Proxy.newProxyInstance(SocialMediaSysDropInContentsActionTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getSession") ? session
						: m.getName().equals("getParameter") ? pParams.get(a[0]) : null);
	}

	/** The action of one request, with its view data from the session as the model */
	private static SocialMediaSysDropInContentsAction action(LUITestSession pSession) {
		SocialMediaSysDropInContentsAction action = new SocialMediaSysDropInContentsAction();
		action.setServletRequest(pSession.request());
		action.setServletResponse(pSession.response());
		action.getModel();
		return action;
	}
}
