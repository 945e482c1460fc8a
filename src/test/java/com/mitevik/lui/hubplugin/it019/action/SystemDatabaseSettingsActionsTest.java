/*
 * Runs the HUB admin's system database actions against a running LUI, passing each form both as
 * the action's argument and as a session attribute under its NAME. It checks three things: a
 * buffer size saved to the registry bounds LUI's idle connections; resubmitting the current
 * connection makes LUI replace its database plug-in; and a transfer stuck on a port with nothing
 * listening completes into a newly created, empty database once the admin submits that database as
 * the target. The constructor starts LUI and registers the status forward, which every action here
 * is expected to return.
 */
package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.db.DatabaseTransferrer;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverParameters;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.tables.SystemInfoTable;
import com.mitevik.lui.hubplugin.it019.form.ApplicationDatabaseConnectionBufferSizeForm;
import com.mitevik.lui.hubplugin.it019.form.ApplicationDatabaseConnectionForm;

import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HUB admin's system database page, its session forms submitted to the actions as Struts 1.0
 * calls them, against a running LUI: a new connection buffer size lands in the HUB registry and LUI
 * keeps no more idle connections than that; resubmitted connection settings of the current
 * database make LUI reopen its database through a new plug-in; a transfer that waits for an
 * unreachable target goes on to the empty database the admin names instead.
 */
class SystemDatabaseSettingsActionsTest {

	/**
	 * The mapping shared by every action call in one test instance, holding the single status
	 * forward.
	 */
	private final ActionMapping mMapping = new ActionMapping();
	private final ActionForward mStatus = new ActionForward("/JSP/plugin/LUI19/databaseStatus.jsp");

	/**
	 * JUnit creates a new instance for each test method, so LUI is started and the forward
	 * registered before every test.
	 */
	SystemDatabaseSettingsActionsTest() throws Exception {
		LUITestStarter.start();
		mStatus.setName("lui19ViewDatabaseStatus");
		mMapping.addForward(mStatus);
	}

	@Test
	void newBufferSizeReachesLUIsConnectionBuffer() throws Exception {
		ApplicationDatabaseConnectionBufferSizeForm form = new ApplicationDatabaseConnectionBufferSizeForm("LUI");
		form.readFromRegistry();
		// A buffer of one connection makes the effect measurable below.
		form.setmMaxBufferedConnections(1);
		// The form is both the argument and the session attribute under its NAME, so the action
		// sees the same object either way.
		assertEquals(mStatus, new SetDatabaseConnectionBufferSizeAction().perform(mMapping, form,
				request(Map.of(ApplicationDatabaseConnectionBufferSizeForm.NAME, form)), null));

		// After the save, the form must report no pending changes.
		assertFalse(form.isChanged());
		// The registry entry for the application's maximum buffered connections must now hold 1.
		assertEquals(1, (Integer) RegistryHub.getMainRegistry().get("LUI", HUBReg.Key.APPLICATION.mName, HUBReg.Entry.MAX_BUFFERED_CONNECTIONS.mName));
		// more connections than the buffer holds idle, all given back: one stays idle
		List<Connection> connections = new ArrayList<>();
		// Opening two more connections than are idle forces new ones to be made; for example, 3
		// idle connections lead to 5 being opened. All are then closed, and at most 1 may stay
		// idle.
		for (int i = LUIMain.getUnusedConnectionsSize() + 2; i > 0; i--)
			connections.add(LUIMain.getMainDBConnection());
		for (Connection c : connections)
			c.close();
		assertTrue(LUIMain.getUnusedConnectionsSize() <= 1);
	}

	@Test
	void currentDatabaseResubmittedReopensLUIsDatabase() throws Exception {
		ApplicationDatabaseConnectionForm form = new ApplicationDatabaseConnectionForm("LUI");
		// The edit mode is set before readFromRegistry, so the form loads the current connection's
		// settings.
		form.setConnectionSettingsEditMode(ApplicationDatabaseConnectionForm.ConnectionSettingsEditMode.CURRENT_CONNECTION);
		form.readFromRegistry();
		// The plug-in in use before the submit, kept to check that the action replaces it.
		SystemDatabasePlugin before = LUIMain.getMainDBPlugin();
		assertEquals(mStatus, new SetDatabaseConnectionAction().perform(mMapping, form,
				request(Map.of(ApplicationDatabaseConnectionForm.NAME, form)), null));

		assertNotSame(before, LUIMain.getMainDBPlugin());
		// A connection taken after the submit must come from the new plug-in and answer a query.
		try (ExConnection c = LUIMain.getMainDBConnection(); Statement st = c.createStatement()) {
			assertSame(LUIMain.getMainDBPlugin(), c.getDatabasePlugin());
			assertTrue(st.executeQuery("select 1").next());
		}
	}

