/*
 * Builds a fixed preferences pulldown with user-interface, job, report, team-collaboration, fonts
 * and hidden-options entries, split by separators. The user-interface item has no visibility check
 * of its own. The job, report, fonts and hidden-options items recompute visibility on every render
 * from the User stored in the session, and hide themselves when no User is stored. Child items
 * name PreferencesMenu.ID as their parent, which matches getID.
 */
package com.mitevik.lui.menu;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.struts.PulldownMenuSeparator;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;

import javax.servlet.jsp.PageContext;

/**
 * This is the Menu for different preferences.
 *
 */
public class PreferencesMenu extends PulldownMenu
{
	public static final String ID = "LUIPreferencesMenu";
	public static final String USER_INTERFACE = "userInterface";
	public static final String JOB = "job";
	public static final String REPORT = "report";
	public static final String FONTS = "fonts";
	public static final String HIDDEN = "hidden";

	public PreferencesMenu(String parentID)
	{
		// The parent ID comes from the caller, while each child item is tied to
		// PreferencesMenu.ID.
		super("menu.preferences.menuName", "svg:menu.preferences", parentID, false);
		this.addItem(new MenuItem("menu.preferences.userInterface", "userInterfacePreferences", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, "svg:menu.preferencesUserInterface", PreferencesMenu.ID)
		{
			@Override
            public synchronized String getID()
			{
				return USER_INTERFACE;
			}
		});
		this.addItem(new PulldownMenuSeparator(PreferencesMenu.ID));
		this.addItem(new MenuItem("menu.preferences.job", "jobPreferences", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, "svg:menu.preferencesJobs", PreferencesMenu.ID)
		{
			@Override
            public synchronized String getID()
			{
				return JOB;
			}

			@Override
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
			{
				super.prepareForDisplay(pageContext);
				final User u = (User) pageContext.getSession().getAttribute(User.SESSION_KEY);
				// Shown only to a logged-in user holding the CREATE right.
				mVisible = (u != null) && u.hasUserRight(UserRightType.CREATE);
			}
		});
		this.addItem(new MenuItem("menu.preferences.report", "reportPreferences", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, "svg:menu.preferencesReports", PreferencesMenu.ID)
		{
			@Override
            public synchronized String getID()
			{
				return REPORT;
			}

			@Override
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
			{
				super.prepareForDisplay(pageContext);
				final User u = (User) pageContext.getSession().getAttribute(User.SESSION_KEY);
				// Shown only to a logged-in user holding the CREATE_REPORT right.
				mVisible = (u != null) && u.hasUserRight(UserRightType.CREATE_REPORT);
			}
		});
		// team collaboration
        this.addItem(new DefaultTeamCollaborationMenu(this.getID()));
		// Unlike the FORWARD items, which give a forward name, this item gives a path of URL type
		// STRUTS2_ACTION.
		this.addItem(new MenuItem("menu.preferences.fonts", "/fontList_list.action", PulldownMenuItemBase.URLType.STRUTS2_ACTION, "showBusy()", null, null, "svg:menu.preferencesFonts", PreferencesMenu.ID)
		{
			@Override
            public synchronized String getID()
			{
				return FONTS;
			}

			@Override
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
			{
				super.prepareForDisplay(pageContext);
				final User u = (User) pageContext.getSession().getAttribute(User.SESSION_KEY);
				// Shown only to a logged-in user with the EDIT_SCOPE_WIDE_SETTINGS right.
				mVisible = (u != null) && u.hasUserRight(UserRightType.EDIT_SCOPE_WIDE_SETTINGS);
			}
		});
		this.addItem(new PulldownMenuSeparator(PreferencesMenu.ID));
		this.addItem(new MenuItem("menu.preferences.hiddenOptions", "hiddenOptionsPreferences", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, "svg:menu.preferencesHiddenOptions", PreferencesMenu.ID)
		{
			@Override
            public synchronized String getID()
			{
				return HIDDEN;
			}

			@Override
            public synchronized void prepareForDisplay(PageContext pageContext) throws InternalServerException
			{
				super.prepareForDisplay(pageContext);
				final User u = (User) pageContext.getSession().getAttribute(User.SESSION_KEY);
				// Unlike the right-based checks above, this one depends only on the user not being
				// an admin.
				mVisible = (u != null) && !u.isAdmin();
			}
		});
	}

	/**
	 * Child items use this value as their parent ID, so changing it here alone would detach them
	 * from this menu.
	 */
	@Override
    public synchronized String getID()
	{
		return PreferencesMenu.ID;
	}
}
