package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.UserListFilterForm;
import com.mitevik.hub.adminui.menu.MenuItem;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lui.hubplugin.it019.form.ApplicationGeneralSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.UserRightsManagementForm;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * Top-level plugin menu. It nests ApplicationDefaultSettingsMenu and WAAccessMenu, both given this
 * menu's ID as their parent.
 */
public class GlobalSettingsMenu extends PulldownMenu
{
    private MitevikProperties mMyPluginDef;

    public GlobalSettingsMenu(
        MitevikProperties aMyPluginDef,
        String aEnableWhenParentIDIs
        )
    {
        super(
            "plugin/LUI19/menu.global.componentName",
            "svg:menu.lui",
            aEnableWhenParentIDIs,
            false);

        mMyPluginDef = aMyPluginDef;

        // The title is merged with DisplayName, or with an empty string when the key is absent.
        mTextMergeValues = new String[]{aMyPluginDef.getIniString("DisplayName", "")};


        //
        // Registry domain, captured by the anonymous menu items below
        //
        final String regDomain = aMyPluginDef.getIniString("RegistryDomain", "");


        //
        // Application Default Settings
        //
        addItem(new ApplicationDefaultSettingsMenu(aMyPluginDef, ID));//we tell the children that our ID is their parent ID.


        //
        // General
        //
        addItem(new MenuItem("plugin/LUI19/menu.global.general", "lui19General", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, "svg:menu.general", ConfigLevel.APPLICATION, ID)
        {
            public synchronized String getID()
            {
                return GENERAL;
            }
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                //
                // Try to get the form from the session
                //
                ApplicationGeneralSettingsForm form = (ApplicationGeneralSettingsForm)aSession.getAttribute("lui19AppGeneralSettingsForm");
                // Unlike the default settings items, this form is reused across clicks, so edits
                // held in the session survive. The session's bundle is only used when the form is
                // first built.
                if (form == null)
                {
                    //
                    // Didn't get it from the session.  So make a new one.
                    //
                    form = new ApplicationGeneralSettingsForm(regDomain, RegistryHub.getBundle(aSession));

                    //
                    // Remember the form in the session
                    //
                    aSession.setAttribute("lui19AppGeneralSettingsForm", form);
                }

                // Runs on every click, whether the form is new or reused.
                PluginMain.prepareMenuItem(aSession, form, regDomain);

                super.menuItemClicked(aSession, aURLTarget);
            }
        });

        //
        // System Database Status
        //
        addItem(new MenuItem("plugin/LUI19/menu.global.systemDatabaseStatus", "lui19ViewDatabaseStatus", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, "svg:menu.systemDatabase", ConfigLevel.APPLICATION, ID)
        {
            // No click override, so no form is set up before the forward.
            public synchronized String getID()
            {
                return DATABASE_STATUS;
            }
        });

        //
        // User Rights
        //
        addItem(new MenuItem("plugin/LUI19/menu.global.userRights", "lui19RightsManagement", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, "svg:menu.userRights", ConfigLevel.APPLICATION, ID)
        {
            public synchronized String getID()
            {
                return RIGHTS;
            }
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                //
                // Try to get the form from the session
                //
                UserRightsManagementForm form = (UserRightsManagementForm)aSession.getAttribute("userRightsManagementForm");
                // Reused from the session in the same way as the General form.
                if (form == null)
                {
                    //
                    // Didn't get it from the session.  So make a new one.
                    //
                    form = new UserRightsManagementForm();

                    //
                    // Remember the form in the session
                    //
                    aSession.setAttribute("userRightsManagementForm", form);
                }

                // Precondition: "userListFilterForm" is already in the session when this item is
                // clicked.
                UserListFilterForm ulff = (UserListFilterForm)aSession.getAttribute("userListFilterForm");
                String userListFilter = ulff.getmFilter_Page();
                if (UserListFilterForm.FilterType.ALL.toString().equals(userListFilter))
                {
                    //
                    // If 'All users' is currently selected, switch to the
                    // single domain listing.
                    //
                    userListFilter = UserListFilterForm.FilterType.SINGLE.toString();
                }

                //
                // Set the default list filter to whatever the currently selected
                // userListFilter is (the above special case aside).
                //
                form.setmFilter_Page(userListFilter);

                //
                // Use the application-level domain directly
                //
                aSession.setAttribute(ConfigLevel.SESSION_KEY_DOMAIN, regDomain);
                // The same domain and level setup as the user database item in
                // ApplicationDefaultSettingsMenu.
                ConfigLevel.setLevel(aSession, ConfigLevel.APPLICATION);

                super.menuItemClicked(aSession, aURLTarget);
            }
        });

        // Takes the registry domain rather than the plugin definition, with ID as its parent.
        addItem(new WAAccessMenu(regDomain, ID));

    }


    public synchronized String getID()
    {
        return ID;
    }


    @Override
    public synchronized void prepareForDisplay(
        PageContext aPageContext
        ) throws InternalServerException
    {
        // The base preparation runs first; registry reachability then decides whether this menu is
        // enabled.
        super.prepareForDisplay(aPageContext);

        //
        // Has the registry become unavailable?
        //
        mEnabled = SessionAwarePluginServlet.isRegistryReachable(mMyPluginDef);
    }


    /**
     * The parent ID handed to the child menus and items.
     */
    public static final String ID = "HUB-LUIMenu";

    public static final String GENERAL = "general";

    public static final String DATABASE_STATUS = "database";

    public static final String RIGHTS = "rights";

}
