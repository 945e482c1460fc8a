package com.mitevik.lui.preferences.action;

import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.action.LogoutAction;
import com.mitevik.lui.preferences.form.UserInterfacePreferencesForm;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A start page chosen on the display preferences page (/changeUserInterfacePreferences.do, form
 * userInterfacePreferencesForm) is stored: the next login leads to it.
 */
class ChangePreferencesActionTest {

	@Test
	void startPageIsKeptForTheNextLogin() throws Exception {
		LUITestSession.addUser("Nora");
		LUITestSession s = new LUITestSession();
		assertEquals("home", s.logIn("Nora").getName());

		// the page fills the form from the registry, the user picks another start page
		UserInterfacePreferencesForm form = new UserInterfacePreferencesForm();
		form.readFromRegistry(s.session());
		form.setmStartPage("MAIL_JOBS");
		assertEquals("explorer", new ChangePreferencesAction().perform(LUITestSession.mapping("home", "explorer"), form, s.request(), null)
				.getName());
		new LogoutAction().perform(LUITestSession.mapping(), null, s.request(), null);

		LUITestSession next = new LUITestSession();
		assertEquals("explorer", next.logIn("Nora").getName());
		UserInterfacePreferencesForm again = new UserInterfacePreferencesForm();
		again.readFromRegistry(next.session());
		assertEquals("MAIL_JOBS", again.getmStartPage());
	}
}
