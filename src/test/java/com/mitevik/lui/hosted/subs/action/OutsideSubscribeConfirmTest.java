package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.actions2.EditPublicWebsiteSettingsActionTest;
import com.mitevik.lui.hosted.action.AddMemberToContainerAction;
import com.mitevik.lui.hosted.action.HostedTestLists;
import com.mitevik.lui.hosted.form.AddContainerMemberForm;
import com.mitevik.lui.hosted.model.PendingDoubleOptinConfirmationsTableTask;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeCompleteSubscriptionForm;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeEmailAddressForm;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeStep1Form;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeStep2Form;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListResourceBundle;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A visitor subscribes to a dataset open for subscribers through the two subscribe steps of /list and is a
 * member only once the link of the confirmation mail (/confirm.do?id=...&c=...) is opened; the actions called as
 * Struts 1.0 calls them in a running LUI; also through the address-first flow of the mini subscribe forms (the address
 * alone, then the Step 2 page with the password and the profile fields).
 */
class OutsideSubscribeConfirmTest {

	private final Map<String, Object> mSessionAttrs = new HashMap<>();
	private final Map<String, Object> mRequestAttrs = new HashMap<>();

	@Test
	void subscriberIsMemberOnlyAfterConfirming() throws Exception {
		LUITestStarter.start();
		User owner = LUIMain.getUserCache().getUser(LUITestStarter.addHubUser("ListOwner"));
		ListContainer container;
		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			LUIMain.getSuppressionListCache().createSuppressionListForExistingAccount(owner);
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
			try (Sync.Lock lock = Sync.getWriteLock(container)) {
				// as the dataset's settings page opens it
				Field open = HostedObjectBase.class.getDeclaredField("mOpenForSubscribers");
				open.setAccessible(true);
				open.set(container, true);
				container.store(owner);
			}
		}
		// the dataset as the pages find it
		container = LUIMain.getListContainerCache().getEntry(owner, container.getSeqNo());
		ActionMapping mapping = new ActionMapping();
		for (String name : new String[] {"subscribe", "subscribeStep2", "area", "message"}) {
			ActionForward forward = new ActionForward("/" + name + ".html");
			forward.setName(name);
			mapping.addForward(forward);
		}
		String owned = CacheScope.encodeCacheScope(container.getmOwner());

		// step 1: the address and the password; the second step's form waits in the session
		OutsideSubscribeStep1Form step1 = new OutsideSubscribeStep1Form();
		step1.setmContainer(String.valueOf(container.getmSeqNo()));
		step1.setmOwner(owned);
		step1.setmAddress("reader@example.org");
		step1.setmPassword("Secret123");
		step1.setmPasswordConfirm("Secret123");
		ActionForward forward = new OutsideSubscribeStep1Action().perform(mapping, step1, request(Map.of("sessionId", "S1")), null);
		assertEquals("/subscribeStep2.html", forward.getPath().substring(0, forward.getPath().indexOf('?')));

		// step 2: the profile; a candidate with a pending confirmation, not yet a member
		OutsideSubscribeStep2Form step2 = (OutsideSubscribeStep2Form) mSessionAttrs.get("subscribeStep2Form");
		step2.setmPasswordConfirm("Secret123");
		forward = new OutsideSubscribeStep2Action().perform(mapping, step2, request(Map.of()), null);
		assertEquals("/area.html", forward.getPath().substring(0, forward.getPath().indexOf('?')));
		String id;
		try (Connection connection = LUIMain.getMainDBConnection()) {
			assertEquals(-1, container.getMemberInfo("reader@example.org", connection, true).getSeqNo());
			id = PendingDoubleOptinConfirmationsTableTask.getInstance()
				.getConfirmationEntryForEMail("reader@example.org", container.getmSeqNo(), connection).mConfirmationID;
		}
		assertNotNull(id);

