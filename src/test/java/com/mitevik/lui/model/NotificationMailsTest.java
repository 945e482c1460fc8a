package com.mitevik.lui.model;

import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.ListServerTestSetup;
import com.mitevik.lui.actions2.ConfirmNotificationAddressAction;
import com.mitevik.lui.actions2.ConfirmUserPasswordAction;
import com.mitevik.lui.actions2.DefineNewNotificationAddressAction;
import com.mitevik.lui.actions2.DefineNewUserPasswordAction;
import com.mitevik.lui.actions2.ForgotUserNamesAction;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.action.ConfirmAction;
import com.mitevik.lui.hosted.subs.action.ConfirmActionBase;
import com.mitevik.lui.hosted.subs.action.OutsideSubscribeStep1Action;
import com.mitevik.lui.hosted.subs.action.OutsideSubscribeStep2Action;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeStep1Form;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeStep2Form;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ListResourceBundle;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * LUI's notification mails go through the list server stand-in to the mail server, and their links do what they say:
 * the forgotten user names and the new password, the new notification address, the confirmation of a
 * subscription to a dataset; the actions as Struts calls them.
 */
class NotificationMailsTest {

	private final LUITestSession mSession = new LUITestSession();

	NotificationMailsTest() throws Exception {
		ListServerTestSetup.connectToLUI();
		// the HUB's LUI plug-in, as SessionAwarePluginServlet loads it (the HUB asks LUI whether a password may be set)
		MitevikProperties lui = new MitevikProperties(
			Path.of("src/main/resources/com/mitevik/setup/alone/root/setup-data/data/hub/plugin/LUI19.properties").toString());
		TreeMap<String, MitevikProperties> plugins = new TreeMap<>();
		plugins.put(lui.getIniString(SessionAwarePluginServlet.PLUGIN_COMPONENT, null), lui);
		Field field = SessionAwarePluginServlet.class.getDeclaredField("sPlugins");
		field.setAccessible(true);
		field.set(null, plugins);
	}

	@Test
	void forgottenUserNameAndNewPasswordMailsArriveAndTheLinkSetsThePassword() throws Exception {
		int seqNo = LUITestStarter.addHubUser("Rita");
		ForgotUserNamesAction names = new ForgotUserNamesAction();
		names.setServletRequest(mSession.request());
		names.getModel().setEmailAddress("rita@example.org");
		names.execute();
		assertTrue(ListServerTestSetup.text(ListServerTestSetup.mailsTo("rita@example.org", 1)[0]).contains("Rita".toLowerCase()));

		DefineNewUserPasswordAction define = new DefineNewUserPasswordAction();
		define.setServletRequest(mSession.request());
		define.getModel().setAccountName("Rita");
		define.getModel().setPassword("Fresh-Pass-7");
		define.getModel().setPasswordConfirmation("Fresh-Pass-7");
		assertEquals("redirectToSuccess", define.execute());
		Matcher link = link(ListServerTestSetup.mailsTo("rita@example.org", 2)[1], "confirmNewPassword\\.action\\?a=(\\d+)&(?:amp;)?t=(\\w+)");
		assertNull(LUIMain.validateAccount("Rita", null, "Fresh-Pass-7"));
		ConfirmUserPasswordAction confirm = new ConfirmUserPasswordAction();
		confirm.setServletRequest(mSession.request());
		confirm.setA(link.group(1));
		confirm.setT(link.group(2));
		assertEquals("redirectToSuccess", confirm.execute());
		assertEquals(String.valueOf(seqNo), link.group(1));
		assertNotNull(LUIMain.validateAccount("Rita", null, "Fresh-Pass-7"));
	}

	@Test
	void newNotificationAddressIsConfirmedThroughItsMail() throws Exception {
		int seqNo = LUITestSession.addUser("Otto");
		mSession.logIn("Otto");
		DefineNewNotificationAddressAction define = new DefineNewNotificationAddressAction();
		define.setServletRequest(mSession.request());
		define.getModel().setNotificationAddress("otto.new@example.org");
		assertEquals("redirectToSuccess", define.changeNotificationAddress());
		Matcher link = link(ListServerTestSetup.mailsTo("otto.new@example.org", 1)[0], "confirmNotificationAddress\\.action\\?a=(\\d+)&(?:amp;)?t=(\\w+)");
		ConfirmNotificationAddressAction confirm = new ConfirmNotificationAddressAction();
		confirm.setServletRequest(mSession.request());
		confirm.setA(link.group(1));
		confirm.setT(link.group(2));
		assertEquals("redirectToSuccess", confirm.execute());
		assertEquals("otto.new@example.org", LUIMain.getUserCache().getUser(seqNo).getNotificationMailAddress(false));
	}

	@Test
	void subscriptionToTheDatasetIsConfirmedThroughItsMail() throws Exception {
		User owner = LUIMain.getUserCache().getUser(LUITestStarter.addHubUser("Dora"));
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
				// as the dataset's public website settings open it
				Field open = HostedObjectBase.class.getDeclaredField("mOpenForSubscribers");
				open.setAccessible(true);
				open.set(container, true);
				container.store(owner);
			}
		}
		container = LUIMain.getListContainerCache().getEntry(owner, container.getSeqNo());

		// the two subscribe steps of /list: a candidate waits for the confirmation
		OutsideSubscribeStep1Form step1 = new OutsideSubscribeStep1Form();
		step1.setmContainer(String.valueOf(container.getmSeqNo()));
		step1.setmOwner(CacheScope.encodeCacheScope(container.getmOwner()));
		step1.setmAddress("reader@example.org");
		step1.setmPassword("Secret123");
		step1.setmPasswordConfirm("Secret123");
		mSession.mParams.put("sessionId", mSession.session().getId());
		new OutsideSubscribeStep1Action().perform(LUITestSession.mapping("subscribe", "subscribeStep2", "area", "message"), step1, mSession.request(), null);
		OutsideSubscribeStep2Form step2 = (OutsideSubscribeStep2Form) mSession.mSessionAttrs.get("subscribeStep2Form");
		step2.setmPasswordConfirm("Secret123");
		mSession.mParams.clear();
		new OutsideSubscribeStep2Action().perform(LUITestSession.mapping("subscribe", "subscribeStep2", "area", "message"), step2, mSession.request(), null);

		// the link of the confirmation mail makes the candidate a member
		Matcher link = link(ListServerTestSetup.mailsTo("reader@example.org", 1)[0], "confirm\\.do\\?id=(\\w+)&(?:amp;)?c=(\\d+)");
		try (Connection connection = LUIMain.getMainDBConnection()) {
			assertEquals(-1, container.getMemberInfo("reader@example.org", connection, true).getSeqNo());
		}
		mSession.mParams.put(ConfirmActionBase.ID_PARAM, link.group(1));
		mSession.mParams.put(ConfirmActionBase.CONTAINER_PARAM, link.group(2));
		new ConfirmAction().perform(LUITestSession.mapping("message"), null, mSession.request(), null);
		try (Connection connection = LUIMain.getMainDBConnection()) {
			assertTrue(container.getMemberInfo("reader@example.org", connection, true).getSeqNo() >= 0);
		}
	}

	/** The link of the mail that the pattern finds */
	private static Matcher link(javax.mail.Part pMail, String pPattern) throws Exception {
		Matcher link = Pattern.compile(pPattern).matcher(ListServerTestSetup.text(pMail));
		assertTrue(link.find(), ListServerTestSetup.text(pMail));
		return link;
	}
}
