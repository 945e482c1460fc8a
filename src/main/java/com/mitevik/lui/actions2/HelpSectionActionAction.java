/*
 * Ajax endpoints that dismiss dashboard help elements for the current session user, working
 * through the session and the user's preferences.
 */
package com.mitevik.lui.actions2;

import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.model.it034.HelpSectionType;

public class HelpSectionActionAction extends LUIStruts2ActionBase {

	public static final String SHOW_MAIN_MENU_HINT_SESSION_KEY = HelpSectionActionAction.class.getSimpleName() + ".showMainMenuHint";

	public String hideMainMenuHint()
	{
		return executeAjax( result -> {
			mSession.removeAttribute(SHOW_MAIN_MENU_HINT_SESSION_KEY);
			result.writeOk();
		});
	}

	public String hideWhatsNewSection()
	{
		return executeAjax( result -> {
			// Hiding the what's-new section also removes the main-menu hint flag, then stores
			// HIDDEN as the user's default for that section.
			mSession.removeAttribute(SHOW_MAIN_MENU_HINT_SESSION_KEY);

			PreferencesUser.getFromSession(mSession)
				.putDefaultEntry(
					PreferencesUser.Key.DASHBOARD__HELP_SECTIONS__WHATS_NEW,
					HelpSectionType.HIDDEN
				);
			result.writeOk();
		});
	}
}
