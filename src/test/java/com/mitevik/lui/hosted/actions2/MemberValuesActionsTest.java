package com.mitevik.lui.hosted.actions2;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.struts.TreeViewActionBase;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.actions2.EditSubscribersFilterAction;
import com.mitevik.lui.hosted.action.AddMemberToContainerAction;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.form.AddContainerMemberForm;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hubplugin.it019.form.SectionListservConnectionForm;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.HostedObjectWarehouseTreeNodeContentBase;
import com.mitevik.trk.TRKTestStarter;

import java.io.Serializable;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.internet.MimeMessage;

import listserverstandin.ListServerStandIn;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A member added to the dataset is selected on the members page; its list subscriptions
 * (/hosted/listContainer/memberListSubscriptions_*.action) subscribe it to the list and unsubscribe it again; the
 * bulk modification of values (/hosted/modifyColumnValues_*.action) sets its field, a value longer than the field
 * allows is refused. The welcome message of the dataset, once deployed, goes to all subscribers of the list
 * (/hosted/listContainer/sendWelcomeMail_sendJob.action, the all subscribers menu's item) through the list server,
 * also to further lists of the dataset, each list's text a variant of the job. The subscribers page
 * (/subscribersList_*.action) says how many rows it does not show, narrows them by a condition on its filter pages
 * (/editSubscribersFilter_*.action) and sorts them by a column, again the other way round, and turns the direction.
 */
class MemberValuesActionsTest {

	@Test
	void selectedMemberIsSubscribedUnsubscribedAndModified() throws Exception {
		LUITestSession.addUser("Mads");
		LUITestSession s = new LUITestSession();
		s.logIn("Mads");
		HostedListBase list = HostedTestLists.newList(s, "CITY");
		ListContainer dataset = list.getListContainer();
		// the dataset selected in the explorer, as the members page is reached
		ExplorerTreeViewState tree = ExplorerTreeUtil.getTreeViewFromSession(s.session());
		tree.selectNode(tree.getmTree().getParentSeqNo(tree.getmTree().getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(list))));
		s.mSessionAttrs.remove(HostedListBase.SESSION_KEY);
		AddContainerMemberForm add = new AddContainerMemberForm(dataset.getmUserColumns(), dataset.getmUserColumnsTimeStamp());
		add.setmUserColumnValue_String(0, "ola@example.org");
		s.mServletPath = "/addMemberToContainer.do";
		assertEquals("success", new AddMemberToContainerAction().perform(LUITestSession.mapping("success", "explorer"), add, s.request(), null).getName());
		long member;
		try (Connection c = LUIMain.getMainDBConnection()) {
			member = dataset.getMemberInfo("ola@example.org", c).getSeqNo();
		}
		SubscribersOrMembersListSelectionState.get(s.session()).setSubscriberSelected(member);

		action(s, new MemberListSubscriptionsAction()).getModel().setListSeqNo(list.getmSeqNo());
		action(s, new MemberListSubscriptionsAction()).prepareForAddMembersToList();
		assertTrue(subscribed(list, member));
		action(s, new MemberListSubscriptionsAction()).removeMembersFromList();
		assertFalse(subscribed(list, member));

		ModifyColumnValuesAction modify = action(s, new ModifyColumnValuesAction());
		modify.getModel().setModifySelectedValues(true);
		assertEquals("input", modify.prepareForModify());
		modify = action(s, new ModifyColumnValuesAction());
		modify.getModel().setProfileField(1);
		modify.getModel().setModificationMethod(0);
		modify.getModel().getSubscriberValueInputControls().get(1).setStringValue("x".repeat(5000));
		assertEquals("input", modify.modify());
		modify = action(s, new ModifyColumnValuesAction());
		modify.getModel().getSubscriberValueInputControls().get(1).setStringValue("Bergen");
		assertEquals("explorer", modify.modify());
		try (Connection c = LUIMain.getMainDBConnection()) {
			assertEquals("Bergen", dataset.getSubscriberValues(member, SubscriberValuesType.USER_ALL, c)[1]);
		}
	}

	@Test
	void welcomeMessageGoesToAllSubscribersOfTheList() throws Exception {
		LUITestSession.addUser("Wera");
		GreenMail smtp;
		try (ServerSocket free = new ServerSocket(0)) {
			smtp = new GreenMail(new ServerSetup(free.getLocalPort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		}
		smtp.start();
		try {
			// the tracker, where the welcome job is registered, and the list server
			TRKTestStarter.startBesideHub(LUIMain.determineHubRMIPort(), RegistryHub.getMainRegistry());
			startListServer(smtp.getSmtp().getPort());
			HostedTestLists.startListContext();
			LUITestSession s = new LUITestSession();
			s.logIn("Wera");
			HostedListBase list = HostedTestLists.newList(s);
			HostedTestLists.addSubscriber(s, list, "ann@example.org");
			HostedTestLists.addSubscriber(s, list, "bob@example.org");
			s.mSessionAttrs.put(ListContainer.SESSION_KEY, list.getListContainer());
			// the subscriber website's placeholder bare, last in the text; the list's name, which makes each list's text
			// a variant of the job of its own
			deployWelcome(s, "<p>{{maestro:listOrGroupName}}. Your subscriptions: {{maestro:subscriberWebsiteURL}}</p>");
			int used = LUIMain.getUsedConnectionsSize();
			sendWelcome(s, list);
			assertTrue(smtp.waitForIncomingEmail(30000, 2));
			String[] to = Arrays.stream(smtp.getReceivedMessages()).map(MemberValuesActionsTest::recipient).sorted().toArray(String[]::new);
			assertEquals("[ann@example.org, bob@example.org]", Arrays.toString(to));
			String plain = plainText(smtp.getReceivedMessages()[0]);
			// resolved to the subscriber pages' address, as in the HTML part
			assertTrue(plain.contains("/area.html?mContainer=") && !plain.contains("subscriberWebsite"), plain);

			// a second list of the dataset, the first one again (its variant used again), then a third list: each is
			// delivered under a variant of its own
			HostedListBase second = HostedTestLists.newListInDataset(s, "Juniors");
			HostedTestLists.addSubscriber(s, second, "cid@example.org");
			sendWelcome(s, second);
			assertTrue(smtp.waitForIncomingEmail(30000, 3));
			sendWelcome(s, list);
			assertTrue(smtp.waitForIncomingEmail(30000, 5));
			HostedListBase third = HostedTestLists.newListInDataset(s, "Seniors");
			HostedTestLists.addSubscriber(s, third, "dot@example.org");
			sendWelcome(s, third);
			assertTrue(smtp.waitForIncomingEmail(30000, 6));
			// the sends' reading of the subscribers gave back its connections
			for (int i = 0; i < 50 && LUIMain.getUsedConnectionsSize() > used; i++)
				Thread.sleep(100);
			assertEquals(used, LUIMain.getUsedConnectionsSize());
		} finally {
			ListServerStandIn.stop();
			smtp.stop();
		}
	}

	@Test
	void subscribersPageCountsNarrowsAndSortsItsRows() throws Exception {
		LUITestSession.addUser("Olga");
		LUITestSession s = new LUITestSession();
		s.logIn("Olga");
		HostedListBase list = HostedTestLists.newList(s, "FIRST_NAME", "CITY");
		// 1,003 subscribers, every hundredth in Oslo, their names in the reverse order of their addresses
		for (int i = 0; i < 1003; i++)
			HostedTestLists.addSubscriber(s, list, String.format("q%04d@example.org", i), "N" + (9999 - i), i % 100 == 0 ? "Oslo" : "Bergen");
		ExplorerTreeViewState tree = ExplorerTreeUtil.getTreeViewFromSession(s.session());
		tree.selectNode(tree.getmTree().getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(list)));
		HostedObjectWarehouseTreeNodeContentBase.prepareHostedObjectNodeForView(s.session(), list.getListContainer().getSeqNo(), list.getmSeqNo(), true);
		assertEquals("success", action(s, new SubscribersListAction()).showList());
		assertEquals(1000, column(s, "U:EMAIL").size());
		String footer = ajax(s, "refreshFooter", null);
		assertTrue(footer.contains("<string name=\"countOfRowsNotShown\">3</string>"), footer);

		// the filter: CITY is Oslo
		assertEquals("showFilter", action(s, new SubscribersListAction()).prepareFilterForEdit());
		EditSubscribersFilterAction filter = action(s, new EditSubscribersFilterAction());
		filter.getModel().setConditionType(filter.getModel().getAvailableConditionTypes().get(3).getKey());
		assertEquals("showFilter", filter.prepareFilterForEdit());
		s.mParams.put("uniqueKeyForColumn", filter.getModel().getUniqueKeyForColumn());
		SubscribersFilterConditionGroupAction group = action(s, new SubscribersFilterConditionGroupAction());
		assertEquals("input", group.addCondition());
		((HostedListColumnConditionViewData) group.getViewData().getCondition(0)).setFilterType_String("EQUAL");
		((HostedListColumnConditionViewData) group.getViewData().getCondition(0)).setComparisonOperand("Oslo");
		group.validateAndApply();
		assertEquals("success", action(s, new SubscribersListAction()).showList());
		assertEquals(List.of("Oslo"), column(s, "U:CITY").stream().distinct().toList());

		// sorted by the name (the addresses the other way round), again: descending; its direction turned: ascending
		ajax(s, "addFirstOrderBy", "U:FIRST_NAME");
		assertEquals(List.of("q1000@example.org", "q0900@example.org"), column(s, "U:EMAIL").subList(0, 2));
		ajax(s, "addFirstOrderBy", "U:FIRST_NAME");
		assertEquals("q0000@example.org", column(s, "U:EMAIL").get(0));
		ajax(s, "toggleDescending", "U:FIRST_NAME");
		assertEquals("q1000@example.org", column(s, "U:EMAIL").get(0));
	}

	/** The answer of the subscribers page's AJAX request subscribersList_pMethod.action?uniqueKeyForColumn=pColumn */
	private static String ajax(LUITestSession pSession, String pMethod, String pColumn) throws Exception {
		SubscribersListAction action = action(pSession, new SubscribersListAction());
		action.getModel().setUniqueKeyForColumn(pColumn);
		// the header's and footer's pages, which the answer carries, are Tomcat's: their fetch is skipped, as for an outdated request
		pSession.mSessionAttrs.put(TreeViewActionBase.SESSION_USER_ACTION_SEQUENCE_COUNTER, 1L);
		pSession.mParams.put(TreeViewActionBase.REQUEST_USER_ACTION_SEQUENCE_COUNTER, "0");
		pSession.mBody.reset();
		SubscribersListAction.class.getMethod(pMethod).invoke(action);
		pSession.mSessionAttrs.remove(TreeViewActionBase.SESSION_USER_ACTION_SEQUENCE_COUNTER);
		pSession.mParams.remove(TreeViewActionBase.REQUEST_USER_ACTION_SEQUENCE_COUNTER);
		return pSession.mBody.toString("UTF-8");
	}

	/** The value of the column in each row of the subscribers page, once its retrieval is complete */
	private static List<String> column(LUITestSession pSession, String pColumn) throws Exception {
		SubscribersLeafThroughList leaf = ((SubscribersFilterViewData) pSession.mSessionAttrs.get(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey())).getmLeafList();
		for (int i = 0; i < 300 && !leaf.isServerSideBufferComplete(); i++)
			Thread.sleep(100);
		return Arrays.stream(leaf.getBufferBlock()).map(r -> r.get(pColumn)).toList();
	}

	/** Deploys pBody as the welcome message of the session's dataset */
	private static void deployWelcome(LUITestSession pSession, String pBody) throws Exception {
		ListContainerNotificationMailCustomizationAction mail = action(pSession, new ListContainerNotificationMailCustomizationAction());
		mail.getModel().setSelectedMailType(ListContainerNotificationMailType.WELCOME_MAIL.name());
		assertEquals("view", mail.showPreview());
		assertEquals("redirectToEdit", action(pSession, new ListContainerNotificationMailCustomizationAction()).selectBodyForEdit());
		mail = action(pSession, new ListContainerNotificationMailCustomizationAction());
		((CustomizationEditBufferNotificationMail) mail.getModel().getEditBuffer()).getHTMLSource().setBody(pBody);
		assertEquals("redirectToOverview", mail.saveEditSource());
		DeployCustomizedLayoutAction deploy = action(pSession, new DeployCustomizedLayoutAction());
		assertEquals("input", deploy.prepareForDeployAll());
		deploy.getModel().setToDeploy("mail:" + ListContainerNotificationMailType.WELCOME_MAIL);
		assertEquals("overview", deploy.applyDeployDecision());
	}

	/** The list selected in the explorer, its subscribers page, then the page's item that sends the welcome message to all of them */
	private static void sendWelcome(LUITestSession pSession, HostedListBase pList) throws Exception {
		ExplorerTreeViewState tree = ExplorerTreeUtil.getTreeViewFromSession(pSession.session());
		tree.selectNode(tree.getmTree().getNodeSeqNoByContent(new HostedListWarehouseTreeNodeContent(pList)));
		HostedObjectWarehouseTreeNodeContentBase.prepareHostedObjectNodeForView(pSession.session(), pList.getListContainer().getSeqNo(), pList.getmSeqNo(), true);
		action(pSession, new SubscribersListAction()).showList();
		SendWelcomeMailAction send = action(pSession, new SendWelcomeMailAction());
		send.getModel().setSendToManuallySelectedSubscribers(false);
		assertEquals("message", send.sendJob());
	}

	/** The list server stand-in, which delivers to pSMTPPort */
	private static void startListServer(int pSMTPPort) throws Exception {
		Properties settings = new Properties();
		settings.setProperty("data", Files.createTempDirectory("listserver").toString());
		settings.setProperty("host", "lists.localhost");
		settings.setProperty("client", "lui@lists.localhost");
		settings.setProperty("client.password", "Client-Pass-1");
		settings.setProperty("postmaster", "postmaster@lists.localhost");
		settings.setProperty("postmaster.password", "Postmaster-Pass-1");
		settings.setProperty("smtp.host", "127.0.0.1");
		settings.setProperty("smtp.port", String.valueOf(pSMTPPort));
		int port = ListServerStandIn.start(settings);
		// its connection and the URLs of the mails' links, as the HUB's settings pages store them, through LUI's registry
		HUBRegLocal registry = LUIMain.getHubRegistry();
		Object[] entries = {HUBReg.Entry.LISTSERV_HOST, "127.0.0.1", HUBReg.Entry.LISTSERV_TCPGUI_PORT, String.valueOf(port),
			HUBReg.Entry.USE_EXTERNAL_LISTSERV_HOST, SectionListservConnectionForm.USE_EXTERNAL_HOST_NAME, HUBReg.Entry.EXTERNAL_LISTSERV_HOST, "lists.localhost",
			HUBReg.Entry.LISTSERV_CLIENT_ACCOUNT, "lui@lists.localhost", HUBReg.Entry.LISTSERV_CLIENT_PASSWORD, "Client-Pass-1",
			HUBReg.Entry.LISTSERV_POSTMASTER_ACCOUNT, "postmaster@lists.localhost", HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD, "Postmaster-Pass-1",
			HUBReg.Entry.TRACKING_URL, "http://localhost", HUBReg.Entry.SUBSCRIBERS_URL, "http://localhost"};
		for (int i = 0; i < entries.length; i += 2)
			registry.put(HUBReg.Key.APPLICATION, (HUBReg.Entry) entries[i], (Serializable) entries[i + 1]);
	}

	/** The text of the mail's plain text part */
	private static String plainText(Part pPart) throws Exception {
		if (pPart.isMimeType("text/plain"))
			return ((String) pPart.getContent()).trim();
		Multipart parts = (Multipart) pPart.getContent();
		for (int i = 0; i < parts.getCount(); i++)
			if (parts.getBodyPart(i).isMimeType("text/plain") || parts.getBodyPart(i).isMimeType("multipart/*"))
				return plainText(parts.getBodyPart(i));
		return null;
	}

	private static String recipient(MimeMessage pMail) {
		try {
			return pMail.getRecipients(Message.RecipientType.TO)[0].toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The action of one request, its model read from the session */
	private static <T extends Struts2ModelDrivenActionBase<?>> T action(LUITestSession pSession, T pAction) {
		pAction.setServletRequest(pSession.request());
		pAction.setServletResponse(pSession.response());
		pAction.getModel();
		return pAction;
	}

	private static boolean subscribed(HostedListBase pList, long pMember) throws Exception {
		try (Connection c = LUIMain.getMainDBConnection()) {
			return pList.isSubscribed(pMember, c);
		}
	}
}
