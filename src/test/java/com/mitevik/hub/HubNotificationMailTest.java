package com.mitevik.hub;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.SelectGroupAction;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.hub.adminui.actions2.SendNotificationEMailAction;
import com.mitevik.hub.hubplugin.it004.action.SetEMailNotificationSettingsAction;
import com.mitevik.hub.hubplugin.it004.form.EMailNotificationSettingsForm;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lib.util.MitevikProperties;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The HUB's mail jobs with GreenMail as the SMTP server: the notification mail to a group (the Struts 2 action
 * as the framework calls it) and the admin notification settings with their test mail (the HUB4 plug-in's
 * Struts 1.0 action), on a HUB whose registries are set up as RegistryHub.main sets them up.
 */
class HubNotificationMailTest {

	@TempDir
	Path mHome;

	private GreenMail mGreenMail;

	private int mSMTPPort;

	private int mRMIPort;

	private final Map<String, Object> mSessionAttrs = new HashMap<>();

	@BeforeEach
	void startHub() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			mRMIPort = s.getLocalPort();
		}
		try (ServerSocket s = new ServerSocket(0)) {
			mSMTPPort = s.getLocalPort();
		}
		mGreenMail = new GreenMail(new ServerSetup(mSMTPPort, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
		mGreenMail.start();

		Files.writeString(mHome.resolve(RegistryHub.INI_FILE_NAME), "HostName=localhost\r\nRMIPort=" + mRMIPort + "\r\n");
		assert GatekeeperChecker.registerGatekeeper(RegistryHub.GATEKEEPER);
		RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		RegistryHub.sIniValues = new HUBIni(mHome.resolve(RegistryHub.INI_FILE_NAME).toFile());
		setField(RegistryHub.class, "sHome", mHome.toFile());
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			setField(RegistryHub.class, "sMainRegistry",
					new MainRegistry(mRMIPort, Files.createDirectories(mHome.resolve(RegistryHub.HUB_REG_FOLDER)).toString(), null));
			RegistryHub.sAccountRegistry = new BackupAwareFileObjectStoreRegistry("hub.reg.accounts",
					Files.createDirectories(mHome.resolve("accountreg")).toString(), false, new GatekeeperChecker(RegistryHub.sLogger));
			RegistryHub.sUserList = new UserList();
		}
		// a logged-in admin's session
		mSessionAttrs.put("com.mitevik.lib.LoginForm$sessionKey", "admin");
	}

	@AfterEach
	void stopMail() {
		mGreenMail.stop();
	}

	@Test
	void notificationMailReachesGroupAndMembers() throws Exception {
		AccountValidatorServer.createValidator("hub.reg", mRMIPort);
		// SMTP settings as the HUB4 settings page stores them
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.getMainRegistry().put("HUB", "adminNotify", "smtpHost", "127.0.0.1");
			RegistryHub.getMainRegistry().put("HUB", "adminNotify", "smtpPort", String.valueOf(mSMTPPort));
			RegistryHub.getUserList().addGroup("team", "Team", "Org", "team@example.org\r\nboss@example.org");
			UserDataForm alice = new UserDataForm();
			alice.setmUserName("Alice");
			alice.setmGroup("team");
			alice.setmNotificationAddresses("alice@example.org");
			RegistryHub.getUserList().addUserWithoutPassword(alice, RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO));
		}
		mSessionAttrs.put(SelectGroupAction.SESSION_KEY_GROUP, "team");

		// /application/sendEMail_send.action?recipientsType=GROUP: servlet request, then the parameters, then the method
		SendNotificationEMailAction action = new SendNotificationEMailAction();
		action.setServletRequest(request());
		action.setRecipientsType("GROUP");
		action.setFromAddress("hub@example.org");
		action.setSubject("Maintenance");
		action.setBody("The server is down on Sunday.");
		assertEquals("success", action.send());

		assertTrue(mGreenMail.waitForIncomingEmail(10000, 3));
		TreeSet<String> to = new TreeSet<>();
		for (MimeMessage m : mGreenMail.getReceivedMessages()) {
			assertEquals("Maintenance", m.getSubject());
			assertEquals("hub@example.org", m.getFrom()[0].toString());
			assertTrue(((String) m.getContent()).contains("down on Sunday"));
			to.add(m.getRecipients(Message.RecipientType.TO)[0].toString());
		}
		assertEquals(new TreeSet<>(List.of("alice@example.org", "boss@example.org", "team@example.org")), to);
	}

	@Test
	void savedSettingsSendTheTestMail() throws Exception {
		// the plug-ins as SessionAwarePluginServlet loads them from the HUB's plugin folder; LUI and TRK are not running
		TreeMap<String, MitevikProperties> plugins = new TreeMap<>();
		for (String name : new String[] {"HUB4", "TRK10", "LUI19"}) {
			MitevikProperties p = new MitevikProperties(Path.of("src/main/resources/com/mitevik/setup/alone/root/setup-data/data/hub/plugin",
					name + ".properties").toString());
			plugins.put(p.getIniString(SessionAwarePluginServlet.PLUGIN_COMPONENT, null), p);
		}
		setField(SessionAwarePluginServlet.class, "sPlugins", plugins);

		// the settings form as the HUB4 menu item prepares it, then filled in and submitted
		EMailNotificationSettingsForm form = new EMailNotificationSettingsForm();
		form.readDataFromRegistry("HUB");
		mSessionAttrs.put(ConfigLevel.SESSION_KEY_DOMAIN, "HUB");
		form.reset(null, null);
		form.setmSendNotifications(true);
		form.setmSMTPHost("127.0.0.1");
		form.setmSMTPPort(String.valueOf(mSMTPPort));
		form.setmSenderAddress("hub@example.org");
		form.setmAdministratorAddresses("admin@example.org\r\nops@example.org");
		form.setmSendTestEMail(true);
		assertTrue(form.validate(null, null).empty());

		ActionMapping mapping = new ActionMapping();
		ActionForward home = new ActionForward("/JSP/index.jsp");
		home.setName("home");
		mapping.addForward(home);
		assertEquals(home, new SetEMailNotificationSettingsAction().perform(mapping, form, request(), null));

		assertTrue(mGreenMail.waitForIncomingEmail(10000, 1));
		MimeMessage m = mGreenMail.getReceivedMessages()[0];
		assertTrue(m.getSubject().startsWith("Test Notification"));
		assertEquals("hub@example.org", m.getFrom()[0].toString());
		assertEquals(2, m.getRecipients(Message.RecipientType.TO).length);
		assertTrue(((String) m.getContent()).contains("testing that administrative e-mail notifications"));
	}

	private HttpServletRequest request() {
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpSession.class}, (p, m, a) -> {
			switch (m.getName()) {
				case "getAttribute" :
					return mSessionAttrs.get(a[0]);
				case "setAttribute" :
					mSessionAttrs.put((String) a[0], a[1]);
					return null;
				case "removeAttribute" :
					mSessionAttrs.remove(a[0]);
					return null;
				default :
					return null;
			}
		});
		return (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> {
			switch (m.getName()) {
				case "getSession" :
					return session;
				case "getServletPath" :
					return "/application/sendEMail_send.action";
				default :
					return null;
			}
		});
	}

	private static void setField(Class<?> pClass, String pName, Object pValue) throws Exception {
		Field f = pClass.getDeclaredField(pName);
		f.setAccessible(true);
		f.set(null, pValue);
	}
}