		// the link of the confirmation mail makes the candidate a member
		mSessionAttrs.clear();
		forward = new ConfirmAction().perform(mapping, null,
			request(Map.of(ConfirmActionBase.ID_PARAM, id, ConfirmActionBase.CONTAINER_PARAM, String.valueOf(container.getmSeqNo()))), null);
		assertEquals("/message.html", forward.getPath().substring(0, forward.getPath().indexOf('?')));
		assertSame(MessageDetails.CONFIRMATION_JOIN_OK, ((MessageDetails) mSessionAttrs.get(MessageDetails.SESSION_KEY)).getmMessagePage());
		try (Connection connection = LUIMain.getMainDBConnection()) {
			assertTrue(container.getMemberInfo("reader@example.org", connection, true).getSeqNo() >= 0);
		}
	}

	@Test
	void miniFormsAddressGoesThroughStepTwo() throws Exception {
		LUITestSession.addUser("MiniOwner");
		LUITestSession owner = new LUITestSession();
		owner.logIn("MiniOwner");
		HostedListBase list = HostedTestLists.newList(owner, "City");
		ListContainer container = list.getListContainer();
		EditPublicWebsiteSettingsActionTest.saveSettings(owner, false);
		ActionMapping mapping = LUITestSession.mapping("subscribe", "subscribeStep2", "area", "message");
		mapping.setInput("/subscribeStep2.html");

		// the list's mini form posts the address alone; Step 2 asks for a password and the list's field
		LUITestSession visitor = new LUITestSession();
		OutsideSubscribeEmailAddressForm address = new OutsideSubscribeEmailAddressForm(list);
		address.setmContainer(String.valueOf(container.getmSeqNo()));
		address.setmOwner(CacheScope.encodeCacheScope(container.getmOwner()));
		address.setmAddress("mini@example.org");
		visitor.mParams.put(OutsideSubscribeEmailAddressAction.BYPASS_SESSION_CHECK_PARAM, "true");
		String path = new OutsideSubscribeEmailAddressAction().perform(mapping, address, visitor.request(), null).getPath();
		assertTrue(path.startsWith("/subscribeStep2?"), path);
		OutsideSubscribeCompleteSubscriptionForm step2 = (OutsideSubscribeCompleteSubscriptionForm) visitor.mSessionAttrs.get(OutsideSubscribeCompleteSubscriptionForm.NAME);
		int city = step2.getmUserColumns().indexOfAll("City");
		HostedTestLists.startListContext();
		visitor.mSessionAttrs.put(DisplayPageAction.CONTAINER_SESSION_KEY, container);
		String page = NetUtil.getResultFromJSP("/V2/JSP/subscribeStep2.jsp", new InternalJSPRequest.Parameters(), visitor.request(), LUIMain.getListContext(), IconTag.SVGWriter.SPRITE);
		assertTrue(page.contains("/action/completeSubscription.do") && page.contains("name=\"subscribePasswordConfirmation\"")
			&& page.contains("name=\"mUserColumnValue_String[" + city + "]\""), page);

		// Step 2 as the page posts it: a candidate with the field's value, a member of the list once confirmed
		step2.setSubscribePassword("Secret123");
		step2.setSubscribePasswordConfirmation("Secret123");
		step2.setmUserColumnValue_String(city, "Oslo");
		visitor.mParams.clear();
		path = new OutsideSubscribeCompleteSubscriptionAction().perform(mapping, step2, visitor.request(), null).getPath();
		assertTrue(path.startsWith("/area?"), path + visitor.mRequestAttrs);
		try (Connection connection = LUIMain.getMainDBConnection()) {
			visitor.mParams.put(ConfirmActionBase.ID_PARAM, PendingDoubleOptinConfirmationsTableTask.getInstance()
				.getConfirmationEntryForEMail("mini@example.org", container.getmSeqNo(), connection).mConfirmationID);
		}
		visitor.mParams.put(ConfirmActionBase.CONTAINER_PARAM, String.valueOf(container.getmSeqNo()));
		new ConfirmAction().perform(mapping, null, visitor.request(), null);
		try (Connection connection = LUIMain.getMainDBConnection()) {
			long seqNo = container.getMemberInfo("mini@example.org", connection, true).getSeqNo();
			assertTrue(seqNo >= 0 && list.isSubscribed(seqNo, connection));
			assertEquals("Oslo", container.getSubscriberValues(seqNo, SubscriberValuesType.USER_ALL, connection)[city]);
		}
	}

	@Test
	void outsideWebsiteAddsSubscriberExternally() throws Exception {
		LUITestSession.addUser("ExtOwner");
		LUITestSession owner = new LUITestSession();
		owner.logIn("ExtOwner");
		HostedListBase list = HostedTestLists.newList(owner);
		ListContainer container = list.getListContainer();
		EditPublicWebsiteSettingsActionTest.saveSettings(owner, false);
		// an address registered in the dataset (its add member page) but not on the list
		AddContainerMemberForm member = new AddContainerMemberForm(container.getmUserColumns(), container.getmUserColumnsTimeStamp());
		member.setmUserColumnValue_String(0, "known@example.org");
		owner.mServletPath = "/addMemberToContainer.do";
		assertEquals("success", new AddMemberToContainerAction().perform(LUITestSession.mapping("success"), member, owner.request(), null).getName());

		// the outside website's call: a new address is added to the list (a candidate until confirmed)
		LUITestSession site = new LUITestSession();
		site.mParams.put("mOwner", CacheScope.encodeCacheScope(container.getmOwner()));
		site.mParams.put("mContainer", String.valueOf(container.getmSeqNo()));
		site.mParams.put("mListId", list.getCustomizationId().getFullListId());
		site.mParams.put("mSubscriber", "{\"email\": \"ext@example.org\", \"password\": \"Secret123\"}");
		assertNull(new AddSubscriberExternallyAction().perform(new ActionMapping(), null, site.request(), site.response()));
		assertEquals("{\"result\":\"SUCCESS\"}", site.mBody.toString());
		try (Connection connection = LUIMain.getMainDBConnection()) {
			assertTrue(list.isSubscribed(container.getMemberInfo("ext@example.org", connection).getSeqNo(), connection));
		}

		// the registered address must log in: the subscribe page of /list with the address filled in
		HostedTestLists.startListContext();
		site.mBody.reset();
		site.mParams.put("mSubscriber", "{\"email\": \"known@example.org\"}");
		new AddSubscriberExternallyAction().perform(new ActionMapping(), null, site.request(), site.response());
		JSONObject reason = new JSONObject(site.mBody.toString()).getJSONObject("reason");
		assertEquals("AUTHENTICATION_REQUIRED", reason.getString("type"));
		assertTrue(reason.getString("externalSubscribeURL").matches(".*/action/subscribeSupplyAddress\\.do\\?[^?]*&mAddress=known%40example\\.org&[^?]*"),
			reason.toString());
	}

	/** A request to localhost:80 of /list with the given parameters, in the one session of the test */
	private HttpServletRequest request(Map<String, String> pParams) {
		ClassLoader cl = getClass().getClassLoader();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "getAttributeNames" -> Collections.enumeration(new HashMap<>(mSessionAttrs).keySet());
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			case "getId" -> "S1";
			case "hashCode" -> System.identityHashCode(p);
			case "equals" -> p == a[0];
			default -> null;
		});
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getParameter" -> pParams.get(a[0]);
			case "getParameterNames" -> Collections.enumeration(pParams.keySet());
			case "getParameterMap" -> new HashMap<>(pParams);
			case "getAttribute" -> mRequestAttrs.get(a[0]);
			case "setAttribute" -> mRequestAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mRequestAttrs.remove(a[0]);
			case "getScheme" -> "http";
			case "getServerName" -> "localhost";
			case "getServerPort" -> 80;
			case "getContextPath" -> "/list";
			case "getRemoteAddr", "getRemoteHost" -> "127.0.0.1";
			default -> null;
		});
	}
}
