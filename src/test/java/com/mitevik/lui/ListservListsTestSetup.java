package com.mitevik.lui;

import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.action.AuthorizeSendingAction;
import com.mitevik.lui.action.EditSenderAction;
import com.mitevik.lui.action.ScheduleSendingAction;
import com.mitevik.lui.action.SelectJobDetailAction;
import com.mitevik.lui.action.SetContentAction;
import com.mitevik.lui.action.SetPlainContentAction;
import com.mitevik.lui.action.TestSendAction;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.form.PlainContentForm;
import com.mitevik.lui.form.ScheduleInfoForm;
import com.mitevik.lui.form.SenderInfoForm;
import com.mitevik.lui.form.TestRecipientsForm;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TestSendInfo;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.RecipientsRestriction;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.tracking.action.TrackingWizardAction;
import com.mitevik.lui.tracking.form.TrackingInfoForm;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

import listserverstandin.ListServerStandIn;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

/**
 * For the tests of the list server's lists: the stand-in of ListServerTestSetup started anew with
 * LUI's test database as its database server MAESTRODB_<instance ID> (where hosted lists keep their subscribers) and a
 * classic list GARDEN of the client account in its data folder; the lists of the mailing list server and selections
 * from it allowed as recipients. sendJob gives the session's job its content, sender, schedule, test send and authorization.
 */
public class ListservListsTestSetup {

	private static File sData;

	/** Starts LUI, the mail server and the stand-in unless they run; returns the stand-in's data folder */
	public static synchronized File start() throws Exception {
		if (sData == null) {
			ListServerTestSetup.connectToLUI();
			sData = Files.createTempDirectory("lists").toFile();
			new File(sData, "lists").mkdirs();
			Files.writeString(new File(sData, "lists/GARDEN.list").toPath(), "* Garden club\r\n* Owner= " + ListServerTestSetup.CLIENT
				+ "\r\n* Mail-Merge= Yes\r\n\"ann@garden.example.org\",\"Ann Green\",\"4;0;0;738880;738880;16777215\"\r\n"
				+ "\"bob@garden.example.org\",\"Bob Stone\",\"4;0;0;738881;738881;16777215\"\r\n"
				+ "\"cid@garden.example.org\",\"Cid Moss\",\"4;0;0;738882;738882;16777215\"\r\n");
			Properties settings = new Properties();
			settings.setProperty("data", sData.getPath());
			settings.setProperty("host", "localhost");
			settings.setProperty("mail.port", "25");
			settings.setProperty("client", ListServerTestSetup.CLIENT);
			settings.setProperty("client.password", ListServerTestSetup.CLIENT_PASSWORD);
			settings.setProperty("postmaster", "postmaster@lists.localhost");
			settings.setProperty("postmaster.password", "postmaster-pw");
			settings.setProperty("smtp.host", "127.0.0.1");
			settings.setProperty("smtp.port", String.valueOf(ListServerTestSetup.start().getSmtp().getPort()));
			try (Connection db = LUIMain.getMainDBConnection()) {
				String server = "db.MAESTRODB_" + LUIMain.getInstanceID().toUpperCase();
				settings.setProperty(server + ".url", db.getMetaData().getURL());
				settings.setProperty(server + ".user", "luitest");
				settings.setProperty(server + ".password", "luitest");
			}
			String app = HUBReg.Key.APPLICATION.mName;
			ListServerTestSetup.put(app, HUBReg.Entry.LISTSERV_TCPGUI_PORT, String.valueOf(ListServerStandIn.start(settings)));
			// as the HUB's content, URL and recipients restrictions pages store them
			ListServerTestSetup.put(app, HUBReg.Entry.UNSUBSCRIBE_URL_DROP_IN_OPTIONAL, Boolean.TRUE);
			ListServerTestSetup.put(app, HUBReg.Entry.TRACKING_URL, "http://localhost");
			Hashtable<RecipientsType, RecipientsRestriction> restrictions = HUBReg.Entry.createDefaultRecipientsRestrictions();
			restrictions.put(RecipientsType.LISTSERV_LIST, RecipientsRestriction.AVAILABLE);
			restrictions.put(RecipientsType.LISTSERV_SELECT, RecipientsRestriction.AVAILABLE);
			ListServerTestSetup.put(app, HUBReg.Entry.RECIPIENTS_TYPE_RESTRICTIONS, restrictions);
		}
		return sData;
	}

