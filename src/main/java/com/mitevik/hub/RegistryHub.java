package com.mitevik.hub;

import com.mitevik.hub.adminui.DeleteGroupAction;
import com.mitevik.hub.adminui.DeleteUserDetails;
import com.mitevik.hub.adminui.GroupInfo;
import com.mitevik.hub.adminui.IdentityList;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.hub.adminui.res.HUBAdminUIResources;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.acme.AcmeClientImpl;
import com.mitevik.lib.acme.AcmeClientType;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.backup.BackupMasterImpl;
import com.mitevik.lib.backup.BackupRestorer;
import com.mitevik.lib.backup.BackupSchedule;
import com.mitevik.lib.io.RemoteRegistry;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.DailyFileHandler;
import com.mitevik.lib.logging.EMailNotifyLogger;
import com.mitevik.lib.logging.SOutConsoleHandler;
import com.mitevik.lib.logging.SimpleFormatter;
import com.mitevik.lib.logging.ThreadDumpServer;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.servlet.HttpToHttpsRedirectFilter;
import com.mitevik.lib.servlet.MainStarterServlet;
import com.mitevik.lib.servlet.UserAndGroupLoginAttemptManager;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.model.HUBPluginCallbackForLUI;
import com.mitevik.lui.model.it019.CacheScope;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.util.Collection;
import java.util.Iterator;
import java.util.Locale;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.logging.Level;

import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;
import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;

/**
 * This class implements HUB initialization.
 */
public class RegistryHub implements ServletContextListener, MainStarterServlet.ContextStopHandler {
	/**
	 * Component name
	 */
	public static final String COMPONENT_NAME = "HUB";

	public static final String INI_FILE_NAME = "hub.ini";

	/**
	 * The name of the forward to the error confirmation page.
	 */
	public static final String ERROR_CONFIRM_FORWARD = "errorConfirmForward";

	/**
	 * Parameter name of the URL to use as "ok" button target or as "ok" button label on the error confirmation page.
	 */
	public static final String ERROR_CONFIRM_URL = "errorConfirmURL";
	/**
	 * Parameter name of the message key to use for the error message on the error confirmation page.
	 */
	public static final String ERROR_MESSAGE_KEY = "errorMessageKey";
	/**
	 * Parameter name of the prefix for the message keys for the header and the footer of the error confirmation page.
	 */
	public static final String ERROR_HEADER_FOOTER_KEY_PREFIX = "errorHeaderFooterKeyPrefix";

	/**
	 * The name of the account validator in the main registry.
	 */
	public static final String ACCOUNT_VALIDATOR_NAME = "hub.reg";

	/**
	 * The name of the main registry in the main registry.
	 */
	public static final String MAIN_REGISTRY_NAME = "hub.reg.main";

	/**
	 * The name of the account registry in the main registry.
	 */
	public static final String ACCOUNT_REGISTRY_NAME = "hub.reg.accounts";

	/**
	 * The name of the Acme master in the main registry.
	 */
	public static final String ACME_MASTER_NAME = "hub.reg.acme.master";

	/**
	 * The name of the identity root in the account registry.
	 */
	public static final String IDENTITY_ROOT = "identity";
	/**
	 * Registry key for the identity name that is the root object for one set of identities in the account registry.
	 */
	public static final String REG_ENTRY_IDENTITY_NAME = "identity_name";
	/**
	 * The registry key for the identity account list. The list holds entries of identity account strings with sequence numbers in brackets.
	 */
	public static final String REG_ENTRY_IDENTITY_ACCOUNT_LIST = "identity_account_list";
	/**
	 * Registry entry for the next identity sequence number.
	 */
	public static final String REG_ENTRY_NEXT_IDENTITY_SEQ_NO = "next_identity_seq_no";

	/**
	 * Registry root for current Maestro 6 to 8 (group by group) migration state
	 */
	public static final String GROUP_MIGRATION_ROOT = "migration.group";

	/**
	 * Registry root for current Maestro 6 to 8 (user by user) migration state
	 */
	public static final String SINGLE_USER_MIGRATION_ROOT = "migration.single";

	/**
	 * Registry key for migration state. Value can be on of com.mitevik.lui.model.GroupMigrationState.State
	 */
	public static final String REG_ENTRY_MIGRATION_STATE = "migrationState";

	/**
	 *The HUB registry folder name.
	 */
	public static final String HUB_REG_FOLDER = "hubreg";

	/**
	 *The account registry folder name.
	 */
	public static final String ACCOUNT_REG_FOLDER = "accountreg";

	public static final String REGISTRY_DOMAIN = "HUB";

	/**
	 * Factory provider for secure sockets layer (SSL)
	 */
	private static SSLFactoryProvider sSSLFactoryProvider;
	
	/**
	 * For use by other classes
	 */
	protected static UserList sUserList;
	
	protected static IdentityList sIdentityList;

	private static UserAndGroupLoginAttemptManager sUserAndGroupLoginAttemptManager;

	/**
	 * The home folder of the HUB.
	 */
	private static File sHome;

