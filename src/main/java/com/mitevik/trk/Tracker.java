package com.mitevik.trk;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.acme.AcmeClientImpl;
import com.mitevik.lib.acme.AcmeClientType;
import com.mitevik.lib.backup.BackupRestorer;
import com.mitevik.lib.io.RegistryClient;
import com.mitevik.lib.io.RegistryProxy;
import com.mitevik.lib.io.RemoteRegistry;
import com.mitevik.lib.io.SSLFactoryProvider;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.DailyFileHandler;
import com.mitevik.lib.logging.SOutConsoleHandler;
import com.mitevik.lib.logging.SimpleFormatter;
import com.mitevik.lib.logging.ThreadDumpServer;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.servlet.HttpToHttpsRedirectFilter;
import com.mitevik.lib.servlet.MainStarterServlet;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.SystemStartupAbortedException;
import com.mitevik.lib.util.Util;
import com.mitevik.trk.servlet.ClickThroughServlet;
import com.mitevik.trk.servlet.DoNotTrackFilter;
import com.mitevik.trk.store.EventQueue;
import com.mitevik.trk.store.JobFileTable;
import com.mitevik.trk.store.JobRefInfo;
import com.mitevik.trk.store.RefMappingsFileTable;
import com.mitevik.trk.store.TRKBackupSlave;
import com.mitevik.trk.store.URLFileTable;
import com.mitevik.trk.store.ZXTableException;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.logging.Level;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Starts and stops the tracker. All state is static: the container creates the instance only to
 * deliver context events, MainStarterServlet calls main, and shutdown runs in contextStopped.
 */
public class Tracker implements ServletContextListener, MainStarterServlet.ContextStopHandler
{    
    /** Name (relative to server home) of the work folder */
    public static final String WORK_FOLDER = "data";
    /** Backup marker file */
    private static final String BACKUP_MARKER_FILE = "trkmarker.dat";
    /** Name of the INI file */
    public static final String INI_FILE_NAME = "tracker.ini";
    /** For MRM Registry reference */
    public static final String REGISTRY_DOMAIN = "TRK";

    public static TRKIni sIniValues;  // Configuration values
    public static JobFileTable sJobsTable;  // Tracking jobs table
    public static URLFileTable sURLsTable;  // URLs table
    public static RefMappingsFileTable sJobMappingsTable;  // Job mappings for instance IDs previous to the last ID change
    public static RefMappingsFileTable sUrlMappingsTable;  // URL mappings for instance IDs previous to the last ID change
    public static DoNotTrackFilter sDoNotTrackFilter;  // Do Not Track filter

    private static String sWorkFolder;  // Work folder name
    private static File sHome;  // Home folder name
    private static TRKBackupSlave sBackupSlave;  // Backup slave
    private static String sInstanceID;  // Instance-ID (either loaded or newly-generated)
    private static String sBaseInstanceID;  // InstanceID used for tracking URLs (without sub-job counter)
    private static String sABAInstanceIDWorkaround_OldInstanceID;  // Old Instance-ID for workaround for ABA change
    /**
     * Keys are previous IDs, either "base_suffix" or a plain base ID. Values are the highest job
     * reference valid under each, kept in the hub registry as JobRefMaximums.
     */
    public static Hashtable<String, Integer> sPreviousInstanceIDJobRefMaximums;  // InstanceID --> max job ref for previous instance-IDs
    private static RegistryClient sHubRegistry;  // Registry of the HUB
    private static RegistryProxy sHubRegistryProxy;  // RegistryProxy to hub registry
    private static SSLFactoryProvider sSSLFactoryProvider;  // SSL support (null if SSL is not configured)
    private static CommSocketManager sCommSocketManager;  // Comm socket connection/disconnection manager
    
    public static TrackerLogger sLogger;  // Logging handler    
    private static ServletContext sServletContext;  // Servlet context
    public static boolean sIsRunning;  // Indicates that Tracker has been started successfully
    public static final Gatekeeper GATEKEEPER = new Gatekeeper();  // Gatekeeper for correct shutdown
    public static final Object STARTUP_SYNC = new Object();  // Synchronization object for 'protected' startup processes

    /**
     * Also guards sAbortStartup; contextStopped notifies on it to end the hub wait.
     */
    private static final Object SHUTDOWN_SYNC = new Object();  // Synchronization object for waiting for system to start
    private static boolean sAbortStartup;  // Whether system startup shall be aborted
    private static String sCanonicalHostName;  // Full canonical host name
    private static TRKSystemStatisticsProviderImpl sSystemStatisticsProviderImpl;  // For logging system statistics

