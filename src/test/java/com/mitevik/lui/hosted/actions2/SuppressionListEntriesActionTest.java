package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.model.it019.User;

import java.lang.reflect.Proxy;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;

import com.opensymphony.xwork2.ActionProxy;
import com.opensymphony.xwork2.ActionProxyFactory;
import org.apache.struts2.dispatcher.Dispatcher;
import org.apache.struts2.dispatcher.mapper.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * L44: an address posted to /hosted/suppressionList/listEntries_create.action, run by Struts 2 with the LUI's
 * struts.xml and its validators (lui-validators.xml), is on the user's suppression list afterwards; an invalid
 * address is refused back to the input page and not added.
 */
class SuppressionListEntriesActionTest {

	@Test
	void addedAddressIsOnTheSuppressionListAndAnInvalidOneRefused() throws Exception {
		LUITestSession.addUser("Suse");
		LUITestSession s = new LUITestSession();
		s.logIn("Suse");
		User user = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			LUIMain.getSuppressionListCache().createSuppressionListForExistingAccount(user);
		}
		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		// the /lui web application's classes folder, where Struts finds struts.xml and the validators
		Thread.currentThread().setContextClassLoader(new URLClassLoader(
			new URL[] {Path.of("src/main/webapp/lui/WEB-INF/classes").toUri().toURL()}, loader));
		try {
			Dispatcher dispatcher = new Dispatcher((ServletContext) Proxy.newProxyInstance(loader, new Class<?>[] {ServletContext.class},
				(p, m, a) -> null), new HashMap<>(Map.of("config", "struts-default.xml,struts.xml")));
			dispatcher.init();
			assertEquals("input", create(dispatcher, s, "not-an-address"));
			assertFalse(suppressed(user, "not-an-address"));
			assertEquals("input", create(dispatcher, s, "blocked@example.org"));
			assertTrue(suppressed(user, "blocked@example.org"));
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	@Test
	void importTakesTheAddressesOfAQueryOverADatabaseConnection() throws Exception {
		LUITestSession.addUser("Dirk");
		LUITestSession s = new LUITestSession();
		s.logIn("Dirk");
		User user = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			LUIMain.getSuppressionListCache().createSuppressionListForExistingAccount(user);
		}
		// a table of the test MariaDB and a connection to it (the database connections page)
		String seqNo = s.newJDBCConnection("blocked", "db1@example.org", "db2@example.org");

		ClassLoader loader = Thread.currentThread().getContextClassLoader();
		Thread.currentThread().setContextClassLoader(new URLClassLoader(
			new URL[] {Path.of("src/main/webapp/lui/WEB-INF/classes").toUri().toURL()}, loader));
		try {
			Dispatcher dispatcher = new Dispatcher((ServletContext) Proxy.newProxyInstance(loader, new Class<?>[] {ServletContext.class},
				(p, m, a) -> null), new HashMap<>(Map.of("config", "struts-default.xml,struts.xml")));
			dispatcher.init();
			// the import page: the database source with the connection applied, then the query imported (ADD), a wrong one
			// gives the database's message
			s.mParams.clear();
			run(dispatcher, s, "listImportEntries_prepareForImport");
			s.mParams.putAll(Map.of("importSource", "DATABASE", "databaseConnectionSeqNo", seqNo, "updateType", "ADD"));
			run(dispatcher, s, "listImportEntries_selectDatabasePlugin");
			s.mParams.put("settings.databaseSource.query", "SELECT email FROM blocked");
			run(dispatcher, s, "listImportEntries_launch");
			assertTrue(suppressed(user, "db1@example.org") && suppressed(user, "db2@example.org"));
			s.mParams.put("settings.databaseSource.query", "SELECT email FROM nosuchtable");
			run(dispatcher, s, "listImportEntries_launch");
			assertEquals("showLaunchErrors", run(dispatcher, s, "listImportEntries_getLaunchResultAction"));
		} finally {
			Thread.currentThread().setContextClassLoader(loader);
		}
	}

	/** One request to an action of /hosted/suppressionList with the session's parameters; its result (a launch waits for the import) */
	private static String run(Dispatcher pDispatcher, LUITestSession pSession, String pName) throws Exception {
		String result = pDispatcher.getContainer().getInstance(ActionProxyFactory.class).createActionProxy("/hosted/suppressionList", pName, null,
			pDispatcher.createContextMap(pSession.request(), pSession.response(), new ActionMapping(pName, "/hosted/suppressionList", null, new HashMap<>())),
			false, true).execute();
		com.mitevik.lib.struts.ProgressReporter reporter = (com.mitevik.lib.struts.ProgressReporter) pSession.mSessionAttrs.get(com.mitevik.lib.struts.ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 100 && reporter != null && !reporter.isComplete(); i++)
			Thread.sleep(100);
		return result;
	}

	/** One post of the add page: the result of listEntries_create.action */
	private static String create(Dispatcher pDispatcher, LUITestSession pSession, String pAddress) throws Exception {
		pSession.mParams.put("address", pAddress);
		ActionProxy proxy = pDispatcher.getContainer().getInstance(ActionProxyFactory.class).createActionProxy("/hosted/suppressionList",
			"listEntries_create", null, pDispatcher.createContextMap(pSession.request(), pSession.response(),
				new ActionMapping("listEntries_create", "/hosted/suppressionList", null, new HashMap<>())), false, true);
		return proxy.execute();
	}

	private static boolean suppressed(User pUser, String pAddress) throws Exception {
		try (Connection connection = LUIMain.getMainDBConnection()) {
			return LUIMain.getSuppressionListCache().getListForScope(pUser).isAddressSuppressed(pAddress, connection);
		}
	}
}
