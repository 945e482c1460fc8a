package com.mitevik.lui.actions2;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.it019.User;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;
import java.util.Vector;
import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The database connections page (/editDatabaseConnection_*.action), called as the Struts 2 filter calls it: a
 * connection to a second database of the test MariaDB is tested on saving and kept in the user's scope.
 */
class DatabaseConnectionActionTest {

	private final Map<String, Object> mSessionAttrs = new HashMap<>();
	private final ByteArrayOutputStream mAnswer = new ByteArrayOutputStream();

	@Test
	void savedConnectionIsTestedAndKept() throws Exception {
		LUITestStarter.start();
		String host = System.getProperty("test.db.host", "127.0.0.1");
		String port = System.getProperty("test.db.port", "3306");
		String dbName = "luiext" + System.currentTimeMillis();
		try (Connection c = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/", "root", "");
				Statement st = c.createStatement()) {
			st.execute("CREATE DATABASE " + dbName);
			st.execute("GRANT ALL ON " + dbName + ".* TO 'luitest'@'%'");
			st.execute("GRANT ALL ON " + dbName + ".* TO 'luitest'@'localhost'");
		}
		// the hosts that user databases may be on, as the admin's user database settings page stores them
		LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.USER_DATABASE_SERVER_WHITE_LIST, new TreeSet<>(java.util.Set.of(host)));
		int seqNo = LUITestStarter.addHubUser("Dora");
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getUser(seqNo).setPasswordDigest(PasswordUtil.digestPassword("Db-Pass-1"), Long.MAX_VALUE);
		}
		logIn("Dora", "Db-Pass-1");

		DatabaseConnectionAction prepare = action(new DatabaseConnectionAction());
		prepare.getModel().setConnectionSeqNo("");
		assertEquals("redirectToInput", prepare.prepare());
		DatabaseConnectionAction type = action(new DatabaseConnectionAction());
		type.getModel();
		type.setNewConnectionType("jdbc:com.mitevik.lui.db.mysql.MySQLConnectorJDriverPlugin");
		assertEquals("redirectToInput", type.applyConnectionType());

		DatabaseConnectionAction save = action(new DatabaseConnectionAction());
		Map<String, Object> parameters = save.getModel().getJdbcParameters();
		parameters.put("databaseHost", host);
		parameters.put("databasePort", port);
		parameters.put("databaseName", dbName);
		parameters.put("userName", "luitest");
		parameters.put("userPassword", "luitest");
		parameters.put("sslParameters", "useSSL=false");
		save.save();
		String answer = mAnswer.toString("UTF-8");
		assertTrue(answer.contains("<ok/>"), answer);
		assertFalse(answer.contains("dialogBodyWithErrors"), answer);

		User user = LUIMain.getUserCache().getUser(seqNo);
		DatabaseConnectionSettingsCache cache = LUIMain.getDatabaseConnectionSettingsCache();
		Iterator<String> seqNos = cache.getEntrySeqNosOrdered(user);
		assertTrue(cache.getConnectionValues(user, seqNos.next()).getName().contains(dbName));
		assertFalse(seqNos.hasNext());
	}

	@Test
	void oracleRACConnectionWithLoadBalancingAndFailoverOffIsTried() throws Exception {
		LUITestStarter.start();
		LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.USER_DATABASE_SERVER_WHITE_LIST, new TreeSet<>(java.util.Set.of("127.0.0.1:1521")));
		int seqNo = LUITestStarter.addHubUser("Orla");
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getUser(seqNo).setPasswordDigest(PasswordUtil.digestPassword("Db-Pass-2"), Long.MAX_VALUE);
		}
		logIn("Orla", "Db-Pass-2");
		DatabaseConnectionAction prepare = action(new DatabaseConnectionAction());
		prepare.getModel().setConnectionSeqNo("");
		assertEquals("redirectToInput", prepare.prepare());
		DatabaseConnectionAction type = action(new DatabaseConnectionAction());
		type.getModel();
		type.setNewConnectionType("jdbc:com.mitevik.lui.db.oracle.OracleRACThinDriverPlugin");
		assertEquals("redirectToInput", type.applyConnectionType());

		// load balancing and failover left off (not set)
		DatabaseConnectionAction save = action(new DatabaseConnectionAction());
		Map<String, Object> parameters = save.getModel().getJdbcParameters();
		parameters.put("databaseHostsPorts", "127.0.0.1:1521");
		parameters.put("service", "orcl");
		parameters.put("userName", "luitest");
		parameters.put("userPassword", "luitest");
		// the parameters pass; the connection is tried and fails (no Oracle here)
		Vector<ZErrorInfo> errors = save.getModel().validateAndSave(false);
		assertEquals(1, errors.size());
		assertEquals("databaseConnections/editDatabaseConnection.err.failedToOpenConnection", errors.get(0).mErrorKey);
	}

	private DatabaseConnectionAction action(DatabaseConnectionAction pAction) {
		pAction.setServletRequest(request());
		pAction.setServletResponse(response());
		return pAction;
	}

	private void logIn(String pName, String pPassword) throws Exception {
		ActionMapping mapping = new ActionMapping();
		mapping.setInput("/index.jsp");
		mSessionAttrs.put(Globals.LOCALE_KEY, Locale.US);
		ActionForward home = new ActionForward("/JSP/index.jsp");
		home.setName("home");
		mapping.addForward(home);
		GroupLoginForm form = new GroupLoginForm();
		form.setmUsername(pName);
		form.setmPassword(pPassword);
		assertEquals(home, new LoginAction().perform(mapping, form, request(), null));
	}

	/** The response whose body is this test's answer */
	private HttpServletResponse response() {
		ServletOutputStream out = new ServletOutputStream() {
			@Override public void write(int b) { mAnswer.write(b); }
			@Override public boolean isReady() { return true; }
			@Override public void setWriteListener(WriteListener pListener) { }
		};
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
				(p, m, a) -> m.getName().equals("getOutputStream") ? out : null);
	}

	/** A request to localhost:80 with this test's session */
	private HttpServletRequest request() {
		ClassLoader cl = getClass().getClassLoader();
		Map<String, Object> requestAttrs = new HashMap<>();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			case "getId" -> "S2";
			case "hashCode" -> System.identityHashCode(p);
			case "equals" -> p == a[0];
			default -> null;
		});
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getAttribute" -> requestAttrs.get(a[0]);
			case "setAttribute" -> requestAttrs.put((String) a[0], a[1]);
			case "getScheme" -> "http";
			case "getServerName" -> "localhost";
			case "getServerPort" -> 80;
			case "getContextPath" -> "/lui";
			case "getServletPath" -> "/x.action";
			case "getRemoteAddr", "getRemoteHost" -> "127.0.0.1";
			default -> null;
		});
	}
}
