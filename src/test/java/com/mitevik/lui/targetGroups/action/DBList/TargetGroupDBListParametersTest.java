package com.mitevik.lui.targetGroups.action.DBList;

import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.StrutsConfigMappings;
import com.mitevik.lui.actions2.DatabaseConnectionAction;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.RecipientsRestriction;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.targetGroups.action.ParametersPageBase;
import com.mitevik.lui.targetGroups.action.SelectTargetGroupAction;
import com.mitevik.lui.targetGroups.action.hostedRecipientList.TargetGroupHostedRecipientListWizardAction;
import com.mitevik.lui.targetGroups.form.TargetGroupDBListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSingleEditField;
import com.mitevik.lui.targetGroups.model.it019.ParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDBList;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The parameters of a database target group's query. Its parameters page takes the label of the parameter tag of
 * the query (a group whose parameter has no label goes no further), the input preview reads the rows for a sample value,
 * and the group is stored with the labelled parameter.
 */
class TargetGroupDBListParametersTest {

	private final LUITestSession mSession = new LUITestSession();

	@Test
	void queryParameterIsLabelledAndTried() throws Exception {
		String host = System.getProperty("test.db.host", "127.0.0.1");
		String port = System.getProperty("test.db.port", "3306");
		String dbName = "luitgp" + System.currentTimeMillis();
		LUITestSession.addUser("Jana");
		try (Connection c = DriverManager.getConnection("jdbc:mysql://" + host + ":" + port + "/", "root", "");
				Statement st = c.createStatement()) {
			st.execute("CREATE DATABASE " + dbName);
			st.execute("CREATE TABLE " + dbName + ".people (email VARCHAR(100), city VARCHAR(100))");
			st.execute("INSERT INTO " + dbName + ".people VALUES ('ann@example.org', 'Oslo'), ('bob@example.org', 'Rome')");
			st.execute("CREATE USER IF NOT EXISTS 'luitest'@'%' IDENTIFIED BY 'luitest'");
			st.execute("CREATE USER IF NOT EXISTS 'luitest'@'localhost' IDENTIFIED BY 'luitest'");
			st.execute("GRANT ALL ON " + dbName + ".* TO 'luitest'@'%'");
			st.execute("GRANT ALL ON " + dbName + ".* TO 'luitest'@'localhost'");
		}
		LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.USER_DATABASE_SERVER_WHITE_LIST, new TreeSet<>(Set.of(host)));
		Hashtable<RecipientsType, RecipientsRestriction> restrictions = new Hashtable<>();
		restrictions.put(RecipientsType.LUI_DB, RecipientsRestriction.AVAILABLE);
		LUIMain.getHubRegistry().put(HUBReg.Key.APPLICATION, HUBReg.Entry.RECIPIENTS_TYPE_RESTRICTIONS, restrictions);
		mSession.logIn("Jana");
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

		perform(new SelectTargetGroupAction(), "/targetGroups/select", null, SelectTargetGroupAction.CREATE_NEW_BUTTON, "true");
		TargetGroupForm hosted = (TargetGroupForm) mSession.mSessionAttrs.get("targetGroupHostedRecipientListForm");
		hosted.getmGeneralInfo().setmName("By city");
		hosted.getmGeneralInfo().setmDescription("The people of a city");
		assertEquals("sourceDBList", perform(new TargetGroupHostedRecipientListWizardAction(), "/targetGroups/hostedRecipientList/navigate", hosted,
			"currentPage", "source", "oriTargetGroupType", RecipientsType.HOSTED_RECIPIENT_LIST.toString(), "switchToTargetGroupType", RecipientsType.LUI_DB.toString()));
		TargetGroupDBListForm form = (TargetGroupDBListForm) mSession.mSessionAttrs.get(TargetGroupDBListForm.NAME);
		TargetGroupDBListWizardAction wizard = new TargetGroupDBListWizardAction();
		String path = "/targetGroups/DBList/navigate";
		perform(wizard, path, form, "currentPage", "source", "selectDatabaseConnection", seqNo);
		form.getmDatabaseSource().setQuery("SELECT email, city FROM people WHERE city = '{{city}}'");
		assertEquals("parameters", perform(wizard, path, form, "currentPage", "source", "next", ""));
		assertEquals("parameters", perform(wizard, path, form, "currentPage", "parameters", "next", ""));
		assertEquals("parameters", perform(wizard, path, form, "currentPage", "parameters", ParametersPageBase.SELECT_ATTRIBUTE, "city"));
		form.getmParameterListForm().getmSelectedParameter().setmLabel("City");
		assertEquals("inputLayout", perform(wizard, path, form, "currentPage", "parameters", "next", ""));
		assertEquals("inputPreview", perform(wizard, path, form, "currentPage", "inputLayout", "next", ""));
		((ExpressionParameterSingleEditField) form.getmParameterSettings().getmUIElement(0)).setmValue("Rome");
		assertEquals("recipientsDetails", perform(wizard, path, form, "currentPage", "inputPreview", "next", ""));
		assertEquals(1, form.getmListHeaders().getmPreviewRecipients().size());
		assertEquals("duplicateElimination", perform(wizard, path, form, "currentPage", "recipientsDetails", "next", ""));
		assertEquals("summary", perform(wizard, path, form, "currentPage", "duplicateElimination", "next", ""));
		perform(wizard, path, form, "currentPage", "summary", "next", "");

		String groupSeqNo = ((TargetGroupContainer) mSession.mSessionAttrs.get(TargetGroupContainer.SESSION_KEY)).getmSeqNo();
		TargetGroupDBList stored = (TargetGroupDBList) LUIMain.getTargetGroupCache().getEntry(user, groupSeqNo).getmTargetGroup();
		assertEquals("City", ((ParameterList) stored.getmParameterSettings()).getmParameter("city").getmLabel());
	}

	private DatabaseConnectionAction connectionAction() {
		DatabaseConnectionAction action = new DatabaseConnectionAction();
		action.setServletRequest(mSession.request());
		action.setServletResponse(mSession.response());
		action.getModel();
		return action;
	}

	private String perform(Action pAction, String pPath, ActionForm pForm, String... pParams) throws Exception {
		mSession.mParams.clear();
		for (int i = 0; i < pParams.length; i += 2)
			mSession.mParams.put(pParams[i], pParams[i + 1]);
		ActionForward forward = pAction.perform(StrutsConfigMappings.mapping(pPath), pForm, mSession.request(), mSession.response());
		return forward == null ? null : forward.getName();
	}
}
