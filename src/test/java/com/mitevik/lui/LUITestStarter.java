package com.mitevik.lui;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.HUBIni;
import com.mitevik.hub.HUBLogger;
import com.mitevik.hub.MainRegistry;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.IdentityList;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.io.RegistryClient;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverParameters;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.servlet.LUIActionServlet;
import com.mitevik.trk.Tracker;
import com.mitevik.trk.TrackingRegistrarImpl;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import javax.servlet.ServletContext;
import javax.servlet.ServletContextEvent;

/**
 * Starts LUI once per JVM for tests, through LUIMain.main, against the HUB's main registry and
 * account validator (started in-process as RegistryHub.main starts them), the tracker's registrar
 * and a MariaDB system database (test.db.host/test.db.port; as root without password it makes a new
 * database and the user luitest for it).
 */
public class LUITestStarter {

    private static Path sRoot;

    /**
     * Starts LUI unless it runs already; returns once LUIMain.isRunning()
     */
    public static synchronized void start() throws Exception {
        if (sRoot != null) {
            if (!LUIMain.isRunning())
                throw new IllegalStateException("LUI did not start, see the log above");
            return;
        }
        sRoot = Files.createTempDirectory("luitest");
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        String dbHost = System.getProperty("test.db.host", "127.0.0.1");
        String dbPort = System.getProperty("test.db.port", "3306");
        String dbName = "luitest" + System.currentTimeMillis();
        try (Connection c = DriverManager.getConnection("jdbc:mysql://" + dbHost + ":" + dbPort + "/", "root", "");
                Statement st = c.createStatement()) {
            st.execute("CREATE DATABASE " + dbName);
            // the system database plug-in takes no empty password
            // also for localhost, where a fresh MariaDB's anonymous user would match first
            for (String host : new String[] { "%", "localhost" }) {
                st.execute("CREATE USER IF NOT EXISTS 'luitest'@'" + host + "' IDENTIFIED BY 'luitest'");
                st.execute("GRANT ALL ON " + dbName + ".* TO 'luitest'@'" + host + "'");
            }
        }

        // HUB: main registry, account registry and account validator, as RegistryHub.main makes them
        assert GatekeeperChecker.registerGatekeeper(RegistryHub.GATEKEEPER);
        try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
            startHub(port, dbHost, dbPort, dbName);
        }

        // TRK's registrar, with the HUB registry that Tracker.main connects to
        TrackingRegistrarImpl.createTrackerRegistrar(port, null);
        Field trkHub = Tracker.class.getDeclaredField("sHubRegistry");
        trkHub.setAccessible(true);
        trkHub.set(null, new RegistryClient(RegistryHub.MAIN_REGISTRY_NAME, "localhost:" + port, null, null));