	/** A new account logged in on the session (behind the licence check), with the suppression list the HUB's new account gets */
	public static void logIn(LUITestSession pSession, String pUser) throws Exception {
		LUITestSession.addUser(pUser);
		pSession.logIn(pUser);
		pSession.licensed(null);
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			LUIMain.getSuppressionListCache().createSuppressionListForExistingAccount((User) pSession.mSessionAttrs.get(User.SESSION_KEY));
		}
	}

	/** A new job of the session's account */
	public static void newJob(LUITestSession pSession, String pTitle) throws Exception {
		CreateMailJobAction create = new CreateMailJobAction();
		create.setServletRequest(pSession.request());
		create.setServletResponse(pSession.response());
		create.getModel();
		create.prepareForNewJobWithDefaultRecipients();
		create.getModel().setTitle(pTitle);
		create.createJob();
	}

	/** The session's job (its recipients chosen) gets its content, no tracking, a sender, its schedule (at once), a test send and is authorized; waits until it is delivered */
	public static void sendJob(LUITestSession pSession, String pSubject, String pText) throws Exception {
		perform(pSession, new SelectJobDetailAction(), "/selectDetail", null, "detail", "editContent");
		PlainContentForm content = (PlainContentForm) SetContentAction.getContentForm(pSession.session());
		content.setmSubject(pSubject);
		content.setmContentEditBuffer(pText);
		perform(pSession, new SetPlainContentAction(), "/setPlainContent", content, SetContentAction.APPLY_EDIT_RESULT, "true", SetContentAction.OK_BUTTON, "OK");
		perform(pSession, new SelectJobDetailAction(), "/selectDetail", null, "detail", "editTrackingDefinition");
		TrackingInfoForm tracking = (TrackingInfoForm) pSession.mSessionAttrs.get("trackingInfoForm");
		tracking.setTrackingMode_Page("OFF");
		perform(pSession, new TrackingWizardAction(), "/tracking/navigate", tracking, "currentPage", "trackingMode", "next", "");
		perform(pSession, new TrackingWizardAction(), "/tracking/navigate", tracking, "currentPage", "summary", "next", "");
		perform(pSession, new SelectJobDetailAction(), "/selectDetail", null, "detail", "editSender");
		SenderInfoForm sender = (SenderInfoForm) pSession.mSessionAttrs.get("senderInfoForm");
		sender.setmName("Sender");
		sender.setmAddress("sender@example.org");
		perform(pSession, new EditSenderAction(), "/editSender", sender, EditSenderAction.OK_BUTTON, "OK");
		perform(pSession, new SelectJobDetailAction(), "/selectDetail", null, "detail", "editSchedule");
		ScheduleInfoForm schedule = (ScheduleInfoForm) pSession.mSessionAttrs.get(ScheduleInfoForm.NAME);
		schedule.setmScheduleType_Page("IMMEDIATELY");
		perform(pSession, new ScheduleSendingAction(), "/scheduleSending", schedule, ScheduleSendingAction.OK_BUTTON, "OK");
		assertEquals("testSend", perform(pSession, new SelectJobDetailAction(), "/selectDetail", null, "detail", "testSend"));
		TestRecipientsForm test = (TestRecipientsForm) pSession.mSessionAttrs.get(TestRecipientsForm.NAME);
		test.getmTestRecipient(0).setElements(0, "tess@example.org");
		perform(pSession, new TestSendAction(), "/testSend/editRecipients", test, TestSendAction.USER_ACTION, "SEND_TEST_MAILS");
		MailJob job = (MailJob) pSession.mSessionAttrs.get(MailJob.SESSION_KEY);
		for (int i = 0; i < 200 && job.getmTestSendInfo().getmTestSendingThreadTimestamp() != -1; i++)
			Thread.sleep(100);
		perform(pSession, new SelectJobDetailAction(), "/selectDetail", null, "detail", "verifyTestResults");
		test.setmTestSendResult(TestSendInfo.TEST_SEND_OK);
		perform(pSession, new TestSendAction(), "/testSend/editRecipients", test, TestSendAction.USER_ACTION, "VERIFY_TEST_RESULT");
		perform(pSession, new SelectJobDetailAction(), "/selectDetail", null, "detail", "authorizeSending");
		pSession.licensed(() -> perform(pSession, new AuthorizeSendingAction(), "/authorizeSending", null, AuthorizeSendingAction.AUTHORIZE_SENDING, ""));
		for (int i = 0; i < 300 && LUIMain.getJobCache().getJob(job.getmID()).getmState() != StateType.HANDLED_OK; i++)
			Thread.sleep(100);
		assertSame(StateType.HANDLED_OK, LUIMain.getJobCache().getJob(job.getmID()).getmState());
	}

	/** One request of the session to the action of /lui's path as Struts calls it; the name of the forward it chose */
	public static String perform(LUITestSession pSession, Action pAction, String pPath, ActionForm pForm, String... pParams) throws Exception {
		pSession.mParams.clear();
		pSession.mRequestAttrs.clear();
		for (int i = 0; i < pParams.length; i += 2)
			pSession.mParams.put(pParams[i], pParams[i + 1]);
		ActionForward forward = pAction.perform(mapping(pPath, "src/main/webapp/lui/WEB-INF/struts-config.xml"), pForm, pSession.request(), pSession.response());
		return forward == null ? null : forward.getName() != null ? forward.getName() : forward.getPath();
	}

	/** The mapping of the path in the Struts configs with its local forwards and, as ActionServlet finds them, the global ones */
	public static ActionMapping mapping(String pPath, String... pConfigs) throws Exception {
		DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// the DTD is not read
		builder.setEntityResolver((pPublicId, pSystemId) -> new InputSource(new StringReader("")));
		ActionMapping mapping = new ActionMapping();
		mapping.setPath(pPath);
		for (String config : pConfigs) {
			Document doc = builder.parse(new File(config));
			NodeList actions = doc.getElementsByTagName("action");
			for (int i = 0; i < actions.getLength(); i++) {
				if (((Element) actions.item(i)).getAttribute("path").equals(pPath)) {
					mapping.setInput(((Element) actions.item(i)).getAttribute("input"));
					addForwards(mapping, ((Element) actions.item(i)).getElementsByTagName("forward"));
				}
			}
		}
		for (String config : pConfigs) {
			NodeList globals = builder.parse(new File(config)).getElementsByTagName("global-forwards");
			for (int i = 0; i < globals.getLength(); i++)
				addForwards(mapping, ((Element) globals.item(i)).getElementsByTagName("forward"));
		}
		return mapping;
	}

	private static void addForwards(ActionMapping pMapping, NodeList pForwards) {
		for (int i = 0; i < pForwards.getLength(); i++) {
			Element element = (Element) pForwards.item(i);
			if (pMapping.findForward(element.getAttribute("name")) == null) {
				ActionForward forward = new ActionForward(element.getAttribute("path"), "true".equals(element.getAttribute("redirect")));
				forward.setName(element.getAttribute("name"));
				pMapping.addForward(forward);
			}
		}
	}
}
