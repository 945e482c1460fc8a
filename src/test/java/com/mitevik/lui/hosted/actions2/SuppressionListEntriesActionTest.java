package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.hosted.model.SuppressionListLeafThroughList;
import com.mitevik.lui.model.it019.User;

import java.io.ByteArrayOutputStream;
import java.sql.Connection;
import java.util.Map;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * An address posted to /hosted/suppressionList/listEntries_create.action, run by Struts 2 with the LUI's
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
		assertEquals("input", create(s, "not-an-address"));
		assertFalse(suppressed(user, "not-an-address"));
		assertEquals("input", create(s, "blocked@example.org"));
		assertTrue(suppressed(user, "blocked@example.org"));
	}

	@Test
	void downloadOfTheShownListKeepsItsRows() throws Exception {
		LUITestSession.addUser("Dora");
		LUITestSession s = new LUITestSession();
		s.logIn("Dora");
		User user = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			LUIMain.getSuppressionListCache().createSuppressionListForExistingAccount(user);
		}
		create(s, "a@example.org");
		create(s, "b@example.org");
		// the list as shown, then downloaded (the download servlet's step)
		SuppressionListLeafThroughList list = new SuppressionListLeafThroughList(s.session());
		list.populateResultSetMemoryBuffer(user, LUIMain.getBundle(s.session()), null);
		list.writeDownloadableEntries(new ZipOutputStream(new ByteArrayOutputStream()), s.request(), user, "list.txt");
		assertEquals(2, list.getmFilteredResultRowCount());
		assertArrayEquals(new String[] {"a@example.org", "b@example.org"}, list.getAddressesOnPage());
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

		// the import page: the database source with the connection applied, then the query imported (ADD), a wrong one
		// gives the database's message
		s.mParams.clear();
		run(s, "listImportEntries_prepareForImport");
		s.mParams.putAll(Map.of("importSource", "DATABASE", "databaseConnectionSeqNo", seqNo, "updateType", "ADD"));
		run(s, "listImportEntries_selectDatabasePlugin");
		s.mParams.put("settings.databaseSource.query", "SELECT email FROM blocked");
		run(s, "listImportEntries_launch");
		assertTrue(suppressed(user, "db1@example.org") && suppressed(user, "db2@example.org"));
		s.mParams.put("settings.databaseSource.query", "SELECT email FROM nosuchtable");
		run(s, "listImportEntries_launch");
		assertEquals("showLaunchErrors", run(s, "listImportEntries_getLaunchResultAction"));
	}

	/** One request to an action of /hosted/suppressionList with the session's parameters; its result (a launch waits for the import) */
	private static String run(LUITestSession pSession, String pName) throws Exception {
		String result = pSession.struts("/hosted/suppressionList", pName);
		com.mitevik.lib.struts.ProgressReporter reporter = (com.mitevik.lib.struts.ProgressReporter) pSession.mSessionAttrs.get(com.mitevik.lib.struts.ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 100 && reporter != null && !reporter.isComplete(); i++)
			Thread.sleep(100);
		return result;
	}

	/** One post of the add page: the result of listEntries_create.action */
	private static String create(LUITestSession pSession, String pAddress) throws Exception {
		pSession.mParams.put("address", pAddress);
		return pSession.struts("/hosted/suppressionList", "listEntries_create");
	}

	private static boolean suppressed(User pUser, String pAddress) throws Exception {
		try (Connection connection = LUIMain.getMainDBConnection()) {
			return LUIMain.getSuppressionListCache().getListForScope(pUser).isAddressSuppressed(pAddress, connection);
		}
	}
}
