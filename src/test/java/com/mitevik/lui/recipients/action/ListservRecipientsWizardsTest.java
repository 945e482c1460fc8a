package com.mitevik.lui.recipients.action;

import com.mitevik.lib.gui.TreeViewTree;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.ListServerTestSetup;
import com.mitevik.lui.ListservListsTestSetup;
import com.mitevik.lui.action.RefreshSelectedListInfoAction;
import com.mitevik.lui.action.SelectJobDetailAction;
import com.mitevik.lui.action.TreeViewer;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.model.ListOrGroupFieldsNowIncompatibleException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.recipients.action.listservList.ListservListRecipientsWizardAction;
import com.mitevik.lui.recipients.action.listservSelect.ListservSelectRecipientsWizardAction;
import com.mitevik.lui.recipients.action.simpleHosted.SimpleHostedRecipientsRecipientsWizardAction;
import com.mitevik.lui.recipients.action.targetGroup.TargetGroupRecipientsWizardAction;
import com.mitevik.lui.recipients.form.ListservListRecipientsForm;
import com.mitevik.lui.recipients.form.ListservSelectRecipientsForm;
import com.mitevik.lui.recipients.form.RecipientsFormBase;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.targetGroups.action.SelectTargetGroupAction;
import com.mitevik.lui.targetGroups.action.hostedRecipientList.TargetGroupHostedRecipientListWizardAction;
import com.mitevik.lui.targetGroups.action.listservList.TargetGroupListservListWizardAction;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;
import com.mitevik.lui.targetGroups.form.TargetGroupListservListForm;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSingleEditField;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupContainer;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupNodeContent;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import java.sql.Connection;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.mail.internet.MimeMessage;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A job's recipients from a list of the mailing list server (with a condition on its subscribers), from
 * a selection in a database of the list server, and from a target group over a list of the list server (with its own condition
 * and a parameter in it, whose label the group's parameters page asks for and whose value the job gives), chosen through
 * the recipients type switch and the wizards as /lui's struts-config maps them; the job sent through the stand-in's
 * DISTRIBUTE reaches just those recipients.
 */
class ListservRecipientsWizardsTest {

	private final LUITestSession mSession = new LUITestSession();

	@BeforeAll
	static void start() throws Exception {
		ListservListsTestSetup.start();
	}

	@Test
	void listRecipientsWithAConditionGetTheJob() throws Exception {
		ListservListsTestSetup.logIn(mSession, "Lara");
		ListservListsTestSetup.newJob(mSession, "Garden news");
		ListservListRecipientsForm form = (ListservListRecipientsForm) switchTo("listservList", "recipientsListservList", "listservListRecipientsForm");
		ListservListRecipientsWizardAction wizard = new ListservListRecipientsWizardAction();
		String path = "/recipients/listservList/navigate";
		form.setmListservListName_Page("GARDEN");
		perform(new RefreshSelectedListInfoAction(), "/refreshSelectedListInfo", form);
		assertEquals("sourceDetails", perform(wizard, path, form, "currentPage", "source", "next", ""));
		form.getmListservList().setmListservListConditions("&NAME; = \"A*\" OR &NAME; = \"Bob*\"");
		perform(wizard, path, form, "currentPage", "sourceDetails", "next", "");
		assertEquals("summary", perform(wizard, path, form, "currentPage", "recipientDetails", "next", ""));
		perform(wizard, path, form, "currentPage", "summary", "next", "");
		ListservListsTestSetup.sendJob(mSession, "Garden news for &NAME;", "Hello &NAME;");
		assertTrue(subjects("ann@garden.example.org").contains("Garden news for Ann Green"));
		assertTrue(subjects("bob@garden.example.org").contains("Garden news for Bob Stone"));
		assertFalse(subjects("cid@garden.example.org").stream().anyMatch(s -> s.startsWith("Garden")));

		// the test mail of the account's next job, to its hosted list, carries that list's unsubscribe link
		HostedListBase list = HostedTestLists.newList(mSession);
		HostedTestLists.addSubscriber(mSession, list, "kim@example.org");
		ListservListsTestSetup.newJob(mSession, "Newsletter");
		perform(new SelectJobDetailAction(), "/selectDetail", null, "detail", "editRecipients");
		SimpleHostedRecipientsForm hosted = (SimpleHostedRecipientsForm) mSession.mSessionAttrs.get("simpleHostedRecipientsForm");
		TreeViewTree tree = hosted.getTreeViewState(null).getmTree();
		String node = tree.getChildSeqNos(tree.getChildSeqNos(tree.getmRootSeqNo()).next()).next();
		path = "/recipients/simpleHosted/navigate";
		perform(new SimpleHostedRecipientsRecipientsWizardAction(), path, hosted, "currentPage", "source", TreeViewer.PARAM_ACTION, TreeViewer.ACTION_SELECT, TreeViewer.PARAM_NODE_SEQNO, node);
		for (String page : new String[] {"source", "advancedSettings", "summary"})
			perform(new SimpleHostedRecipientsRecipientsWizardAction(), path, hosted, "currentPage", page, "next", "");
		ListservListsTestSetup.sendJob(mSession, "Newsletter", "Leave: {{*UnsubscribeURL}}");
		MimeMessage[] tests = ListServerTestSetup.mailsTo("tess@example.org", 0);
		String test = ListServerTestSetup.text(tests[tests.length - 1]);
		assertTrue(test.contains("Leave: http://localhost/list/leave.html?"), test);
	}

	@Test
	void selectionRecipientsGetTheJobWithTheirFields() throws Exception {
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter(); Connection db = LUIMain.getMainDBConnection(); Statement st = db.createStatement()) {
			st.execute("CREATE TABLE IF NOT EXISTS shoppers (mail VARCHAR(80), fullname VARCHAR(80), city VARCHAR(40))");
			st.execute("DELETE FROM shoppers");
			st.execute("INSERT INTO shoppers VALUES ('eve@shop.example.org', 'Eve Berg', 'Bern'), ('flo@shop.example.org', 'Flo Ruf', 'Basel')");
			db.commit();
		}
		ListservListsTestSetup.logIn(mSession, "Sela");
		ListservListsTestSetup.newJob(mSession, "Offers");
		ListservSelectRecipientsForm form = (ListservSelectRecipientsForm) switchTo("listservSelect", "recipientsListservSelect", ListservSelectRecipientsForm.NAME);
		ListservSelectRecipientsWizardAction wizard = new ListservSelectRecipientsWizardAction();
		String path = "/recipients/listservSelect/navigate";
		form.getmSQLSourceListservSelect().setmSQLStatement("SELECT mail, fullname, city FROM shoppers WHERE city = 'Bern'");
		assertEquals("recipientDetails", perform(wizard, path, form, "currentPage", "source", "next", ""));
		form.getmListservSelectHeaders().setmEMailHeader("mail");
		form.getmListservSelectHeaders().setmNameHeader("fullname");
		assertEquals("summary", perform(wizard, path, form, "currentPage", "recipientDetails", "next", ""));
		perform(wizard, path, form, "currentPage", "summary", "next", "");
		ListservListsTestSetup.sendJob(mSession, "Offers in &CITY;", "Hello &FULLNAME;");
		assertEquals(List.of("Offers in Bern"), subjects("eve@shop.example.org"));
		assertEquals(List.of(), subjects("flo@shop.example.org"));
	}

	@Test
	void targetGroupOverAListWithAConditionGetsTheJob() throws Exception {
		ListservListsTestSetup.logIn(mSession, "Tilo");
		assertEquals("editHostedRecipientList", perform(new SelectTargetGroupAction(), "/targetGroups/select", null, SelectTargetGroupAction.CREATE_NEW_BUTTON, "true"));
		TargetGroupForm hosted = (TargetGroupForm) mSession.mSessionAttrs.get("targetGroupHostedRecipientListForm");
		hosted.getmGeneralInfo().setmName("Club C");
		hosted.getmGeneralInfo().setmDescription("Members named Cid");
		assertEquals("sourceListservList", perform(new TargetGroupHostedRecipientListWizardAction(), "/targetGroups/hostedRecipientList/navigate", hosted,
			"currentPage", "source", "oriTargetGroupType", RecipientsType.HOSTED_RECIPIENT_LIST.toString(), "switchToTargetGroupType", RecipientsType.LISTSERV_LIST.toString()));
		TargetGroupListservListForm form = (TargetGroupListservListForm) mSession.mSessionAttrs.get(TargetGroupListservListForm.NAME);
		TargetGroupListservListWizardAction wizard = new TargetGroupListservListWizardAction();
		String path = "/targetGroups/listservList/navigate";
		form.setmListservListName_Page("GARDEN");
		perform(new RefreshSelectedListInfoAction(), "/targetGroups/refreshSelectedListInfo", form);
		assertEquals("sourceDetails", perform(wizard, path, form, "currentPage", "source", "next", ""));
		form.getmListservList().setmListservListConditions("&NAME; = \"{{Who}}\"");
		assertEquals("parameters", perform(wizard, path, form, "currentPage", "sourceDetails", "next", ""));
		// the page of the forward asks for the label of the condition's parameter, which the group needs to be finished
		String[] page = ListservListsTestSetup.mapping(path, "src/main/webapp/lui/WEB-INF/struts-config.xml").findForward("parameters").getPath().split("\\?");
		InternalJSPRequest.Parameters query = new InternalJSPRequest.Parameters(page[1].split("[&=]"));
		String html = NetUtil.getResultFromJSP(page[0], query, mSession.request(), LUIMain.getContext(), IconTag.SVGWriter.SPRITE);
		assertTrue(html.contains("name=\"mParameterListForm.mSelectedParameter.mLabel\""), html);
		form.getmParameterListForm().getmSelectedParameter().setmLabel("Name");
		assertEquals("inputLayout", perform(wizard, path, form, "currentPage", "parameters", "next", ""));
		assertEquals("inputPreview", perform(wizard, path, form, "currentPage", "inputLayout", "next", ""));
		assertEquals("recipientsDetails", perform(wizard, path, form, "currentPage", "inputPreview", "next", ""));
		assertEquals("summary", perform(wizard, path, form, "currentPage", "recipientsDetails", "next", ""));
		form.getmTargetGroup().setmAllowedForRecipients(true);
		perform(wizard, path, form, "currentPage", "summary", "next", "", "mTargetGroup.mAllowedForRecipients", "true");
		String group = ((TargetGroupContainer) mSession.mSessionAttrs.get(TargetGroupContainer.SESSION_KEY)).getmSeqNo();
		ListservListsTestSetup.newJob(mSession, "Club news");

		TargetGroupRecipientsForm recipients = (TargetGroupRecipientsForm) switchTo("targetGroup", "recipientsTargetGroup", "targetGroupRecipientsForm");
		TreeViewTree tree = recipients.getTreeViewState(null).getmTree();
		String node = null;
		for (Iterator<String> it = tree.getChildSeqNos(tree.getmRootSeqNo()); it.hasNext();) {
			String child = it.next();
			if (tree.getNodeContent(child) instanceof TargetGroupNodeContent content && content.getTargetGroupSeqNo().equals(group))
				node = child;
		}
		String wizardPath = "/recipients/targetGroup/navigate";
		perform(new TargetGroupRecipientsWizardAction(), wizardPath, recipients, "currentPage", "source", TreeViewer.PARAM_ACTION, TreeViewer.ACTION_SELECT, TreeViewer.PARAM_NODE_SEQNO, node);
		assertEquals("sourceDetails", perform(new TargetGroupRecipientsWizardAction(), wizardPath, recipients, "currentPage", "source", "next", ""));
		((ExpressionParameterSingleEditField) ((TargetGroupWithParameters) recipients.getmTargetGroupDetails().getmTargetGroup()).getmParameterSettings().getUIElements().next()).setmValue("Cid*");
		perform(new TargetGroupRecipientsWizardAction(), wizardPath, recipients, "currentPage", "sourceDetails", "next", "");
		perform(new TargetGroupRecipientsWizardAction(), wizardPath, recipients, "currentPage", "summary", "next", "");
		ListservListsTestSetup.sendJob(mSession, "Club news for &NAME;", "Hello &NAME;");
		assertTrue(subjects("cid@garden.example.org").contains("Club news for Cid Moss"));
		assertFalse(subjects("ann@garden.example.org").stream().anyMatch(s -> s.startsWith("Club")));
	}

	@Test
	void targetGroupOverAListTheServerNoLongerHasIsReset() throws Exception {
		ListservListsTestSetup.logIn(mSession, "Gus");
		TargetGroupListservList group = new TargetGroupListservList();
		group.getmListservList().setmListservListName("ORCHARD");
		assertThrows(ListOrGroupFieldsNowIncompatibleException.class, () -> group.verifyExternalReferences(mSession.session(), false));
		assertEquals("", group.getmListservList().getmListservListName());
	}

	/** The job's recipients page (the hosted recipients wizard) switched to the type; the new type's form */
	private Object switchTo(String pType, String pForward, String pForm) throws Exception {
		assertEquals("recipientsSimpleHosted", perform(new SelectJobDetailAction(), "/selectDetail", null, "detail", "editRecipients"));
		RecipientsFormBase hosted = (RecipientsFormBase) mSession.mSessionAttrs.get("simpleHostedRecipientsForm");
		hosted.setmRecipientsType_Page(pType);
		assertEquals(pForward, perform(new SimpleHostedRecipientsRecipientsWizardAction(), "/recipients/simpleHosted/navigate", hosted,
			"currentPage", "source", "switchRecipientsType", ""));
		return mSession.mSessionAttrs.get(pForm);
	}

	/** The subjects of the mails delivered to the address (the job is delivered when sendJob returns) */
	private static List<String> subjects(String pAddress) throws Exception {
		List<String> subjects = new ArrayList<>();
		for (MimeMessage mail : ListServerTestSetup.mailsTo(pAddress, 0))
			subjects.add(mail.getSubject());
		return subjects;
	}

	private String perform(Action pAction, String pPath, ActionForm pForm, String... pParams) throws Exception {
		return ListservListsTestSetup.perform(mSession, pAction, pPath, pForm, pParams);
	}
}
