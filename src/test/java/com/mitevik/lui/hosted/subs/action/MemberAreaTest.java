package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.actions2.EditPublicWebsiteSettingsActionTest;
import com.mitevik.lui.hosted.actions2.CustomizationActionBase;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.ChangePasswordForm;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.LeaveForm;
import com.mitevik.lui.hosted.subs.form.LoginForm;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeStep2Form;
import com.mitevik.lui.hosted.subs.form.OutsideUnsubscribeListForm;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.sysdropin.SysDropInSubscriberWebsiteURL;

import java.sql.Connection;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The member area and the unsubscribe link of /list, the actions called as Struts 1.0 calls them for a confirmed
 * member of a dataset open to all: the member logs in (/action/login.do) and changes the password
 * (/action/changePassword.do), which is the one that works at the next login; the member leaves through the
 * link of the mails (/action/leave.do, prompt and confirmation) and is no member afterwards; the page after the
 * member's log out (/action/logout.do) links back to the subscriber website; the area shows a visitor who has not
 * logged in each list's link to its subscribe page.
 */
class MemberAreaTest {

	private static final ActionMapping MAPPING = LUITestSession.mapping("subscribe", "subscribeStep2", "area", "message", "login", "password");

	@Test
	void changedPasswordWorksAtTheNextLoginAndTheOldOneNot() throws Exception {
		ListContainer container = datasetWithMember("Mira", "member@example.org");
		// the wrong password's input errors are shown with the /list context's error template
		HostedTestLists.startListContext();
		LUITestSession member = new LUITestSession();
		assertTrue(logIn(member, container, "Secret123").startsWith("/area?"));

		ChangePasswordForm change = form(new ChangePasswordForm(), container);
		change.setmPassword("Secret123");
		change.setmNewPassword("Fresh4567");
		change.setmNewPasswordConfirmed("Fresh4567");
		perform(member, new ChangePasswordAction(), change);
		assertSame(MessageDetails.PASSWORD_CHANGED, ((MessageDetails) member.mSessionAttrs.get(MessageDetails.SESSION_KEY)).getmMessagePage());

		assertTrue(logIn(new LUITestSession(), container, "Fresh4567").startsWith("/area?"));
		assertTrue(logIn(new LUITestSession(), container, "Secret123").startsWith("/login.html"));
	}

	@Test
	void logoutLinksBackToTheSubscriberWebsite() throws Exception {
		ListContainer container = datasetWithMember("Olga", "member@example.org");
		LUITestSession member = new LUITestSession();
		logIn(member, container, "Secret123");
		// the link of the area's log out page, mapped without a form
		member.mParams.put("mContainer", String.valueOf(container.getmSeqNo()));
		member.mParams.put("mOwner", CacheScope.encodeCacheScope(container.getmOwner()));
		perform(member, new LogoutAction(), null);
		MessageDetails details = (MessageDetails) member.mSessionAttrs.get(MessageDetails.SESSION_KEY);
		assertSame(MessageDetails.LOGOUT_SUCCESS, details.getmMessagePage());
		assertEquals(SysDropInSubscriberWebsiteURL.getURL(container), details.getmBackURL());
	}

	@Test
	void visitorOfTheAreaGetsTheListsSubscribePage() throws Exception {
		LUITestSession.addUser("Vera");
		LUITestSession owner = new LUITestSession();
		owner.logIn("Vera");
		HostedListBase list = HostedTestLists.newList(owner);
		ListContainer container = list.getListContainer();
		EditPublicWebsiteSettingsActionTest.saveSettings(owner, false);
		HostedTestLists.startListContext();
		LUITestSession visitor = new LUITestSession();
		visitor.mSessionAttrs.put(DisplayPageAction.CONTAINER_SESSION_KEY, container);
		String area = NetUtil.getResultFromJSP("/V2/JSP/area.jsp", new InternalJSPRequest.Parameters(), visitor.request(), LUIMain.getListContext(), IconTag.SVGWriter.SPRITE);
		assertTrue(area.contains("/list/subscribe.html?mContainer=" + container.getmSeqNo() + "&amp;mOwner=" + CacheScope.encodeCacheScope(container.getmOwner())
				+ "&amp;mListId=" + list.getCustomizationId().getURLEncodedListId() + "\">"), area);
	}

	@Test
	void onlyARegisteredPreviewTicketCountsAsLoggedIn() throws Exception {
		LUITestSession.addUser("Tilo");
		LUITestSession owner = new LUITestSession();
		owner.logIn("Tilo");
		ListContainer container = HostedTestLists.newList(owner).getListContainer();
		// a visitor's request that names a ticket no preview registered
		LUITestSession visitor = new LUITestSession();
		visitor.mParams.put(CustomizationActionBase.CUSTOMIZATION_STATUS_TICKET, "1");
		assertFalse(LoginAction.isLoggedInForContainer(visitor.request(), container));
		assertNull(LoginAction.getSubscriberAddressForContainer(visitor.request(), container));
		// the customization preview's ticket
		visitor.mParams.put(CustomizationActionBase.CUSTOMIZATION_STATUS_TICKET, new CustomizationStatus(owner.session()).getmTicket());
		assertTrue(LoginAction.isLoggedInForContainer(visitor.request(), container));
	}

