package com.mitevik.lui.targetGroups.action.DBList;

import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.actions2.DatabaseConnectionAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.RecipientsRestriction;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.targetGroups.action.SelectTargetGroupAction;
import com.mitevik.lui.targetGroups.action.hostedRecipientList.TargetGroupHostedRecipientListWizardAction;
import com.mitevik.lui.targetGroups.form.TargetGroupDBListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDBList;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * A target group over a query on the user's database connection. A new target group's source page switches to
 * the database type, its source page takes the connection and the query, the columns page shows the first rows, and
 * the wizard stores the group with the connection and the query as its source.
 */
class TargetGroupDBListWizardActionTest {

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void queryTargetGroupIsStoredThroughTheWizard() throws Exception {
		String host = System.getProperty("test.db.host", "127.0.0.1");
		String port = System.getProperty("test.db.port", "3306");
		String dbName = "luitgq" + System.currentTimeMillis();
		LUITestSession.addUser("Wanda");
		try (Connection c = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/", "root", "");
				Statement st = c.createStatement()) {
			st.execute("CREATE DATABASE " + dbName);
			st.execute("CREATE TABLE " + dbName + ".people (email VARCHAR(100), name VARCHAR(100))");
			st.execute("INSERT INTO " + dbName + ".people VALUES ('ann@example.org', 'Ann'), ('bob@example.org', 'Bob')");
			st.execute("CREATE USER IF NOT EXISTS 'luitest'@'%' IDENTIFIED BY 'luitest'");
			st.execute("CREATE USER IF NOT EXISTS 'luitest'@'localhost' IDENTIFIED BY 'luitest'");
			st.execute("GRANT ALL ON " + dbName + ".* TO 'luitest'@'%'");
			st.execute("GRANT ALL ON " + dbName + ".* TO 'luitest'@'localhost'");
		}
		// what the admin's user database settings and recipients restrictions pages store
		LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.USER_DATABASE_SERVER_WHITE_LIST, new TreeSet<>(Set.of(host)));
		Hashtable<RecipientsType, RecipientsRestriction> restrictions = new Hashtable<>();
		restrictions.put(RecipientsType.LUI_DB, RecipientsRestriction.AVAILABLE);
		LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.RECIPIENTS_TYPE_RESTRICTIONS, restrictions);
		mSession.logIn("Wanda");
		User user = (User) mSession.mSessionAttrs.get(User.SESSION_KEY);

		DatabaseConnectionAction type = connectionAction();
		type.getModel().setConnectionSeqNo("");
		type.prepare();
		type = connectionAction();
		type.setNewConnectionType("jdbc:com.mitevik.lui.db.mysql.MySQLConnectorJDriverPlugin");
		type.applyConnectionType();
		DatabaseConnectionAction save = connectionAction();
		save.getModel().getJdbcParameters().putAll(Map.of("databaseHost", host, "databasePort", port, "databaseName", dbName,
			"userName", "luitest", "userPassword", "luitest", "sslParameters", "useSSL=false"));
		save.save();
		String seqNo = LUIMain.getDatabaseConnectionSettingsCache().getEntrySeqNosOrdered(user).next();

		// a new target group starts as a hosted list group; its source page switches to the database type
		assertEquals("editHostedRecipientList", perform(new SelectTargetGroupAction(), null, SelectTargetGroupAction.CREATE_NEW_BUTTON, "true"));
		TargetGroupForm hosted = (TargetGroupForm) mSession.mSessionAttrs.get("targetGroupHostedRecipientListForm");
		hosted.getmGeneralInfo().setmName("Query group");
		hosted.getmGeneralInfo().setmDescription("From the database");
		assertEquals("sourceDBList", perform(new TargetGroupHostedRecipientListWizardAction(), hosted, "currentPage", "source",
			"oriTargetGroupType", RecipientsType.HOSTED_RECIPIENT_LIST.toString(), "switchToTargetGroupType", RecipientsType.LUI_DB.toString()));

		TargetGroupDBListForm form = (TargetGroupDBListForm) mSession.mSessionAttrs.get(TargetGroupDBListForm.NAME);
		TargetGroupDBListWizardAction wizard = new TargetGroupDBListWizardAction();
		assertEquals("source", perform(wizard, form, "currentPage", "source", "selectDatabaseConnection", seqNo));
		form.getmDatabaseSource().setQuery("SELECT email, name FROM people");
		assertEquals("recipientsDetails", perform(wizard, form, "currentPage", "source", "next", ""));
		assertEquals(2, form.getmListHeaders().getmPreviewRecipients().size());
		assertEquals("duplicateElimination", perform(wizard, form, "currentPage", "recipientsDetails", "next", ""));
		assertEquals("summary", perform(wizard, form, "currentPage", "duplicateElimination", "next", ""));
		assertEquals("explorer", perform(wizard, form, "currentPage", "summary", "next", ""));

		String groupSeqNo = ((TargetGroupContainer) mSession.mSessionAttrs.get(TargetGroupContainer.SESSION_KEY)).getmSeqNo();
		TargetGroup stored = LUIMain.getTargetGroupCache().getEntry(user, groupSeqNo).getmTargetGroup();
		assertEquals("Query group", stored.getmGeneralInfo().getmName());
		assertEquals(seqNo, ((TargetGroupDBList) stored).getmDatabaseSource().getDatabaseConnectionSeqNo());
		assertEquals("SELECT email, name FROM people", ((TargetGroupDBList) stored).getmDatabaseSource().getQuery());
	}

	private DatabaseConnectionAction connectionAction() {
		DatabaseConnectionAction action = new DatabaseConnectionAction();
		action.setServletRequest(mSession.request());
		action.setServletResponse(mSession.response());
		action.getModel();
		return action;
	}

	private String perform(org.apache.struts.action.Action pAction, org.apache.struts.action.ActionForm pForm, String... pParams) throws Exception {
		mSession.mParams.clear();
		for (int i = 0; i < pParams.length; i += 2)
			mSession.mParams.put(pParams[i], pParams[i + 1]);
		org.apache.struts.action.ActionForward forward = pAction.perform(LUITestSession.mapping("error", "home", "explorer", "targetGroups",
			"editHostedRecipientList", "general", "source", "sourceDBList", "recipientsDetails", "duplicateElimination", "summary", "progress"),
			pForm, mSession.request(), mSession.response());
		return forward == null ? null : forward.getName();
	}
}
