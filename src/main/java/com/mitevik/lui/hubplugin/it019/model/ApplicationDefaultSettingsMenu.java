/*
 * Builds the pulldown menu of application-level default settings pages, with every page tied to
 * the registry domain read once from the plugin definition. Each entry is an anonymous MenuItem
 * that overrides getID to return one of the string constants at the end of the class. Each entry
 * also overrides menuItemClicked to build a fresh settings form for that domain, store it in the
 * HTTP session under a fixed attribute name, ready it, and only then hand control to the base
 * click handling. Most entries ready the form through PluginMain.prepareMenuItem, while
 * authentication and user database read the registry themselves. The whole menu is switched on or
 * off at each display by a registry reachability check.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.menu.MenuItem;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.struts.PulldownMenuItemBase;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lui.hubplugin.it019.form.AuthenticationSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.AutoArchiveSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.ContentRestrictionsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.DomainKeysSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.FeatureRestrictionsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.HostedTableSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.ListservSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.RecipientsRestrictionsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.SenderInfoRestrictionsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.SizeLimitsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.SocialMediaSharingSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.SuppressionListSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.TrackingRestrictionsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.UrlSettingsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.UserDatabaseSettingsForm;

import javax.servlet.http.HttpSession;
import javax.servlet.jsp.PageContext;

/**
 * GlobalSettingsMenu adds this menu as one of its items and passes its own ID, so this submenu is
 * enabled under that parent.
 */
public class ApplicationDefaultSettingsMenu extends PulldownMenu
{
    /**
     * Kept only so that prepareForDisplay can hand it to the registry reachability check on every
     * display.
     */
    private MitevikProperties mMyPluginDef;