    /**
     * Guards sIsContextInitialized and sIsContextDestroyed so that start and stop each run at most
     * once.
     */
    private static final Object CONTEXT_SYNC = new Object();  // Synchronization during context initialization/destruction
    private static boolean sIsContextInitialized;  // Whether the context has been initialized by the container
    private static boolean sIsContextDestroyed;  // Whether the context has been destroyed by the container

    /**
     * Java writes radix 33 digits as 0-9 and a-w. Instance IDs are generated, parsed and formatted
     * with this radix.
     */
    public static final int ID_RADIX_THAT_IS_SAFE_FOR_TRACKING_URL = 33;


    /**
     * Starts up the server. This method is called by the 'MainStarterServlet'. It loads the configuration
     * file, sets up the logging, connects to the hub and initializes the tracker components
     */
    public static synchronized void main(String[] argv)
    {
        // Only initialize once
        synchronized (CONTEXT_SYNC)
        {
            // Already initialized?
            if (sIsContextInitialized)
                return;
            
            // Set before any startup work, so a failed or aborted start is never retried by a
            // second call.
            sIsContextInitialized = true;
        }
        
        // Gatekeeper self-check
        assert GatekeeperChecker.registerGatekeeper(GATEKEEPER);
        
        // Wait for servlet engine to start up
        while (sServletContext == null)
        {
            // Polls every 10 ms until contextInitialized stores the context, which initLogging
            // uses for the JAR listing. Interrupts are ignored.
            try
            {
                Thread.sleep(10);
            }
            catch (InterruptedException e)
            {
            }
        }
        
        // The gate stays entered for the whole start, which closeGate in contextStopped then waits
        // on.
        try (Gatekeeper gk = GATEKEEPER.enter())  // Use gatekeeper to make sure that shutdown is graceful
        {
            // Will be used later
            InetAddress addr = InetAddress.getLocalHost();
            sCanonicalHostName = addr.getCanonicalHostName();
            
            // Create a verbose logger
            sLogger = (TrackerLogger) TrackerLogger.getAnonymousLogger();
            // Output goes to the console only until initLogging adds the file handler. FINEST
            // stays in force until Defaults.LOG_LEVEL is applied after the hub setup.
            sLogger.addHandler(new SOutConsoleHandler(new SimpleFormatter(), "TRK", SOutConsoleHandler.AnsiColors.BLUE));
            sLogger.setLevel(Level.FINEST);

            // Load the INI file, get folder names
            String home = System.getProperty("mitevik.trk.home", System.getProperty("user.dir"));
            File iniFile = new File(home, INI_FILE_NAME);
            BackupRestorer restorer = BackupRestorer.initBackupRestorer(REGISTRY_DOMAIN, "11.0-19", new File(home));
            // When a restorer is returned, the INI file and work folder are restored before the
            // INI is read, so the restored INI is the one loaded.
            if (restorer != null)
            {
                restorer.addFile(INI_FILE_NAME, home);
                restorer.addFolder(WORK_FOLDER, home);
                restorer.skipFile("readme.txt");
                restorer.restore(iniFile, sLogger);
            }
            sLogger.log("Loading INI file " + iniFile);
            sIniValues = new TRKIni(iniFile);
            
            sHome = new File(home);
            String logFolder = sIniValues.getIniString(TRKIni.Entry.LOG_FOLDER, null);
            if (logFolder != null)
            {
                File log = new File(logFolder);
                if (log.exists() && !log.isDirectory())
                {
                    sLogger.log("FATAL ERROR: Log folder '" + logFolder + "' is no directory");
                    // Early returns leave sIsRunning false and exit the gate without any
                    // notification.
                    return;
                }
            }
            else
            {
                // The default log folder is <home>/logs; a folder that does not exist yet is
                // created by initLogging.
                logFolder = sHome.getAbsolutePath() + File.separator + "logs";
            }
            
            // Ok, we have the home folder. Make a log file handler now
            initLogging(logFolder);
            
            // Did we restore the backup files?
            if (restorer != null)
            {
                // Logged only now so that the restore report also reaches the log file.
                sLogger.log("Backup restored from file " + restorer.getZipFileName() + ". Restore Result:\r\n\r\n" + restorer.getLog());
            }
            
            // Display IP address and host name
            sLogger.log(REGISTRY_DOMAIN + ": Starting up on: " + addr.getHostName() + " (Name), " + sCanonicalHostName + 
                (" (FQDN), " + addr.getHostAddress() + " (IP)"));
            
            // Check for SSL configuration
            File sslConfig = new File(home + File.separator + "../commands/ssl.ini");
            // ssl.ini is looked up in the commands folder beside the home folder. Without it
            // sSSLFactoryProvider stays null and clear text is used.
            if (sslConfig.exists())
            {
                // Yes, we'll use SSL
                sLogger.log(REGISTRY_DOMAIN + ": Initializing Secure Sockets Layer (SSL) for component communication");
                // This must happen before waitForHub, which connects through
                // getSSLFactoryProvider(). getHostName here still falls back to the canonical name
                // unless HOST_NAME is set.
                sSSLFactoryProvider = SSLFactoryProvider.createSSLFactoryProvider(sslConfig.getAbsolutePath(), getHostName());
            }
            
            // See if there is any HTTPS redirection set up
            String redirectionMessage = HttpToHttpsRedirectFilter.getLogMessage("/trk");
            if (redirectionMessage != null)
            {
                sLogger.log(REGISTRY_DOMAIN + ": " + redirectionMessage);
            }

            // Work folder
            sWorkFolder = sHome.getAbsolutePath() + File.separator + WORK_FOLDER;
            File work = new File(sWorkFolder);
            if (!work.exists())
            {
                if (!work.mkdir())
                {
                    sLogger.log("FATAL ERROR: Can not create Data folder.");
                    return;
                }
            }
            else if (!work.isDirectory())
            {
                sLogger.log("FATAL ERROR: Data folder is no directory.");
                return;
            }               
        
            // Read Registry Hub Host and port; then register with hub Registry; get mailing configuration
            String hubHost = sIniValues.getIniString(TRKIni.Entry.REGISTRY_HUB_HOST, "localhost");
            // Format is host:port, e.g. "localhost:" plus the hub RMI port. The same string is
            // passed to the ACME client.
            String hubHostName = hubHost + ":" + determineHubRMIPort();
            // An unresolvable hub host throws here and ends startup through the Throwable handler.
            InetAddress ina = InetAddress.getByName(hubHost);
            sLogger.log(REGISTRY_DOMAIN + ": Talking to HUB: " + ina.getHostName() + " (Name), " +
                ina.getCanonicalHostName() + (" (FQDN), " + ina.getHostAddress() + " (IP)"));
            // Blocks until the hub answers. Throws SystemStartupAbortedException if shutdown
            // begins meanwhile.
            sHubRegistry = waitForHub(hubHostName);
            int rmiPort = determineTrackerRMIPort();
            sHubRegistryProxy = new HUBRegistryProxy(rmiPort, sHubRegistry, REGISTRY_DOMAIN);
            
            // Initialize thread dump server
            String rmp = sIniValues.getIniString(TRKIni.Entry.REMOTE_ADMIN_PASSWORD, null);
            // The thread dump server only starts when a remote admin password is configured.
            if (rmp != null)
            {
                ThreadDumpServer.init(rmp, rmiPort, getSSLFactoryProvider());
            }
            
            // Get e-mail notification settings from hub; set up the e-mail logger
            RegistryHub.getEMailNotifySettingsFromHub(getHubRegistry(), getHubRegistryProxy(), REGISTRY_DOMAIN);
            RegistryHub.startupNotificationEMail("Maestro Tracker", getHubRegistryProxy(), REGISTRY_DOMAIN, sLogger);

            // Set the log level
            sLogger.setLevel(Defaults.LOG_LEVEL);
            // The level is lowered only after the hub e-mail setup, so that setup is still logged
            // at FINEST.
            sLogger.log(REGISTRY_DOMAIN + ": Log level changed to: " + sLogger.getLevel());

            // Create the tracking jobs file table
            sJobsTable = new JobFileTable(sWorkFolder);
            
            // Create the tracked URLs file table
            sURLsTable = new URLFileTable(sWorkFolder);
            
            // Create the job reference mappings file tables
            sJobMappingsTable = new RefMappingsFileTable(sWorkFolder, "JOBS");
            // sJobsTable must exist before initInstanceID below, which records the job table size.
            sUrlMappingsTable = new RefMappingsFileTable(sWorkFolder, "URLS");
            
            // Create the EventQueue singleton
            EventQueue.initSingleton();
            
            // Initialize the Instance-ID and the associated workaround for the ABA change
            initInstanceID();
            
            // Initialize the URL blacklist of the click-through servlet
            ClickThroughServlet.initURLBlacklist();
            
            // Create the Do Not Track Filter
            sDoNotTrackFilter = new DoNotTrackFilter(sIniValues, sLogger, REGISTRY_DOMAIN);
            
            // Initialize the startup-protected area
            synchronized (STARTUP_SYNC)
            {
                // Start new backup slave
                String backupBaseFolder = (String) sHubRegistryProxy.get(REGISTRY_DOMAIN, 
                    "application", "BackupBaseFolder");
                // The default folder is "backup". A relative value is resolved against the home
                // folder, so "backup" becomes <home>/backup; an absolute value is kept.
                if (backupBaseFolder == null)
                    backupBaseFolder = "backup";
                File backupFolder = new File(backupBaseFolder);
                if (backupFolder.isAbsolute())
                    backupBaseFolder = backupFolder.getAbsolutePath();
                else
                    backupBaseFolder = sHome.getAbsolutePath() + File.separator + backupBaseFolder;
                sLogger.log("Folder for backups is: " + backupBaseFolder);
                sBackupSlave = new TRKBackupSlave(backupBaseFolder, RegistryHub.getOldBackupsToKeep(sHubRegistry,
                    REGISTRY_DOMAIN));
            }
            
            // Initialize the comm socket manager
            synchronized (STARTUP_SYNC)
            {
                Integer port = (Integer) sHubRegistryProxy.get(REGISTRY_DOMAIN, "application", "commPort");
                // Port 7000 applies when the hub registry has no commPort entry.
                sCommSocketManager = CommSocketManager
                    .createCommSocketManager(port != null ? port.intValue() : Defaults.COMM_SOCKET_PORT);
            }
            
            // Create the tracking registrar
            TrackingRegistrarImpl.createTrackerRegistrar(rmiPort, getSSLFactoryProvider());
            
            // Create the system statistics collector bundle
            sSystemStatisticsProviderImpl = TRKSystemStatisticsProviderImpl.createCollector(rmiPort, getSSLFactoryProvider());
            
            // Export stuff to the hub registry
            sHubRegistryProxy.export();
            
            // Create ACME client
            AcmeClientImpl.createClient(AcmeClientType.TRK, REGISTRY_DOMAIN + "AcmeClient", 
                    getHostName(), rmiPort, "hub.reg.acme.master", hubHostName, getSSLFactoryProvider(), sLogger,
                    GATEKEEPER);
            
            MainStarterServlet.logFailedConnectors(sLogger); // Report on failed connectors
            
            // Final output; tracker is up an running now!
            sIsRunning = true;
            // sIsRunning is set just above and nowhere else, only after every step succeeded. Any
            // early return or exception leaves it false.
            sLogger.log("Tracker 11.0-19 is now up and running");
            sLogger.log(REGISTRY_DOMAIN + " <<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<<");
            sLogger.log("");
        }
        catch (SystemStartupAbortedException ae)
        {
            // Thrown by waitForHub after contextStopped set the abort flag, so it is not reported
            // as a failure.
            sLogger.log("Startup sequence stopped by system shutdown");
        }        
        catch (Throwable t)
        {
            // sLogger is null when the failure came before the logger existed, e.g. in
            // InetAddress.getLocalHost, so the report goes to stdout.
            if (sLogger != null)
                sLogger.logAndNotify("There was a fatal exception during startup. Tracker"
                    + " will NOT START!\r\n" + "The following exception has occurred:\r\n" + Util.getStackTrace(t));
            else
            {
                System.out.println("There was a fatal exception during startup. Tracker will NOT START!");
                System.out.println("The following exception has occurred:");
                System.out.println(Util.getStackTrace(t));
            }
        }
   }    
    
