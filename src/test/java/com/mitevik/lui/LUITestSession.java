package com.mitevik.lui;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.model.LoginStatusProcessor;
import com.mitevik.lui.model.SendQueue;
import com.mitevik.lui.model.StandardServerRunMode;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;

import java.io.ByteArrayOutputStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import javax.servlet.ServletOutputStream;
import javax.servlet.WriteListener;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * One browser session on the LUI that LUITestStarter starts: its requests as the container hands
 * them to the actions (the parameters of the next request in mParams), logged in through LoginAction.
 */
public class LUITestSession {

	public static final String PASSWORD = "Secret-42";

	public final Map<String, Object> mSessionAttrs = new HashMap<>();
	public final Map<String, Object> mRequestAttrs = new HashMap<>();
	public final Map<String, String> mParams = new LinkedHashMap<>();
	public final ByteArrayOutputStream mBody = new ByteArrayOutputStream();
	public String mServletPath = "/";
	public String mQueryString;
	private final HttpSession mSession;

	public LUITestSession() {
		mSession = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class},
				(p, m, a) -> switch (m.getName()) {
					case "getAttribute" -> mSessionAttrs.get(a[0]);
					case "getAttributeNames" -> Collections.enumeration(new HashMap<>(mSessionAttrs).keySet());
					case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
					case "removeAttribute" -> mSessionAttrs.remove(a[0]);
					case "getId" -> "S" + System.identityHashCode(this);
					case "hashCode" -> System.identityHashCode(p);
					case "equals" -> p == a[0];
					default -> null;
				});
		mSessionAttrs.put(Globals.LOCALE_KEY, Locale.US);
	}

	/** Starts LUI and adds a HUB account with the password PASSWORD; returns its seq no */
	public static int addUser(String pName) throws Exception {
		LUITestStarter.start();
		int seqNo = LUITestStarter.addHubUser(pName);
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getUserList().getUser(seqNo).setPasswordDigest(PasswordUtil.digestPassword(PASSWORD), null);
		}
		return seqNo;
	}

	/** Logs the account in through /login.do; returns the forward LoginAction chose */
	public ActionForward logIn(String pName) throws Exception {
		GroupLoginForm form = new GroupLoginForm();
		form.setmUsername(pName);
		form.setmPassword(PASSWORD);
		return new LoginAction().perform(mapping("home", "explorer"), form, request(), null);
	}

	/**
	 * Begins behind LUI's licence check, which the list server's stand-in refuses (a login gives DEMO): once the check
	 * of the login is done, the session's user gets the status that LoginStatusProcessor computes for a licensed
	 * server (NORMAL), where User keeps it. LUI checks again when a job is authorized (AuthorizeSendingAction, which
	 * then marks it a demo job): that request is given here as the step; it runs while the send queue waits, and the
	 * session's job is then left as an authorization in NORMAL mode leaves it. Returns the step's result.
	 */
	public <T> T licensed(Callable<T> pStep) throws Exception {
		SendQueue queue = LUIMain.getSendQueue();
		queue.setmDisabled(true);
		try {
			T result = pStep == null ? null : pStep.call();
			User user = (User) mSessionAttrs.get(User.SESSION_KEY);
			for (int i = 0; i < 200 && user.getStandardServerStatus().mRunMode == StandardServerRunMode.LSV_RESPONSE_PENDING; i++)
				Thread.sleep(50);
			Field status = User.class.getDeclaredField("mStandardServerStatus");
			status.setAccessible(true);
			status.set(user, new LoginStatusProcessor.ZStandardServerStatus(LoginStatusProcessor.OK_LEVEL_LICENSE_AND_VERSION_AND_DISTRIBUTE_OK, false, false, false));
			if (pStep != null)
				((MailJob) mSessionAttrs.get(MailJob.SESSION_KEY)).setmDemoJob(false);
			return result;
		} finally {
			queue.setmDisabled(false);
		}
	}

	/**
	 * A table (one column email) of the given addresses in a new database of the test's MariaDB and, for this session's
	 * logged-in user, a JDBC connection to it made as the database connections page makes one; the connection's seq no
	 */
	public String newJDBCConnection(String pTable, String... pAddresses) throws Exception {
		String host = System.getProperty("test.db.host", "127.0.0.1"), port = System.getProperty("test.db.port", "3306");
		String dbName = "luidb" + System.nanoTime();
		try (java.sql.Connection c = java.sql.DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/", "root", ""); java.sql.Statement st = c.createStatement()) {
			st.execute("CREATE DATABASE " + dbName);
			st.execute("CREATE TABLE " + dbName + "." + pTable + " (email VARCHAR(100))");
			st.execute("INSERT INTO " + dbName + "." + pTable + " VALUES ('" + String.join("'), ('", pAddresses) + "')");
			st.execute("CREATE USER IF NOT EXISTS 'luitest'@'%' IDENTIFIED BY 'luitest'");
			st.execute("CREATE USER IF NOT EXISTS 'luitest'@'localhost' IDENTIFIED BY 'luitest'");
			st.execute("GRANT ALL ON " + dbName + ".* TO 'luitest'@'%'");
			st.execute("GRANT ALL ON " + dbName + ".* TO 'luitest'@'localhost'");
		}
		LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.USER_DATABASE_SERVER_WHITE_LIST, new java.util.TreeSet<>(java.util.Set.of(host)));
		java.util.function.Supplier<com.mitevik.lui.actions2.DatabaseConnectionAction> page = () -> {
			com.mitevik.lui.actions2.DatabaseConnectionAction a = new com.mitevik.lui.actions2.DatabaseConnectionAction();
			a.setServletRequest(request());
			a.setServletResponse(response());
			a.getModel();
			return a;
		};
		com.mitevik.lui.actions2.DatabaseConnectionAction step = page.get();
		step.getModel().setConnectionSeqNo("");
		step.prepare();
		step = page.get();
		step.setNewConnectionType("jdbc:com.mitevik.lui.db.mysql.MySQLConnectorJDriverPlugin");
		step.applyConnectionType();
		step = page.get();
		step.getModel().getJdbcParameters().putAll(Map.of("databaseHost", host, "databasePort", port, "databaseName", dbName,
			"userName", "luitest", "userPassword", "luitest", "sslParameters", "useSSL=false"));
		step.save();
		return LUIMain.getDatabaseConnectionSettingsCache().getEntrySeqNosOrdered((User) mSessionAttrs.get(User.SESSION_KEY)).next();
	}

	/** Struts 2 with LUI's struts.xml, made at the first request that it runs */
	private static org.apache.struts2.dispatcher.Dispatcher sStruts;

	/**
	 * One request of this session (the parameters in mParams) to the Struts 2 action pName of pNamespace, run as LUI's
	 * struts.xml maps it, with its interceptors and validators: its result
	 */
	public String struts(String pNamespace, String pName) throws Exception {
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// the /lui web application's classes folder, where Struts finds struts.xml and the validators
		Thread.currentThread().setContextClassLoader(new java.net.URLClassLoader(
			new java.net.URL[] {java.nio.file.Path.of("src/main/webapp/lui/WEB-INF/classes").toUri().toURL()}, loader));
		try {
			if (sStruts == null) {
				sStruts = new org.apache.struts2.dispatcher.Dispatcher((javax.servlet.ServletContext) Proxy.newProxyInstance(loader,
					new Class<?>[] {javax.servlet.ServletContext.class}, (p, m, a) -> null), new HashMap<>(Map.of("config", "struts-default.xml,struts.xml")));
				sStruts.init();
			}
			return sStruts.getContainer().getInstance(com.opensymphony.xwork2.ActionProxyFactory.class).createActionProxy(pNamespace, pName, null,
				sStruts.createContextMap(request(), response(), new org.apache.struts2.dispatcher.mapper.ActionMapping(pName, pNamespace, null, new HashMap<>())),
				false, true).execute();
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	/** A mapping with the given forwards (their paths are their names) */
	public static ActionMapping mapping(String... pForwards) {
		ActionMapping mapping = new ActionMapping();
		for (String name : pForwards) {
			ActionForward forward = new ActionForward("/" + name);
			forward.setName(name);
			mapping.addForward(forward);
		}
		return mapping;
	}

	public HttpSession session() {
		return mSession;
	}

	/** A request of this session to localhost:80/lui with the parameters in mParams */
	public HttpServletRequest request() {
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class},
				(p, m, a) -> switch (m.getName()) {
					case "getSession" -> mSession;
					case "getParameter" -> mParams.get(a[0]);
					case "getParameterValues" -> mParams.containsKey(a[0]) ? new String[] {mParams.get(a[0])} : null;
					case "getParameterNames" -> Collections.enumeration(mParams.keySet());
					case "getParameterMap" -> {
						Map<String, String[]> map = new LinkedHashMap<>();
						mParams.forEach((k, v) -> map.put(k, new String[] {v}));
						yield map;
					}
					case "getAttribute" -> mRequestAttrs.get(a[0]);
					case "setAttribute" -> mRequestAttrs.put((String) a[0], a[1]);
					case "removeAttribute" -> mRequestAttrs.remove(a[0]);
					case "getScheme" -> "http";
					case "getServerName" -> "localhost";
					case "getServerPort" -> 80;
					case "getContextPath" -> "/lui";
					case "getServletPath" -> mServletPath;
					case "getQueryString" -> mQueryString;
					case "getRemoteAddr", "getRemoteHost" -> "127.0.0.1";
					case "getLocale" -> Locale.US;
					case "getLocales" -> Collections.enumeration(List.of(Locale.US));
					default -> null;
				});
	}

	/** A response whose body goes to mBody */
	public HttpServletResponse response() {
		ServletOutputStream out = new ServletOutputStream() {
			@Override
			public void write(int b) {
				mBody.write(b);
			}

			@Override
			public boolean isReady() {
				return true;
			}

			@Override
			public void setWriteListener(WriteListener listener) {
			}
		};
		PrintWriter writer = new PrintWriter(out, true);
		return (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
				(p, m, a) -> switch (m.getName()) {
					case "getOutputStream" -> out;
					case "getWriter" -> writer;
					case "encodeURL", "encodeRedirectURL" -> a[0];
					default -> null;
				});
	}
}