    /**
     * aEnableWhenParentIDIs is passed straight to the base class; GlobalSettingsMenu supplies its
     * own ID here.
     */
    public ApplicationDefaultSettingsMenu(
        MitevikProperties aMyPluginDef,
        String aEnableWhenParentIDIs
        )
    {
        super(
            "plugin/LUI19/menu.global.defaultSettings",
            "svg:menu.accountSettings",
            aEnableWhenParentIDIs,
            false);

        mMyPluginDef = aMyPluginDef;

        // The single merge value is the plugin's DisplayName setting, or an empty string when the
        // definition has none, so no null is ever merged.
        mTextMergeValues = new String[]{aMyPluginDef.getIniString("DisplayName", "")};


        //
        // Registry domain, captured by the anonymous menu items below
        //
        final String regDomain = aMyPluginDef.getIniString("RegistryDomain", "");


        //
        // Feature Restrictions
        //
        addItem(new MenuItem("plugin/LUI19/menu.global.featureRestrictions", "lui19Job", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, null, ConfigLevel.APPLICATION, ApplicationDefaultSettingsMenu.ID)
        {
            // The returned constant identifies this entry; each item in this menu returns a
            // different constant.
            public synchronized String getID()
            {
                return FEATURES;
            }
            // A new form is built on every click and overwrites any form left under the same
            // attribute, so the page always starts from the registry state at click time.
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                FeatureRestrictionsSettingsForm form = new FeatureRestrictionsSettingsForm(regDomain);
                // The attribute name must match the one the forwarded page reads; a mismatch
                // leaves the page without its form.
                aSession.setAttribute("lui19FeatureRestrictionsSettingsForm", form);
                // Readying happens before the base call because the base call performs the forward
                // to "lui19Job", and the target needs a prepared form.
                PluginMain.prepareMenuItem(aSession, form, regDomain);

                // This is reached only if preparation returned normally; an exception from
                // prepareMenuItem stops the click before any forward.
                super.menuItemClicked(aSession, aURLTarget);
            }
        });
        addItem(new MenuItem("plugin/LUI19/menu.global.authentication", "lui19AuthenticationSettings", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, null, ConfigLevel.APPLICATION, ApplicationDefaultSettingsMenu.ID)
        {
            public synchronized String getID()
            {
                return AUTHENTICATION;
            }
            // Unlike most entries, this one does not call PluginMain.prepareMenuItem; it loads the
            // form straight from the registry.
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InternalServerException, InvalidUsageException
            {
                AuthenticationSettingsForm form = new AuthenticationSettingsForm(regDomain);
                // The form is placed in the session before it is read, so a failed read still
                // leaves this new, unread form under the attribute.
                aSession.setAttribute("lui19AuthenticationSettingsForm", form);

              // Both registry failure types are wrapped in InternalServerException, the only
              // checked failure this override may throw besides InvalidUsageException; on either
              // failure the base click, and so the forward, is skipped.
              try
              {
                form.readFromRegistry();
              }
              catch (ZXObjectStoreException e) { throw new InternalServerException("Unable to prepare for authentication settings page", e); }
              catch (ZXRemoteException e) { throw new InternalServerException("Unable to prepare for authentication settings page", e); }

                super.menuItemClicked(aSession, aURLTarget);
            }
        });
        addItem(new MenuItem("plugin/LUI19/menu.global.urlSettings", "lui19UrlSettings", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, null, ConfigLevel.APPLICATION, ApplicationDefaultSettingsMenu.ID)
        {
            public synchronized String getID()
            {
                return URL_SETTINGS;
            }
            // Same click sequence as the feature restrictions entry: new form, session attribute,
            // prepareMenuItem, then the base forward to "lui19UrlSettings".
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                UrlSettingsSettingsForm form = new UrlSettingsSettingsForm(regDomain);
                // This attribute name drops the doubled "Settings" found in the form's class name;
                // pages reading it must use this exact spelling.
                aSession.setAttribute("lui19UrlSettingsForm", form);
                PluginMain.prepareMenuItem(aSession, form, regDomain);

                super.menuItemClicked(aSession, aURLTarget);
            }
        });
        addItem(new MenuItem("plugin/LUI19/menu.global.listservConnection", "lui19Listserv", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, null, ConfigLevel.APPLICATION, ApplicationDefaultSettingsMenu.ID)
        {
            public synchronized String getID()
            {
                return LISTSERV;
            }
            // Each click replaces the session's listserv form with one built for regDomain, so
            // edits not yet saved from an earlier visit are discarded.
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                ListservSettingsForm form = new ListservSettingsForm(regDomain);
                aSession.setAttribute("lui19ListservSettingsForm", form);
                PluginMain.prepareMenuItem(aSession, form, regDomain);

                super.menuItemClicked(aSession, aURLTarget);
            }
        });
        addItem(new MenuItem("plugin/LUI19/menu.global.sizeLimits", "lui19SizeLimits", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, null, ConfigLevel.APPLICATION, ApplicationDefaultSettingsMenu.ID)
        {
            // Returns SIZE_LIMITS, whose value is the short string "size".
            public synchronized String getID ()
            {
                return SIZE_LIMITS;
            }
            // The size limits form is readied through the shared helper before forwarding to
            // "lui19SizeLimits".
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                SizeLimitsSettingsForm form = new SizeLimitsSettingsForm(regDomain);
                aSession.setAttribute("lui19SizeLimitsSettingsForm", form);
                PluginMain.prepareMenuItem(aSession, form, regDomain);

                super.menuItemClicked(aSession, aURLTarget);
            }
        });
        addItem(new MenuItem("plugin/LUI19/menu.global.recipientsRestrictions", "lui19Recipients", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, null, ConfigLevel.APPLICATION, ApplicationDefaultSettingsMenu.ID)
        {
            public synchronized String getID()
            {
                return RECIPIENTS;
            }
            // The attribute name follows the form's full class name; the item ID RECIPIENTS is the
            // shorter "recips".
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                RecipientsRestrictionsSettingsForm form = new RecipientsRestrictionsSettingsForm(regDomain);
                aSession.setAttribute("lui19RecipientsRestrictionsSettingsForm", form);
                PluginMain.prepareMenuItem(aSession, form, regDomain);

                super.menuItemClicked(aSession, aURLTarget);
            }
        });
        addItem(new MenuItem("plugin/LUI19/menu.global.contentRestrictions", "lui19Content", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, null, ConfigLevel.APPLICATION, ApplicationDefaultSettingsMenu.ID)
        {
            public synchronized String getID()
            {
                return CONTENT;
            }
            // Content restrictions follow the shared sequence; if prepareMenuItem throws, nothing
            // is forwarded.
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                ContentRestrictionsSettingsForm form = new ContentRestrictionsSettingsForm(regDomain);
                aSession.setAttribute("lui19ContentRestrictionsSettingsForm", form);
                PluginMain.prepareMenuItem(aSession, form, regDomain);

                super.menuItemClicked(aSession, aURLTarget);
            }
        });
        addItem(new MenuItem("plugin/LUI19/menu.global.trackingRestrictions", "lui19TrackingRestrictions", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, null, ConfigLevel.APPLICATION, ApplicationDefaultSettingsMenu.ID)
        {
            public synchronized String getID()
            {
                return TRACKING_RESTRICTIONS;
            }
            // Tracking restrictions follow the shared sequence, forwarding to
            // "lui19TrackingRestrictions" after the form is readied.
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                TrackingRestrictionsSettingsForm form = new TrackingRestrictionsSettingsForm(regDomain);
                aSession.setAttribute("lui19TrackingRestrictionsSettingsForm", form);
                PluginMain.prepareMenuItem(aSession, form, regDomain);

                super.menuItemClicked(aSession, aURLTarget);
            }
        });
        addItem(new MenuItem("plugin/LUI19/menu.global.senderInfoRestrictions", "lui19SenderInfo", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, null, ConfigLevel.APPLICATION, ApplicationDefaultSettingsMenu.ID)
        {
            public synchronized String getID()
            {
                return SENDER_INFO;
            }
            // Sender information restrictions follow the shared sequence with the
            // "lui19SenderInfo" target.
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                SenderInfoRestrictionsSettingsForm form = new SenderInfoRestrictionsSettingsForm(regDomain);
                aSession.setAttribute("lui19SenderInfoRestrictionsSettingsForm", form);
                PluginMain.prepareMenuItem(aSession, form, regDomain);

                super.menuItemClicked(aSession, aURLTarget);
            }
        });
        addItem(new MenuItem("plugin/LUI19/menu.global.hostedTableSettings", "lui19HostedTables", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, null, ConfigLevel.APPLICATION, ApplicationDefaultSettingsMenu.ID)
        {
            public synchronized String getID()
            {
                return HOSTED_TABLES;
            }
            // Hosted table settings follow the shared sequence with the "lui19HostedTables"
            // target.
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                HostedTableSettingsForm form = new HostedTableSettingsForm(regDomain);
                aSession.setAttribute("lui19HostedTableSettingsForm", form);
                PluginMain.prepareMenuItem(aSession, form, regDomain);

                super.menuItemClicked(aSession, aURLTarget);
            }
        });
        addItem(new MenuItem("plugin/LUI19/menu.global.suppressionListSettings", "lui19SuppressionListSettings", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, null, ConfigLevel.APPLICATION, ApplicationDefaultSettingsMenu.ID)
        {
            public synchronized String getID()
            {
                return SUPPRESSION_LIST_SETTINGS;
            }
            // Suppression list settings follow the shared sequence with the
            // "lui19SuppressionListSettings" target.
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                SuppressionListSettingsForm form = new SuppressionListSettingsForm(regDomain);
                aSession.setAttribute("lui19SuppressionListSettingsForm", form);
                PluginMain.prepareMenuItem(aSession, form, regDomain);

                super.menuItemClicked(aSession, aURLTarget);
            }
        });
        addItem(new MenuItem("plugin/LUI19/menu.global.domainKeysSettings", "lui19DomainKeys", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, null, ConfigLevel.APPLICATION, ApplicationDefaultSettingsMenu.ID)
        {
            public synchronized String getID()
            {
                return DOMAIN_KEYS;
            }
            // Domain keys settings follow the shared sequence; the item ID DOMAIN_KEYS has the
            // value "dkim".
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                DomainKeysSettingsForm form = new DomainKeysSettingsForm(regDomain);
                aSession.setAttribute("lui19DomainKeysSettingsForm", form);
                PluginMain.prepareMenuItem(aSession, form, regDomain);

                super.menuItemClicked(aSession, aURLTarget);
            }
        });
        addItem(new MenuItem("plugin/LUI19/menu.global.autoArchiveSettings", "lui19AutoArchive", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, null, ConfigLevel.APPLICATION, ApplicationDefaultSettingsMenu.ID)
        {
            public synchronized String getID()
            {
                return AUTO_ARCHIVE;
            }
            // Auto-archive settings follow the shared sequence with the "lui19AutoArchive" target.
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                AutoArchiveSettingsForm form = new AutoArchiveSettingsForm(regDomain);
                aSession.setAttribute("lui19AutoArchiveSettingsForm", form);
                PluginMain.prepareMenuItem(aSession, form, regDomain);

                super.menuItemClicked(aSession, aURLTarget);
            }
        });
        addItem(new MenuItem("plugin/LUI19/menu.global.socialMediaSettings", "lui19SocialMediaSettings", PulldownMenuItemBase.URLType.FORWARD, "showBusy()", null, null, null, ConfigLevel.APPLICATION, ApplicationDefaultSettingsMenu.ID)
        {
            public synchronized String getID()
            {
                return SOCIAL_MEDIA_SETTINGS;
            }
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                SocialMediaSharingSettingsForm form = new SocialMediaSharingSettingsForm(regDomain);
                // As with URL settings, this attribute name differs from the form class name
                // (SocialMediaSharingSettingsForm); readers must use
                // "lui19SocialMediaSettingsForm".
                aSession.setAttribute("lui19SocialMediaSettingsForm", form);
                PluginMain.prepareMenuItem(aSession, form, regDomain);

                super.menuItemClicked(aSession, aURLTarget);
            }
        });

        //
        // User Database Settings
        //
        addItem(new MenuItem("plugin/LUI19/menu.global.userDatabaseSettings", "/JSP/plugin/LUI19/userDatabaseSettings.jsp", PulldownMenuItemBase.URLType.PAGE, "showBusy()", null, null, null, ConfigLevel.APPLICATION, ApplicationDefaultSettingsMenu.ID)
        {
            public synchronized String getID()
            {
                return USER_DATABASE_SERVERS;
            }
            // This item uses URLType.PAGE with a JSP path rather than FORWARD with an action name.
            // The session is set up by hand here instead of through PluginMain.prepareMenuItem.
            @Override
            public synchronized void menuItemClicked (HttpSession aSession, String aURLTarget) throws InvalidUsageException, InternalServerException
            {
                UserDatabaseSettingsForm form = new UserDatabaseSettingsForm(regDomain);
                aSession.setAttribute("lui19UserDatabaseSettingsForm", form);

                try
                {
                    // A registry read failure is wrapped as InternalServerException, and the
                    // domain and level steps below are skipped.
                    form.readFromRegistry();
                }
                catch (ZXObjectStoreException e) { throw new InternalServerException("Unable to read from registry", e); }
                catch (ZXRemoteException e) { throw new InternalServerException("Unable to read from registry", e); }

                // The domain and configuration level are set after a successful read, so the page
                // sees regDomain at APPLICATION level.
                aSession.setAttribute(ConfigLevel.SESSION_KEY_DOMAIN, regDomain);
                ConfigLevel.setLevel(aSession, ConfigLevel.APPLICATION);

                // The base call runs last, after the form, domain and level are all in the
                // session.
                super.menuItemClicked(aSession, aURLTarget);
            }
        });

    }


    /**
     * Item constructors pass ApplicationDefaultSettingsMenu.ID as their parent ID, which is the
     * same value returned here.
     */
    public synchronized String getID()
    {
        return ID;
    }


    /**
     * mEnabled is set after the base preparation, so the reachability result computed here is the
     * value in effect for this display.
     */
    @Override
    public synchronized void prepareForDisplay(
        PageContext aPageContext
        ) throws InternalServerException
    {
        super.prepareForDisplay(aPageContext);

        //
        // Has the registry become unavailable?
        //
        mEnabled = SessionAwarePluginServlet.isRegistryReachable(mMyPluginDef);
    }


    /**
     * Returned by getID and handed to every item of this menu as its parent ID.
     */
    public static final String ID = "HUB-LUIApplicationDefaultSettingsMenu";

    /**
     * Each of the item IDs below is returned by exactly one anonymous item's getID in the
     * constructor.
     */
    public static final String USER_DATABASE_SERVERS = "userDatabaseServers";

    public static final String URL_SETTINGS = "urlSettings";

    public static final String LISTSERV = "listserv";

    public static final String SIZE_LIMITS = "size";

    public static final String FEATURES = "luiFeatures";

    public static final String AUTHENTICATION = "luiAuthentication";

    public static final String CONTENT = "content";

    public static final String SENDER_INFO = "senderInfo";

    public static final String RECIPIENTS = "recips";

    public static final String TRACKING_RESTRICTIONS = "trackRestr";

    public static final String HOSTED_TABLES = "hosted";

    public static final String SUPPRESSION_LIST_SETTINGS = "suppressionListSettings";

    public static final String DOMAIN_KEYS = "dkim";

    public static final String AUTO_ARCHIVE = "archive";

    public static final String SOCIAL_MEDIA_SETTINGS = "socialMediaSettings";

}