    /**
     * Initializes the instance ID. Needs tracking URL tables initialized.
     * 
     * @throws IOException if there was a file error
     * @throws ZXTableException if there was a table error
     * @throws ZXObjectStoreException if there was a registry StoreException
     * @throws ZXRemoteException if the hub registry server is unavailable 
     */
    private static void initInstanceID() throws IOException, ZXTableException, ZXObjectStoreException, ZXRemoteException
    {
        // Check for creation of the instance marker file and determine the instance ID suffix increment according to the result
        boolean instanceIDExists = !new File(sWorkFolder, BACKUP_MARKER_FILE).createNewFile();
        // Instance ID
        sBaseInstanceID = (String) sHubRegistryProxy.get(REGISTRY_DOMAIN, "application", "ID");
        // Suffix counting the instances that share the same base ID
        Integer instanceIDSuffix = (Integer) sHubRegistryProxy.get(REGISTRY_DOMAIN, "application", "IDSuffix");
        // instanceIDExists is true when the marker file was already in the work folder.
        // createNewFile creates it on the first start with this data folder, so only that start
        // derives a new suffix. The cast below is unchecked, and a missing entry becomes an empty
        // table.
        sPreviousInstanceIDJobRefMaximums = (Hashtable) sHubRegistryProxy.get(REGISTRY_DOMAIN, "application",
            "JobRefMaximums");
        if (sPreviousInstanceIDJobRefMaximums == null) sPreviousInstanceIDJobRefMaximums = new Hashtable<String, Integer>();
        
        // Did the marker file exist already?
        if (instanceIDExists)
        {
            // Marker file exists; registry entries have to be there!
            if (sBaseInstanceID == null)
            {
                // Missing registry entries while the marker file exists stop startup; the Error
                // reaches the Throwable handler in main.
                throw new Error("Instance ID not found in registry");
            }
            if (instanceIDSuffix == null)
            {
                throw new Error("Instance ID Suffix not found in registry");
            }
            
            // Instance IDs are treated as integers so deduct the IDOffset if needed
            assert (sBaseInstanceID = Long.toString(DevelopmentUtilLib.instanceOffsetLong(
                Long.parseLong(sBaseInstanceID, ID_RADIX_THAT_IS_SAFE_FOR_TRACKING_URL)),
                ID_RADIX_THAT_IS_SAFE_FOR_TRACKING_URL)) != "dummy";
        }
        else
        {
            // Check for 'old' ID numbers to keep track of job numbers that are needed later
            String prevInstanceID = null;
            // These are the registry states without a marker file. An ID without a suffix records
            // the plain ID as previous and starts at suffix 0. With neither entry present, a new
            // ID is created. With both present, the suffix goes up: ID "k3x" with suffix 2 records
            // "k3x_2" and continues as "k3x_3".
            if (sBaseInstanceID == null || instanceIDSuffix == null)
            {
                if (sBaseInstanceID != null)
                {
                    // ID without suffix -- keep track of the JIDs used under the plain ID
                    prevInstanceID = sBaseInstanceID;
                    instanceIDSuffix = Integer.valueOf(0);
                }
                else if (instanceIDSuffix == null)
                {
                    // No ID whatsoever -- create a new ID from System.currentTimeMillis
                    sBaseInstanceID = Long.toString(System.currentTimeMillis(), 
                        ID_RADIX_THAT_IS_SAFE_FOR_TRACKING_URL);
                    // Only a freshly generated ID is written back; the suffix is stored below for
                    // every branch without a marker file.
                    sHubRegistryProxy.put(REGISTRY_DOMAIN, "application", "ID", sBaseInstanceID);
                    instanceIDSuffix = Integer.valueOf(0);
                }
                else
                {
                    // This should not exist!
                    assert false :"Invalid combination: instanceID not found but " +
                        "instanceIDSuffix found";
                }
            }
            else
            {
                // The assignment inside assert only runs with assertions enabled. It then parses
                // the base ID in radix 33, passes it through DevelopmentUtilLib.instanceOffsetLong
                // and formats it back. The result can never equal "dummy", since 'y' is no radix
                // 33 digit, so the assert itself never fails. The marker-file branch above does
                // the same.
                assert (sBaseInstanceID = Long.toString(DevelopmentUtilLib.instanceOffsetLong(
                    Long.parseLong(sBaseInstanceID, ID_RADIX_THAT_IS_SAFE_FOR_TRACKING_URL)),
                    ID_RADIX_THAT_IS_SAFE_FOR_TRACKING_URL)) != "dummy";
                
                // Keep track of JIDs used in previous instances before this new instance is created.
                prevInstanceID = sBaseInstanceID + "_" + instanceIDSuffix;
                instanceIDSuffix = Integer.valueOf(instanceIDSuffix.intValue() + 1);
            }
            
            // Store the new instance ID suffix in the Registry, and then create the 
            // new instance ID for this session
            sHubRegistryProxy.put(REGISTRY_DOMAIN, "application", "IDSuffix", instanceIDSuffix);
            // Records the highest job reference valid under the previous ID as table size minus
            // one. With 120 entries that is 119. An empty table records -1, so no later reference
            // matches. getMappedJobRefAndCheckInstanceID accepts references up to this value
            // unchanged.
            if (prevInstanceID != null)
            {
                // Record the max JIDs for all instances where this ID has been used
                sPreviousInstanceIDJobRefMaximums.put(prevInstanceID, sJobsTable.size() - 1);
                sHubRegistryProxy.put(REGISTRY_DOMAIN, "application", "JobRefMaximums", sPreviousInstanceIDJobRefMaximums);
            }
        }
        
        // Set the effective instance ID for this session
        sInstanceID = sBaseInstanceID + "_" + instanceIDSuffix;
        // The effective ID is base, underscore, suffix, e.g. "k3x_0" on the first start.
        sLogger.log(REGISTRY_DOMAIN + ": Instance-ID: " + sInstanceID);
        
        // INI file may define an old instance ID that shall be treated as the current one (ABA change workaround)
        String oldInstanceID = sIniValues.getIniString(TRKIni.Entry.ABA_INSTANCE_ID_WORKAROUND, null);
        // The workaround ID is only taken when it is non-blank after trimming;
        // mapInstanceIDToCurrent then treats it as equal to sInstanceID.
        if (oldInstanceID != null)
        {
            oldInstanceID = oldInstanceID.trim();
            if (!oldInstanceID.isEmpty())
            {
                sABAInstanceIDWorkaround_OldInstanceID = oldInstanceID;
                sLogger.log(REGISTRY_DOMAIN + ": Old Instance-ID: " + sABAInstanceIDWorkaround_OldInstanceID);
            }
        }
    }
    