	@Test
	void waitingTransferMovesToTheTargetTheAdminNames() throws Exception {
		// Host and port come from system properties, with local defaults.
		String dbHost = System.getProperty("test.db.host", "127.0.0.1");
		String dbPort = System.getProperty("test.db.port", "3306");
		// The timestamp suffix gives each run its own target database.
		String dbName = "luitarget" + System.currentTimeMillis();
		// The database is created through a server-level connection without a schema, and the
		// account "luitest" is granted rights on it for both '%' and 'localhost'.
		try (Connection c = DriverManager.getConnection("jdbc:mysql://" + dbHost + ":" + dbPort + "/", "root", "");
				Statement st = c.createStatement()) {
			st.execute("CREATE DATABASE " + dbName);
			st.execute("GRANT ALL ON " + dbName + ".* TO 'luitest'@'%'");
			st.execute("GRANT ALL ON " + dbName + ".* TO 'luitest'@'localhost'");
		}
		// The target is the registry's database parameters with the new database name.
		JDBCPluginParameters target = (JDBCPluginParameters) RegistryHub.getMainRegistry().get("LUI",
				HUBReg.Key.APPLICATION.mName, HUBReg.Entry.DATABASE_PARAMETERS.mName);
		target.setParameter(MySQLConnectorJDriverParameters.KEY_DATABASE_NAME, dbName);
		// The unreachable parameters are read from the same registry entry, with only the port
		// changed.
		JDBCPluginParameters unreachable = (JDBCPluginParameters) RegistryHub.getMainRegistry().get("LUI",
				HUBReg.Key.APPLICATION.mName, HUBReg.Entry.DATABASE_PARAMETERS.mName);
		// Binding port 0 obtains a free port, and closing the socket right away leaves nothing
		// listening on it.
		try (ServerSocket s = new ServerSocket(0)) {
			unreachable.setParameter(JDBCPluginParameters.KEY_PORT, String.valueOf(s.getLocalPort()));
		}
		// A plug-in for the unreachable parameters is instantiated and handed to the transferrer
		// as its target.
		SystemDatabasePlugin unreachablePlugin = LUIMain.instantiateDBPlugin(unreachable.getPluginClassName());
		unreachablePlugin.setSystemConnectionParameters(unreachable, LUIMain.sLogger);
		DatabaseTransferrer transferrer = new DatabaseTransferrer(unreachablePlugin);
		// The transfer runs on another thread inside the gatekeeper. A checked exception is
		// wrapped in CompletionException so that get below fails with it as the cause.
		CompletableFuture<Void> transfer = CompletableFuture.runAsync(() -> {
			try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
				transferrer.transfer();
			}
			catch (Exception e) {
				throw new CompletionException(e);
			}
		});
		// Polls every 10 ms until the monitor reports the transfer as pending; there is no time
		// limit on this wait.
		while (!LUIMain.getSystemDatabaseMonitor().isDatabaseTransferPending())
			Thread.sleep(10);

		ApplicationDatabaseConnectionForm form = new ApplicationDatabaseConnectionForm("LUI");
		// The edit mode is set before readFromRegistry; this form names the transfer's target and
		// receives the new database's parameters.
		form.setConnectionSettingsEditMode(ApplicationDatabaseConnectionForm.ConnectionSettingsEditMode.TRANSFER_TARGET_CONNECTION);
		form.readFromRegistry();
		form.setmDatabaseParameters(target);
		assertEquals(mStatus, new SetDatabaseConnectionAction().perform(mMapping, form,
				request(Map.of(ApplicationDatabaseConnectionForm.NAME, form)), null));

		// The transfer must finish within one minute after the admin names the new target.
		transfer.get(1, TimeUnit.MINUTES);
		// The transferrer's target plug-in must now use the parameters the admin submitted.
		assertEquals(target, transferrer.getTransferTargetDatabasePlugin().getSystemConnectionParameters());
		try (Connection c = DriverManager.getConnection("jdbc:mysql://" + dbHost + ":" + dbPort + "/" + dbName, "root", "");
				Statement st = c.createStatement();
				ResultSet rs = st.executeQuery("select count(*) from " + SystemInfoTable.name())) {
			assertTrue(rs.next());
			assertEquals(1, rs.getInt(1));
		}
	}

	/**
	 * The session answers only getAttribute, from the given map; the request answers only
	 * getSession; every other call returns null.
	 */
	private static HttpServletRequest request(Map<String, ?> sessionAttrs) {
		HttpSession session = (HttpSession) Proxy.newProxyInstance(SystemDatabaseSettingsActionsTest.class.getClassLoader(),
				new Class<?>[] {HttpSession.class}, (p, m, a) -> m.getName().equals("getAttribute") ? sessionAttrs.get(a[0]) : null);
		return (HttpServletRequest) Proxy.newProxyInstance(SystemDatabaseSettingsActionsTest.class.getClassLoader(),
				new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> m.getName().equals("getSession") ? session : null);
	}
}