	/**
	 * The HUB logger.
	 */
	public static HUBLogger sLogger;

	/**
	 * The HUB ini.
	 */
	public static HUBIni sIniValues;

	/**
	 * The host name of the machine the HUB is running on
	 */
	private static String sCanonicalHostName;

	/**
	 * The folder for log files
	 */
	private static final String LOG_FOLDER = "logs";

	/**
	 * The backup master
	 */
	private static BackupMasterImpl sBackupMaster;

	/**
	 * The backup master's name in the main registry.
	 */
	public static final String BACKUP_MASTER_NAME = "BackupMaster";

	/**
	 * Gatekeeper
	 */
	public static final Gatekeeper GATEKEEPER = new Gatekeeper();
	
	/**
	 * The main registry
	 */
	private static MainRegistry sMainRegistry;

	/**
	 * The account registry
	 */
	protected static BackupAwareFileObjectStoreRegistry sAccountRegistry;
	
	/**
	 * The HUB backup slave.
	 */
	private static HubBackupSlave sBackupSlave;

	/**
	 * ACME protocol master server
	 */
	private static AcmeMasterImpl sAcmeMaster;

	/**
	 * The servlet context
	 */
	private static volatile ServletContext sServletContext;

	private static boolean sIsRunning;

	/**
	 * Statistics for resource usage (memory, threads, sessions, etc.)
	 */
	private static HUBSystemStatisticsProviderImpl sSystemStatisticsProviderImpl;

	/**
	 * Start and stop each have their own flag under this lock, so that each runs at most once.
	 */
	private static final Object CONTEXT_SYNC = new Object();
	private static boolean sIsContextInitialized;
	private static boolean sIsContextDestroyed;

