/*
 * Keeps a plugin's settings store in the main registry at the current layout, and answers
 * questions about settings, menus and backups for the hub. initPlugin reads the stored version
 * number under the configured RegistryDomain. It runs every converter from that version up to
 * CURRENT_STORE_VERSION in ascending order, then writes the current number back, so each converter
 * works on data already shaped by the earlier ones. The converters read and rewrite entries per
 * application, user and group scope, either through MainRegistry directly or through HUBReg. The
 * other static methods resolve per-user values with an application-level fallback and prepare
 * admin forms. The two backup methods tell the backup code which registry files to swap or leave
 * out for backups that are not REGULAR.
 */
package com.mitevik.lui.hubplugin.it019.model;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.MainRegistry;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.GroupInfo;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.hub.adminui.UserInterfaceMode;
import com.mitevik.hub.plugin.SandBoxBackupAware;
import com.mitevik.lib.backup.BackupAwareFileObjectStore.ZFileReplacement;
import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lib.backup.BackupMaster.BackupType;
import com.mitevik.lib.io.FileObjectStore;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.PulldownMenu;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBReg.Entry;
import com.mitevik.lui.HUBReg.Key;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverParameters;
import com.mitevik.lui.db.odbc.ODBCDriverPlugin;
import com.mitevik.lui.db.oracle.Oracle8iThinDriverParameters;
import com.mitevik.lui.db.oracle.Oracle8iThinDriverPlugin;
import com.mitevik.lui.db.oracle.OracleThinDriverParameters;
import com.mitevik.lui.db.oracle.OracleThinDriverPlugin;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.hubplugin.it019.form.SettingsBaseForm;
import com.mitevik.lui.hubplugin.it019.form.SettingsSectionBaseForm;
import com.mitevik.lui.hubplugin.it019.form.SocialSharingSettingsForm;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.JobIDPrefixType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.v06.AttachmentType.Restriction;
import com.mitevik.lui.model.v06.TrackingPreset;
import com.mitevik.lui.recipients.model.it019.RecipientsRestriction;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public class PluginMain
    implements SandBoxBackupAware {

  /**
   * Entry name that holds the integer layout version of the plugin store; it is stored under the
   * plugin domain with a null key.
   */
  private static final String VERSION_ENTRY = "version";
  /**
   * Highest layout version the converters in initPlugin can produce. Raising it needs a new
   * converter call placed before the case with this value, because that case is where the
   * fall-through ends.
   */
  public static final int CURRENT_STORE_VERSION = 27;

  /**
   * Only code in this class can create an instance; the public entry points are all static.
   */
  private PluginMain() {
  }

  /**
   * Must run before the plugin's settings are used, because it brings the store to the layout the
   * rest of the plugin reads. A missing RegistryDomain stops with IllegalArgumentException before
   * the registry is touched.
   */
  public static void initPlugin(MitevikProperties iniFile) throws ZXObjectStoreException, ZXRemoteException, RemoteException {
    MainRegistry mainReg = RegistryHub.getMainRegistry();
    String domain = iniFile.getIniString("RegistryDomain", null);
    if (domain == null) {
      throw new IllegalArgumentException("Plugin definition does not contain domain entry with key RegistryDomain");
    }
    // A null version means no version was ever written, so no conversion runs and only the current
    // number is stored afterwards.
    Integer version = (Integer) mainReg.get(domain, null, VERSION_ENTRY);
    if (version != null) {
      // Stores older than 4 or newer than this code are refused before any conversion, and both
      // the data and the version entry stay as they were.
      if (version < 4 || version > CURRENT_STORE_VERSION) {
        throw new IllegalArgumentException("Unsupported HubPlugin store version found: " + version);
      }
      /* perform upgrade from in-between version, falling through all later conversion steps */
      switch (version) {
        // No case has a break, so control falls into every later case: a store at 24 runs
        // convert24To25, convert25To26 and convert26To27, then stops at the current version. The
        // order matters because later steps read what earlier ones wrote. For example, convert8To9
        // reads the compactModeEnabled flag written by convert7To8, and the version 24 steps read
        // the userInterfaceMode written by convert8To9.
        case 4:
          convert4To5(iniFile, mainReg, domain);
        case 5:
          convert5To6(iniFile, mainReg, domain);
        case 6:
          convert6To7(mainReg, domain);
        case 7:
          convert7To8(iniFile, mainReg, domain);
        case 8:
          convert8To9(iniFile, mainReg, domain);
        case 9:
          convert9To10(iniFile, mainReg, domain);
        case 10:
          convert10To11(iniFile, mainReg, domain);
        case 11:
          convert11To12(iniFile, mainReg, domain);
        case 12:
          convert12To13(iniFile, mainReg);
        case 13:
          convert13To14(iniFile, mainReg);
        case 14:
          convert14To15(iniFile, mainReg, domain);
        case 15:
          convert15To16(iniFile, mainReg);
        case 16:
          convert16To17(iniFile, mainReg);
        case 17:
          convert17To18(iniFile, mainReg, domain);
        case 18:
          convert18To19(iniFile, mainReg, domain);
        case 19:
          convert19To20(iniFile, mainReg, domain);
        case 20:
          convert20To21(iniFile, mainReg, domain);
        case 21:
          convert21To22(iniFile, mainReg, domain);
        case 22:
          convert22To23(iniFile, mainReg, domain);
        case 23:
          convert23To24(iniFile, mainReg);
        case 24:
          convert24To25(iniFile, mainReg);
        case 25:
          convert25To26(iniFile, mainReg, domain);
        case 26:
          convert26To27(iniFile, mainReg);
        // Both this case and a new store with no version lead to writing CURRENT_STORE_VERSION
        // next. If any converter throws, the old number stays, and the chain starts again from
        // that number on the next call.
        case CURRENT_STORE_VERSION:
        // do nothing, we are up to date
      }
    }
    // update plugin store version
    mainReg.put(domain, null, VERSION_ENTRY, CURRENT_STORE_VERSION);
  }

  /**
   * Reads the server context URL from the application scope only; no default is passed here,
   * unlike isAdminLoginAsSelectedAccountAllowed.
   */
  public static String getDefaultServerContextURL() throws ZXObjectStoreException, ZXRemoteException {
    return (String) new HUBReg(RegistryHub.getMainRegistry()).get(HUBReg.Key.APPLICATION, HUBReg.Entry.SERVER_CONTEXT_URL);
  }

  /**
   * Falls back to Defaults.ADMIN_IMPOSTOR_LOGIN_ENABLED when the application scope has no value
   * for the impostor login flag.
   */
  public static boolean isAdminLoginAsSelectedAccountAllowed() throws ZXObjectStoreException, ZXRemoteException {
    return new HUBReg(RegistryHub.getMainRegistry()).get(HUBReg.Key.APPLICATION, HUBReg.Entry.ADMIN_IMPOSTOR_LOGIN_ENABLED, Defaults.ADMIN_IMPOSTOR_LOGIN_ENABLED);
  }

  public static PulldownMenu getGlobalSettingsMenu(MitevikProperties iniFile) {
    return new GlobalSettingsMenu(iniFile, "HUBMainMenu");
  }

  /**
   * The menu returned here is the one updateListservForAdminMenu expects; both builders give the
   * HUBMainMenu name.
   */
  public static PulldownMenu getListservForAdminMenu(HttpSession session) {
    return new ListservForAdminHubMenu(session, "HUBMainMenu");
  }

  /**
   * The argument must be a menu built by getListservForAdminMenu, since the cast throws
   * ClassCastException for any other PulldownMenu.
   */
  public static void updateListservForAdminMenu(PulldownMenu listservForAdminMenu, HttpSession session) {
    ((ListservForAdminHubMenu) listservForAdminMenu).updateItems(session);
  }

  /**
   * Loads the form's values from the registry first and records the account domain in the session
   * only when that load succeeds. A registry error is rethrown as InternalServerException, and the
   * session attribute is left as it was.
   */
  public static void prepareMenuItem(HttpSession session, SettingsBaseForm settingsBaseForm, String accountDomain) throws InternalServerException {
    try {
      settingsBaseForm.readFromRegistry();
    }
    catch (ZXObjectStoreException | ZXRemoteException e) {
      throw new InternalServerException("Error when preparing form", e);
    }
    session.setAttribute(ConfigLevel.SESSION_KEY_DOMAIN, accountDomain);
  }

  /**
   * Same sequence as the overload above, for section-based settings forms.
   */
  public static void prepareMenuItem(HttpSession session, SettingsSectionBaseForm settingsSectionBaseForm, String accountDomain) throws InternalServerException {
    try {
      settingsSectionBaseForm.readFromRegistry();
    }
    catch (ZXObjectStoreException | ZXRemoteException e) {
      throw new InternalServerException("Error when preparing form", e);
    }
    session.setAttribute(ConfigLevel.SESSION_KEY_DOMAIN, accountDomain);
  }

  /**
   * Drops settings that the version 27 layout no longer holds: the whole REDIRECT key, several
   * application-only entries, and the consumer key and secret entries in every scope.
   */
  private static void convert26To27(MitevikProperties iniFile, MainRegistry mainReg)
      throws ZXObjectStoreException, ZXRemoteException, RemoteException {
    // The log line names the plugin by its DisplayName property, or by <unknown> when the plugin
    // definition has none.
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 26 to 27.");
    HUBReg hubReg = new HUBReg(mainReg);
    /* remove redirect flag */
    hubReg.delete(Key.REDIRECT);
    /* remove autorepeat ID */
    hubReg.delete(Key.APPLICATION, Entry.make("AutoRepeatID"));
    /* remove Companion App related values */
    hubReg.delete(Key.APPLICATION, Entry.make("companionAppFirebaseAPIKey"));
    hubReg.delete(Key.APPLICATION, Entry.make("companionAppFirebaseSenderId"));
    hubReg.delete(Key.APPLICATION, Entry.make("companionAppIOSTeamId"));
    hubReg.delete(Key.APPLICATION, Entry.make("companionAppIOSKeyId"));
    hubReg.delete(Key.APPLICATION, Entry.make("companionAppIOSApnKey"));
    /* remove Twitter access data from all scopes */
    Entry twitterConsumer = Entry.make("twitterConsumerKey");
    Entry twitterSecret = Entry.make("twitterConsumerSecret");
    AccountValidatorServer avs = AccountValidatorServer.getValidator();
    Vector<Key> allScopes = avs.getScopeKeys();
    // APPLICATION is appended so the same loop also clears the application scope's own key and
    // secret.
    allScopes.add(Key.APPLICATION);
    for (Key scope : allScopes) {
      hubReg.delete(scope, twitterConsumer);
      hubReg.delete(scope, twitterSecret);
    }
  }

  /**
   * Moves database settings to the new layout, turns the list of enabled database plugins into a
   * list of hidden ones, and converts the boolean attachment permission into a restriction value.
   */
  private static void convert25To26(MitevikProperties iniFile,
                                    MainRegistry mainReg,
                                    String domain)
      throws ZXObjectStoreException, ZXRemoteException, RemoteException {
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 25 to 26.");
    HUBReg hubReg = new HUBReg(mainReg);

    // remove obsolete flag for usage of plugin processor
    Entry internalPluginUsed = Entry.make("internalPluginUsed");
    Entry previousDBParams = Entry.make("previousDBParams");
    // A missing internalPluginUsed flag counts as true, so stores without it get the default MySQL
    // Connector/J internal settings.
    boolean migrateToMySQL = hubReg.get(Key.APPLICATION, internalPluginUsed, true);
    if (migrateToMySQL) {
      // set it to default MySQL Connector/J settings
      hubReg.put(Key.APPLICATION, Entry.DATABASE_PARAMETERS, (new MySQLConnectorJDriverParameters()).systemDefaultInternalSettings());
    }
    else {
      // copy values of >previous DB params< to >database params< to preserve them
      JDBCPluginParameters jdbcpp = (JDBCPluginParameters) hubReg.get(Key.APPLICATION, previousDBParams);
      // Keeps the previously saved parameters as the active ones; convert14To15 already moved them
      // to the renamed Oracle type where needed. Nothing is written when none were saved.
      if (jdbcpp != null) {
        hubReg.put(Key.APPLICATION, Entry.DATABASE_PARAMETERS, jdbcpp);
      }
    }
    // make sure these values are gone from the store
    hubReg.delete(Key.APPLICATION, previousDBParams);
    hubReg.delete(Key.APPLICATION, internalPluginUsed);

    // maintain a list of all non-visible plugins
    Vector<String> activePlugins = (Vector<String>) hubReg.get(Key.APPLICATION, Entry.make("databasePlugins"));
    // Hidden plugins are every registered SystemDatabasePlugin whose class name is not in the old
    // active list. Example: registered A, B and C with active list [A] stores the sorted set {B,
    // C}. When no active list exists, no hidden set is written and nothing is deleted.
    if (activePlugins != null) {
      TreeSet<String> disabledPlugins = new TreeSet<>();
      // Only class names are compared, so a name in the active list that belongs to no registered
      // plugin just drops out.
      for (Iterator<SystemDatabasePlugin> allPlugins = SystemDatabasePlugin.getAllPlugins(); allPlugins.hasNext(); ) {
        String pluginClassName = allPlugins.next().getClass().getName();
        if (!activePlugins.contains(pluginClassName)) {
          disabledPlugins.add(pluginClassName);
        }
      }
      hubReg.put(Key.APPLICATION, Entry.HIDDEN_USER_DATABASE_PLUGINS, disabledPlugins);
      // remove old list of active plugins
      hubReg.delete(Key.APPLICATION, Entry.make("databasePlugins"));
    }

    // migrate to new allow/inhibit scheme of attachments for users
    Entry attachmentsAllowed = Entry.make("attachments_allowed");
    AccountValidatorServer avs = AccountValidatorServer.getValidator();
    Vector<Key> allScopes = avs.getScopeKeys();
    // APPLICATION is appended so the application's own attachment flag is converted in the same
    // loop as the user and group scopes.
    allScopes.add(Key.APPLICATION);
    for (Key scope : allScopes) {
      // true becomes ANY_ATTACHMENT_TYPE and false becomes NO_ATTACHMENTS; scopes without the old
      // entry get no restriction entry from this step.
      Boolean attachments = (Boolean) hubReg.get(scope, attachmentsAllowed);
      if (attachments != null) {
        // scope had a setting
        hubReg.put(scope, Entry.ATTACHMENT_TYPE_RESTRICTION, attachments ? Restriction.ANY_ATTACHMENT_TYPE : Restriction.NO_ATTACHMENTS);
        hubReg.delete(scope, attachmentsAllowed);
      }
    }
    // store the conversion marker
    mainReg.put(domain, "application", "hubPluginConversion25ToCurrent", "doConversion");
  }

  /**
   * Rewrites the five application-level messages in HTML form. The login, after-login and
   * lock-login messages go through encodeHTMLStringAndWhitespace, while the lock-page and
   * admin-info messages only get HTML line breaks. Only the application scope is touched, and
   * unset messages stay unset. Because the version number is stored after the chain, this runs
   * once per store as long as the chain completes.
   */
  private static void convert24To25(MitevikProperties iniFile, MainRegistry mainReg)
      throws ZXObjectStoreException, ZXRemoteException {
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 24 to 25.");
    HUBReg hubReg = new HUBReg(mainReg);
    String msg = (String) hubReg.get(Key.APPLICATION, Entry.LOCK_LOGIN_MESSAGE);
    if (msg != null) {
      hubReg.put(Key.APPLICATION, Entry.LOCK_LOGIN_MESSAGE, Util.encodeHTMLStringAndWhitespace(msg));
    }
    msg = (String) hubReg.get(Key.APPLICATION, Entry.LOCK_PAGE_MESSAGE);
    if (msg != null) {
      hubReg.put(Key.APPLICATION, Entry.LOCK_PAGE_MESSAGE, Util.createHTMLLinebreaks(msg, true));
    }
    msg = (String) hubReg.get(Key.APPLICATION, Entry.ADMIN_INFO_MESSAGE);
    if (msg != null) {
      hubReg.put(Key.APPLICATION, Entry.ADMIN_INFO_MESSAGE, Util.createHTMLLinebreaks(msg, true));
    }
    msg = (String) hubReg.get(Key.APPLICATION, Entry.LOGIN_PAGE_MESSAGE);
    if (msg != null) {
      hubReg.put(Key.APPLICATION, Entry.LOGIN_PAGE_MESSAGE, Util.encodeHTMLStringAndWhitespace(msg));
    }
    msg = (String) hubReg.get(Key.APPLICATION, Entry.AFTER_LOGIN_MESSAGE);
    if (msg != null) {
      hubReg.put(Key.APPLICATION, Entry.AFTER_LOGIN_MESSAGE, Util.encodeHTMLStringAndWhitespace(msg));
    }
  }

  /**
   * Runs the three version 24 steps on one HUBReg. All three pick out former compact scopes by the
   * userInterfaceMode entry written in convert8To9, and none of them rewrites that entry.
   */
  private static void convert23To24(MitevikProperties iniFile, MainRegistry mainReg)
      throws ZXObjectStoreException, ZXRemoteException, RemoteException {
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 23 to 24.");
    HUBReg hubReg = new HUBReg(mainReg);

    convertTrackingRestrictions(hubReg);

    prepareNewSettingsForV24(hubReg);

    convertCompactToStandardScope(hubReg);
  }

  /**
   * Replaces each scope's tracking restriction table, which maps a type to 1 when it is allowed,
   * with either a tracking preset or a set of allowed types, then removes every old table. The
   * application table is the fallback for types a scope table does not list; without an
   * application table, every type counts as allowed.
   */
  private static void convertTrackingRestrictions(HUBReg hubReg) throws ZXObjectStoreException, ZXRemoteException, RemoteException {
    Entry trackingRestrictions = Entry.make("tracking_restrictions");
    @SuppressWarnings("unchecked")
    Hashtable<TrackingType, Integer> trackingApp = (Hashtable<TrackingType, Integer>) hubReg.get(Key.APPLICATION, trackingRestrictions);
    // Building the all-allowed table here lets the scope loop use one fallback rule whether or not
    // the application had a table.
    if (trackingApp == null) {
      trackingApp = new Hashtable<>();
      for (TrackingType tt : TrackingType.values()) {
        trackingApp.put(tt, 1);
      }
    }
    AccountValidatorServer avs = AccountValidatorServer.getValidator();
    @SuppressWarnings("unchecked")
    Vector<Key> allScopes = avs.getScopeKeys();
    // Former compact scopes get the unique automatic preset whatever table they stored; other
    // scopes without a table get no new entry at all.
    for (Key aSope : allScopes) {
      if (isFormerCompactScope(hubReg, aSope)) {
        // former compact mode scopes should get just the unique tracking type
        hubReg.put(aSope, Entry.TRACKING_PRESET, TrackingPreset.UNIQUE_FULL_AUTOMATIC);
      }
      else {
        @SuppressWarnings("unchecked")
        Hashtable<TrackingType, Integer> trackingRepl = (Hashtable<TrackingType, Integer>) hubReg.get(aSope, trackingRestrictions);
        if (trackingRepl != null) {
          // A TreeSet keeps the chosen types in their natural order and without duplicates.
          TreeSet<TrackingType> filteredRepl = new TreeSet<>();
          for (TrackingType tt : TrackingType.values()) {
            // Example with only types A and B: application {A=1, B=0} and scope {B=1} take A from
            // the application and B from the scope, giving {A, B}. A scope {A=0} with the same
            // application gives an empty set and therefore NO_TRACKING.
            Integer trackingAllowed = trackingRepl.get(tt);
            if (trackingAllowed == null) {
              trackingAllowed = trackingApp.get(tt);
            }
            if (trackingAllowed != null && trackingAllowed == 1) {
              filteredRepl.add(tt);
            }
          }
          if (filteredRepl.isEmpty()) {
            hubReg.put(aSope, Entry.TRACKING_PRESET, TrackingPreset.NO_TRACKING);
          }
          else {
            // No preset is written in this branch; only the set of allowed types is stored.
            hubReg.put(aSope, Entry.INDIVIDUAL_TRACKING_TYPES, filteredRepl);
          }
        }
      }
      // and remove the old restrictions from the scope
      hubReg.delete(aSope, trackingRestrictions);
    }
    // and remove the old restrictions from the application scope
    hubReg.delete(Key.APPLICATION, trackingRestrictions);
  }

  /**
   * Gives former compact scopes the standard-mode defaults: a fixed rights mask, DKIM decisions
   * and action tracking off, a job ID prefix type of NONE unless one is set, and default
   * recipients restrictions. The userInterfaceModeDeterminedByLAK entry is deleted from every
   * scope, compact or not.
   */
  private static void convertCompactToStandardScope(HUBReg hubReg) throws ZXObjectStoreException, ZXRemoteException, RemoteException {
    // The rights are the bitwise OR of the listed flag values. Each listed right is granted and
    // every other right is off, replacing whatever the scope had.
    UserRightType newDefaultRights = new UserRightType(UserRightType.NONE.mValue | UserRightType.CREATE.mValue | UserRightType.PROFILES.mValue |
                                                       UserRightType.DROP_INS.mValue | UserRightType.ADMIN_DATASETS.mValue |
                                                       UserRightType.EDIT_SCOPE_WIDE_SETTINGS.mValue | UserRightType.DATA_PROTECTION_OFFICER.mValue);
    AccountValidatorServer avs = AccountValidatorServer.getValidator();
    @SuppressWarnings("unchecked")
    Vector<Key> allScopes = avs.getScopeKeys();
    for (Key aScope : allScopes) {
      if (isFormerCompactScope(hubReg, aScope)) {
        hubReg.put(aScope, Entry.USER_RIGHTS, newDefaultRights);
        hubReg.put(aScope, Entry.USER_MAY_DECIDE_ABOUT_DKIM_SIGNING, false);
        hubReg.put(aScope, Entry.ACTION_TRACKING_ENABLED, false);
        // An existing job ID prefix type is kept; only scopes without one get NONE.
        if (!hubReg.contains(aScope, Entry.JOB_ID_PREFIX_TYPE)) {
          hubReg.put(aScope, Entry.JOB_ID_PREFIX_TYPE, JobIDPrefixType.NONE);
        }
        // The map from Entry.createDefaultRecipientsRestrictions replaces any recipients
        // restrictions the scope had.
        hubReg.put(aScope, Entry.RECIPIENTS_TYPE_RESTRICTIONS, Entry.createDefaultRecipientsRestrictions());
      }
      hubReg.delete(aScope, Entry.make("userInterfaceModeDeterminedByLAK"));
    }
  }

  /**
   * Seeds the settings that are new in version 24. The application's CREATE_SUBSCRIBER_LIST value
   * is copied to CREATE_MULTI_LIST_DATASETS, and non-compact scopes copy their own value the same
   * way when they have one.
   */
  private static void prepareNewSettingsForV24(HUBReg hubReg) throws ZXObjectStoreException, ZXRemoteException, RemoteException {
    Boolean appVal = (Boolean) hubReg.get(Key.APPLICATION, Entry.CREATE_SUBSCRIBER_LIST);
    if (appVal != null) {
      hubReg.put(Key.APPLICATION, Entry.CREATE_MULTI_LIST_DATASETS, appVal);
    }
    // and set values for the new settings in the other scopes
    AccountValidatorServer avs = AccountValidatorServer.getValidator();
    @SuppressWarnings("unchecked")
    Vector<Key> allScopes = avs.getScopeKeys();
    for (Key aScope : allScopes) {
      // Former compact scopes get explicit values for every new permission, all off except drop-in
      // creation.
      if (isFormerCompactScope(hubReg, aScope)) {
        hubReg.put(aScope, Entry.AB_SPLIT_JOBS_ALLOWED, false);
        hubReg.put(aScope, Entry.AUTO_REPEAT_JOBS_ALLOWED, false);
        hubReg.put(aScope, Entry.CREATE_MULTI_LIST_DATASETS, false);
        hubReg.put(aScope, Entry.CREATE_TARGET_GROUPS_ALLOWED, false);
        hubReg.put(aScope, Entry.CREATE_TEMPLATES_ALLOWED, false);
        // creating drop-ins stays allowed for former compact scopes
        hubReg.put(aScope, Entry.CREATE_DROP_INS_ALLOWED, true);
        hubReg.put(aScope, Entry.CREATE_REPORTS_ALLOWED, false);
        hubReg.put(aScope, Entry.TRIGGERED_DELIVERY_ALLOWED, false);
        hubReg.put(aScope, Entry.ADVANCED_SCHEDULING_ALLOWED, false);
      }
      else {
        Boolean scopeVal = (Boolean) hubReg.get(aScope, Entry.CREATE_SUBSCRIBER_LIST);
        if (scopeVal != null) {
          hubReg.put(aScope, Entry.CREATE_MULTI_LIST_DATASETS, scopeVal);
        }
      }
    }
  }

  /**
   * True only when the scope's userInterfaceMode entry equals UserInterfaceMode.COMPACT; a scope
   * without the entry gives false.
   */
  private static boolean isFormerCompactScope(HUBReg hubReg, Key aScope) throws ZXObjectStoreException, ZXRemoteException {
    return hubReg.get(aScope, Entry.make("userInterfaceMode")) == UserInterfaceMode.COMPACT;
  }

  /**
   * Cleans recipients-type restriction maps of three retired types and fills gaps. If the
   * application has no map, a new one marks each type in PRIORITY_LIST_FOR_HUB_RESTRICTIONS as
   * AVAILABLE. The application map is then written back and serves as the fallback for user and
   * group maps.
   */
  private static void convert22To23(MitevikProperties iniFile, MainRegistry mainReg, String domain) throws ZXObjectStoreException {
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 22 to 23.");
    @SuppressWarnings("unchecked")
    Hashtable<RecipientsType, RecipientsRestriction> newRestrictions = (Hashtable<RecipientsType, RecipientsRestriction>) mainReg.get(domain, Key.APPLICATION.mName,
                                                                                                                                    Entry.RECIPIENTS_TYPE_RESTRICTIONS.mName);
    // Example: with no application map, every priority-list type becomes AVAILABLE, and user or
    // group maps later take their missing CSV, list and database types from it.
    if (newRestrictions == null) {
      newRestrictions = new Hashtable<>();
      for (RecipientsType rt : RecipientsType.PRIORITY_LIST_FOR_HUB_RESTRICTIONS) {
        newRestrictions.put(rt, RecipientsRestriction.AVAILABLE);
      }
    }
    else {
      // remove obsolete recipients types
      newRestrictions.remove(RecipientsType.TARGET_GROUP);
      newRestrictions.remove(RecipientsType.SIMPLE_HOSTED);
      newRestrictions.remove(RecipientsType.JOB_RESPONSE);
    }
    // update the maps with no restrictions and remove obsolete entries
    mainReg.put(domain, Key.APPLICATION.mName, Entry.RECIPIENTS_TYPE_RESTRICTIONS.mName, newRestrictions);
    // and the same for users and groups
    @SuppressWarnings("unchecked")
    Vector<String> subkeys = mainReg.getSubkeys(domain, Key.USER.mName);
    // User and group subkey names are passed to the registry as keys as they are, so both loops
    // share one helper.
    for (String key : subkeys) {
      convertRecipientsRestrictionsForKey(mainReg, domain, newRestrictions, key);
    }
    @SuppressWarnings("unchecked")
    Vector<String> groupKeys = mainReg.getSubkeys(domain, Key.GROUP.mName);
    for (String key : groupKeys) {
      convertRecipientsRestrictionsForKey(mainReg, domain, newRestrictions, key);
    }
  }

  /**
   * Changes only scopes that already have a map. It removes TARGET_GROUP, SIMPLE_HOSTED and
   * JOB_RESPONSE, and takes CSV, LISTSERV_LIST, LISTSERV_SELECT and LUI_DB from the application
   * map where the scope lacks them. A scope map {CSV=NOT_AVAILABLE, TARGET_GROUP=...} keeps its
   * CSV value, loses TARGET_GROUP and gains the other three from the application.
   */
  private static void convertRecipientsRestrictionsForKey(MainRegistry mainReg,
                                                          String domain,
                                                          Hashtable<RecipientsType, RecipientsRestriction> newRestrictions,
                                                          String key) throws ZXObjectStoreException {
    @SuppressWarnings("unchecked")
    Hashtable<RecipientsType, RecipientsRestriction> userMap = (Hashtable<RecipientsType, RecipientsRestriction>) mainReg.get(domain, key, Entry.RECIPIENTS_TYPE_RESTRICTIONS.mName);
    if (userMap != null) {
      userMap.remove(RecipientsType.TARGET_GROUP);
      userMap.remove(RecipientsType.SIMPLE_HOSTED);
      userMap.remove(RecipientsType.JOB_RESPONSE);
      if (!userMap.containsKey(RecipientsType.CSV)) {
        userMap.put(RecipientsType.CSV, newRestrictions.get(RecipientsType.CSV));
      }
      if (!userMap.containsKey(RecipientsType.LISTSERV_LIST)) {
        userMap.put(RecipientsType.LISTSERV_LIST, newRestrictions.get(RecipientsType.LISTSERV_LIST));
      }
      if (!userMap.containsKey(RecipientsType.LISTSERV_SELECT)) {
        userMap.put(RecipientsType.LISTSERV_SELECT, newRestrictions.get(RecipientsType.LISTSERV_SELECT));
      }
      if (!userMap.containsKey(RecipientsType.LUI_DB)) {
        userMap.put(RecipientsType.LUI_DB, newRestrictions.get(RecipientsType.LUI_DB));
      }
      mainReg.put(domain, key, Entry.RECIPIENTS_TYPE_RESTRICTIONS.mName, userMap);
    }
  }

  /**
   * Deletes both URL alias entries from the application scope and from every user and group scope
   * of the domain.
   */
  private static void convert21To22(MitevikProperties iniFile, MainRegistry mainReg, String domain) throws ZXObjectStoreException {
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 21 to 22.");
    // remove obsolete URL aliases
    mainReg.delete(domain, "application", "luiUrlAliases");
    mainReg.delete(domain, "application", "listUrlAliases");
    @SuppressWarnings("unchecked")
    Vector<String> subkeys = mainReg.getSubkeys(domain, Key.USER.mName);
    for (String key : subkeys) {
      mainReg.delete(domain, key, "luiUrlAliases");
      mainReg.delete(domain, key, "listUrlAliases");
    }
    @SuppressWarnings("unchecked")
    Vector<String> groupKeys = mainReg.getSubkeys(domain, Key.GROUP.mName);
    for (String key : groupKeys) {
      mainReg.delete(domain, key, "luiUrlAliases");
      mainReg.delete(domain, key, "listUrlAliases");
    }
  }

  /**
   * Same removal pattern as convert21To22, here for the app ID and app secret entries.
   */
  private static void convert20To21(MitevikProperties iniFile, MainRegistry mainReg, String domain) throws ZXObjectStoreException {
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 20 to 21.");
    // remove Facebook app entries
    mainReg.delete(domain, "application", "facebookAppID");
    mainReg.delete(domain, "application", "facebookAppSecret");
    @SuppressWarnings("unchecked")
    Vector<String> subkeys = mainReg.getSubkeys(domain, Key.USER.mName);
    for (String key : subkeys) {
      mainReg.delete(domain, key, "facebookAppID");
      mainReg.delete(domain, key, "facebookAppSecret");
    }
    @SuppressWarnings("unchecked")
    Vector<String> groupKeys = mainReg.getSubkeys(domain, Key.GROUP.mName);
    for (String key : groupKeys) {
      mainReg.delete(domain, key, "facebookAppID");
      mainReg.delete(domain, key, "facebookAppSecret");
    }
  }

  /**
   * Copies the old admin access URL entry into HUB_ACCESS_URL_ADMIN only when that entry is not
   * already set, so an existing value is not overwritten. The old entry is then deleted from the
   * application, user and group scopes either way.
   */
  private static void convert19To20(MitevikProperties iniFile, MainRegistry mainReg, String domain) throws ZXObjectStoreException, ZXRemoteException {
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 19 to 20.");
    // copy old value to new entry
    HUBReg hubReg = new HUBReg(mainReg);
    if (!hubReg.contains(Key.APPLICATION, Entry.HUB_ACCESS_URL_ADMIN) && mainReg.contains(domain, "application", "")) {
      hubReg.put(Key.APPLICATION, Entry.HUB_ACCESS_URL_ADMIN, mainReg.get(domain, "application", ""));
    }
    // remove old entries from registry
    mainReg.delete(domain, "application", "");
    @SuppressWarnings("unchecked")
    Vector<String> allUsers = mainReg.getSubkeys(domain, Key.USER.mName);
    for (String accID : allUsers) {
      mainReg.delete(domain, accID, "");
    }
    @SuppressWarnings("unchecked")
    Vector<String> allGroups = mainReg.getSubkeys(domain, Key.GROUP.mName);
    for (String groupID : allGroups) {
      mainReg.delete(domain, groupID, "");
    }
  }

  /**
   * Only user scopes are cleaned here; group scopes are not visited.
   */
  private static void convert18To19(MitevikProperties iniFile, MainRegistry mainReg, String domain) throws ZXObjectStoreException {
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 18 to 19.");
    // remove obsolete compactHasChangedPW entries
    @SuppressWarnings("unchecked")
    Vector<String> allAccountIDs = mainReg.getSubkeys(domain, Key.USER.mName);
    for (String key : allAccountIDs) {
      mainReg.delete(domain, key, "compactHasChangedPW");
    }
  }

  /**
   * Moves login-lock settings out of the plugin domain into the security key of the account
   * registry. Both old entries are deleted whenever present, but they are copied only as a pair
   * and only when the try count is not -1, which marks locking as off. Example: 5 tries and 10
   * minutes are copied; -1 tries, or a try count without a lock time, are dropped.
   */
  private static void convert17To18(MitevikProperties iniFile, MainRegistry mainReg, String domain) throws ZXObjectStoreException {
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 17 to 18.");
    // move login lock settings from plugin registry to account registry
    Integer noOfTries = (Integer) mainReg.get(domain, "application", "MaxNoOfUnsuccessfullLogins");
    if (noOfTries != null) {
      mainReg.delete(domain, "application", "MaxNoOfUnsuccessfullLogins");
    }
    Integer lockTime = (Integer) mainReg.get(domain, "application", "LoginLockTimeMinutes");
    if (lockTime != null) {
      mainReg.delete(domain, "application", "LoginLockTimeMinutes");
    }
    // store only if both settings exist and login locking is enabled
    if (noOfTries != null && lockTime != null && noOfTries != -1) {
      RegistryHub.getAccountRegistry().put("security", null, "MaxNoOfUnsuccessfullLogins", noOfTries);
      RegistryHub.getAccountRegistry().put("security", null, "LoginLockTimeMinutes", lockTime);
    }
  }

  /**
   * Applies the list-creation conversion to the application scope, then to each user and group
   * subkey that HUBReg lists.
   */
  private static void convert16To17(MitevikProperties iniFile, MainRegistry mainReg) throws ZXObjectStoreException, ZXRemoteException {
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 16 to 17.");
    HUBReg hubReg = new HUBReg(mainReg);
    convertSubscriberListCreationSettings(hubReg, Key.APPLICATION);
    @SuppressWarnings("unchecked")
    Vector<Key> allUsers = hubReg.getSubkeys(Key.USER);
    for (Key userKey : allUsers) {
      convertSubscriberListCreationSettings(hubReg, userKey);
    }
    @SuppressWarnings("unchecked")
    Vector<Key> allGroups = hubReg.getSubkeys(Key.GROUP);
    for (Key groupKey : allGroups) {
      convertSubscriberListCreationSettings(hubReg, groupKey);
    }
  }

  /**
   * Either old flag being true grants CREATE_SUBSCRIBER_LIST, and a true advanced flag also sets
   * SWITCH_SUBSCRIBER_LIST_TO_ADVANCED. Example: simple false and advanced true write both new
   * entries as true, while both false write nothing. Old flags are deleted only when they were
   * stored.
   */
  private static void convertSubscriberListCreationSettings(HUBReg hubReg, Key key) throws ZXObjectStoreException, ZXRemoteException {
    Entry listOption = Entry.make("createHRL");
    Entry advancedListOption = Entry.make("");
    Boolean simpleList = (Boolean) hubReg.get(key, listOption);
    Boolean advancedList = (Boolean) hubReg.get(key, advancedListOption);
    // convert allowed list type settings
    if (simpleList != null && simpleList || advancedList != null && advancedList) {
      hubReg.put(key, Entry.CREATE_SUBSCRIBER_LIST, true);
      if (advancedList != null && advancedList) {
        hubReg.put(key, Entry.SWITCH_SUBSCRIBER_LIST_TO_ADVANCED, true);
      }
    }
    // remove old setting from store
    if (simpleList != null) {
      hubReg.delete(key, listOption);
    }
    if (advancedList != null) {
      hubReg.delete(key, advancedListOption);
    }
  }

  /**
   * Removes one element from the stored database plugin list and writes the list back; a store
   * without the list is left alone. Vector.remove drops only the first equal element.
   */
  private static void convert15To16(MitevikProperties iniFile, MainRegistry mainReg) throws ZXObjectStoreException, ZXRemoteException {
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 15 to 16.");
    HUBReg hubReg = new HUBReg(mainReg);
    Entry key = Entry.make("databasePlugins");
    @SuppressWarnings("unchecked")
    Vector<String> listOfPlugins = (Vector<String>) hubReg.get(Key.APPLICATION, key);
    if (listOfPlugins != null) {
      listOfPlugins.remove("");
      hubReg.put(Key.APPLICATION, key, listOfPlugins);
    }
  }

  /**
   * Moves configurations from the Oracle 8i thin driver classes to their renamed successors and
   * grants every user scope the scope-wide settings right.
   */
  private static void convert14To15(MitevikProperties iniFile, MainRegistry mainReg, String domain) throws ZXObjectStoreException, ZXRemoteException {
    HUBReg hubReg = new HUBReg(mainReg);
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 14 to 15.");
    Entry key = Entry.make("databasePlugins");
    @SuppressWarnings("unchecked")
    Vector<String> listOfPlugins = (Vector<String>) hubReg.get(Key.APPLICATION, key);
    if (listOfPlugins != null) {
      // The renamed class takes the same index, so the list order is kept. Only the first match is
      // replaced, and the list is written back only when a match was found.
      for (int i = 0; i < listOfPlugins.size(); i++) {
        if (Oracle8iThinDriverPlugin.class.getName().equals(listOfPlugins.get(i))) {
          // replace configured db plugin with the renamed one
          listOfPlugins.remove(i);
          listOfPlugins.insertElementAt(OracleThinDriverPlugin.class.getName(), i);
          hubReg.put(Key.APPLICATION, key, listOfPlugins);
          break;
        }
      }
    }
    JDBCPluginParameters dbParams = (JDBCPluginParameters) hubReg.get(Key.APPLICATION, Entry.DATABASE_PARAMETERS);
    // The cast to Object lets the instanceof test compile whatever the relation between the
    // declared and tested types; a null value fails the test and is left alone.
    if ((Object) dbParams instanceof Oracle8iThinDriverParameters) {
      // replace stored parameters with the renamed and updated Oracle parameters object
      hubReg.put(Key.APPLICATION, Entry.DATABASE_PARAMETERS,
                 OracleThinDriverParameters.createFromOld((Oracle8iThinDriverParameters) (Object) dbParams));
    }
    // replace old-style thin parameters with the renamed ones
    Entry oldParams = Entry.make("previousDBParams");
    // previousDBParams gets the same replacement because convert25To26 later copies it into
    // DATABASE_PARAMETERS when internalPluginUsed is false.
    JDBCPluginParameters oldDbParams = (JDBCPluginParameters) hubReg.get(Key.APPLICATION, oldParams);
    if ((Object) oldDbParams instanceof Oracle8iThinDriverParameters) {
      hubReg.put(Key.APPLICATION, oldParams, OracleThinDriverParameters.createFromOld((Oracle8iThinDriverParameters) (Object) oldDbParams));
    }
    // convert allowed rights
    @SuppressWarnings("unchecked")
    Vector<String> allUsers = mainReg.getSubkeys(domain, Key.USER.mName);
    // Only user scopes with stored rights change. The bitwise OR keeps every existing right and
    // adds EDIT_SCOPE_WIDE_SETTINGS, so a scope that already had it ends with the same value.
    // Group scopes are not visited.
    for (String userNr : allUsers) {
      UserRightType rights = (UserRightType) mainReg.get(domain, userNr, Entry.USER_RIGHTS.mName);
      if (rights == null) {
        continue;
      }
      int newValue = rights.mValue | UserRightType.EDIT_SCOPE_WIDE_SETTINGS.mValue;
      mainReg.put(domain, userNr, Entry.USER_RIGHTS.mName, new UserRightType(newValue));
    }
  }

  /**
   * Removes the ODBC driver plugin at its first occurrence, writes the list back and returns; when
   * nothing matches, nothing is written.
   */
  private static void convert13To14(MitevikProperties iniFile, MainRegistry mainReg) throws ZXObjectStoreException, ZXRemoteException {
    HUBReg hubReg = new HUBReg(mainReg);
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 13 to 14.");
    Entry key = Entry.make("databasePlugins");
    @SuppressWarnings("unchecked")
    Vector<String> listOfPlugins = (Vector<String>) hubReg.get(Key.APPLICATION, key);
    if (listOfPlugins != null) {
      for (int i = 0; i < listOfPlugins.size(); i++) {
        if (ODBCDriverPlugin.class.getName().equals(listOfPlugins.get(i))) {
          // remove obsolete configured db plugin
          listOfPlugins.remove(i);
          hubReg.put(Key.APPLICATION, key, listOfPlugins);
          return;
        }
      }
    }
  }

  /**
   * Gives every social media sharing application and the forward-to-friend application a unique
   * id, writing each object back after initUniqueId. The lock on SOCIAL_MEDIA_APP_SYNC keeps this
   * loop from interleaving with other code that takes the same lock.
   */
  private static void convert12To13(MitevikProperties iniFile, MainRegistry mainReg) throws ZXObjectStoreException, ZXRemoteException {
    HUBReg hubReg = new HUBReg(mainReg);
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 12 to 13.");
    synchronized (SocialSharingSettingsForm.SOCIAL_MEDIA_APP_SYNC) {
      @SuppressWarnings("unchecked")
      Vector<Entry> apps = hubReg.getEntries(Key.SOCIAL_MEDIA_APPLICATION);
      for (Entry entry : apps) {
        SocialSharingBase app = (SocialSharingBase) hubReg.get(Key.SOCIAL_MEDIA_APPLICATION, entry);
        app.initUniqueId(hubReg);
        hubReg.put(Key.SOCIAL_MEDIA_APPLICATION, entry, app);
      }
      SocialSharingBase app = (SocialSharingBase) hubReg.get(Key.APPLICATION, Entry.FORWARD_TO_FRIEND_APPLICATION);
      app.initUniqueId(hubReg);
      hubReg.put(Key.APPLICATION, Entry.FORWARD_TO_FRIEND_APPLICATION, app);
    }
  }

  /**
   * Builds a SocialMediaSharingApplication from the separate entries of each numbered application
   * and stores it under the SOCIAL_MEDIA_APPLICATION key. It then combines the forward-to-friend
   * settings into one ForwardToFriend object.
   */
  private static void convert11To12(MitevikProperties iniFile, MainRegistry mainReg, String domain) throws ZXObjectStoreException {
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 11 to 12.");
    @SuppressWarnings("unchecked")
    Vector<String> appNrs = mainReg.getEntryNames(domain, "");
    for (String nr : appNrs) {
      SocialMediaApplicationType type = (SocialMediaApplicationType) mainReg.get(domain, "", nr);
      String label = (String) mainReg.get(domain, "", nr);
      String url = (String) mainReg.get(domain, "", nr);
      SocialSharingIcon icon = (SocialSharingIcon) mainReg.get(domain, "", nr);
      Boolean selected = mainReg.get(domain, "", nr, false);
      // The entry name becomes the numeric id, so a name that is not an int makes Integer.parseInt
      // throw NumberFormatException and stops the upgrade.
      SocialMediaSharingApplication smsa = new SocialMediaSharingApplication(Integer.parseInt(nr), type, label, url, icon, selected);
      mainReg.put(domain, Key.SOCIAL_MEDIA_APPLICATION.mName, nr, smsa);
    }
    // remove old values
    mainReg.delete(domain, "");
    mainReg.delete(domain, "");
    mainReg.delete(domain, "");
    mainReg.delete(domain, "");
    mainReg.delete(domain, "");

    // Old FTF entries (if existing) are saved in the new structure
    String name = mainReg.get(domain, "application", "forwardToFriendApplicationName", "Email");
    SocialSharingIcon icon = (SocialSharingIcon) mainReg.get(domain, "application", "forwardToFriendApplicationIcon");
    Boolean appEnabled = mainReg.get(domain, "application", "forwardToFriendEnabledByDefault", false);
    ForwardToFriend value = new ForwardToFriend(name, icon, appEnabled);
    mainReg.put(domain, "application", Entry.FORWARD_TO_FRIEND_APPLICATION.mName, value);

    // The three old forward-to-friend entries are removed only after the combined object has been
    // stored.
    mainReg.delete(domain, "application", "forwardToFriendApplicationName");
    mainReg.delete(domain, "application", "forwardToFriendApplicationIcon");
    mainReg.delete(domain, "application", "forwardToFriendEnabledByDefault");
  }

  /**
   * Converts integer recipients restrictions into RecipientsRestriction values for the application
   * scope, each user scope and each group scope. For example, {CSV=1, LUI_DB=0} becomes
   * {CSV=AVAILABLE, LUI_DB=NOT_AVAILABLE}. Scopes without a table are skipped, and only the types
   * present in a table appear in its converted map.
   */
  private static void convert10To11(MitevikProperties iniFile, MainRegistry mainReg, String domain) throws ZXObjectStoreException {
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 10 to 11.");
    // | Restriction type has changed from Integer to RecipientsRestriction
    // application settings
    Hashtable<RecipientsType, RecipientsRestriction> newRestrictions = new Hashtable<RecipientsType, RecipientsRestriction>();
    @SuppressWarnings("unchecked")
    Hashtable<RecipientsType, Integer> table = (Hashtable<RecipientsType, Integer>) mainReg.get(domain, "application",
                                                                                                Entry.RECIPIENTS_TYPE_RESTRICTIONS.mName);
    if (table != null) {
      // the old application settings are converted to the new type and 1 becomes AVAILABLE, any other value NOT_AVAILABLE
      for (RecipientsType rt : table.keySet()) {
        newRestrictions.put(rt, table.get(rt) == 1 ? RecipientsRestriction.AVAILABLE : RecipientsRestriction.NOT_AVAILABLE);
      }
      mainReg.put(domain, "application", Entry.RECIPIENTS_TYPE_RESTRICTIONS.mName, newRestrictions);
    }
    // user settings
    @SuppressWarnings("unchecked")
    Vector<String> allUserNrs = mainReg.getSubkeys(domain, Key.USER.mName);
    for (String nr : allUserNrs) {
      table = (Hashtable<RecipientsType, Integer>) mainReg.get(domain, nr, Entry.RECIPIENTS_TYPE_RESTRICTIONS.mName);
      if (table == null) {
        continue;
      }
      // One Hashtable instance is cleared and refilled for every scope before each put.
      newRestrictions.clear();
      for (RecipientsType rt : table.keySet()) {
        newRestrictions.put(rt, table.get(rt) == 1 ? RecipientsRestriction.AVAILABLE : RecipientsRestriction.NOT_AVAILABLE);
      }
      mainReg.put(domain, nr, Entry.RECIPIENTS_TYPE_RESTRICTIONS.mName, newRestrictions);
    }
    // group settings
    @SuppressWarnings("unchecked")
    Vector<String> allGroupNrs = mainReg.getSubkeys(domain, Key.GROUP.mName);
    for (String nr : allGroupNrs) {
      table = (Hashtable<RecipientsType, Integer>) mainReg.get(domain, nr, Entry.RECIPIENTS_TYPE_RESTRICTIONS.mName);
      if (table == null) {
        continue;
      }
      newRestrictions.clear();
      for (RecipientsType rt : table.keySet()) {
        newRestrictions.put(rt, table.get(rt) == 1 ? RecipientsRestriction.AVAILABLE : RecipientsRestriction.NOT_AVAILABLE);
      }
      mainReg.put(domain, nr, Entry.RECIPIENTS_TYPE_RESTRICTIONS.mName, newRestrictions);
    }
  }

  /**
   * The listener key is deleted in the LUI-Events domain, outside the plugin's own domain, while
   * EventInterval is removed from the plugin's application scope.
   */
  private static void convert9To10(MitevikProperties iniFile, MainRegistry mainReg, String domain) throws ZXObjectStoreException {
    // | The TrackingEventListener from LUI-Events is removed
    // | The interval configuration in application settings is removed
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 9 to 10.");
    mainReg.delete("LUI-Events", "TrackingEventListener");
    mainReg.delete(domain, "application", "EventInterval");
  }

  private static void convert8To9(MitevikProperties iniFile, MainRegistry mainReg, String domain) throws ZXObjectStoreException {
    // | The compact mode state is stored as user interface mode in the HUB Registry
    // | This obsoletes the old compactModeEnabled Entry
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 8 to 9.");
    // Accounts come from getAccountsInGroup(null) and groups from getGroups; each scope key is
    // built as a Key.USER or Key.GROUP subkey.
    AccountValidatorServer avs = AccountValidatorServer.getValidator();
    // user accounts
    String userKey;
    for (UserAccount userAcc : avs.getAccountsInGroup(null)) {
      userKey = Key.USER.subkey(userAcc.getmSeqNo()).mName;
      convertCompactModeEnabledFlagToUserInterfaceMode(mainReg, domain, userKey);
    }
    // user groups
    for (GroupInfoBase userCl : avs.getGroups()) {
      userKey = Key.GROUP.subkey(userCl.getUniqueGroupId()).mName;
      convertCompactModeEnabledFlagToUserInterfaceMode(mainReg, domain, userKey);
    }
  }

  /**
   * Maps the old flag: missing gives UNDEFINED, true gives COMPACT and false gives STANDARD. The
   * old flag is deleted afterwards in all three cases. For a store upgraded from 7, every scope
   * written by convert7To8 holds false and so becomes STANDARD.
   */
  private static void convertCompactModeEnabledFlagToUserInterfaceMode(MainRegistry mainReg, String domain, String userKey) throws ZXObjectStoreException {
    Boolean compactModeEnabled = (Boolean) mainReg.get(domain, userKey, "compactModeEnabled");
    if (compactModeEnabled == null) {
      mainReg.put(domain, userKey, "userInterfaceMode", UserInterfaceMode.UNDEFINED);
    }
    else if (compactModeEnabled) {
      mainReg.put(domain, userKey, "userInterfaceMode", UserInterfaceMode.COMPACT);
    }
    else {
      mainReg.put(domain, userKey, "userInterfaceMode", UserInterfaceMode.STANDARD);
    }
    mainReg.delete(domain, userKey, "compactModeEnabled");
  }

  /**
   * Writes false for every account and group the validator returns, which also creates the flag
   * where it did not exist yet.
   */
  private static void convert7To8(MitevikProperties iniFile, MainRegistry mainReg, String domain) throws ZXObjectStoreException {
    // | Compact mode is disabled for all accounts and groups
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 7 to 8.");
    AccountValidatorServer avs = AccountValidatorServer.getValidator();
    // user accounts
    String userKey;
    for (UserAccount userAcc : avs.getAccountsInGroup(null)) {
      userKey = Key.USER.subkey(userAcc.getmSeqNo()).mName;
      mainReg.put(domain, userKey, "compactModeEnabled", false);
    }
    // user groups
    for (GroupInfoBase userCl : avs.getGroups()) {
      userKey = Key.GROUP.subkey(userCl.getUniqueGroupId()).mName;
      mainReg.put(domain, userKey, "compactModeEnabled", false);
    }
  }

  private static void convert6To7(MainRegistry mainReg, String domain) throws ZXObjectStoreException {
    // | tracking host/port entries and host entries are combined into URLs
    Vector<String> allScopes = mainReg.getSubkeys(domain, Key.USER.mName);
    allScopes.addAll(mainReg.getSubkeys(domain, Key.GROUP.mName));
    // get global tracking settings
    String trackingHostIP = (String) mainReg.get(domain, "application", "tracking_host");
    String trackingPort = (String) mainReg.get(domain, "application", "tracking_http_port");
    // first convert application settings, as they are used as default value in scope data
    if (trackingHostIP != null) {
      mainReg.put(domain, "application", Entry.TRACKING_URL.mName,
                  "http://" + trackingHostIP + (trackingPort != null ? (":" + trackingPort) : ""));
    }
    // The application subscribers host is written as SUBSCRIBERS_URL into the user's group scope
    // when the user has a group, otherwise into the user's own scope. The scope loop below then
    // overwrites it wherever a scope has its own non-empty host.
    String subsPages = (String) mainReg.get(domain, "application", "subs_pages_host");
    if (subsPages != null) {
      User anyUser;
      for (Iterator<User> it = RegistryHub.getUserList().userIterator(); it.hasNext(); ) {
        anyUser = it.next();
        // Users of the same group write the same value to the same group key, so repeats only
        // rewrite it.
        if (anyUser.getmGroup() != null) {
          mainReg.put(domain, Key.GROUP.subkey(anyUser.getmGroup()).mName, Entry.SUBSCRIBERS_URL.mName, "http://" + subsPages);
        }
        else {
          mainReg.put(domain, Key.USER.subkey(anyUser.getmSeqNo()).mName, Entry.SUBSCRIBERS_URL.mName, "http://" + subsPages);
        }
      }
      mainReg.delete(domain, "application", "subs_pages_host");
    }
    // allScopes holds the user subkeys followed by the group subkeys, collected before anything
    // was written.
    for (String accNr : allScopes) {
      // get the values for the scope
      String hostIP = (String) mainReg.get(domain, accNr, "tracking_host");
      String portNr = (String) mainReg.get(domain, accNr, "tracking_http_port");
      // no need to change settings if no host/port value was present
      if (hostIP != null || portNr != null) {
        if (hostIP == null) {
          hostIP = trackingHostIP;
        }
        if (portNr == null) {
          portNr = trackingPort;
        }
        // Without a host from either the scope or the application, no URL can be built, so only
        // the old entries are removed.
        if (hostIP != null) {
          mainReg.put(domain, accNr, Entry.TRACKING_URL.mName, "http://" + hostIP + (portNr != null ? (":" + portNr) : ""));
        }
        // remove old properties
        mainReg.delete(domain, accNr, "tracking_host");
        mainReg.delete(domain, accNr, "tracking_http_port");
      }
      subsPages = (String) mainReg.get(domain, accNr, "subs_pages_host");
      // Empty values are neither converted nor deleted; only non-empty hosts become http URLs.
      if (subsPages != null && !subsPages.isEmpty()) {
        mainReg.put(domain, accNr, Entry.SUBSCRIBERS_URL.mName, "http://" + subsPages);
        mainReg.delete(domain, accNr, "subs_pages_host");
      }
      subsPages = (String) mainReg.get(domain, accNr, "required_login_host");
      if (subsPages != null && !subsPages.isEmpty()) {
        mainReg.put(domain, accNr, Entry.LUI_ACCESS_URL.mName,
                    "http://" + subsPages);
        mainReg.delete(domain, accNr, "required_login_host");
      }
    }
    // remove obsolete entries from global settings
    mainReg.delete(domain, "application", "tracking_host");
    mainReg.delete(domain, "application", "tracking_http_port");
    // store the conversion marker
    mainReg.put(domain, "application", "hubPluginConversion6ToCurrent", "doConversion");
  }

  /**
   * Copies the pool letter to the test-send entry in the application scope and in every user and
   * group scope that has one; the original entry stays.
   */
  private static void convert5To6(MitevikProperties iniFile, MainRegistry mainReg, String domain) throws ZXObjectStoreException {
    // | Listserv pool letter is copied to a separate entry for test sending
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 5 to 6.");
    // save value to new entry for test sending
    String poolLetterValue = (String) mainReg.get(domain, "application", Entry.LISTSERV_POOL_LETTER.mName);
    if (poolLetterValue != null) {
      mainReg.put(domain, "application", Entry.LISTSERV_POOL_LETTER_TEST_SEND.mName, poolLetterValue);
    }
    // and for user and user groups
    String usr;
    String accNr;
    @SuppressWarnings("unchecked")
    Vector<String> allUsers = mainReg.getSubkeys(domain, Key.USER.mName);
    for (int i = 0; i < allUsers.size(); i++) {
      accNr = allUsers.get(i);
      usr = (String) mainReg.get(domain, accNr, Entry.LISTSERV_POOL_LETTER.mName);
      if (usr != null) {
        mainReg.put(domain, accNr, Entry.LISTSERV_POOL_LETTER_TEST_SEND.mName, usr);
      }
    }
    @SuppressWarnings("unchecked")
    Vector<String> allGroups = mainReg.getSubkeys(domain, Key.GROUP.mName);
    for (int i = 0; i < allGroups.size(); i++) {
      accNr = allGroups.get(i);
      usr = (String) mainReg.get(domain, accNr, Entry.LISTSERV_POOL_LETTER.mName);
      if (usr != null) {
        mainReg.put(domain, accNr, Entry.LISTSERV_POOL_LETTER_TEST_SEND.mName, usr);
      }
    }
  }

  /**
   * Deletes LogLevel and makes the domain's OldBackupsToKeep match the value read outside the
   * domain: it is copied when present and deleted when not.
   */
  private static void convert4To5(MitevikProperties iniFile, MainRegistry mainReg, String domain) throws ZXObjectStoreException {
    // | Obsoleted log level
    RegistryHub.sLogger.log("Converting plugin data of " + iniFile.getIniString("DisplayName", "<unknown>") + " from 4 to 5.");
    mainReg.delete(domain, "application", "LogLevel");
    // | copy the global setting into the domain, or remove it there if there is no global value
    Integer globalSetting = (Integer) mainReg.get("", "application", "OldBackupsToKeep");
    if (globalSetting == null) {
      mainReg.delete(domain, "application", "OldBackupsToKeep");
    }
    else {
      mainReg.put(domain, "application", "OldBackupsToKeep", globalSetting);
    }
  }

  /**
   * Returns the registry files to overwrite in a backup, as encoded file names paired with
   * serialized content. REGULAR backups get null. MIGRATION backups get default database
   * parameters, the cached-scope list and a marker per migrated scope. Every other type gets
   * default database parameters plus a queue-disabled flag.
   */
  @Override
  public ZFileReplacement[] getHubRegFilesReplacedInBackup(BackupType backupType, Collection<CacheScope> scopesWithHubRegCache,
                                                           Collection<CacheScope> hubRegMigratedScopeList) {
    // check whether we actually have to override something
    if (backupType == BackupMaster.BackupType.REGULAR) {
      return null;
    }
    // create the default database parameters
    ByteArrayOutputStream bytesArray = new ByteArrayOutputStream();
    // The serialized default parameters are built once and used by both the migration branch and
    // the other non-regular branch.
    try {
      // prepare a MySQL Connector/J parameters object with default values
      JDBCPluginParameters params = (new MySQLConnectorJDriverParameters()).systemDefaultInternalSettings();
      ObjectOutputStream oos = new ObjectOutputStream(bytesArray);
      oos.writeObject(params);
      oos.close();
    }
    catch (IOException e1) {
      // this should never happen with a small byte array, but re-throw anyway
      throw new Error(e1);
    }
    byte[] defaultDbParamBytes = bytesArray.toByteArray();

    // get the domain used by HUB Registry for the instance
    MitevikProperties iniFile = new MitevikProperties(RegistryHub.getHome() + File.separator + "plugin" + File.separator + "LUI19.properties");
    // The registry domain is read from LUI19.properties in the plugin folder under the hub home,
    // because this method receives no plugin definition.
    String domain = iniFile.getIniString("RegistryDomain", null);
    // Migration backups also serialize the scopesWithHubRegCache collection into the
    // MIGRATED_SCOPES entry and write a marker for each migrated scope.
    if (backupType == BackupType.MIGRATION) {
      ObjectOutputStream oos;

      bytesArray = new ByteArrayOutputStream();
      try {
        // save scope list of scopes with HUB Registry cache
        oos = new ObjectOutputStream(bytesArray);
        oos.writeObject(scopesWithHubRegCache);
        oos.close();
      }
      catch (IOException e1) {
        // this should never happen with a small byte array, but re-throw anyway
        throw new Error(e1);
      }
      byte[] scopeListBytes = bytesArray.toByteArray();

      // Each file name comes from FileObjectStore.encodeKeyToFilename applied to the domain
      // followed by the entry's string form.
      Vector<ZFileReplacement> replacements = new Vector<>();
      // replace database parameters with default parameters and store the scope list
      replacements.add(new ZFileReplacement(FileObjectStore.encodeKeyToFilename(domain + "" +
                                                                                Entry.DATABASE_PARAMETERS) + "", defaultDbParamBytes));
      replacements.add(new ZFileReplacement(FileObjectStore.encodeKeyToFilename(domain + "" +
                                                                                Entry.MIGRATED_SCOPES) + "", scopeListBytes));

      // for all migrated scopes, replace the value with "true"
      for (CacheScope migratedScope : hubRegMigratedScopeList) {
        // Each migrated scope gets its own serialized copy of the string true, written as a String
        // object rather than a Boolean.
        bytesArray = new ByteArrayOutputStream();
        try {
          oos = new ObjectOutputStream(bytesArray);
          // write true to indicate that stores have been migrated
          oos.writeObject(Boolean.TRUE.toString());
          oos.close();
        }
        catch (IOException e1) {
          // this should never happen with a small byte array, but re-throw anyway
          throw new Error(e1);
        }
        byte[] defaultValueBytes = bytesArray.toByteArray();
        replacements.add(new ZFileReplacement(FileObjectStore.encodeKeyToFilename(domain + "" +
                                                                                  migratedScope.getHubRegKey()) + "", defaultValueBytes));
      }
      return replacements.toArray(i -> new ZFileReplacement[i]);
    }

    // disable queues after restore
    ByteArrayOutputStream bytesQueue = new ByteArrayOutputStream();
    // For backups that are neither REGULAR nor MIGRATION, the queue-disabled entry is replaced
    // with a serialized Boolean.TRUE alongside the default database parameters.
    try {
      ObjectOutputStream oos = new ObjectOutputStream(bytesQueue);
      // write a true boolean to trigger the disabled flag
      oos.writeObject(Boolean.TRUE);
      oos.close();
    }
    catch (IOException e1) {
      // this should never happen with a small byte array, but re-throw anyway
      throw new Error(e1);
    }
    byte[] disableQueuesBytes = bytesQueue.toByteArray();

    return new ZFileReplacement[] { new ZFileReplacement(FileObjectStore.encodeKeyToFilename(domain + "" +
                                                                                             Entry.QUEUE_DISABLED) + "", disableQueuesBytes),
        // replace database parameters with default parameters
        new ZFileReplacement(FileObjectStore.encodeKeyToFilename(domain + "" +
                                                                 Entry.DATABASE_PARAMETERS) + "", defaultDbParamBytes) };
  }

  /**
   * For backups that are not REGULAR, names the files in the hub home's hubreg folder that
   * InstanceSettingsCleanupFilter selects as this instance's own settings; REGULAR backups get
   * null. File.list returns null when the folder is missing or cannot be read.
   */
  @Override
  public String[] getHubRegFilesExcludedFromBackup(BackupType backupType) {
    // check whether we actually have to override something
    if (backupType == BackupMaster.BackupType.REGULAR) {
      return null;
    }

    // get the domain used by HUB Registry for the instance
    MitevikProperties iniFile = new MitevikProperties(RegistryHub.getHome() + File.separator + "plugin" + File.separator + "LUI19.properties");
    String domain = iniFile.getIniString("RegistryDomain", null);
    // list instance-specific settings files in the hubreg folder
    File scopeFolder = new File(RegistryHub.getHome(), "hubreg");
    return scopeFolder.list(new InstanceSettingsCleanupFilter(domain));
  }

  /**
   * A null user gives null; otherwise the LISTSERV_HOST value comes from the user's group or
   * account scope, with the application as fallback.
   */
  public static String getListservHost(User user, HUBReg hubReg) throws ZXObjectStoreException, ZXRemoteException {
    if (user == null) {
      return null;
    }
    return (String) getRegistryValueForUser(user, hubReg, Entry.LISTSERV_HOST);
  }

  /**
   * Users with a group read the group scope, using a GroupInfo built from the user's group fields;
   * other users read their account scope. Either way a null result falls back to the application
   * value, so null means no scope on the path has the entry.
   */
  public static Object getRegistryValueForUser(User user, HUBReg hubReg, Entry entry) throws ZXObjectStoreException, ZXRemoteException {
    String groupID = user.getmGroup();
    // A null group id is how a user without a group is told apart.
    if (groupID == null) {
      return getRegistryValueForAccount(user.getmSeqNo(), hubReg, entry);
    }
    GroupInfo groupInfo = new GroupInfo(groupID, user.getmGroupName(), user.getmOrganizationName(), user.getmNotificationAddresses());
    return getRegistryValueForGroup(groupInfo, hubReg, entry);
  }

  /**
   * Looks up the account's user subkey and falls back to the application scope on null; for
   * example, an account with no LISTSERV_HOST entry gets the application's host.
   */
  public static Object getRegistryValueForAccount(int accountNumber, HUBReg hubReg, Entry entry) throws ZXObjectStoreException, ZXRemoteException {
    Object result = hubReg.get(Key.USER.subkey(Integer.valueOf(accountNumber)), entry);
    if (result == null) {
      result = hubReg.get(Key.APPLICATION, entry);
    }
    return result;
  }

  /**
   * Same fallback as the account lookup, keyed by the group's unique id.
   */
  public static Object getRegistryValueForGroup(GroupInfoBase group, HUBReg hubReg, Entry entry) throws ZXObjectStoreException, ZXRemoteException {
    Object result = hubReg.get(Key.GROUP.subkey(group.getUniqueGroupId()), entry);
    if (result == null) {
      result = hubReg.get(Key.APPLICATION, entry);
    }
    return result;
  }

  // selects instance-specific configuration files of the domain
  private static class InstanceSettingsCleanupFilter
      implements FilenameFilter {
    /**
     * Domain prefix that every accepted file name must start with.
     */
    private final String mDomain;

    InstanceSettingsCleanupFilter(String domain) {
      mDomain = domain;
    }

    @Override
    public boolean accept(File dir, String name) {
      // Accepts a name only if it starts with the domain and ends with one of the listed suffixes.
      // The suffixes are entry string forms such as the backup folder, host, URL and database
      // parameter entries. Files of other domains, and other settings of this domain, are not
      // selected.
      return name.startsWith(mDomain) && (name.endsWith(Entry.BACKUP_FOLDER + "") || name.endsWith(Entry.JOB_ARCHIVE_FOLDER + "") ||
                                          name.endsWith(Entry.INSTANCE_ID + "") || name.endsWith(Entry.LISTSERV_HOST + "") ||
                                          name.endsWith(Entry.USE_EXTERNAL_LISTSERV_HOST + "") || name.endsWith(Entry.EXTERNAL_LISTSERV_HOST + "") ||
                                          name.endsWith(Entry.BOUNCE_CONNECTION_TYPE + "") || name.endsWith(Entry.BOUNCE_HOST + "") ||
                                          name.endsWith(Entry.USE_EXTERNAL_BOUNCE_HOST + "") || name.endsWith(Entry.EXTERNAL_BOUNCE_HOST + "") ||
                                          name.endsWith(Entry.NEW_DATABASE_PARAMETERS + "") || name.endsWith(Entry.LUI_ACCESS_URL + "") ||
                                          name.endsWith(Entry.TRACKING_URL + "") || name.endsWith(Entry.SUBSCRIBERS_URL + "") ||
                                          name.endsWith(Entry.LUI_ACCESS_URL_ADMIN + "") || name.endsWith(Entry.HUB_ACCESS_URL_ADMIN + "") ||
                                          name.endsWith(FileObjectStore.encodeKeyToFilename("") + ""));
    }
  }
}
