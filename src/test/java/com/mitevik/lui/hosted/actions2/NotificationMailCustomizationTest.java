package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType;
import com.mitevik.lui.hosted.model.it030.NotificationMailContent;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.servlet.HTMLPageServlet;

import java.nio.charset.StandardCharsets;
import java.util.ListResourceBundle;

import javax.servlet.http.HttpServletResponse;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The subscription confirmation mail of a dataset is customized through the customization pages
 * (/hosted/customization/listContainerNotificationMail_*.action: open, edit subject and HTML part, save the draft)
 * and becomes the public version that the mail code builds the mail from only once it is deployed (deployCustomizedLayout_*.action);
 * the view page's frames of /html show the draft and the public version inside the mail template.
 */
class NotificationMailCustomizationTest {

	@Test
	void savedMailDraftIsTheSentMailOnlyWhenDeployed() throws Exception {
		LUITestSession.addUser("Nadia");
		LUITestSession s = new LUITestSession();
		s.logIn("Nadia");
		User owner = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		ListContainer container;
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			container = ListContainer.createDefault(owner, new ListResourceBundle() {
				@Override
				protected Object[][] getContents() {
					return new Object[][] {
						{"hosted/listContainer.msg.defaultNameForScope", "Dataset of {0}"},
						{"hosted/listContainer.msg.defaultPublicDescription", "Lists of {0}"},
						{"hosted/listContainer.msg.defaultEMailColDisplayName", "Email"},
						{"hosted/listContainer.msg.defaultNameColDisplayName", "Name"}};
				}
			}).store(owner);
		}
		s.mSessionAttrs.put(ListContainer.SESSION_KEY, container);
		ListContainerNotificationMailType type = ListContainerNotificationMailType.CONFIRM_LIST_SUBSCRIPTION;

		ListContainerNotificationMailCustomizationAction mail = mailAction(s);
		mail.getModel().setSelectedMailType(type.name());
		assertEquals("view", mail.showPreview());
		assertEquals("redirectToEdit", mailAction(s).selectBodyForEdit());
		mail = mailAction(s);
		CustomizationEditBufferNotificationMail draft = (CustomizationEditBufferNotificationMail) mail.getModel().getEditBuffer();
		draft.setSubject("Yes or no, dear reader?");
		draft.getHTMLSource().setBody("<p>Say yes: <a href=\"{{maestro:confirmLink}}\">{{maestro:confirmLink}}</a></p>");
		assertEquals("redirectToOverview", mail.saveEditSource());
		assertNull(container.getmMemberAreaCustomization().getMailContent(type, CustomizationVersion.PRODUCTION));
		String draftPreview = preview(s, CustomizationVersion.EDIT);
		assertTrue(draftPreview.contains("Say yes:") && draftPreview.contains("</body>"), draftPreview);
		assertFalse(preview(s, CustomizationVersion.PRODUCTION).contains("Say yes:"));

		DeployCustomizedLayoutAction deploy = new DeployCustomizedLayoutAction();
		deploy.setServletRequest(s.request());
		deploy.setServletResponse(s.response());
		deploy.getModel();
		assertEquals("input", deploy.prepareForDeployAll());
		deploy.getModel().setToDeploy("mail:" + type);
		assertEquals("overview", deploy.applyDeployDecision());

		// the public version, which the mail code (HostedObjectMailData) builds the confirmation mail from
		NotificationMailContent sent = container.getmMemberAreaCustomization().getMailContent(type, CustomizationVersion.PRODUCTION);
		assertEquals("Yes or no, dear reader?", sent.getmSubject());
		assertTrue(sent.getmBody().contains("Say yes:"), sent.getmBody());
	}

	/** The answer of /html to the URL of the view page's frame that shows the given version */
	private static String preview(LUITestSession pSession, CustomizationVersion pVersion) throws Exception {
		String url = mailAction(pSession).getModel().getPreviewURL(pSession.request(), null, pVersion, false);
		for (String param : url.substring(url.indexOf('?') + 1).split("&"))
			pSession.mParams.put(param.substring(0, param.indexOf('=')), param.substring(param.indexOf('=') + 1));
		pSession.mBody.reset();
		HostedTestLists.startListContext(); // where the system default mail template is rendered
		HttpServletResponse response = pSession.response();
		new HTMLPageServlet().doGet(pSession.request(), response);
		response.getWriter().flush();
		pSession.mParams.clear();
		return pSession.mBody.toString(StandardCharsets.UTF_8);
	}

	/** The action of one request, with its settings from the session as the model */
	private static ListContainerNotificationMailCustomizationAction mailAction(LUITestSession pSession) {
		ListContainerNotificationMailCustomizationAction action = new ListContainerNotificationMailCustomizationAction();
		action.setServletRequest(pSession.request());
		action.setServletResponse(pSession.response());
		action.getModel();
		return action;
	}
}