    /**
     * Retrieves a mapping of an old instance ID to the current instance ID, if the two IDs are known to be identical.
     * 
     * @param instanceID an old instance ID
     * 
     * @return the corresponding current instance ID, or instanceID itself
     */
    public static String mapInstanceIDToCurrent(String instanceID)
    {
        // Only dealing with the workaround for ABA version changes
        if (instanceID.equals(sABAInstanceIDWorkaround_OldInstanceID))
        {
            return sInstanceID;
        }
        
        // Reached for every ID when no workaround ID is configured, since equals(null) is false.
        // instanceID itself must not be null.
        return instanceID;
    }
    
    /**
     * Maps the supplied Job reference number to the corresponding one in the currently active
     * tracking jobs file table when the matching instance ID is different from the current Instance ID.
     * 
     * @param instanceID provided instance ID
     * @param jobRef provided job reference number
     *  
     * @return job reference info, or null when the instance ID is unknown to Tracker or the job reference
     *         could not be mapped
     * 
     * @throws IOException on file error
     */
    public static JobRefInfo getMappedJobRefAndCheckInstanceID(String instanceID, int jobRef) throws IOException
    {
        // Is it the current instance ID?
        if (instanceID.equals(sInstanceID))
        {
            // The current ID accepts any reference without a range check.
            return new JobRefInfo(jobRef, null);  // No need to consult old mappings
        }
        
        // Check whether this is a job reference number of a previous instance ID that is still
        // valid within the current job table
        Integer maxJRNofInstance = sPreviousInstanceIDJobRefMaximums.get(instanceID);
        // A known previous ID only accepts references up to its recorded maximum. A larger one
        // falls through to null without consulting the migrated table.
        if (maxJRNofInstance != null)
        {
            if (jobRef <= maxJRNofInstance.intValue())
            {
                return new JobRefInfo(jobRef, null);
            }
        }
        else
        {
            // Max JRN numbers of instance IDs imported during migration, if recorded
            Hashtable<String, Integer> mapMaxJRNs = (Hashtable<String, Integer>) getHubRegistryProxy()
                .get(REGISTRY_DOMAIN, "application", "MigratedJobRefMaximums");
            // The migrated maxima are read from the hub registry on every call. They are looked up
            // with the full ID including suffix. Only the mapping table uses the stripped ID, so
            // "k3x_2" is mapped as "k3x".
            if (mapMaxJRNs != null)
            {
                // Strip the suffix of the instance ID (if any) for lookup in the mappings table
                if ((maxJRNofInstance = mapMaxJRNs.get(instanceID)) != null
                    && jobRef <= maxJRNofInstance.intValue())
                {
                    int uScore = instanceID.indexOf('_');
                    if (uScore > -1)
                    {
                        instanceID = instanceID.substring(0, uScore);
                    }
                    // Check job number against mappings table
                    if ((jobRef = sJobMappingsTable.getMappedRef(jobRef, instanceID)) > -1)
                    {
                        // Mapped successfully
                        return new JobRefInfo(jobRef, instanceID);
                    }
                }
            }
        }
        
        return null;  // Unknown Instance-ID or unmapped job reference
    }
    
