package com.mitevik.lui;

import com.mitevik.hub.AcmeMasterImpl;
import com.mitevik.hub.RecoveringRemoteAccountValidatorWrapper;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.AdministratorAccount;
import com.mitevik.hub.adminui.GroupIdSupplier;
import com.mitevik.hub.adminui.GroupInfoBase;
import com.mitevik.lib.io.LDAPAuthenticationChecker;
import com.mitevik.lib.io.PersistentLargeObject;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.hub.adminui.UserAccount;
import com.mitevik.hub.adminui.UserAuthenticationSettings;
import com.mitevik.hub.adminui.UserDataActionException;
import com.mitevik.lib.acme.AcmeClientImpl;
import com.mitevik.lib.acme.AcmeClientType;
import com.mitevik.lib.backup.BackupAwareFileObjectStore;
import com.mitevik.lib.backup.BackupRestorer;
import com.mitevik.lib.io.RegistryClient;
import com.mitevik.lib.io.RemoteRegistry;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.logging.DailyFileHandler;
import com.mitevik.lib.logging.SOutConsoleHandler;
import com.mitevik.lib.logging.SimpleFormatter;
import com.mitevik.lib.logging.ThreadDumpServer;
import com.mitevik.lib.servlet.HttpToHttpsRedirectFilter;
import com.mitevik.lib.servlet.MainStarterServlet;
import com.mitevik.lib.servlet.UserAndGroupLoginAttemptManager;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.SystemStartupAbortedException;
import com.mitevik.lib.util.TaskPerformerThread;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseBackupRestorer;
import com.mitevik.lui.db.DatabaseTransferrer;
import com.mitevik.lui.db.DatabaseConnectionBuffer;
import com.mitevik.lui.db.SystemStatusMonitorImpl;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverParameters;
import com.mitevik.lui.db.plugin.JDBCPlugin;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.hosted.form.UploadColumn;
import com.mitevik.lui.hosted.model.JobDeliveryTableUpdateThread;
import com.mitevik.lui.hosted.model.ListContainerCache;
import com.mitevik.lui.hosted.model.SelectionListCache;
import com.mitevik.lui.hosted.model.SubscriberValuesRecalculationThread;
import com.mitevik.lui.hosted.model.SubscriptionChangeLogger;
import com.mitevik.lui.hosted.model.SuppressionListCache;
import com.mitevik.lui.model.AccountValidatorRegistrationThread;
import com.mitevik.lui.model.ComponentDistribution;
import com.mitevik.lui.servlet.VersionServlet;
import com.mitevik.lui.model.ContactDataCache;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.FindDeadlockedThreadsTask;
import com.mitevik.lui.model.PendingClassicListservListsConversionTask;
import com.mitevik.lui.model.JobCache;
import com.mitevik.lui.model.MailJobUtil;
import com.mitevik.lui.model.NotificationMailDeliveryWorker;
import com.mitevik.lui.model.NotificationsQueue;
import com.mitevik.lui.model.ProfileCache;
import com.mitevik.lui.model.SendQueue;
import com.mitevik.lui.model.SocialMediaSharingSettingsCache;
import com.mitevik.lui.model.UserCache;
import com.mitevik.lui.model.UserDatabaseLoginAttemptManager;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.model.it019.WorkflowStateType;
import com.mitevik.lui.model.it019.WorkflowStepType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.TrackingEventManager;
import com.mitevik.lui.report.model.ReportCache;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.servlet.GraphicsDisplayTestServlet;
import com.mitevik.lui.servlet.LUIActionServlet;
import com.mitevik.lui.servlet.LuiFileUploadInterceptor;
import com.mitevik.lui.targetGroups.model.TargetGroupCache;
import com.mitevik.trk.RecoveringTrackingRegistrarWrapper;

import org.apache.struts.action.ActionError;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TreeSet;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Starts and stops the LUI component and holds its static services (system database, caches, HUB
 * connection, formats). The container creates instances only to deliver context events of the
 * /lui and /list contexts; MainStarterServlet calls main, and shutdown runs in contextStopped.
 */
public class LUIMain implements ServletContextListener, MainStarterServlet.ContextStopHandler
{
    /** Component name and registry domain */
    public static final String REGISTRY_DOMAIN = "LUI";
    /** Version and build */
    public static final String VERSION = "11.0-19";
    /** Name (relative to the home folder) of the object store folder */
    public static final String STORE_FOLDER = "luidata";
    /** Name (relative to the home folder) of the LUI registry folder */
    public static final String REGISTRY_FOLDER = "registry";
    /** Name (relative to the home folder) of the folder that a restored backup's tables are restored from */
    public static final String TABLES_RESTORE_FOLDER = "restore";
    /** Context path of the subscriber pages */
    public static final String LIST_CONTEXT_PATH = "/list";
    /** Name of the resource bundle */
    public static final String BUNDLE_NAME = "com.mitevik.lui.res.LUIResources";

    public static LUILogger sLogger;  // Logging handler
    public static LUIIni sIniValues;  // Configuration values
    public static SubscriptionChangeLogger sChangeLogger;  // Log of subscriber changes
    public static volatile boolean sShutdownInProgress;  // Set when the shutdown begins
    public static File sLogFolder;  // Log folder
    public static final Gatekeeper GATEKEEPER = new Gatekeeper();  // Gatekeeper for correct shutdown
    public static final Object STARTUP_SYNC = new Object();  // Synchronization object for 'protected' startup processes
    /** Waited on by startup and background loops; contextStopped notifies it */
    public static final Object SHUTDOWN_SYNC = new Object();

    /** The reserved words of SQL-92, added to the reserved words each database reports */
    public static final Collection<String> SQL92_RESERVED_WORDS = Collections.unmodifiableCollection(new TreeSet<>(Arrays.asList(
        "ABSOLUTE", "ACTION", "ADD", "ALL", "ALLOCATE", "ALTER", "AND", "ANY", "ARE", "AS", "ASC", "ASSERTION", "AT",
        "AUTHORIZATION", "AVG", "BEGIN", "BETWEEN", "BIT", "BIT_LENGTH", "BOTH", "BY", "CASCADE", "CASCADED", "CASE",
        "CAST", "CATALOG", "CHAR", "CHARACTER", "CHAR_LENGTH", "CHARACTER_LENGTH", "CHECK", "CLOSE", "COALESCE",
        "COLLATE", "COLLATION", "COLUMN", "COMMIT", "CONNECT", "CONNECTION", "CONSTRAINT", "CONSTRAINTS", "CONTINUE",
        "CONVERT", "CORRESPONDING", "COUNT", "CREATE", "CROSS", "CURRENT", "CURRENT_DATE", "CURRENT_TIME",
        "CURRENT_TIMESTAMP", "CURRENT_USER", "CURSOR", "DATE", "DAY", "DEALLOCATE", "DEC", "DECIMAL", "DECLARE",
        "DEFAULT", "DEFERRABLE", "DEFERRED", "DELETE", "DESC", "DESCRIBE", "DESCRIPTOR", "DIAGNOSTICS", "DISCONNECT",
        "DISTINCT", "DOMAIN", "DOUBLE", "DROP", "ELSE", "END", "END-EXEC", "ESCAPE", "EXCEPT", "EXCEPTION", "EXEC",
        "EXECUTE", "EXISTS", "EXTERNAL", "EXTRACT", "FALSE", "FETCH", "FIRST", "FLOAT", "FOR", "FOREIGN", "FOUND",
        "FROM", "FULL", "GET", "GLOBAL", "GO", "GOTO", "GRANT", "GROUP", "HAVING", "HOUR", "IDENTITY", "IMMEDIATE",
        "IN", "INDICATOR", "INITIALLY", "INNER", "INPUT", "INSENSITIVE", "INSERT", "INT", "INTEGER", "INTERSECT",
        "INTERVAL", "INTO", "IS", "ISOLATION", "JOIN", "KEY", "LANGUAGE", "LAST", "LEADING", "LEFT", "LEVEL", "LIKE",
        "LOCAL", "LOWER", "MATCH", "MAX", "MIN", "MINUTE", "MODULE", "MONTH", "NAMES", "NATIONAL", "NATURAL", "NCHAR",
        "NEXT", "NO", "NOT", "NULL", "NULLIF", "NUMERIC", "OCTET_LENGTH", "OF", "ON", "ONLY", "OPEN", "OPTION", "OR",
        "ORDER", "OUTER", "OUTPUT", "OVERLAPS", "PAD", "PARTIAL", "POSITION", "PRECISION", "PREPARE", "PRESERVE",
        "PRIMARY", "PRIOR", "PRIVILEGES", "PROCEDURE", "PUBLIC", "READ", "REAL", "REFERENCES", "RELATIVE", "RESTRICT",
        "REVOKE", "RIGHT", "ROLLBACK", "ROWS", "SCHEMA", "SCROLL", "SECOND", "SECTION", "SELECT", "SESSION",
        "SESSION_USER", "SET", "SIZE", "SMALLINT", "SOME", "SPACE", "SQL", "SQLCODE", "SQLERROR", "SQLSTATE",
        "SUBSTRING", "SUM", "SYSTEM_USER", "TABLE", "TEMPORARY", "THEN", "TIME", "TIMESTAMP", "TIMEZONE_HOUR",
        "TIMEZONE_MINUTE", "TO", "TRAILING", "TRANSACTION", "TRANSLATE", "TRANSLATION", "TRIM", "TRUE", "UNION",
        "UNIQUE", "UNKNOWN", "UPDATE", "UPPER", "USAGE", "USER", "USING", "VALUE", "VALUES", "VARCHAR", "VARYING",
        "VIEW", "WHEN", "WHENEVER", "WHERE", "WITH", "WORK", "WRITE", "YEAR", "ZONE")));