	/*
	 * Static initialize HUB
	 */
	public static void main(String[] args) {
		// Only the first call runs startup, and later calls return at once. The flag is set before
		// any work, so calling main again does not retry a startup that failed.
		synchronized (CONTEXT_SYNC) {
			if (sIsContextInitialized) {
				return;
			}
			sIsContextInitialized = true;
		}
		// The registration runs only when assertions are enabled, because the call sits inside the
		// assert. With assertions off, the gatekeeper is never registered with GatekeeperChecker.
		assert GatekeeperChecker.registerGatekeeper(GATEKEEPER);

		// Polls every 10 ms until contextInitialized has stored the servlet context, which
		// initLogging needs to locate the JAR folders. An interrupt ends the wait and startup.
		while (sServletContext == null) {
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				return;
			}

		}
		// Sets the default locale for the whole JVM, not just for the HUB.
		Locale.setDefault(Locale.US);
		try (Gatekeeper gk = GATEKEEPER.enter()) {
			InetAddress inetAddr = InetAddress.getLocalHost();
			sCanonicalHostName = inetAddr.getCanonicalHostName();

			// Prepare logging
			sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
			sLogger.addHandler(new SOutConsoleHandler(new SimpleFormatter(), "HUB", SOutConsoleHandler.AnsiColors.GREEN));
			// Logs everything while starting, and is lowered to Defaults.LOG_LEVEL once the
			// registries and services exist.
			sLogger.setLevel(Level.FINEST);

			// Read ini file
			String homePath = System.getProperty("mitevik.hub.home", System.getProperty("user.dir"));
			File iniFile = new File(homePath, INI_FILE_NAME);
			// The restore runs before the ini file is read, so that a hub.ini restored from the
			// backup is the one loaded. When br is null, both the restore and the migration
			// cleanup further down are skipped.
			BackupRestorer br = BackupRestorer.initBackupRestorer(COMPONENT_NAME, "11.0-19", new File(homePath));
			if (br != null) {
				br.addFile("hub.ini", homePath);
				br.addFolder(ACCOUNT_REG_FOLDER, homePath);
				br.addFolder(HUB_REG_FOLDER, homePath);
				br.skipFile("readme.txt");
				br.restore(iniFile, sLogger);
			}
			sLogger.log("Loading INI file " + iniFile);
			// sIniValues and sHome must both be set before getLogFolder is called, since it reads
			// the LOG_FOLDER entry and falls back to sHome.
			sIniValues = new HUBIni(iniFile);

			sHome = new File(homePath);

			initLogging(getLogFolder());
			if (br != null) {
				sLogger.log("Backup restored from file " + br.getZipFileName() + ". Restore Result:\r\n\r\n" + br.getLog());
			}
			sLogger.log(COMPONENT_NAME + ": Starting up on: " + inetAddr.getHostName() + " (Name), " + sCanonicalHostName + " (FQDN), " + inetAddr.getHostAddress() + " (IP)");

			// ssl.ini is looked up in the commands folder beside the home folder. Without it,
			// sSSLFactoryProvider stays null and every RMI object created below gets a null
			// provider.
			File sslIniFile = new File(homePath + File.separator + "../commands/ssl.ini");
			if (sslIniFile.exists()) {
				sLogger.log(COMPONENT_NAME + ": Initializing Secure Sockets Layer (SSL) for component communication");
				sSSLFactoryProvider = SSLFactoryProvider.createSSLFactoryProvider(sslIniFile.getAbsolutePath(), RegistryHub.getHostName());
			}
			String errorMsg = HttpToHttpsRedirectFilter.getLogMessage("/hub");
			if(errorMsg!=null) {
				sLogger.log(COMPONENT_NAME + ": " + errorMsg);
			}

			// The main registry goes before the account registry
			File mrFolder = new File(sHome, HUB_REG_FOLDER); // main reg

			if (!mrFolder.exists()) {
				if (!mrFolder.mkdirs()) {
					throw new Exception("Can not create folder for main registry.");
				}
			}
			else {
				if (!mrFolder.isDirectory()) {
					throw new Exception("FATAL ERROR: Folder for main registry is no directory.");
				}
			}

			// Prepare main registry
			int rmiPort = determineHubRMIPort();
			sLogger.log("Preparing main registry in folder " + mrFolder.getAbsolutePath());
			// The main registry must exist before the e-mail notification setup below, which reads
			// its settings from it.
			sMainRegistry = new MainRegistry(rmiPort, mrFolder.getAbsolutePath(), sSSLFactoryProvider);

			// Prepare thread dump server
			String password = sIniValues.getIniString(HUBIni.Entry.REMOTE_ADMIN_PASSWORD, null);
			if (password != null) {
				ThreadDumpServer.init(password, rmiPort, sSSLFactoryProvider);
			}

			initEMailNotify(getMainRegistry(), COMPONENT_NAME, sLogger);
			startupNotificationEMail("Administration Hub", getMainRegistry(), COMPONENT_NAME, sLogger);

			// Prepare account registry
			File arFolder = new File(sHome, ACCOUNT_REG_FOLDER); // account reg
			// Both folder names are constants, so this check only trips if one of them is changed
			// to match the other.
			if (mrFolder.equals(arFolder)) {
				throw new Exception("Main registry folder and account registry folder may not be the same.");
			}
			
			if (!arFolder.exists()) {
				if (!arFolder.mkdirs()) {
					throw new Exception("FATAL ERROR: Can not create folder for account registry.");
				}
			}
			else {
				if (!arFolder.isDirectory()) {
					throw new Exception("FATAL ERROR: Folder for account registry is no directory.");
				}
			}
			sLogger.log("Preparing account registry in folder " + arFolder.getAbsolutePath());
			sAccountRegistry = new BackupAwareFileObjectStoreRegistry(ACCOUNT_REGISTRY_NAME, arFolder.getAbsolutePath(), false, new GatekeeperChecker(sLogger));

			// Prepare user list
			sUserList = new UserList();
			sIdentityList = IdentityList.getInstance();

			// Prepare account validator
			sLogger.log("Enabling remote account validation via RMI port " + rmiPort);
			AccountValidatorServer.createValidator(ACCOUNT_VALIDATOR_NAME, rmiPort);
			AccountValidatorServer av = AccountValidatorServer.getValidator();
			sUserAndGroupLoginAttemptManager = new UserAndGroupLoginAttemptManager(av);

			// Prepare system statistics collector
			sLogger.log("Enabling remote system info collection via RMI port " + rmiPort);
			sSystemStatisticsProviderImpl = HUBSystemStatisticsProviderImpl.createCollector(rmiPort);

			// Set log level to the default
			sLogger.setLevel(Defaults.LOG_LEVEL);
			sLogger.log(COMPONENT_NAME + ": Log level changed to: " + sLogger.getLevel());

			// Prepare ACME master server
			createAcmeMasterAndClient(rmiPort);

			// Call plugin initializers
			initPlugins();
			
			// Set HUB available for registry requests from other hosts.
			sLogger.log("Enabling access to account registry");
			// Both registries are exported only after the plugins are initialized, so remote
			// components cannot reach them earlier.
			sAccountRegistry.export();

			// Export main registry so the HUB can respond to its own requests via RMI.
			sLogger.log("Enabling remote access to main registry at RMI port " + rmiPort);
			sMainRegistry.export();

			// Defaults to midnight when the main registry has no BackupTime entry.
			String backupTime = (String) sMainRegistry.get(COMPONENT_NAME, "application", "BackupTime");

			if(backupTime == null) {
				backupTime = "00:00";
			}

			// Prepare backup master
			sBackupMaster = BackupMasterImpl.createBackupMaster(BACKUP_MASTER_NAME, 
					rmiPort, 
					MAIN_REGISTRY_NAME, 
					new BackupSchedule(backupTime, 900000L, 3, 2700000L), 
					3, 
					getLogFolder().getAbsolutePath(), 
					sSSLFactoryProvider,
					sLogger,
					GATEKEEPER);
			// Each of these values is null when the entry is missing from the main registry.
			sBackupMaster.setAfterSuccessCommand((String) sMainRegistry.get(COMPONENT_NAME, "application", "BackupSuccessCmd"));
			sBackupMaster.setAfterErrorCommand((String) sMainRegistry.get(COMPONENT_NAME, "application", "BackupErrorCmd"));
			sBackupMaster.setAfterWorkFolder((String) sMainRegistry.get(COMPONENT_NAME, "application", "BackupAfterWork"));

			String bf = (String) sMainRegistry.get(COMPONENT_NAME, "application", "BackupBaseFolder");
			if (bf == null) {
				bf = "backup";
			}
			// A relative backup folder is resolved against the HUB home, not the working
			// directory. With the default "backup" and home /opt/hub this gives /opt/hub/backup,
			// while an absolute value is used as it is.
			File bfFile = new File(bf);
			String bfPath;
			if (bfFile.isAbsolute()) {
				bfPath = bfFile.getAbsolutePath();
			}
			else {
				bfPath = sHome.getAbsolutePath() + File.separator + bf;
			}
			sLogger.log("Folder for backups is: " + bfPath);
			sBackupSlave = new HubBackupSlave(bfPath, getOldBackupsToKeep(sMainRegistry, COMPONENT_NAME));

			String afterBackupRmiFailAction = sIniValues.getIniString(HUBIni.Entry.AFTER_BACKUP_RMI_FAIL_ACTION, null);

			if (afterBackupRmiFailAction != null) {
				// The listener is installed only when the ini sets AFTER_BACKUP_RMI_FAIL_ACTION.
				// It runs the command only when the backup slave lost the backup master during the
				// last backup.
				sBackupMaster.setBackupEventListener(backupEvent -> {
					if (sBackupSlave.ismBackupMasterLostDuringLastBackup()) {
						String wcmd = afterBackupRmiFailAction;
						if (Util.isOSWindows()) {
							// On Windows the command is run through cmd /c so that shell commands
							// and batch files work. Runtime.exec splits the string at whitespace
							// and returns without waiting for the process, and a failure to start
							// it is only logged.
							wcmd = "cmd /c " + wcmd;
						}
						sLogger.log("Running AfterBackupRMIFailAction: " + wcmd);
						try {
							Runtime.getRuntime().exec(wcmd);
						}
						catch (IOException e) {
							sLogger.log("Error running AfterBackupRMIFailAction: " + Util.getStackTrace(e));
						}
					}
				});
			}
			MainStarterServlet.logFailedConnectors(sLogger);
			// This runs only when br was not null. If the LUI domain lists migrated scopes, it
			// deletes every group, and every user without a group, whose scope is not in that
			// list, so only the migrated accounts remain.
			if (br != null) {
				String migratedScopesDomain = SessionAwarePluginServlet.getPluginProperties("LUI").getIniString("RegistryDomain", "");
				Vector<CacheScope> migratedScopes = (Vector<CacheScope>) sMainRegistry.get(migratedScopesDomain, HUBReg.Key.APPLICATION.mName, HUBReg.Entry.MIGRATED_SCOPES.mName, null);
				if (migratedScopes != null) {
					sLogger.log("Found migrated scopes. Before cleaning up all other groups, wait for LUI component to be up and running...");
					// Blocks startup until LUI is available, and sIsRunning stays false meanwhile.
					AccountValidatorServer.getValidator().waitForLUI();
					try (Gatekeeper gk1 = GATEKEEPER.enter()) {
						sLogger.log("LUI is up and running. Now deleting ALL groups/users that are not listed as being migrated from another Maestro instance. This initiates background activity, so please be patient!");
						Iterator userIterator = sUserList.userIterator(true);
						while (userIterator.hasNext()) {
							User u = (User) userIterator.next();
							// Users that belong to a group are skipped here and are handled with
							// their group in the loop below.
							if (u.getmGroup() == null) {
								if (!migratedScopes.contains(new CacheScope(u.getmSeqNo()))) {
									sUserList.deleteUser(u.getmSeqNo(), DeleteUserDetails.SINGLE_USER__DELETE_DATA, false, null);
								}
								else {
									sLogger.log(u, "User is being restored from migrated backup created on another Maestro instance, not deleted.");
								}
							}
						}
						Iterator groupIterator = sUserList.groupIterator(true);
						while (groupIterator.hasNext()) {
							GroupInfo gi = (GroupInfo) groupIterator.next();
							if (!migratedScopes.contains(new CacheScope(gi.getUniqueGroupId()))) {
								DeleteGroupAction.deleteGroup(gi, true, false, null);
							}
							else {
								sLogger.log(gi, "Group is being restored from migrated backup created on another Maestro instance, no user accounts deleted.");
							}
						}
					}

				}
			}

			// Reached only when every step above succeeded, so after any exception isRunning stays
			// false.
			sIsRunning = true;
			sLogger.log("Administration Hub 11.0-19 is now up and running");
			sLogger.log(COMPONENT_NAME + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
			sLogger.log("");
		}
		catch (Throwable e) {
			if (sLogger != null) {
				sLogger.logAndNotify("There was a fatal exception during startup. HUB will NOT START!\r\n" + "The following exception has occurred:\r\n" + Util.getStackTrace(e));
			}
			else {
				System.out.println("There was a fatal exception during startup. HUB will NOT START!");
				System.out.println("The following exception has occurred:");
				e.printStackTrace();
			}
		}

	}

