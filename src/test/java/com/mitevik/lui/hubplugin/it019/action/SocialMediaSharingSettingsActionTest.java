/*
 * Calls SocialMediaSharingSettingsAction with a hand-built mapping of two named forwards and with
 * request proxies that carry only parameters. It checks which forward each call returns and what
 * the HUB registry holds afterwards. The same form object is passed to all three calls: ADD
 * creates the application form, a call without userAction saves its fields, and DELETE removes it
 * by its reference.
 */
package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.hubplugin.it019.form.SocialMediaSharingApplicationSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.SocialMediaSharingSettingsForm;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaSharingApplication;

import java.lang.reflect.Proxy;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * The HUB admin's social media sharing page as Struts 1.0 calls its action: a sharing application added
 * (userAction ADD, then the page's fields saved) is stored in LUI's registry and listed; deleted, it is gone.
 */
class SocialMediaSharingSettingsActionTest {

	@Test
	void addedApplicationIsStoredAndDeletedOne() throws Exception {
		LUITestStarter.start();
		// The forwards are registered under the names the action looks up; assertSame then checks
		// that the registered instances are returned.
		ActionMapping mapping = new ActionMapping();
		ActionForward list = new ActionForward("/JSP/plugin/LUI19/socialMediaSettings.jsp");
		ActionForward edit = new ActionForward("/JSP/plugin/LUI19/socialMediaSharingApplicationSettings.jsp");
		list.setName("lui19SocialMediaSettings");
		edit.setName("socialMediaSharingApplicationSettings");
		mapping.addForward(list);
		mapping.addForward(edit);
		SocialMediaSharingSettingsForm form = new SocialMediaSharingSettingsForm("LUI");
		form.readFromRegistry();
		SocialMediaSharingSettingsAction action = new SocialMediaSharingSettingsAction();

		// ADD must return the edit forward and leave the new application form as the form's
		// selected network.
		assertSame(edit, action.perform(mapping, form, request(Map.of("userAction", "ADD")), null));
		SocialMediaSharingApplicationSettingsForm app = (SocialMediaSharingApplicationSettingsForm) form.getmSelectedNetwork();
		// The nanoTime suffix keeps the name distinct from applications stored by earlier runs in
		// the same registry.
		String name = "Board " + System.nanoTime();
		app.setmType(SocialMediaSharingApplicationSettingsForm.OTHER_TYPE_VALUE);
		app.setmName(name);
		app.setmShareURL("https://board.example/?u={{URL}}");
		// A request without userAction saves the page's fields and returns the list forward.
		assertSame(list, action.perform(mapping, form, request(Map.of()), null));

		HUBReg hubReg = new HUBReg(RegistryHub.getMainRegistry());
		// The stored application is looked up in the registry under the reference of the added
		// form.
		SocialMediaSharingApplication stored = (SocialMediaSharingApplication) hubReg.get(HUBReg.Key.SOCIAL_MEDIA_APPLICATION, HUBReg.Entry.make(app.getRef()));
		assertEquals(name, stored.getName());
		// The saved application must be the last entry in the form's network list.
		assertEquals(app.getRef(), form.getNetworkList().lastElement().getRef());

		// DELETE takes the application's reference as a string parameter.
		assertSame(list, action.perform(mapping, form, request(Map.of("userAction", "DELETE", "refOfMediaApplicationToSelect", String.valueOf(app.getRef()))), null));
		assertNull(hubReg.get(HUBReg.Key.SOCIAL_MEDIA_APPLICATION, HUBReg.Entry.make(app.getRef())));
	}

	private static HttpServletRequest request(Map<String, String> params) {
		HttpSession session = (HttpSession) Proxy.newProxyInstance(SocialMediaSharingSettingsActionTest.class.getClassLoader(),
				new Class<?>[] {HttpSession.class}, (p, m, a) -> null);
		return (HttpServletRequest) Proxy.newProxyInstance(SocialMediaSharingSettingsActionTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getSession") ? session
						: m.getName().equals("getParameter") ? params.get(a[0]) : null);
	}
}