    /**
     * The mail charsets, from the smallest to the largest set of characters. findCharset takes the
     * first that can encode a text.
     */
    public enum Encoding
    {
        ASCII("US-ASCII"),
        ISO1("ISO-8859-1"),
        ISO15("ISO-8859-15"),
        ISO2("ISO-8859-2"),
        ISO3("ISO-8859-3"),
        ISO4("ISO-8859-4"),
        ISO5("ISO-8859-5"),
        ISO7("ISO-8859-7"),
        ISO9("ISO-8859-9"),
        UTF8("UTF-8");

        public final String mCharsetName;
        public final CharsetEncoder mEncoder;

        private Encoding(String pCharsetName)
        {
            mCharsetName = pCharsetName;
            mEncoder = Charset.forName(pCharsetName).newEncoder();
        }

        public String getmCharsetName()
        {
            return mCharsetName;
        }

        /**
         * @return the encoding of the given charset name (case is ignored), or null if none
         */
        public static Encoding getByCharsetName(String pCharsetName)
        {
            for (Encoding enc : values())
            {
                if (enc.mCharsetName.equalsIgnoreCase(pCharsetName))
                    return enc;
            }
            return null;
        }
    }

    private static File sHome;  // Home folder
    private static ServletContext sServletContext;  // The /lui context
    private static ServletContext sListServletContext;  // The /list context
    private static BackupAwareFileObjectStore sStore;  // Object store (luidata)
    private static LUIReg sRegistry;  // LUI registry
    private static RegistryClient sRemoteHubRegistry;  // Registry of the HUB
    private static HUBRegLocal sHubRegistry;  // Local view of the HUB registry (through the proxy)
    private static RecoveringRemoteAccountValidatorWrapper sAccountValidator;  // Account validator of the HUB
    private static UserAndGroupLoginAttemptManager sUserAndGroupLoginAttemptManager;
    private static UserDatabaseLoginAttemptManager sUserDatabaseLoginAttemptManager;
    private static SSLFactoryProvider sSSLFactoryProvider;  // SSL support (null if not configured)
    private static String sInstanceID;  // Instance ID
    private static String sCanonicalHostName;  // Full canonical host name
    private static LUIBackupSlave sBackupSlave;  // Backup slave

    private static volatile SystemDatabasePlugin sMainDBPlugin;  // Plugin of the system database
    private static DatabaseConnectionBuffer sConnectionBuffer;  // Buffered system connections
    private static SystemStatusMonitorImpl sSystemDatabaseMonitor;

    private static JobCache sJobCache;
    private static ListContainerCache sListContainerCache;
    private static UserCache sUserCache;
    private static SelectionListCache sSelectionListCache;
    private static DatabaseConnectionSettingsCache sDatabaseConnectionSettingsCache;
    private static TargetGroupCache sTargetGroupCache;
    private static ReportCache sReportCache;
    private static SocialMediaSharingSettingsCache sSocialMediaSettingsCache;
    private static SuppressionListCache sSuppressionListCache;
    private static DropInElementCache sDropInCache;
    private static ProfileCache sProfileCache;
    private static ContactDataCache sContactDataCache;

    private static SendQueue sSendQueue;
    private static RecoveringTrackingRegistrarWrapper sTrackerWrapper;
    private static TrackingEventManager sTrackingEventManager;
    private static SystemStatisticsCollector sSystemStatisticsCollector;

    private static volatile boolean sIsRunning;  // Set once the start has completed
    private static volatile boolean sUILock;  // UI locked by the administrator
    private static volatile boolean sAdminInfoVisible;  // Administrator info message is shown
    private static boolean sAbortStartup;  // Guarded by SHUTDOWN_SYNC
    private static final AtomicInteger sTempTableCounter = new AtomicInteger();

    private static final Object CONTEXT_SYNC = new Object();
    private static boolean sIsContextInitialized;
    private static boolean sIsContextDestroyed;


    /**
     * Starts up LUI. Called by MainStarterServlet: reads lui.ini, opens the store and registry,
     * connects to the HUB, opens the system database, creates missing tables, builds the caches
     * and starts the background services.
     */
    public static synchronized void main(String[] argv)
    {
        synchronized (CONTEXT_SYNC)
        {
            if (sIsContextInitialized)
                return;
            sIsContextInitialized = true;
        }

        assert GatekeeperChecker.registerGatekeeper(GATEKEEPER);

        // Wait for the servlet engine to deliver the /lui context
        while (sServletContext == null)
        {
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
            }
        }