    /**
     * Getter for Work folder (absolute path)
     * @return work folder
     */
    public static String getWorkFolder()
    {
        return sWorkFolder;
    }
    
    /**
     * Getter for home folder
     * @return home folder
     */
    public static File getHome()
    {
        return sHome;
    }    
       
    /**
     * Getter for backup slave
     * @return backup slave
     */
    public static TRKBackupSlave getBackupSlave()
    {
        return sBackupSlave;
    }

    /**
     * Gets the current remote administration password from the INI file
     * 
     * @return remote administration password
     */
    public static String getRemoteAdminPassword()
    {
        String home = System.getProperty("mitevik.trk.home", System.getProperty("user.dir"));
        // Builds a new TRKIni from the file on each call instead of using sIniValues, so the value
        // can differ from the one given to ThreadDumpServer at startup.
        TRKIni ini = new TRKIni(new File(home, INI_FILE_NAME));
        return ini.getIniString(TRKIni.Entry.REMOTE_ADMIN_PASSWORD, null);
    }
    
    /**
     * Getter for comm socket manager
     * @return comm socket manager
     */
    public static CommSocketManager getCommSocketManager()
    {
        return sCommSocketManager;
    }
    
    /**
     * Sets up logging to file
     * 
     * @param logPathName path name of the log folder
     * @throws IOException if the log folder could not be created
     */
    private static void initLogging(String logPathName) throws IOException
    {
        File folder = new File(logPathName);
        if (!folder.exists())
        {
            // mkdirs also creates missing parent folders. Failure throws and so ends startup in
            // main.
            if (!folder.mkdirs())
                throw new IOException("Could not create log folder " + folder.getAbsolutePath());
        }
        
        String platform = Util.getPlatform(REGISTRY_DOMAIN);
        String jars = "TRK JAR versions: "
            + Util.getJARInfo("LMA-Version", new Pair[] {new Pair<ServletContext, String>(sServletContext, "/../../lib")});
        
        // The header lines are handed to the handler for the start of each new log file.
        DailyFileHandler logHandler = new DailyFileHandler(logPathName, REGISTRY_DOMAIN + "-", ".log",
            new String[] {"***********************************************************", "Starting new log file for " + REGISTRY_DOMAIN + " " + 
            "11.0-19", platform, jars, "***********************************************************"});
        sLogger.addHandler(logHandler);
        // Reset to FINEST here; main lowers the level after the hub e-mail setup.
        sLogger.setLevel(Level.FINEST);
        sLogger.log("");
        sLogger.log(REGISTRY_DOMAIN +  " >>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>>");
        sLogger.log("Tracker 11.0-19");
        sLogger.log("(c) Example Vendor");
        sLogger.log(platform);
        sLogger.log(jars);
        sLogger.log("--------------------------------------------");
    }
    
