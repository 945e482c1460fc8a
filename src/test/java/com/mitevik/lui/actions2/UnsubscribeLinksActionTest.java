package com.mitevik.lui.actions2;

import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.model.v06.UnsubscribeLinks;

import java.util.Iterator;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

/**
 * Unsubscribe links of the corporate identity, opened from a job's content (unsubscribeLinks_*.action): a new link
 * applied and saved goes back to the content and is stored, so that the next login lists it; removed and saved from the
 * corporate identity, it is gone.
 */
class UnsubscribeLinksActionTest {

	@Test
	void savedLinkIsListedAtTheNextLoginAndRemovedOneIsGone() throws Exception {
		LUITestSession.addUser("Ulla");
		LUITestSession s = new LUITestSession();
		s.logIn("Ulla");
		UnsubscribeLinksAction action = action(s);
		action.getModel().setJobContentUnsubscribeLinksDialogLinkClicked(true);
		assertEquals("unsubscribeLinksOverview", action.loadList());
		action.getModel().setListEditIndex(-1);
		assertEquals("redirectToLinkEdit", action(s).selectForEdit());
		action = action(s);
		UnsubscribeLinksViewData.UnsubscribeLinkBean link = action.getModel().getSelectedLink();
		link.setName("All news");
		link.setURL("https://example.com/stop");
		link.setDescription("Stop all newsletters");
		assertEquals("redirectToOverview", action.applyEdit());
		assertEquals("jobContent", action(s).save());

		LUITestSession next = new LUITestSession();
		next.logIn("Ulla");
		action = action(next);
		action.getModel().setJobContentUnsubscribeLinksDialogLinkClicked(false);
		assertEquals("unsubscribeLinksOverview", action.loadList());
		Iterator<UnsubscribeLinks.LinkInfo> links = action.getModel().getLinks();
		assertEquals("https://example.com/stop", links.next().link().mURL);
		assertFalse(links.hasNext());
		action.getModel().setListEditIndex(0);
		assertEquals("unsubscribeLinksOverview", action(next).removeFromList());
		assertEquals("corporateIdentity", action(next).save());
		action = action(next);
		action.loadList();
		assertFalse(action.getModel().getLinks().hasNext());
	}

	/** The action of one request, with its view data from the session as the model */
	private static UnsubscribeLinksAction action(LUITestSession pSession) {
		UnsubscribeLinksAction action = new UnsubscribeLinksAction();
		action.setServletRequest(pSession.request());
		action.setServletResponse(pSession.response());
		action.getModel();
		return action;
	}
}