        try (Gatekeeper gk = GATEKEEPER.enter())
        {
            InetAddress addr = InetAddress.getLocalHost();
            sCanonicalHostName = addr.getCanonicalHostName();

            sLogger = (LUILogger) LUILogger.getAnonymousLogger();
            sLogger.addHandler(new SOutConsoleHandler(new SimpleFormatter(), REGISTRY_DOMAIN, SOutConsoleHandler.AnsiColors.RED));
            sLogger.setLevel(Level.FINEST);

            // Load the INI file (after a pending backup restore)
            String home = System.getProperty("mitevik.lui.home", System.getProperty("user.dir"));
            File iniFile = new File(home, Defaults.INI_FILE_NAME);
            BackupRestorer restorer = BackupRestorer.initBackupRestorer(REGISTRY_DOMAIN, VERSION, new File(home));
            if (restorer != null)
            {
                restorer.addFile(Defaults.INI_FILE_NAME, home);
                restorer.addFolder(STORE_FOLDER, home);
                restorer.addFolder(REGISTRY_FOLDER, home);
                restorer.skipFile("readme.txt");
                // the other files are the tables' backups: the restore of the tables below reads them from there
                File tablesFolder = new File(home, TABLES_RESTORE_FOLDER);
                tablesFolder.mkdirs();
                restorer.setDefaultTargetFolder(tablesFolder);
                restorer.restore(iniFile, sLogger);
            }
            sLogger.log("Loading INI file " + iniFile);
            sIniValues = new LUIIni(iniFile);
            if (restorer != null && !sIniValues.containsEntry(LUIIni.Entry.RESTORE_BACKUP))
            {
                sIniValues.setIniString(LUIIni.Entry.RESTORE_BACKUP.mName, TABLES_RESTORE_FOLDER);
                sIniValues.store();
            }
            sHome = new File(home);

            String logFolder = sIniValues.getIniString(LUIIni.Entry.LOG_FOLDER, null);
            sLogFolder = logFolder != null ? new File(logFolder) : new File(sHome, "logs");
            initLogging();
            if (restorer != null)
                sLogger.log("Backup restored from file " + restorer.getZipFileName() + ". Restore Result:\r\n\r\n" + restorer.getLog());
            sLogger.log(REGISTRY_DOMAIN + ": Starting up on: " + addr.getHostName() + " (Name), " + sCanonicalHostName
                + " (FQDN), " + addr.getHostAddress() + " (IP)");

            File sslConfig = new File(home, Defaults.SSL_INI_FILE_NAME);
            if (sslConfig.exists())
            {
                sLogger.log(REGISTRY_DOMAIN + ": Initializing Secure Sockets Layer (SSL) for component communication");
                sSSLFactoryProvider = SSLFactoryProvider.createSSLFactoryProvider(sslConfig.getAbsolutePath(), getHostName());
            }
            String redirectionMessage = HttpToHttpsRedirectFilter.getLogMessage("/lui");
            if (redirectionMessage != null)
                sLogger.log(REGISTRY_DOMAIN + ": " + redirectionMessage);

            // Scheduled tasks (connection bookkeeping, deadlock search)
            TaskPerformerThread.init();
            TaskPerformerThread.addTask(System.currentTimeMillis() + FindDeadlockedThreadsTask.WAIT_INTERVAL, new FindDeadlockedThreadsTask());
            GraphicsDisplayTestServlet.initGraphicsEnvironment();

            // Object store and LUI registry
            sStore = new BackupAwareFileObjectStore(createFolder(STORE_FOLDER).getAbsolutePath(), new GatekeeperChecker(sLogger));
            // large objects (attachments, files) are kept in the same store
            PersistentLargeObject.initializeLargeObjectTable(sStore);
            sRegistry = new LUIReg(createFolder(REGISTRY_FOLDER).getAbsolutePath());
            sChangeLogger = new SubscriptionChangeLogger();

            // Connect to the HUB
            String hubHost = sIniValues.getIniString(LUIIni.Entry.REGISTRY_HUB_HOST, Defaults.REGISTRY_HUB_HOST);
            String hubHostAndPort = hubHost + ":" + determineHubRMIPort();
            sRemoteHubRegistry = waitForHub(hubHostAndPort);
            int rmiPort = determineLuiRMIPort();
            sHubRegistry = new HUBRegLocal(Defaults.HUB_REGISTRY_PROXY_EXPORT_NAME, rmiPort, sRemoteHubRegistry, REGISTRY_DOMAIN);

            String rmp = sIniValues.getIniString(LUIIni.Entry.REMOTE_ADMIN_PASSWORD, null);
            if (rmp != null)
                ThreadDumpServer.init(rmp, rmiPort, sSSLFactoryProvider);

            RegistryHub.getEMailNotifySettingsFromHub(sRemoteHubRegistry, sHubRegistry.getWrappedRegistryProxy(), REGISTRY_DOMAIN);
            RegistryHub.startupNotificationEMail("LUI", sHubRegistry.getWrappedRegistryProxy(), REGISTRY_DOMAIN, sLogger);

            sLogger.setLevel(Defaults.LOG_LEVEL);
            sLogger.log(REGISTRY_DOMAIN + ": Log level changed to: " + sLogger.getLevel());

            sAccountValidator = new RecoveringRemoteAccountValidatorWrapper(RegistryHub.ACCOUNT_VALIDATOR_NAME, hubHostAndPort,
                sSSLFactoryProvider, sLogger);
            sUserAndGroupLoginAttemptManager = new UserAndGroupLoginAttemptManager(sAccountValidator);
            sUserDatabaseLoginAttemptManager = new UserDatabaseLoginAttemptManager();
            initInstanceID();
            Boolean uiLock = (Boolean) sHubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.UI_LOCK);
            sUILock = uiLock != null ? uiLock.booleanValue() : Defaults.UI_LOCK;

            // System database
            sSystemDatabaseMonitor = SystemStatusMonitorImpl.create(rmiPort, sSSLFactoryProvider);
            sAccountValidator.registerLUISystemDatabaseMonitorRMIExportName(getHostName() + ":" + rmiPort, SystemStatusMonitorImpl.EXPORT_NAME);
            sConnectionBuffer = new DatabaseConnectionBuffer(determineMaxBufferedConnections());
            initMainDBPlugin();
            // A restore of the tables (RestoreBackup in lui.ini, which the restore of a backup sets)
            // or a data conversion lets the database belong to another instance
            String restoreFolder = sIniValues.getIniString(LUIIni.Entry.RESTORE_BACKUP, null);
            Integer storeVersion = (Integer) sStore.get(DataConverter.STORE_KEY_STORE_VERSION);
            sSystemDatabaseMonitor.setBackupRestorePending(restoreFolder != null);
            sSystemDatabaseMonitor.setDataConversionPending(storeVersion != null && storeVersion != DataConverter.CURRENT_STORE_VERSION);
            // Unbuffered: a buffered new connection records a new connection timestamp at once, which
            // this check compares with the one kept in the store
            try (Connection con = waitForAndGetDatabaseConnection(LUIMain::getMainDBPlugin, false))
            {
                if (sMainDBPlugin.verifySystemInfoInDatabase(con, sSystemDatabaseMonitor.isBackupRestoreOrDataConversionPending())
                    == SystemDatabasePlugin.SystemDatabaseConnectionState.OTHER_INSTANCE)
                    throw new InternalServerException("The system database " + sMainDBPlugin.getSystemConnectionParametersInfo()
                        + " is in use by another LUI instance");
            }

            // Caches
            sJobCache = JobCache.createJobCache();
            sUserCache = UserCache.createUserCache(rmiPort, sSSLFactoryProvider);
            sListContainerCache = ListContainerCache.createListContainerCache();
            sSelectionListCache = SelectionListCache.createSelectionListCache();
            sDatabaseConnectionSettingsCache = DatabaseConnectionSettingsCache.create();
            sTargetGroupCache = TargetGroupCache.createTargetGroupCache();
            sReportCache = ReportCache.createReportCache();
            sSocialMediaSettingsCache = SocialMediaSharingSettingsCache.getInstance();
            sDropInCache = DropInElementCache.createDropInElementCache();
            sProfileCache = ProfileCache.createProfileCache();
            sContactDataCache = ContactDataCache.createContactDataCache();

            if (restoreFolder != null)
                new DatabaseBackupRestorer(restoreFolder, restorer != null ? restorer.getBackupVersionNumber() : null)
                    .restore(RegistryHub.isSandBoxSystem());

            // Data conversion; creates the tables that are missing
            DataConverter.convertHubRegEntries();
            DataConverter.convert();
            DBUtil.dropTempTables();