        // LUI
        Path luiHome = Files.createDirectories(sRoot.resolve("lui"));
        Files.writeString(luiHome.resolve("lui.ini"), "HostName=localhost\r\nRMIPort=" + port + "\r\nHubRMIPort=" + port
                + "\r\nTrackerRMIPort=" + port + "\r\nRegistryHubHost=localhost\r\nTrackerHost=localhost\r\n");
        System.setProperty("mitevik.lui.home", luiHome.toString());
        new LUIMain().contextInitialized(new ServletContextEvent(context("/lui")));
        // the /lui action servlet, which Tomcat starts while LUIMain starts: the jobs' size limits come from it
        Field actionServlet = LUIActionServlet.class.getDeclaredField("sThis");
        actionServlet.setAccessible(true);
        actionServlet.set(null, new LUIActionServlet());
        LUIMain.main(new String[0]);
        if (!LUIMain.isRunning())
            throw new IllegalStateException("LUI did not start: " + startupFailure(luiHome.resolve("logs")));
    }

    /** The exception that LUI's log names after its fatal start message, else a hint to the log */
    private static String startupFailure(Path pLogs) throws Exception {
        if (!Files.isDirectory(pLogs))
            return "see the log above";
        try (var logs = Files.list(pLogs)) {
            for (Path log : (Iterable<Path>) logs::iterator) {
                String text = Files.readString(log);
                String marker = "The following exception has occurred:";
                int fatal = text.indexOf(marker);
                if (fatal >= 0)
                    return text.substring(fatal + marker.length(), Math.min(text.length(), fatal + 600)).trim().replaceAll("\\s+", " ");
            }
        }
        return "see the log above";
    }

    private static void startHub(int port, String dbHost, String dbPort, String dbName) throws Exception {
        Path hubHome = Files.createDirectories(sRoot.resolve("hub"));
        Files.writeString(hubHome.resolve("hub.ini"), "HostName=localhost\r\nRMIPort=" + port + "\r\n");
        RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
        RegistryHub.sIniValues = new HUBIni(hubHome.resolve("hub.ini").toFile());
        MainRegistry mainRegistry = new MainRegistry(port, Files.createDirectories(hubHome.resolve("hubreg")).toString(), null);
        setHubField("sMainRegistry", mainRegistry);
        setHubField("sAccountRegistry", new BackupAwareFileObjectStoreRegistry(RegistryHub.ACCOUNT_REGISTRY_NAME,
                Files.createDirectories(hubHome.resolve("accountreg")).toString(), false, new GatekeeperChecker(RegistryHub.sLogger)));
        setHubField("sUserList", new UserList());
        setHubField("sIdentityList", IdentityList.getInstance());
        Method createValidator = AccountValidatorServer.class.getDeclaredMethod("createValidator", String.class, int.class);
        createValidator.setAccessible(true);
        createValidator.invoke(null, RegistryHub.ACCOUNT_VALIDATOR_NAME, port);
        mainRegistry.export();

        // the system database as the HUB's settings page stores it
        MySQLConnectorJDriverParameters db = new MySQLConnectorJDriverParameters();
        db.setParameter(JDBCPluginParameters.KEY_HOST, dbHost);
        db.setParameter(JDBCPluginParameters.KEY_PORT, dbPort);
        db.setParameter(MySQLConnectorJDriverParameters.KEY_DATABASE_NAME, dbName);
        db.setParameter(MySQLConnectorJDriverParameters.KEY_USER_NAME, "luitest");
        db.setParameter(MySQLConnectorJDriverParameters.KEY_PASSWORD, "luitest");
        mainRegistry.put("LUI", HUBReg.Key.APPLICATION.mName, HUBReg.Entry.DATABASE_PARAMETERS.mName, db);
    }

    /**
     * Adds an account (no group, no password) in the HUB
     *
     * @return its seq no
     */
    public static int addHubUser(String pName) throws Exception {
        UserDataForm form = new UserDataForm();
        form.setmUserName(pName);
        form.setmNotificationAddresses(pName.toLowerCase() + "@example.org");
        try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
            return RegistryHub.getUserList()
                    .addUserWithoutPassword(form, RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO)).getmSeqNo();
        }
    }

    private static void setHubField(String pName, Object pValue) throws Exception {
        Field f = RegistryHub.class.getDeclaredField(pName);
        f.setAccessible(true);
        f.set(null, pValue);
    }

    /** A servlet context of the given path whose real paths lie in the temporary folder */
    private static ServletContext context(String pPath) {
        return (ServletContext) Proxy.newProxyInstance(LUITestStarter.class.getClassLoader(), new Class<?>[] {ServletContext.class},
                (proxy, method, args) -> switch (method.getName()) {
                    case "getContextPath" -> pPath;
                    case "getRealPath" -> sRoot.resolve("webapp").toString();
                    case "hashCode" -> System.identityHashCode(proxy);
                    case "equals" -> proxy == args[0];
                    case "toString" -> "ServletContext " + pPath;
                    default -> null;
                });
    }
}