    /**
     * Waits for the Hub to become available
     * 
     * @param hubHostName the host name string in format host:port
     * @throws SystemStartupAbortedException if system startup was aborted while waiting for the hub
     */
    private static RegistryClient waitForHub(String hubHostName) throws SystemStartupAbortedException
    {
        // Wait 1 second after the first failed attempt, doubling the wait time up to a limit
        long currWaitTime = 1000;
        // Waits are 1, 2, 4, 8, 16, 32 and 64 seconds, then 64 seconds for each further attempt
        // until the hub answers.
        while (true)
        {
            try
            {
                RegistryClient rc = new RegistryClient("hub.reg.main", hubHostName, getSSLFactoryProvider(), sLogger);
                if (rc.isLocalRegistry())
                    sLogger.log(REGISTRY_DOMAIN + ": Registry at localhost " + hubHostName + " found");
                else
                    sLogger.log(REGISTRY_DOMAIN + ": Registry at host " + hubHostName + " found");
                return rc;
            }
            catch (ZXRemoteException e)
            {
                // Hub not found -- wait and try again
                sLogger.log(REGISTRY_DOMAIN + ": Registry at host " + hubHostName + " not found, trying again in " + 
                    currWaitTime / 1000 + " seconds.");
                synchronized (SHUTDOWN_SYNC)
                {
                    try
                    {
                        // Waiting on SHUTDOWN_SYNC lets the notifyAll in contextStopped end the
                        // wait at once. Interrupts only end it early.
                        SHUTDOWN_SYNC.wait(currWaitTime);
                    }
                    catch (InterruptedException ie)
                    {
                    }
                    
                    // The abort flag is only checked after a failed attempt, so a hub that answers
                    // is still returned during shutdown.
                    if (sAbortStartup)
                        throw new SystemStartupAbortedException();
                }                

                if (currWaitTime < 64000)
                    currWaitTime *= 2;
            }
        }
    }

