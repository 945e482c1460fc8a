package com.mitevik.lui.recipients.action.DBList;

import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.action.SelectJobDetailAction;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.actions2.DatabaseConnectionAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.simpleHosted.SimpleHostedRecipientsRecipientsWizardAction;
import com.mitevik.lui.recipients.form.DBListRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsFormBase;
import com.mitevik.lui.recipients.model.it019.RecipientsRestriction;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * A new job's recipients come from a query on a database connection of the user. The hosted recipients wizard's
 * type switch opens the database wizard, its source page takes the connection and the query, the columns page shows the
 * first rows and then reads all rows: those with a valid e-mail address are the job's recipients.
 */
class DBListRecipientsWizardActionTest {

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void queryGivesTheJobItsRecipients() throws Exception {
		String host = System.getProperty("test.db.host", "127.0.0.1");
		String port = System.getProperty("test.db.port", "3306");
		String dbName = "luiextq" + System.currentTimeMillis();
		LUITestSession.addUser("Quinn");
		try (Connection c = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/", "root", "");
				Statement st = c.createStatement()) {
			st.execute("CREATE DATABASE " + dbName);
			st.execute("CREATE TABLE " + dbName + ".people (email VARCHAR(100), name VARCHAR(100))");
			st.execute("INSERT INTO " + dbName + ".people VALUES ('ann@example.org', 'Ann'), ('bob@example.org', 'Bob'), ('none', 'Carl')");
			st.execute("GRANT ALL ON " + dbName + ".* TO 'luitest'@'%'");
			st.execute("GRANT ALL ON " + dbName + ".* TO 'luitest'@'localhost'");
		}
		// what the admin's user database settings and recipients restrictions pages store
		LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.USER_DATABASE_SERVER_WHITE_LIST, new TreeSet<>(Set.of(host)));
		Hashtable<RecipientsType, RecipientsRestriction> restrictions = new Hashtable<>();
		restrictions.put(RecipientsType.LUI_DB, RecipientsRestriction.AVAILABLE);
		LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.RECIPIENTS_TYPE_RESTRICTIONS, restrictions);
		mSession.logIn("Quinn");

		DatabaseConnectionAction prepare = connectionAction();
		prepare.getModel().setConnectionSeqNo("");
		prepare.prepare();
		DatabaseConnectionAction type = connectionAction();
		type.setNewConnectionType("jdbc:com.mitevik.lui.db.mysql.MySQLConnectorJDriverPlugin");
		type.applyConnectionType();
		DatabaseConnectionAction save = connectionAction();
		Map<String, Object> parameters = save.getModel().getJdbcParameters();
		parameters.putAll(Map.of("databaseHost", host, "databasePort", port, "databaseName", dbName, "userName", "luitest",
			"userPassword", "luitest", "sslParameters", "useSSL=false"));
		save.save();
		String seqNo = LUIMain.getDatabaseConnectionSettingsCache().getEntrySeqNosOrdered((User) mSession.mSessionAttrs.get(User.SESSION_KEY)).next();

		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(mSession.request());
		create.setServletResponse(mSession.response());
		create.getModel();
		create.prepareForNewJobWithDefaultRecipients();
		create.getModel().setTitle("Query news");
		create.createJob();
		assertEquals("recipientsSimpleHosted", perform(new SelectJobDetailAction(), null, "detail", "editRecipients"));
		RecipientsFormBase hosted = (RecipientsFormBase) mSession.mSessionAttrs.get("simpleHostedRecipientsForm");
		hosted.setmRecipientsType_Page("luiDB");
		assertEquals("recipientsDBList", perform(new SimpleHostedRecipientsRecipientsWizardAction(), hosted, "currentPage", "source", "switchRecipientsType", ""));

		DBListRecipientsForm form = (DBListRecipientsForm) mSession.mSessionAttrs.get(DBListRecipientsForm.NAME);
		DBListRecipientsWizardAction wizard = new DBListRecipientsWizardAction();
		assertEquals("source", perform(wizard, form, "currentPage", "source", "selectDatabaseConnection", seqNo));
		form.getmDatabaseSource().setQuery("SELECT email, name FROM people");
		perform(wizard, form, "currentPage", "source", "next", "");
		waitFor();
		assertEquals(3, form.getmPreviewRecipients().size());
		perform(wizard, form, "currentPage", "recipientDetails", "next", "");
		waitFor();
		assertEquals(2, form.getmFinalRecipientsCount());
		assertEquals(1, form.getmBadRecipientsCount());
	}

	private DatabaseConnectionAction connectionAction() {
		DatabaseConnectionAction action = new DatabaseConnectionAction();
		action.setServletRequest(mSession.request());
		action.setServletResponse(mSession.response());
		action.getModel();
		return action;
	}

	private void waitFor() throws InterruptedException {
		ProgressReporter reporter = (ProgressReporter) mSession.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		for (int i = 0; i < 100 && !reporter.isComplete(); i++)
			Thread.sleep(100);
		assertFalse(reporter.isFailed());
	}

	private String perform(org.apache.struts.action.Action pAction, org.apache.struts.action.ActionForm pForm, String... pParams) throws Exception {
		mSession.mParams.clear();
		for (int i = 0; i < pParams.length; i += 2)
			mSession.mParams.put(pParams[i], pParams[i + 1]);
		org.apache.struts.action.ActionForward forward = pAction.perform(LUITestSession.mapping("error", "recipientsSimpleHosted", "recipientsDBList",
			"source", "recipientDetails", "advancedSettings", "progress"), pForm, mSession.request(), mSession.response());
		return forward == null ? null : forward.getName();
	}
}
