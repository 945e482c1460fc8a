package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.MessageDetails;
import com.mitevik.lui.model.it019.User;

import java.util.ListResourceBundle;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * The 'closed for maintenance' message page of a dataset is customized through the customization pages
 * (/hosted/customization/listContainerMessagePage_*.action: open, edit, save the draft) and reaches the public
 * message page only through the deploy decision (deployCustomizedLayout_*.action).
 */
class MessagePageCustomizationTest {

	@Test
	void savedDraftReachesThePublicMessageOnlyWhenDeployed() throws Exception {
		LUITestSession s = sessionWithDataset("Mona");
		ListContainer container = (ListContainer) s.mSessionAttrs.get(ListContainer.SESSION_KEY);

		ListContainerMessagePageCustomizationAction page = messagePageAction(s);
		page.getModel().setSelectedMessagePage(SubscriberMessagePageType.CLOSED_FOR_MAINTENANCE);
		s.mParams.put(ListContainerMessagePageCustomizationAction.INITIALIZE_PREVIEW, "true");
		assertEquals("redirectToView", page.showPreview());
		s.mParams.clear();
		assertEquals("redirectToEdit", messagePageAction(s).selectBodyForEdit());
		page = messagePageAction(s);
		CustomizationEditBufferMessagePage draft = (CustomizationEditBufferMessagePage) page.getModel().getEditBuffer();
		draft.setMessageTitle("Back soon");
		draft.setMessageText("{{maestro:listOrGroupName}} is being tidied up.");
		assertEquals("view", page.saveEditSource());
		assertNull(container.getmMemberAreaCustomization().getMessagePageContent(SubscriberMessagePageType.CLOSED_FOR_MAINTENANCE, CustomizationVersion.PRODUCTION));

		DeployCustomizedLayoutAction deploy = new DeployCustomizedLayoutAction();
		deploy.setServletRequest(s.request());
		deploy.setServletResponse(s.response());
		deploy.getModel();
		assertEquals("input", deploy.prepareForDeployAll());
		deploy.getModel().setToDeploy("messagePage:CLOSED_FOR_MAINTENANCE");
		assertEquals("overview", deploy.applyDeployDecision());

		// as /list's message page shows it
		MessageDetails details = new MessageDetails(MessageDetails.CLOSED_FOR_MAINTENANCE, new String[] {"Readers"}, "");
		assertEquals("Back soon", details.getTitleText(container, null));
		assertEquals("Readers is being tidied up.", details.getMessageText(container, null));
	}

	@Test
	void textWithTheSubscriberAddressIsSaved() throws Exception {
		LUITestSession s = sessionWithDataset("Nora");
		ListContainerMessagePageCustomizationAction page = messagePageAction(s);
		page.getModel().setSelectedMessagePage(SubscriberMessagePageType.NO_LONGER_SUBSCRIBED);
		assertEquals("redirectToEdit", page.selectBodyForEdit());
		page = messagePageAction(s);
		CustomizationEditBufferMessagePage draft = (CustomizationEditBufferMessagePage) page.getModel().getEditBuffer();
		draft.setMessageTitle("Goodbye");
		draft.setMessageText("{{maestro:subscriberAddress}} has left {{maestro:listOrGroupName}}.");
		assertEquals("view", page.saveEditSource());
	}

	/** A text that is only a placeholder whose value is empty shows as empty, not as the placeholder */
	@Test
	void textOfOnlyAnEmptyPlaceholderShowsEmpty() throws Exception {
		LUITestSession s = sessionWithDataset("Olga");
		ListContainer container = (ListContainer) s.mSessionAttrs.get(ListContainer.SESSION_KEY);
		MessageDetails details = new MessageDetails(MessageDetails.CLOSED_FOR_MAINTENANCE, new String[] {""}, "");
		assertEquals("", details.getMessageText(container, HostedUtil.getSubscriberPageBundle(container), null,
			CustomizationVersion.PRODUCTION, null, "{{maestro:listOrGroupName}}"));
	}

	/** A logged-in user's session with a new dataset of the user selected */
	private static LUITestSession sessionWithDataset(String pUser) throws Exception {
		LUITestSession.addUser(pUser);
		LUITestSession s = new LUITestSession();
		s.logIn(pUser);
		User owner = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			s.mSessionAttrs.put(ListContainer.SESSION_KEY, ListContainer.createDefault(owner, new ListResourceBundle() {
				@Override
				protected Object[][] getContents() {
					return new Object[][] {
						{"hosted/listContainer.msg.defaultNameForScope", "Dataset of {0}"},
						{"hosted/listContainer.msg.defaultPublicDescription", "Lists of {0}"},
						{"hosted/listContainer.msg.defaultEMailColDisplayName", "Email"},
						{"hosted/listContainer.msg.defaultNameColDisplayName", "Name"}};
				}
			}).store(owner));
		}
		return s;
	}

	/** The action of one request, with its settings from the session as the model */
	private static ListContainerMessagePageCustomizationAction messagePageAction(LUITestSession pSession) {
		ListContainerMessagePageCustomizationAction action = new ListContainerMessagePageCustomizationAction();
		action.setServletRequest(pSession.request());
		action.setServletResponse(pSession.response());
		action.getModel();
		return action;
	}
}