    /**
     * Getter for Registry Hub's Registry
     * @return hub registry
     */
    public static RemoteRegistry getHubRegistry()
    {
        return sHubRegistry;
    }

    /**
     * Getter for Registry Hub's Registry proxy
     * @return hub registry proxy
     */
    public static RegistryProxy getHubRegistryProxy()
    {
        return sHubRegistryProxy;
    }
        
    /**
     * Getter for instance ID (includes instance ID suffix!)
     * @return instance ID
     */
    public static String getInstanceID()
    {
        return sInstanceID;
    }

    /**
     * Getter for the base instance ID (for use in creating tracked job IDs)
     * @return base instance ID
     */
    public static String getBaseInstanceID()
    {
        return sBaseInstanceID;
    }
    
    /**
     * Getter for SSL factory provider
     * @return SSL factory provider
     */
    public static SSLFactoryProvider getSSLFactoryProvider()
    {
        return sSSLFactoryProvider;
    }
    
    /**
     * Retrieves the fully-qualified server host name for client display
     * 
     * @return full host name
     */
    public static String getHostName()
    {
        // HOST_NAME from the INI overrides the canonical name. Before the INI is loaded the
        // canonical name is used, which is still null until main resolves it.
        String hostName = (sIniValues != null) ? sIniValues.getIniString(TRKIni.Entry.HOST_NAME, sCanonicalHostName) : 
            sCanonicalHostName;
        return hostName;
    }
    