            // A transfer to the database that the HUB's settings name for it
            JDBCPluginParameters transferParams = (JDBCPluginParameters) sHubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.NEW_DATABASE_PARAMETERS);
            if (transferParams != null)
            {
                SystemDatabasePlugin target = instantiateDBPlugin(transferParams.getPluginClassName());
                target.setSystemConnectionParameters(transferParams, sLogger);
                DatabaseTransferrer transferrer = new DatabaseTransferrer(target);
                transferrer.transfer();
                // the admin may have named another target while the transfer waited for it
                transferParams = transferrer.getTransferTargetDatabasePlugin().getSystemConnectionParameters();
                sHubRegistry.put(HUBReg.Key.APPLICATION, HUBReg.Entry.DATABASE_PARAMETERS, transferParams);
                sHubRegistry.delete(HUBReg.Key.APPLICATION, HUBReg.Entry.NEW_DATABASE_PARAMETERS);
                reInitializeMainDBPlugin();
            }

            // Tables are there: the caches may use them
            JobCache.sDatabaseReady = true;
            MailJobUtil.verifyJobAndURLRefs();
            sListContainerCache.setDatabaseReady();
            sListContainerCache.cleanupHostedData();
            sSuppressionListCache = SuppressionListCache.createSuppressionListCache();
            JobDeliveryTableUpdateThread.startUpdate();

            // Accounts
            AccountValidatorRegistrationThread.startSingleton();

            // Tracker
            String trackerHost = sIniValues.getIniString(LUIIni.Entry.TRACKER_HOST, Defaults.TRACKER_HOST);
            sTrackerWrapper = waitForTracker(trackerHost);
            sLogger.log("Component Distribution: " + getComponentDistribution());

            // Backup slave
            String bf = (String) sHubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.BACKUP_FOLDER);
            File bfFile = new File(bf != null ? bf : Defaults.BACKUP_FOLDER);
            String bfPath = bfFile.isAbsolute() ? bfFile.getAbsolutePath() : sHome.getAbsolutePath() + File.separator + bfFile.getPath();
            sLogger.log("Folder for backups is: " + bfPath);
            sBackupSlave = new LUIBackupSlave(bfPath, RegistryHub.getOldBackupsToKeep(sRemoteHubRegistry, REGISTRY_DOMAIN));

            // Upload size limit of the Struts 1 uploads and of LuiFileUploadInterceptor (later changes: HUBRegistryProxy)
            String maxUploadSize = sHubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.MAX_UPLOAD_SIZE, Defaults.MAX_UPLOAD_SIZE);
            LUIActionServlet.getThis().setMaxFileSize(maxUploadSize);
            LuiFileUploadInterceptor.setMaxFileSize(maxUploadSize);

            // ACME client of the HUB's ACME master, as the HUB and TRK create theirs (where the master answers)
            if (AcmeMasterImpl.get("//" + hubHostAndPort + "/" + RegistryHub.ACME_MASTER_NAME, sSSLFactoryProvider) != null)
                AcmeClientImpl.createClient(AcmeClientType.LUI, REGISTRY_DOMAIN + "AcmeClient", getHostName(), rmiPort,
                    RegistryHub.ACME_MASTER_NAME, hubHostAndPort, sSSLFactoryProvider, sLogger, GATEKEEPER);

            // Background services
            sSendQueue = SendQueue.createSendQueue(true);
            sTrackingEventManager = TrackingEventManager.createTrackingEventManager();
            sSystemStatisticsCollector = SystemStatisticsCollectorThread.createSystemStatisticsCollector();
            NotificationMailDeliveryWorker.getInstance().start();
            NotificationsQueue.startNotificationsQueue();
            SubscriberValuesRecalculationThread.restartPendingThreads();
            // conversions of classic lists that a stop interrupted go on
            TaskPerformerThread.addTaskForImmediateExecution(PendingClassicListservListsConversionTask.getInstance());

            MainStarterServlet.logFailedConnectors(sLogger);

            sIsRunning = true;
            sLogger.log("LUI " + VERSION + " is now up and running");
            sLogger.log(REGISTRY_DOMAIN + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            sLogger.log("");
        }
        catch (SystemStartupAbortedException e)
        {
            sLogger.log(REGISTRY_DOMAIN + ": Startup aborted");
        }
        catch (Throwable e)
        {
            if (sLogger != null)
            {
                sLogger.logAndNotify("There was a fatal exception during startup. LUI will NOT START!\r\n"
                    + "The following exception has occurred:\r\n" + Util.getStackTrace(e));
            }
            else
            {
                System.out.println("There was a fatal exception during startup. LUI will NOT START!");
                e.printStackTrace();
            }
        }
    }

    /**
     * Creates a folder below the home folder if it does not exist yet
     */
    private static File createFolder(String pName) throws IOException
    {
        File folder = new File(sHome, pName);
        if (!folder.isDirectory() && !folder.mkdirs())
            throw new IOException("FATAL ERROR: Can not create folder " + folder.getAbsolutePath());
        return folder;
    }

    /**
     * Sets up logging to file
     */
    private static void initLogging() throws IOException
    {
        if (!sLogFolder.isDirectory() && !sLogFolder.mkdirs())
            throw new IOException("Could not create log folder " + sLogFolder.getAbsolutePath());

        String platform = Util.getPlatform(REGISTRY_DOMAIN);
        String jars = "LUI JAR versions: "
            + Util.getJARInfo("LMA-Version", new Pair[] {new Pair<ServletContext, String>(sServletContext, "/../../lib")});
        DailyFileHandler logHandler = new DailyFileHandler(sLogFolder.getAbsolutePath(), REGISTRY_DOMAIN + "-", ".log",
            new String[] {"***********************************************************", "Starting new log file for "
                + REGISTRY_DOMAIN + " " + VERSION, platform, jars, "***********************************************************"});
        sLogger.addHandler(logHandler);
        sLogger.log("");
        sLogger.log(REGISTRY_DOMAIN + " >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        sLogger.log("LUI " + VERSION);
        sLogger.log("Component: " + VersionServlet.COMPONENT);
        sLogger.log(platform);
        sLogger.log(jars);
        sLogger.log("--------------------------------------------");
    }

    /**
     * Waits until the HUB registry answers
     */
    private static RegistryClient waitForHub(String pHubHostAndPort) throws SystemStartupAbortedException
    {
        long currWaitTime = 1000;
        while (true)
        {
            try
            {
                RegistryClient rc = new RegistryClient(RegistryHub.MAIN_REGISTRY_NAME, pHubHostAndPort, sSSLFactoryProvider, sLogger);
                sLogger.log(REGISTRY_DOMAIN + ": Registry at host " + pHubHostAndPort + " found");
                return rc;
            }
            catch (ZXRemoteException e)
            {
                sLogger.log(REGISTRY_DOMAIN + ": Registry at host " + pHubHostAndPort + " not found, trying again in "
                    + currWaitTime / 1000 + " seconds.");
                waitOrAbort(currWaitTime);
                if (currWaitTime < 64000)
                    currWaitTime *= 2;
            }
        }
    }

    /**
     * Waits until the tracker's registrar answers
     */
    private static RecoveringTrackingRegistrarWrapper waitForTracker(String pTrackerHost) throws SystemStartupAbortedException
    {
        long currWaitTime = 1000;
        while (true)
        {
            try
            {
                RecoveringTrackingRegistrarWrapper wrapper = new RecoveringTrackingRegistrarWrapper(pTrackerHost, sSSLFactoryProvider, sLogger);
                sLogger.log(REGISTRY_DOMAIN + ": Tracker at host " + pTrackerHost + " found");
                return wrapper;
            }
            catch (ZXRemoteException e)
            {
                sLogger.log(REGISTRY_DOMAIN + ": Tracker at host " + pTrackerHost + " not found, trying again in "
                    + currWaitTime / 1000 + " seconds.");
                waitOrAbort(currWaitTime);
                if (currWaitTime < 64000)
                    currWaitTime *= 2;
            }
        }
    }

    /**
     * Waits the given time on SHUTDOWN_SYNC; throws if the shutdown has begun meanwhile
     */
    private static void waitOrAbort(long pMillis) throws SystemStartupAbortedException
    {
        synchronized (SHUTDOWN_SYNC)
        {
            try
            {
                SHUTDOWN_SYNC.wait(pMillis);
            }
            catch (InterruptedException ie)
            {
            }
            if (sAbortStartup)
                throw new SystemStartupAbortedException();
        }
    }

    /**
     * The instance ID is kept in the HUB registry; the first start creates it.
     */
    private static void initInstanceID()
    {
        sInstanceID = (String) sHubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.INSTANCE_ID);
        if (sInstanceID == null)
        {
            sInstanceID = Long.toString(System.currentTimeMillis(), Character.MAX_RADIX).toUpperCase();
            try
            {
                sHubRegistry.put(HUBReg.Key.APPLICATION, HUBReg.Entry.INSTANCE_ID, sInstanceID);
            }
            catch (ZXObjectStoreException | ZXRemoteException e)
            {
                throw new Error(e);
            }
            sLogger.log("New instance ID created: " + sInstanceID);
        }
        // the form that the systems-info tool (CustomerSystemsInfoTable) reads from the log
        sLogger.log(REGISTRY_DOMAIN + ": Instance-ID: " + sInstanceID);
    }

    // ---------------------------------------------------------------------------------------
    // System database

    /**
     * Reads the system database settings from the HUB registry; without settings the internal
     * database is used.
     */
    private static JDBCPluginParameters getSystemDatabaseParameters()
    {
        JDBCPluginParameters params = (JDBCPluginParameters) sHubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.DATABASE_PARAMETERS);
        if (params == null)
            params = new MySQLConnectorJDriverParameters().systemDefaultInternalSettings();
        return params;
    }

    private static void initMainDBPlugin() throws InternalServerException
    {
        JDBCPluginParameters params = getSystemDatabaseParameters();
        SystemDatabasePlugin plugin = instantiateDBPlugin(params.getPluginClassName());
        plugin.setSystemConnectionParameters(params, sLogger);
        sMainDBPlugin = plugin;
    }

    private static int determineMaxBufferedConnections()
    {
        Integer max = (Integer) sHubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.MAX_BUFFERED_CONNECTIONS);
        return max != null ? max.intValue() : Defaults.MAX_BUFFERED_CONNECTIONS;
    }

    /**
     * Switches to the system database settings now found in the HUB registry; a pending transfer
     * takes the transfer target found there
     */
    public static void reInitializeMainDBPlugin() throws SQLException, ClassNotFoundException, IllegalAccessException,
        InstantiationException, InternalServerException, java.lang.reflect.InvocationTargetException, NoSuchMethodException
    {
        synchronized (STARTUP_SYNC)
        {
            DatabaseTransferrer transferrer = sSystemDatabaseMonitor.getDatabaseTransferrer();
            JDBCPluginParameters transferParams = (JDBCPluginParameters) sHubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.NEW_DATABASE_PARAMETERS);
            if (transferrer != null && transferParams != null)
            {
                SystemDatabasePlugin target = instantiateDBPlugin(transferParams.getPluginClassName());
                target.setSystemConnectionParameters(transferParams, sLogger);
                transferrer.setTransferTargetDatabasePlugin(target);
                sLogger.log("Transfer target database settings changed to: " + target.getSystemConnectionParametersInfo());
                return;
            }
            initMainDBPlugin();
            sConnectionBuffer.cleanupAfterMainPluginChange();
            sLogger.log("System database settings changed to: " + sMainDBPlugin.getSystemConnectionParametersInfo());
        }
    }

    public static void reApplyConnectionBufferSize()
    {
        int max = determineMaxBufferedConnections();
        sConnectionBuffer.setMaxBufferSize(max);
        sLogger.log("Maximum number of buffered database connections changed to: " + max);
    }

    public static int getUsedConnectionsSize()
    {
        return sConnectionBuffer.getUsedConnectionsSize();
    }

    public static int getUnusedConnectionsSize()
    {
        return sConnectionBuffer.getUnusedConnectionsSize();
    }

    public static SystemDatabasePlugin getMainDBPlugin()
    {
        return sMainDBPlugin;
    }

    /**
     * @return a buffered connection to the system database; closing it (or
     *         releaseMainDBConnection) gives it back to the buffer
     */
    public static ExConnection getMainDBConnection() throws SQLException
    {
        return sConnectionBuffer.getSystemConnection(sLogger, sMainDBPlugin);
    }

    public static void releaseMainDBConnection(Connection pConnection)
    {
        if (pConnection != null)
            sConnectionBuffer.releaseSystemConnection((ExConnection) pConnection, sLogger);
    }

    /**
     * @return a connection through the given plugin: a buffered one for the main plugin, else a
     *         new one that closing closes
     */
    public static ExConnection getConnectionViaPlugin(SystemDatabasePlugin pPlugin) throws SQLException
    {
        if (pPlugin == sMainDBPlugin)
            return sConnectionBuffer.getSystemConnection(sLogger, pPlugin);
        ExConnection con = new ExConnection(pPlugin.openSystemConnection(sLogger), sLogger, pPlugin);
        con.setAutoCommit(false);
        return con;
    }

    /**
     * Waits until a connection to the database of the plugin can be opened. The plugin is asked
     * for again on each attempt, since the settings may change while waiting.
     *
     * @param pPlugin supplies the plugin
     * @param pBuffered true for a connection from the connection buffer, false for a new one
     */
    public static Connection waitForAndGetDatabaseConnection(Supplier<SystemDatabasePlugin> pPlugin, boolean pBuffered)
        throws SystemStartupAbortedException
    {
        long currWaitTime = 1000;
        while (true)
        {
            SystemDatabasePlugin plugin = pPlugin.get();
            try
            {
                if (pBuffered)
                    return sConnectionBuffer.getSystemConnection(sLogger, plugin);
                ExConnection con = new ExConnection(plugin.openSystemConnection(sLogger), sLogger, plugin);
                con.setAutoCommit(false);
                return con;
            }
            catch (SQLException | RuntimeException e)
            {
                String msg = "Unable to connect to database " + plugin.getSystemConnectionParametersInfo() + ", trying again in "
                    + currWaitTime / 1000 + " seconds: " + e;
                if (sSystemDatabaseMonitor != null)
                    sSystemDatabaseMonitor.setErrorDuringDatabaseOperation(msg);
                sLogger.log(msg);
                waitOrAbort(currWaitTime);
                if (currWaitTime < 64000)
                    currWaitTime *= 2;
            }
        }
    }

    /**
     * Instantiates a database plugin by its class name
     */
    @SuppressWarnings("unchecked")
    public static <T extends JDBCPlugin> T instantiateDBPlugin(String pClassName) throws InternalServerException
    {
        try
        {
            return (T) Class.forName(pClassName).getDeclaredConstructor().newInstance();
        }
        catch (ReflectiveOperationException | ClassCastException e)
        {
            throw new InternalServerException("Unable to instantiate database plugin " + pClassName, e);
        }
    }

    public static SystemStatusMonitorImpl getSystemDatabaseMonitor()
    {
        return sSystemDatabaseMonitor;
    }

    /**
     * @return a new name for a temporary table; all such tables are dropped at startup
     */
    public static String getTempTableName()
    {
        return "LUI_TEMP_" + Long.toString(System.currentTimeMillis() % 100000000L, Character.MAX_RADIX).toUpperCase()
            + "_" + sTempTableCounter.incrementAndGet();
    }

    /**
     * Makes a column name that the database accepts: plain upper case characters, no reserved word
     * of the system database, none of the given names, within the length limit.
     */
    public static String makeDBSafeColumnHeader(String pName, DatabaseMetaData pMetaData, Collection<String> pReservedNames)
        throws SQLException
    {
        TreeSet<String> reserved = new TreeSet<>(sMainDBPlugin.getReservedWords(pMetaData));
        reserved.addAll(pReservedNames);
        int maxLength = pMetaData.getMaxColumnNameLength();
        UploadColumn column = new UploadColumn(0, pName);
        column.createDBSafeColumnName(reserved, maxLength > 0 ? maxLength : Integer.MAX_VALUE);
        return column.getmName();
    }

    /**
     * @return the user database plugins hidden for the user (class names), or null if none
     */
    public static TreeSet<String> getDatabasePluginsHiddenForUser(User pUser)
    {
        return pUser.getRegEntry(HUBReg.Entry.HIDDEN_USER_DATABASE_PLUGINS, null);
    }

    // ---------------------------------------------------------------------------------------
    // Caches and services

    public static JobCache getJobCache()
    {
        return sJobCache;
    }

    public static ListContainerCache getListContainerCache()
    {
        return sListContainerCache;
    }

    public static UserCache getUserCache()
    {
        return sUserCache;
    }

    public static SelectionListCache getSelectionListCache()
    {
        return sSelectionListCache;
    }

    public static DatabaseConnectionSettingsCache getDatabaseConnectionSettingsCache()
    {
        return sDatabaseConnectionSettingsCache;
    }

    public static TargetGroupCache getTargetGroupCache()
    {
        return sTargetGroupCache;
    }

    public static ReportCache getReportCache()
    {
        return sReportCache;
    }

    public static SocialMediaSharingSettingsCache getSocialMediaSettingsCache()
    {
        return sSocialMediaSettingsCache;
    }

    public static SuppressionListCache getSuppressionListCache()
    {
        return sSuppressionListCache;
    }

    public static DropInElementCache getDropInCache()
    {
        return sDropInCache;
    }

    public static ProfileCache getProfileCache()
    {
        return sProfileCache;
    }

    public static ContactDataCache getContactDataCache()
    {
        return sContactDataCache;
    }

    public static SendQueue getSendQueue()
    {
        return sSendQueue;
    }

    public static RecoveringTrackingRegistrarWrapper getTrackerWrapper()
    {
        return sTrackerWrapper;
    }

    public static TrackingEventManager getTrackingEventManager()
    {
        return sTrackingEventManager;
    }

    public static SystemStatisticsCollector getSystemStatisticsCollector()
    {
        return sSystemStatisticsCollector;
    }

    public static int getTrackingStatisticsJobsBatchSize()
    {
        return sIniValues.getIniInteger(LUIIni.Entry.TRACKING_STATISTICS_JOBS_BATCH_SIZE, 100);
    }

    /**
     * @return true if lui.ini switches off the distribution in the background
     */
    public static boolean isForceForegroundDistribute()
    {
        return sIniValues.getIniBoolean(LUIIni.Entry.NO_BACKGROUND_DISTRIBUTE, false);
    }

    /**
     * @return which of the components LUI, HUB and TRK share a host
     */
    public static ComponentDistribution getComponentDistribution()
    {
        try
        {
            boolean luiWithHub = isLocalHost(sIniValues.getIniString(LUIIni.Entry.REGISTRY_HUB_HOST, Defaults.REGISTRY_HUB_HOST));
            boolean luiWithTrk = isLocalHost(sIniValues.getIniString(LUIIni.Entry.TRACKER_HOST, Defaults.TRACKER_HOST));
            boolean hubWithTrk = sTrackerWrapper.isSameServerAsHub();
            if (luiWithHub && luiWithTrk)
                return ComponentDistribution.LHT;
            if (luiWithHub)
                return ComponentDistribution.LH_T;
            if (luiWithTrk)
                return ComponentDistribution.LT_H;
            return hubWithTrk ? ComponentDistribution.HT_L : ComponentDistribution.L_H_T;
        }
        catch (IOException | ZXRemoteException e)
        {
            return ComponentDistribution.UNKNOWN;
        }
    }

    private static boolean isLocalHost(String pHost) throws IOException
    {
        InetAddress address = InetAddress.getByName(pHost);
        return address.isLoopbackAddress() || address.equals(InetAddress.getLocalHost());
    }

    // ---------------------------------------------------------------------------------------
    // HUB, registry and accounts

    public static BackupAwareFileObjectStore getStore()
    {
        return sStore;
    }

    public static LUIReg getRegistry()
    {
        return sRegistry;
    }

    public static HUBRegLocal getHubRegistry()
    {
        return sHubRegistry;
    }

    public static RemoteRegistry getRemoteHubRegistry()
    {
        return sRemoteHubRegistry;
    }

    public static RecoveringRemoteAccountValidatorWrapper getAccountValidator()
    {
        return sAccountValidator;
    }

    /**
     * @return the key under which the HUB registry holds the settings of the scope (see
     *         CacheScope.getHubRegKey), or the application's key for no scope
     */
    public static HUBReg.Key getHubRegKey(@Nullable CacheScope pScope)
    {
        return pScope != null ? pScope.getHubRegKey() : HUBReg.Key.APPLICATION;
    }

    /**
     * @return the accounts of the group (of the primary group for null)
     */
    public static Vector<UserAccount> getGroupMembers(GroupIdSupplier pGroup) throws ZXRemoteException, ZXObjectStoreException
    {
        return sAccountValidator.getAccountsInGroup(pGroup);
    }

    /**
     * @return all user accounts: those of the primary group, then those of each group
     */
    public static Iterator<UserAccount> getAccounts() throws ZXRemoteException, ZXObjectStoreException
    {
        Vector<UserAccount> accounts = new Vector<>(sAccountValidator.getAccountsInGroup(null));
        for (GroupInfoBase group : sAccountValidator.getGroups())
            accounts.addAll(sAccountValidator.getAccountsInGroup(group));
        return accounts.iterator();
    }

    public static Iterator<AdministratorAccount> getAdministrators() throws ZXRemoteException, ZXObjectStoreException
    {
        return sAccountValidator.getAdministrators().iterator();
    }

    /**
     * Checks the password of an account, through LDAP where the account's settings say so. A name
     * without a group that names no account is an administrator's (whose settings carry the
     * administrator's seq no).
     *
     * @return the account's authentication settings, or null if the name or password is wrong
     * @throws UserDataActionException while the account or its group is being migrated (as the HUB
     *         refuses changes then)
     */
    public static UserAuthenticationSettings validateAccount(String pUserName, String pGroupName, String pPassword)
        throws ZXRemoteException, ZXObjectStoreException, InternalServerException, UserDataActionException
    {
        UserAccount account = sAccountValidator.getAccountByName(pUserName, pGroupName);
        AdministratorAccount admin = account == null && pGroupName == null ? sAccountValidator.getAdministratorByName(pUserName) : null;
        if (admin != null)
        {
            UserAuthenticationSettings settings = sAccountValidator.getAdminAuthenticationSettings(admin.getmSeqNo());
            return validateAdministratorAccount(admin, pPassword, settings) != -1 ? settings : null;
        }
        if (account == null || pPassword == null)
            return null;
        boolean inGroup = account.getmGroup() != null && !account.getmGroup().isEmpty();
        HUBReg.Key scopeKey = inGroup ? HUBReg.Key.GROUP.subkey(account.getmGroup()) : HUBReg.Key.USER.subkey(account.getmSeqNo());
        if ("true".equals(sHubRegistry.get(scopeKey, HUBReg.Entry.SCOPE_DISABLED)))
        {
            throw inGroup
                ? new UserDataActionException(UserDataActionException.Type.GROUP_MIGRATION_IN_PROGRESS, account.getmGroupName())
                : new UserDataActionException(UserDataActionException.Type.USER_MIGRATION_IN_PROGRESS, account.getmUserName());
        }
        UserAuthenticationSettings settings = sAccountValidator.getUserAuthenticationSettings(account.getmSeqNo());
        return isPasswordValid(account.getmUserName(), account.getmPasswordDigest(), pPassword, settings) ? settings : null;
    }

    /**
     * Checks the password of an administrator, through LDAP where the settings say so.
     *
     * @return the administrator's seq no, or -1 if the password is wrong
     */
    public static int validateAdministratorAccount(AdministratorAccount pAdmin, String pPassword, UserAuthenticationSettings pSettings)
        throws InternalServerException
    {
        if (pPassword == null)
            return -1;
        return isPasswordValid(pAdmin.getmUserName(), pAdmin.getmPasswordDigest(), pPassword, pSettings) ? pAdmin.getmSeqNo() : -1;
    }

    private static boolean isPasswordValid(String pName, String pDigest, String pPassword, UserAuthenticationSettings pSettings)
        throws InternalServerException
    {
        if (pSettings != null && pSettings.isLdapAuthenticationEnabled())
            return LDAPAuthenticationChecker.checkIfPasswordIsValidThroughLdap(pName, pPassword, pSettings, sLogger);
        return pDigest != null && PasswordUtil.checkIfPasswordMatchesDigest(pPassword, pDigest);
    }

    public static UserAndGroupLoginAttemptManager getUserAndGroupLoginAttemptManager()
    {
        return sUserAndGroupLoginAttemptManager;
    }

    public static UserDatabaseLoginAttemptManager getUserDatabaseLoginAttemptManager()
    {
        return sUserDatabaseLoginAttemptManager;
    }

    public static int determineHubRMIPort()
    {
        return determinePort(LUIIni.Entry.HUB_RMI_PORT, Defaults.HUB_RMI_PORT);
    }

    public static int determineLuiRMIPort()
    {
        return determinePort(LUIIni.Entry.RMI_PORT, Defaults.RMI_PORT);
    }

    public static int determineTrackerRMIPort()
    {
        return determinePort(LUIIni.Entry.TRACKER_RMI_PORT, Defaults.TRACKER_RMI_PORT);
    }

    private static int determinePort(LUIIni.Entry pEntry, String pDefault)
    {
        String port = sIniValues.getIniString(pEntry, null);
        assert (port = DevelopmentUtilLib.instanceOffsetString(port, pDefault)) != "";
        return Integer.parseInt(port == null ? pDefault : port);
    }

    /**
     * Gets the current remote administration password from the INI file
     */
    public static String getRemoteAdminPassword()
    {
        String home = System.getProperty("mitevik.lui.home", System.getProperty("user.dir"));
        LUIIni ini = new LUIIni(new File(home, Defaults.INI_FILE_NAME));
        return ini.getIniString(LUIIni.Entry.REMOTE_ADMIN_PASSWORD, null);
    }

    public static String getInstanceID()
    {
        return sInstanceID;
    }

    public static LUIBackupSlave getBackupSlave()
    {
        return sBackupSlave;
    }

    public static File getHome()
    {
        return sHome;
    }

    public static SSLFactoryProvider getSSLFactoryProvider()
    {
        return sSSLFactoryProvider;
    }

    // ---------------------------------------------------------------------------------------
    // Contexts and URLs

    public static ServletContext getContext()
    {
        return sServletContext;
    }

    public static ServletContext getListContext()
    {
        return sListServletContext;
    }

    /**
     * @return the fully-qualified server host name (HostName in lui.ini, else the canonical name)
     */
    public static String getHostName()
    {
        return sIniValues != null ? sIniValues.getIniString(LUIIni.Entry.HOST_NAME, sCanonicalHostName) : sCanonicalHostName;
    }

    /**
     * @return protocol and host (e.g. "https://host:8443") under which users of the scope reach LUI:
     *         the access URL of the scope, else that of the application, else http on this host
     */
    public static String getServerProtocolAndHost(CacheScope pScope)
    {
        String url = null;
        if (pScope != null)
            url = (String) sHubRegistry.get(getHubRegKey(pScope), HUBReg.Entry.LUI_ACCESS_URL);
        if (url == null || url.isEmpty())
            url = (String) sHubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.LUI_ACCESS_URL);
        if (pScope == null && (url == null || url.isEmpty()))
            url = (String) sHubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.LUI_ACCESS_URL_ADMIN);
        if (url == null || url.isEmpty())
            url = "http://" + getHostName();
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * @return the URL of the /lui context for the scope
     */
    public static String getServerContext(CacheScope pScope)
    {
        return getServerProtocolAndHost(pScope) + sServletContext.getContextPath();
    }

    /**
     * @return the URL of the login page for the scope: LoginContextGroupUser or
     *         LoginContextSingleUser from lui.ini (a path is taken on the scope's server), else the
     *         /lui context
     */
    public static String getLoginContext(CacheScope pScope)
    {
        String context = sIniValues.getIniString(pScope != null && pScope.isGroupScope() ? LUIIni.Entry.LOGIN_CONTEXT_GROUP_USER
            : LUIIni.Entry.LOGIN_CONTEXT_SINGLE_USER, null);
        if (context == null || context.isEmpty())
            return getServerContext(pScope) + "/";
        return context.startsWith("/") ? getServerProtocolAndHost(pScope) + context : context;
    }

    /**
     * @return protocol and host of the HUB for administrators
     */
    public static String getHubServerProtocolAndHostForAdmin()
    {
        String url = (String) sHubRegistry.get(HUBReg.Key.APPLICATION, HUBReg.Entry.HUB_ACCESS_URL_ADMIN);
        if (url == null || url.isEmpty())
            url = getServerProtocolAndHost(null);
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }

    /**
     * @return host and port of the access URL behind a proxy (lui.ini AccessURLBehindProxy), or null
     */
    public static String getLoginHostAndPortBehindProxy()
    {
        String url = sIniValues.getIniString(LUIIni.Entry.ACCESS_URL_BEHIND_PROXY, null);
        return url == null || url.isEmpty() ? null : getHostAndPort(url);
    }

    /**
     * @return "host:port" of a URL such as "https://host:8443/path" (the port is the protocol's
     *         default if the URL names none)
     */
    public static String getHostAndPort(String pURL)
    {
        String rest = pURL;
        int protocolEnd = rest.indexOf("://");
        boolean secure = protocolEnd > -1 && rest.substring(0, protocolEnd).equalsIgnoreCase("https");
        if (protocolEnd > -1)
            rest = rest.substring(protocolEnd + 3);
        int pathStart = rest.indexOf('/');
        if (pathStart > -1)
            rest = rest.substring(0, pathStart);
        if (rest.indexOf(':', rest.lastIndexOf(']') + 1) < 0)
            rest = rest + (secure ? ":443" : ":80");
        return rest;
    }

    /**
     * @return true if the user reaches LUI over https
     */
    public static boolean isSecureProtocolUsed(CacheScope pScope)
    {
        return getServerProtocolAndHost(pScope).toLowerCase().startsWith("https:");
    }

    // ---------------------------------------------------------------------------------------
    // Sessions, bundles and formats

    /**
     * @return the session attribute
     * @throws InvalidUsageException if the session holds no such attribute (or is invalidated)
     */
    @SuppressWarnings("unchecked")
    public static <T> T getFromSessionSafely(HttpSession pSession, String pKey) throws InvalidUsageException
    {
        T value;
        try
        {
            value = (T) pSession.getAttribute(pKey);
        }
        catch (IllegalStateException e)
        {
            throw new InvalidUsageException("Session invalidated while reading " + pKey);
        }
        if (value == null)
            throw new InvalidUsageException("No session attribute " + pKey);
        return value;
    }

    /**
     * @return the request parameter
     * @throws InvalidUsageException if the request has no such parameter
     */
    public static String getFromRequestSafely(HttpServletRequest pRequest, String pName) throws InvalidUsageException
    {
        String value = pRequest.getParameter(pName);
        if (value == null)
            throw new InvalidUsageException("No request parameter " + pName);
        return value;
    }

    /**
     * Shows the error page with the given error
     */
    public static void dispatchToErrorPage(HttpServletRequest pRequest, HttpServletResponse pResponse, ActionError pError)
        throws ServletException, IOException
    {
        pRequest.setAttribute(RegistryHub.ERROR_MESSAGE_KEY, pError.getKey());
        pRequest.setAttribute(org.apache.struts.action.Action.ERROR_KEY, pError);
        pRequest.getRequestDispatcher("/JSP/error.jsp").forward(pRequest, pResponse);
    }

    /**
     * @return the bundle for the locale of the session (the default locale if it has none)
     */
    public static LUIResources getBundle(HttpSession pSession)
    {
        return getBundle(LoginAction.getLocale(pSession));
    }

    public static LUIResources getBundle(Locale pLocale)
    {
        return (LUIResources) (pLocale != null ? ResourceBundle.getBundle(BUNDLE_NAME, pLocale) : ResourceBundle.getBundle(BUNDLE_NAME));
    }

    public static LUIResources getDefaultBundle()
    {
        return (LUIResources) ResourceBundle.getBundle(BUNDLE_NAME);
    }

    /**
     * @return the locale of the user's number format preference ("de_CH"), else the given locale
     */
    public static Locale getNumberFormatLocale(PreferencesUser pPrefs, Locale pDefault)
    {
        String preferred = pPrefs == null ? null : (String) pPrefs.getDefaultEntry(PreferencesUser.Key.GENERAL__FORMAT__NUMBER);
        if (preferred != null && preferred.length() >= 5)
            return new Locale(preferred.substring(0, 2), preferred.substring(3, 5));
        return pDefault;
    }

    public static NumberFormat getNumberFormatter(PreferencesUser pPrefs, Locale pLocale)
    {
        return NumberFormat.getNumberInstance(getNumberFormatLocale(pPrefs, pLocale));
    }

    public static NumberFormat getNumberFormatter(HttpSession pSession)
    {
        return getNumberFormatter(PreferencesUser.getFromSession(pSession), getSessionLocale(pSession));
    }

    public static DecimalFormat getPercentFormatter(PreferencesUser pPrefs, Locale pLocale)
    {
        DecimalFormat format = (DecimalFormat) NumberFormat.getNumberInstance(getNumberFormatLocale(pPrefs, pLocale));
        format.setMinimumFractionDigits(1);
        format.setMaximumFractionDigits(1);
        return format;
    }

    public static DecimalFormat getPercentFormatter(HttpSession pSession)
    {
        return getPercentFormatter(PreferencesUser.getFromSession(pSession), getSessionLocale(pSession));
    }

    private static Locale getSessionLocale(HttpSession pSession)
    {
        Locale locale = LoginAction.getLocale(pSession);
        return locale != null ? locale : Locale.getDefault();
    }

    /**
     * @param pShort true for the pattern with two-digit years
     * @return the user's date input pattern, else the one of the bundle
     */
    public static String getDateInputFormat(HttpSession pSession, boolean pShort)
    {
        String format = getFormatPreference(pSession, PreferencesUser.Key.GENERAL__FORMAT__DATE__INPUT, "date.dateFormat.default");
        return pShort ? format.replace("yyyy", "yy") : format;
    }

    /**
     * @param pShort true for the pattern without seconds
     * @return the user's time input pattern, else the one of the bundle
     */
    public static String getTimeInputFormat(HttpSession pSession, boolean pShort)
    {
        String format = getFormatPreference(pSession, PreferencesUser.Key.GENERAL__FORMAT__TIME__INPUT, "date.timeFormat.default");
        return pShort ? format.replace(":ss", "") : format;
    }

    public static String getDateWithTimeInputFormat(HttpSession pSession, boolean pShort)
    {
        return getDateInputFormat(pSession, pShort) + " " + getTimeInputFormat(pSession, pShort);
    }

    private static String getFormatPreference(HttpSession pSession, PreferencesUser.Key pKey, String pBundleKey)
    {
        PreferencesUser prefs = PreferencesUser.getFromSession(pSession);
        String format = prefs == null ? null : (String) prefs.getDefaultEntry(pKey);
        return format != null && !format.isEmpty() ? format : getBundle(pSession).getString(pBundleKey);
    }

    /**
     * @param pText the text to be sent
     * @param pUTF8Allowed whether UTF-8 may be chosen
     * @return the name of the smallest charset that can encode the text; if none can, UTF-8 where
     *         allowed, else ISO-8859-1
     */
    public static String findCharset(CharSequence pText, boolean pUTF8Allowed)
    {
        for (Encoding enc : Encoding.values())
        {
            if (enc == Encoding.UTF8)
                break;
            synchronized (enc.mEncoder)
            {
                if (enc.mEncoder.canEncode(pText))
                    return enc.mCharsetName;
            }
        }
        return pUTF8Allowed ? Encoding.UTF8.mCharsetName : Encoding.ISO1.mCharsetName;
    }

    // ---------------------------------------------------------------------------------------
    // Rights and job states

    /**
     * @throws ActionException if the user lacks the right for the job
     */
    public static void verifyUserJobRight(User pUser, MailJob pJob, UserRightType pRight) throws ActionException
    {
        if (!pUser.hasRightForJob(pJob.getmID(), pRight))
            throw new ActionException(new ActionError("app.err.insufficientRights"));
    }

    /**
     * @throws ActionException if the user lacks the right
     */
    public static void verifyUserRight(User pUser, UserRightType pRight) throws ActionException
    {
        if (!pUser.hasUserRight(pRight))
            throw new ActionException(new ActionError("app.err.insufficientRights"));
    }

    /**
     * @throws ActionException if the job has been deleted
     */
    public static void verifyJobNotDeleted(MailJob pJob) throws ActionException
    {
        if (pJob.isDeleted())
            throw new ActionException(new ActionError("app.err.jobHasBeenDeleted"));
    }

    /**
     * @throws ActionException if the job is deleted or not in the given state
     */
    public static void verifyJobState(MailJob pJob, StateType pState) throws ActionException
    {
        verifyJobNotDeleted(pJob);
        if (pJob.getmState() != pState)
            throw new ActionException(new ActionError("app.err.invalidActionState"));
    }

    /**
     * The job must be new (not yet authorized) and the workflow step must be reachable, i.e. all
     * steps before it complete.
     *
     * @throws ActionException if the job is deleted, no longer new, or the step is not reachable
     */
    public static void verifyNewJobState(MailJob pJob, WorkflowStepType pStep) throws ActionException
    {
        verifyJobState(pJob, StateType.NEW);
        if (pJob.getWorkflowStepState(pStep) == WorkflowStateType.DISABLED)
            throw new ActionException(new ActionError("app.err.invalidActionState"));
    }

    // ---------------------------------------------------------------------------------------
    // Lifecycle

    public static boolean isRunning()
    {
        return sIsRunning;
    }

    /**
     * Waits until the start has completed
     *
     * (returns early if the shutdown begins first)
     */
    public static void waitForRunning()
    {
        while (!sIsRunning && !sShutdownInProgress)
        {
            synchronized (SHUTDOWN_SYNC)
            {
                try
                {
                    SHUTDOWN_SYNC.wait(1000);
                }
                catch (InterruptedException e)
                {
                    return;
                }
            }
        }
    }

    public static boolean isUILock()
    {
        return sUILock;
    }

    public static void setUILock(boolean pUILock)
    {
        sUILock = pUILock;
        sLogger.log(pUILock ? "User interface locked" : "User interface unlocked");
    }

    public static boolean isAdminInfoVisible()
    {
        return sAdminInfoVisible;
    }

    public static void setAdminInfoVisible(boolean pVisible)
    {
        sAdminInfoVisible = pVisible;
    }

    /**
     * Keeps the context (of /lui, or of /list) and tells MainStarterServlet
     */
    @Override
    public void contextInitialized(ServletContextEvent pEvent)
    {
        ServletContext context = pEvent.getServletContext();
        if (LIST_CONTEXT_PATH.equals(context.getContextPath()))
        {
            sListServletContext = context;
            return;
        }
        sServletContext = context;
        MainStarterServlet.contextStarted();
    }

    @Override
    public void contextDestroyed(ServletContextEvent pEvent)
    {
        if (LIST_CONTEXT_PATH.equals(pEvent.getServletContext().getContextPath()))
            return;
        MainStarterServlet.contextStopped(1, this);
    }

    /**
     * Shuts LUI down: aborts a start still waiting, stores the statistics, and waits for all
     * requests inside the gate
     */
    @Override
    public void contextStopped()
    {
        synchronized (CONTEXT_SYNC)
        {
            if (sIsContextDestroyed)
                return;
            sIsContextDestroyed = true;
        }
        sShutdownInProgress = true;
        if (sLogger != null)
            sLogger.log("Initiating shutdown of " + REGISTRY_DOMAIN + "...");

        synchronized (SHUTDOWN_SYNC)
        {
            sAbortStartup = true;
            SHUTDOWN_SYNC.notifyAll();
        }

        if (sSystemStatisticsCollector != null)
        {
            try (Gatekeeper gk = GATEKEEPER.enter())
            {
                sSystemStatisticsCollector.storeRequestStatistics();
            }
            catch (ZXObjectStoreException e)
            {
                sLogger.log("Error storing request statistics");
            }
        }

        GATEKEEPER.closeGate();
        sIsRunning = false;
        if (sLogger != null)
            sLogger.log(REGISTRY_DOMAIN + " shutdown completed.");
    }
}