	/**
	 * Initialize logging.
	 * 
	 * @param logFolder
	 */
	private static void initLogging(File logFolder) throws IOException {
		if (!logFolder.exists()) {
			if (!logFolder.mkdirs()) {
				throw new IOException("Could not create log folder " + logFolder.getAbsolutePath());
			}
		}
		// Prepare logfile archiving
		String platformStr = Util.getPlatform(COMPONENT_NAME);
		// These paths are relative to the web application root: its WEB-INF/lib, and a lib folder
		// two levels above the root.
		Pair[] libFolders = { new Pair(sServletContext, "/" + "../../lib"), new Pair(sServletContext, "/" + "WEB-INF/lib") };
		String lmaProperty = "LMA-Version";
		String jarFileVersionsStr = COMPONENT_NAME + " JAR versions: " + Util.getJARInfo(lmaProperty, libFolders);
		// The banner lines are written at the top of every new daily log file.
		sLogger.addHandler(new DailyFileHandler(logFolder.getAbsolutePath(), COMPONENT_NAME + "-", ".log",
												new String[]{"***********************************************************", 
												"Starting new log file for " + COMPONENT_NAME + " 11.0-19", 
												platformStr, jarFileVersionsStr, "***********************************************************"}));
		sLogger.setLevel(Level.FINEST);
		sLogger.log("");
		sLogger.log(COMPONENT_NAME + " >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
		sLogger.log("Administration Hub 11.0-19");
		sLogger.log("(c) Example Corp");
		sLogger.log(platformStr);
		sLogger.log(jarFileVersionsStr);
		sLogger.log("--------------------------------------------");
	}

	public static UserList getUserList() {
		return sUserList;
	}
	
	public static IdentityList getIdentityList() {
		return sIdentityList;
	}

	/**
	 * @return the sHome
	 */
	public static File getHome() {
		return sHome;
	}

	/**
	 * @return the sSSLFactoryProvider, which may be null!
	 */
	public static SSLFactoryProvider getSSLFactoryProvider() {
		return sSSLFactoryProvider;
	}
	
	/**
	 * Returns HUB log folder
	 */
	public static File getLogFolder() {
		// A relative LOG_FOLDER is resolved against the working directory, not sHome. A path that
		// exists but is not a directory is only logged and is still returned. This needs
		// sIniValues, so it cannot be used before main has loaded the ini.
		String logFolderStr = sIniValues.getIniString(HUBIni.Entry.LOG_FOLDER, null);
		File logFolder;
		if (logFolderStr != null) {
			logFolder = new File(logFolderStr);
			if (logFolder.exists() && !logFolder.isDirectory()) {
				sLogger.log("FATAL ERROR: Log folder '" + logFolderStr + "' is no directory");				
			}
		}
		else {
			logFolder = new File(sHome, LOG_FOLDER);
		}
		return logFolder;
	}
	
	/**
	 * Returns the remote admin password as read from the HUB ini file
	 */
	public static String getRemoteAdminPassword() {
		// Reads the ini file anew on every call, so it works before startup and sees edits without
		// a restart.
		String homePath = System.getProperty("mitevik.hub.home", System.getProperty("user.dir"));
		File iniFile = new File(homePath, INI_FILE_NAME);
		HUBIni inis = new HUBIni(iniFile);
		return inis.getIniString(HUBIni.Entry.REMOTE_ADMIN_PASSWORD, null);
	}
	
	/**
	 * Returns the main registry
	 */
	public static MainRegistry getMainRegistry() {
		return sMainRegistry;
	}

	/**
	 * Returns whether the main registry has a sandbox indicator file
	 */
	public static boolean isSandBoxSystem() {
		// Returns false until main has created the main registry.
		return sMainRegistry != null && sMainRegistry.hasSandboxIndicatorFile();
	}

	/**
	 * Returns the account registry
	 */
	public static BackupAwareFileObjectStoreRegistry getAccountRegistry() {
		return sAccountRegistry;
	}

	public static UserAndGroupLoginAttemptManager getUserAndGroupLoginAttemptManager() {
		return sUserAndGroupLoginAttemptManager;
	}

	/**
	 * Returns the backup master
	 */
	public static BackupMasterImpl getBackupMaster() {
		return sBackupMaster;
	}

	
	public static HubBackupSlave getBackupSlave() {
		return sBackupSlave;
	}
	
	/**
	 * Returns a proxy of the given registry, as retrieved from the main registry
	 * 
	 * @param domain
	 * @param category
	 * @param key
	 * 
	 * @throws ZXRemoteException. If the error was RemoteException, NotBoundException or MalformedURLException, the object is wrapped in ZXRemoteException, else it is rethrown.
	 */
	public static RemoteRegistry getRegistryProxy(String domain, String category, String key) throws ZXRemoteException, 
			ZXObjectStoreException {
		
		String proxyName = null;
		try {
			proxyName = (String) sMainRegistry.get(domain, category, key); 

			// A missing entry means the component has not registered its proxy. If the lookup
			// itself fails, proxyName shows as null in the message below.
			if(proxyName == null) {
				throw new ZXRemoteException("No proxy registered for  " + domain + ". Is the component running?");
			}
			return (RemoteRegistry) NetUtil.lookupRMIObjectWithNamedSockets(proxyName, sSSLFactoryProvider);
		}
		catch (RemoteException | NotBoundException | MalformedURLException e) {
			throw new ZXRemoteException("Could not find proxy with name " + proxyName + ": " + e);
		}
	}
	
	/**
	 * Determines if Maestro LUI is reachable, up and is unlocked.
	 */
	public static boolean isLUIReachableRunningAndUnlocked() {
		MitevikProperties lp = SessionAwarePluginServlet.getPluginProperties("LUI");
		boolean reachable = SessionAwarePluginServlet.isRegistryReachable(lp);
		if (!reachable) {
			return false;
		}
		// Any remote or registry failure counts as not reachable.
		try {
			HUBPluginCallbackForLUI cb = (HUBPluginCallbackForLUI) getRegistryProxy(SessionAwarePluginServlet.getPluginDomain("LUI"), "application", "HubRegProxy");
			return cb.isLUIRunningAndUnlocked();
		}
		catch (RemoteException | ZXRemoteException | ZXObjectStoreException e) {
			return false;
		}
	}


	/**
	 * Returns whether running.
	 */
	public static boolean isRunning() {
		return sIsRunning;
	}

		
	private static void createAcmeMasterAndClient(int rmiPort) throws ZXObjectStoreException, ZXRemoteException {

		// The master is created before the client, which connects to it by ACME_MASTER_NAME on
		// this host's RMI port.
		sAcmeMaster = AcmeMasterImpl.create(ACME_MASTER_NAME, rmiPort, sSSLFactoryProvider);

		AcmeClientImpl.createClient(AcmeClientType.HUB, "HUBAcmeClient", "localhost", rmiPort, ACME_MASTER_NAME, "localhost" + ":" + rmiPort,
				sSSLFactoryProvider, sLogger, GATEKEEPER);

	}

	/**
	 * Returns the ACME protocol master server
	 */
	public static AcmeMasterImpl getAcmeMaster() {
		return sAcmeMaster;
	}
	
	private static void initPlugins() {
		Collection<MitevikProperties> plugins = SessionAwarePluginServlet.getPlugins();
		MitevikProperties lp;
		for (Iterator pluginIt = plugins.iterator(); pluginIt.hasNext();) {
			lp = (MitevikProperties) pluginIt.next();
			String pluginInitClass = lp.getIniString("InitClass", null);
			// InitClass must declare a static initPlugin(MitevikProperties). getDeclaredMethod does
			// not find an inherited method, and invoke with a null target needs a static one. A
			// failing plugin is logged and the remaining plugins still run.
			if (pluginInitClass != null) {
				try {
					Class pluginInitClassRef = Class.forName(pluginInitClass);
					Method initPluginMethod = pluginInitClassRef.getDeclaredMethod("initPlugin", new Class[] {MitevikProperties.class});
					Object[] params = {lp};
					initPluginMethod.invoke(null, params);
				}
				catch (Exception e) {
					sLogger.log("Could not initialize plugin " + lp.getIniString("DisplayName", "<unknown>") + ": " + Util.getStackTrace(e));
				}
			}
		}
	}
	/**
	 * Sets up notification e-mails for the logger
	 * @param mainRegistry
	 */
	public static void initEMailNotify(RemoteRegistry mainRegistry, String domain, EMailNotifyLogger logger) throws ZXRemoteException, ZXObjectStoreException {
		try {
			Boolean enabled = (Boolean) mainRegistry.get(domain, "adminNotify", "enabled");
			// A missing or false enabled entry sets the notify info to null.
			if (enabled != null && enabled.booleanValue()) {
				String smtpHost = (String) mainRegistry.get(domain, "adminNotify", "smtpHost");
				String smtpPort = (String) mainRegistry.get(domain, "adminNotify", "smtpPort");
				if (smtpPort == null || smtpPort.isEmpty()) {
					smtpPort = "25";
				}
				String senderAddress = (String) mainRegistry.get(domain, "adminNotify", "senderAddress");
				String addresses = (String) mainRegistry.get(domain, "adminNotify", "addresses");
				// Addresses are one per line. If three lines are given and the second fails to
				// parse, the array has three entries and the second is null. The failing token is
				// still consumed, so later addresses keep their positions.
				StringTokenizer st = new StringTokenizer(addresses, "\r\n");
				InternetAddress[] notifyAddresses = new InternetAddress[st.countTokens()];
				for (int i = 0; i < notifyAddresses.length; i++) {
					try {
						notifyAddresses[i] = new InternetAddress(st.nextToken());
					}
					catch (AddressException ae) {
						// ignore,  unparseable address
					}
				}
				// A non-numeric smtpPort makes Integer.parseInt throw NumberFormatException, which
				// is not caught here.
				logger.setmNotifyInfo(new EMailNotifyLogger.NotifyInfo(senderAddress, smtpHost, Integer.parseInt(smtpPort), notifyAddresses));
			}
			else {
				logger.setmNotifyInfo(null);
			}											
		}
		catch (RemoteException re) {
			throw new ZXRemoteException(re);
		}

	}
		
	/**
	 * Sends a "component is starting" message to the administrator via e-mail
	 * @param componentName
	 * @param mainRegistry
	 */
	public static void startupNotificationEMail(String componentName, RemoteRegistry mainRegistry, String domain, EMailNotifyLogger logger) throws ZXObjectStoreException, ZXRemoteException {
		try {
			Boolean enabled = (Boolean) mainRegistry.get(domain, "adminNotify", "enabled");
			// The startup message is sent only when both enabled and startupMessage are TRUE, and
			// a missing entry counts as false.
			if (enabled != null && enabled.booleanValue()) {
				Boolean startupMessage = (Boolean) mainRegistry.get(domain, "adminNotify", "startupMessage");
				if (startupMessage != null && startupMessage.booleanValue()) {
					logger.logStartupMessage("Sending startup e-mail notification: The " + componentName + " is starting up.");				
				}
			}
		}
		catch (RemoteException re) {
			throw new ZXRemoteException(re);
		}
	}

	
	/**
	 * Copies the e-mail notification settings from HUB to the registry passed as parameter.
	 * @param hubRegistry
	 * @param componentRegistry
	 * @param domain
	 */
	public static void getEMailNotifySettingsFromHub(RemoteRegistry hubRegistry, RemoteRegistry componentRegistry, String domain) throws ZXObjectStoreException, ZXRemoteException {
		try {
			// Each setting follows the same rule. A value missing in the HUB is removed from the
			// component registry, a different value overwrites it, and an equal value causes no
			// write.
			String smtpHost = (String) hubRegistry.get(domain, "adminNotify", "smtpHost");
			String oldSmtpHost = (String) componentRegistry.get(domain, "adminNotify", "smtpHost");
			if (smtpHost == null && oldSmtpHost != null) {
				componentRegistry.delete(domain, "adminNotify", "smtpHost");
			}
			else if (smtpHost != null && !smtpHost.equals(oldSmtpHost)) {
				componentRegistry.put(domain, "adminNotify", "smtpHost", smtpHost);
			}
			String smtpPort = (String) hubRegistry.get(domain, "adminNotify", "smtpPort");
			String oldSmtpPort = (String) componentRegistry.get(domain, "adminNotify", "smtpPort");
			if (smtpPort == null && oldSmtpPort != null) {
				componentRegistry.delete(domain, "adminNotify", "smtpPort");
			}
			else if (smtpPort != null && !smtpPort.equals(oldSmtpPort)) {
				componentRegistry.put(domain, "adminNotify", "smtpPort", smtpPort);
			}
			String sender = (String) hubRegistry.get(domain, "adminNotify", "senderAddress");
			String oldSender = (String) componentRegistry.get(domain, "adminNotify", "senderAddress");
			if (sender == null && oldSender != null) {
				componentRegistry.delete(domain, "adminNotify", "senderAddress");
			}
			else if (sender != null && !sender.equals(oldSender)) {
				componentRegistry.put(domain, "adminNotify", "senderAddress", sender);
			}
			String addresses = (String) hubRegistry.get(domain, "adminNotify", "addresses");
			String oldAddresses = (String) componentRegistry.get(domain, "adminNotify", "addresses");
			if (addresses == null && oldAddresses != null) {
				componentRegistry.delete(domain, "adminNotify", "addresses");
			}
			else if (addresses != null && !addresses.equals(oldAddresses)) {
				componentRegistry.put(domain, "adminNotify", "addresses", addresses);
			}
			Boolean startupMessage = (Boolean) hubRegistry.get(domain, "adminNotify", "startupMessage");
			Boolean oldStartupMessage = (Boolean) componentRegistry.get(domain, "adminNotify", "startupMessage");
			if (startupMessage == null && oldStartupMessage != null) {
				componentRegistry.delete(domain, "adminNotify", "startupMessage");
			}
			else if (startupMessage != null && !startupMessage.equals(oldStartupMessage)) {
				componentRegistry.put(domain, "adminNotify", "startupMessage", startupMessage);
			}
			// enabled is always written, and a missing value is stored as FALSE.
			Boolean enabled = (Boolean) hubRegistry.get(domain, "adminNotify", "enabled");
			componentRegistry.put(domain, "adminNotify", "enabled", Objects.requireNonNullElse(enabled, Boolean.FALSE));
		}
		catch (RemoteException re) {
			throw new ZXRemoteException(re);
		}

	}
	
	public static String getHostName() {
		// Before the ini is loaded, the canonical host name is used instead; it is null until main
		// has resolved it.
		return sIniValues != null? sIniValues.getIniString(HUBIni.Entry.HOST_NAME, sCanonicalHostName) : sCanonicalHostName;
	}
	
	/**
	 * Number of old backups to keep.
	 */
	public static int getOldBackupsToKeep(RemoteRegistry mainRegistry, String domain) throws ZXObjectStoreException, ZXRemoteException {
		try {
			Integer ibo = (Integer) mainRegistry.get(domain, "application", "OldBackupsToKeep");
			// Seven old backups are kept when the main registry has no OldBackupsToKeep entry.
			return ibo != null ? ibo.intValue() : 7;
		}	catch(RemoteException re) {
			throw new ZXRemoteException(re);
		}
	}
	
	/**
	 * @return System statistics collector. May be null if no collection is being done by this component.
	 */
	public static HUBSystemStatisticsCollector getSystemStatisticsCollector() {
		return sSystemStatisticsProviderImpl;
	}
	
	/**
	 * Returns an instance of HUBSystemStatisticsProvider for remote access to collection of system statistics.
	 * If running in the same JVM, returns the {@link HUBSystemStatisticsProviderImpl} that is collecting the statistics.
	 * Otherwise, if the parameters are non-null, returns a proxy looked up via RMI.
	 *  
	 * @param hostName
	 * @param rmiHost
	 * @param sslProvider
	 */
	public static HUBSystemStatisticsProvider getSystemStatisticsProvider(String hostName, String rmiHost, SSLFactoryProvider sslProvider) {
		// The local collector takes precedence. A remote lookup happens only when there is none
		// and both names are given, and a failed lookup yields null.
		HUBSystemStatisticsProvider prov = sSystemStatisticsProviderImpl;
		if (prov == null && hostName != null && rmiHost != null) {
			try {
				prov = (HUBSystemStatisticsProvider) NetUtil.lookupRMIObjectWithNamedSockets("//" + rmiHost, hostName, sslProvider);
			}
			catch (Exception e) {
				// ignore, no provider available
			}
		}
		return prov;
	}
	
	public static int determineHubRMIPort() {
		String rmiPortStr = sIniValues.getIniString(HUBIni.Entry.RMI_PORT, null);
		// The assignment inside the assert runs only when assertions are enabled, and then the ini
		// value is replaced by the result of DevelopmentUtilLib.instanceOffsetString. With
		// assertions off, the ini value or Defaults.RMI_PORT is used unchanged.
		assert (rmiPortStr = DevelopmentUtilLib.instanceOffsetString(rmiPortStr, Defaults.RMI_PORT)) != "dummy";
		if (rmiPortStr == null) {
			rmiPortStr = Defaults.RMI_PORT;
		}
		// A non-numeric RMI_PORT makes Integer.parseInt throw, which aborts startup. This needs
		// sIniValues to be loaded first.
		return Integer.parseInt(rmiPortStr);
	}
	
	/**
	 * Initialize Administration Hub
	 * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
	 */
	public void contextInitialized(ServletContextEvent event) {

		// main polls this field and does not proceed with startup until it is set.
		sServletContext = event.getServletContext();
		MainStarterServlet.contextStarted();
		
	}

	/**
	 * @see MainStarterServlet.ContextStopHandler#contextStopped()
	 */
	public void contextStopped() {
		// Shutdown runs at most once, however often it is triggered.
		synchronized (CONTEXT_SYNC) {
			if (sIsContextDestroyed) {
				return;
			}
			sIsContextDestroyed = true;
		}
		
		// Assumes startup got far enough to create sLogger and sMainRegistry; otherwise these
		// calls throw NullPointerException.
		sLogger.log("Initiating shutdown of " + COMPONENT_NAME + "...");
		
		if (sSystemStatisticsProviderImpl != null) {
			try {
				GATEKEEPER.enter();
				sSystemStatisticsProviderImpl.storeRequestStatistics();
			} catch (ZXObjectStoreException e) {
				sLogger.log("Error storing request statistics");
			}
			finally {
				GATEKEEPER.exit();
			}
		}

		sMainRegistry.closeForShutdown();		
		
		GATEKEEPER.closeGate();
		
		sLogger.log(COMPONENT_NAME + " shutdown completed.");
		
	}
	
	/**
	 * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
	 */
	public void contextDestroyed(ServletContextEvent arg0) {

		MainStarterServlet.contextStopped(3, this);
		
	}
	
	public static HUBAdminUIResources getBundle(HttpSession session){
		HUBAdminUIResources resources;
		// When the session has no Struts locale, this falls back to the JVM default locale, which
		// main sets to US. The cast requires the bundle found to be a HUBAdminUIResources.
		Locale locale = (Locale) session.getAttribute("org.apache.struts.action.LOCALE");
		if (locale != null) {
			resources = (HUBAdminUIResources) ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources",locale);
		} else {
			resources = (HUBAdminUIResources) ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources");
		}
		return resources;
	}
}