    /**
     * Retrieves the TRK collector for system statistics
     * 
     * @return TRK system statistics collector
     */    
    public static TRKSystemStatisticsCollector getSystemStatisticsCollector()
    {
        return sSystemStatisticsProviderImpl;
    }
    
    /**
     * Retrieves the TRK statistics provider. Returns the local provider if it exists, otherwise tries
     * to look up an RMI stub on the given host
     * 
     * @param socketName name of the named comm socket for the RMI connection; may be null
     * @param host host name to which to connect; may be null
     * @param factoryProvider SSL factory provider through which a connection shall be made to an SSL server; provide
     *        null to use clear text
     * 
     * @return TRK system statistics provider, or null if none could be retrieved
     */
    public static TRKSystemStatisticsProvider getSystemStatisticsProvider(String socketName, String host,
        SSLFactoryProvider factoryProvider)
    {
        TRKSystemStatisticsProvider stub = sSystemStatisticsProviderImpl;
        // The local collector wins. A remote lookup is only tried when none exists and both socket
        // name and host are given. Lookup failures yield null.
        if (stub == null && socketName != null && host != null)
        {
            try
            {
                String hostPort = "//" + host;
                stub = (TRKSystemStatisticsProvider) NetUtil.lookupRMIObjectWithNamedSockets(hostPort, socketName, factoryProvider);
            }
            catch (Exception e)
            {
                // Failed RMI lookup
            }
        }
        
        return stub;
    }
    
    /**
     * Reads the RMI port from the INI file
     * 
     * @return RMI port for the Hub
     */
    public static int determineHubRMIPort()
    {
        // Needs sIniValues loaded. A non-numeric INI value throws NumberFormatException.
        String hubPort = sIniValues.getIniString(TRKIni.Entry.HUB_RMI_PORT, null);
        // The assignment only runs with assertions enabled; without them the INI value or the
        // default is used as read.
        assert (hubPort = DevelopmentUtilLib.instanceOffsetString(hubPort, Defaults.HUB_RMI_PORT)) != "";
        return (hubPort == null) ? Integer.parseInt(Defaults.HUB_RMI_PORT) : Integer.parseInt(hubPort);
    }
    
    /**
     * Reads the RMI port from the INI file
     * 
     * @return RMI port for Tracker
     */
    public static int determineTrackerRMIPort()
    {
        String trkPort = sIniValues.getIniString(TRKIni.Entry.RMI_PORT, null);
        // Same as for the hub port: the offset only applies with assertions enabled.
        assert (trkPort = DevelopmentUtilLib.instanceOffsetString(trkPort, Defaults.RMI_PORT)) != "";
        return (trkPort == null) ? Integer.parseInt(Defaults.RMI_PORT) : Integer.parseInt(trkPort);
    }
    
    /**
     * The servlet context has been initialized -- starts up the server
     * 
     * @param servletContextEvent the servlet context event
     */
    @Override
    public void contextInitialized(ServletContextEvent servletContextEvent)
    {
        // main polls for this field before starting.
        sServletContext = servletContextEvent.getServletContext();
        MainStarterServlet.contextStarted();
    }
    
    /**
     * The servlet context has been destroyed -- shuts down the server
     * 
     * @param servletContextEvent the servlet context event
     */
    @Override
    public void contextDestroyed(ServletContextEvent servletContextEvent)
    {        
        MainStarterServlet.contextStopped(2, this);
    }
    
    /**
     * {@inheritDoc}
     */
    @Override
    public void contextStopped()
    {
        // Only destroy once
        synchronized (CONTEXT_SYNC)
        {
            // Already destroyed?
            if (sIsContextDestroyed)
                return;
            
            // Set under CONTEXT_SYNC so that a second stop call returns above.
            sIsContextDestroyed = true;
        }
        
        sLogger.log("Initiating shutdown of " + REGISTRY_DOMAIN + "...");
        
        // Abort system startup procedure
        synchronized(SHUTDOWN_SYNC)
        {
            // Wakes waitForHub at once, so a start still waiting for the hub ends with
            // SystemStartupAbortedException.
            sAbortStartup = true;
            SHUTDOWN_SYNC.notifyAll();
        }
        
        // Store request statistics if incomplete
        if (sSystemStatisticsProviderImpl != null)
        {
            try
            {
                // The statistics are stored inside the gate before closeGate runs below.
                GATEKEEPER.enter();
                sSystemStatisticsProviderImpl.storeRequestStatistics();
            }
            catch (ZXObjectStoreException e)
            {
                sLogger.log("Error storing request statistics");
            }
            finally
            {
                GATEKEEPER.exit();
            }
        }
        
        // Close gate, wait for all resource locks to be completed
        GATEKEEPER.closeGate();
        
        sLogger.log(REGISTRY_DOMAIN + " shutdown completed.");
    }
    
}