	@Test
	void memberLeavesThroughTheMailsLink() throws Exception {
		ListContainer container = datasetWithMember("Lars", "leaver@example.org");
		String systemPassword;
		try (Connection connection = LUIMain.getMainDBConnection()) {
			long seqNo = container.getMemberInfo("leaver@example.org", connection).getSeqNo();
			systemPassword = (String) container.getSubscriberValues(seqNo, SubscriberValuesType.SYSTEM, connection)[3];
		}
		LUITestSession visitor = new LUITestSession();
		LeaveForm leave = form(new LeaveForm(), container);
		visitor.mParams.put(LeaveAction.ADDRESS_PARAM, "leaver@example.org");
		visitor.mParams.put(LeaveAction.SYSPASSWORD_PARAM, systemPassword);
		perform(visitor, new LeaveAction(), leave);
		assertTrue(isMember(container, "leaver@example.org"));
		visitor.mParams.put("c", "true");
		perform(visitor, new LeaveAction(), leave);
		assertTrue(!isMember(container, "leaver@example.org"));
	}

	@Test
	void unsubscribeFormWithoutPasswordAsksForIt() throws Exception {
		LUITestSession.addUser("Ulla");
		LUITestSession owner = new LUITestSession();
		owner.logIn("Ulla");
		HostedListBase list = HostedTestLists.newList(owner);
		ListContainer container = list.getListContainer();
		OutsideUnsubscribeListForm unsubscribe = form(new OutsideUnsubscribeListForm(list), container);
		// the list's unsubscribe form posted with the address alone: the form's reset leaves no password
		unsubscribe.reset(MAPPING, new LUITestSession().request());
		unsubscribe.setmAddress("member@example.org");
		SubscriberInputException error = assertThrows(SubscriberInputException.class, () -> unsubscribe.validateForm(container));
		assertSame(SubscriberInputErrorType.EMPTY_SUBSCRIBER_PASSWORD, error.getmInputErrors().get(0).getErrorType());
	}

	@Test
	void datasetClosedForMaintenanceShowsTheMaintenancePageToAContainerOnlyCheck() throws Exception {
		LUITestSession owner = EditPublicWebsiteSettingsActionTest.ownerWithDataset("Maja");
		EditPublicWebsiteSettingsActionTest.saveSettings(owner, true);
		ListContainer container = (ListContainer) owner.mSessionAttrs.get(ListContainer.SESSION_KEY);
		LUITestSession visitor = new LUITestSession();
		// no list given: only the dataset is checked
		try (Sync.Lock lock = Sync.getReadLock(container)) {
			assertTrue(SubscriberBaseAction.checkListAllowsSubscriberAction(container, null, visitor.request(), SubscriberActionType.EXT_PROFILE_CHANGE)
				.getPath().startsWith("/message.html"));
		}
		assertSame(MessageDetails.CLOSED_FOR_MAINTENANCE, ((MessageDetails) visitor.mSessionAttrs.get(MessageDetails.SESSION_KEY)).getmMessagePage());
	}

	/** A dataset open to all (its owner's settings page) with a member who subscribed and confirmed with the password Secret123 */
	private static ListContainer datasetWithMember(String pOwner, String pAddress) throws Exception {
		LUITestSession owner = EditPublicWebsiteSettingsActionTest.ownerWithDataset(pOwner);
		EditPublicWebsiteSettingsActionTest.saveSettings(owner, false);
		ListContainer container = (ListContainer) owner.mSessionAttrs.get(ListContainer.SESSION_KEY);
		LUITestSession visitor = new LUITestSession();
		EditPublicWebsiteSettingsActionTest.subscribe(visitor, container, pAddress);
		OutsideSubscribeStep2Form step2 = (OutsideSubscribeStep2Form) visitor.mSessionAttrs.get("subscribeStep2Form");
		step2.setmPasswordConfirm("Secret123");
		visitor.mParams.clear();
		perform(visitor, new OutsideSubscribeStep2Action(), step2);
		try (Connection connection = LUIMain.getMainDBConnection()) {
			visitor.mParams.put(ConfirmActionBase.ID_PARAM, PendingDoubleOptinConfirmationsTableTask.getInstance()
				.getConfirmationEntryForEMail(pAddress, container.getmSeqNo(), connection).mConfirmationID);
		}
		visitor.mParams.put(ConfirmActionBase.CONTAINER_PARAM, String.valueOf(container.getmSeqNo()));
		perform(visitor, new ConfirmAction(), null);
		assertTrue(isMember(container, pAddress));
		return container;
	}

	/** Posts the login page; the path of the page that follows */
	private static String logIn(LUITestSession pSession, ListContainer pContainer, String pPassword) throws Exception {
		LoginForm login = form(new LoginForm(), pContainer);
		login.setmAddress("member@example.org");
		login.setmPassword(pPassword);
		ActionMapping mapping = LUITestSession.mapping("subscribe", "area", "message", "login");
		mapping.setInput("/login.html");
		// a plain http request (the login's cookie asks)
		HttpServletRequest request = new HttpServletRequestWrapper(pSession.request()) {
			@Override
			public boolean isSecure() {
				return false;
			}
		};
		return new LoginAction().perform(mapping, login, request, pSession.response()).getPath();
	}

	private static <F extends ContainerAwareForm> F form(F pForm, ListContainer pContainer) {
		pForm.setmContainer(String.valueOf(pContainer.getmSeqNo()));
		pForm.setmOwner(CacheScope.encodeCacheScope(pContainer.getmOwner()));
		return pForm;
	}

	private static void perform(LUITestSession pSession, Action pAction, ActionForm pForm) throws Exception {
		pAction.perform(MAPPING, pForm, pSession.request(), pSession.response());
	}

	private static boolean isMember(ListContainer pContainer, String pAddress) throws Exception {
		try (Connection connection = LUIMain.getMainDBConnection()) {
			return pContainer.getMemberInfo(pAddress, connection, true).getSeqNo() >= 0;
		}
	}
}
