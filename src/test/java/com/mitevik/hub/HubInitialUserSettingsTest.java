package com.mitevik.hub;

import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.ChangeUserDataAction;
import com.mitevik.hub.adminui.SelectUserAction;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.hub.plugin.StrutsConfigHandler;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.form.AuthenticationSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.RecipientsRestrictionsSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.SuppressionListSettingsForm;
import com.mitevik.lui.hubplugin.it019.form.UserRightSettingsForm;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.SAXParserFactory;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMappings;
import org.apache.struts.action.ActionServlet;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.xml.sax.InputSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A new user walks through the LUI plug-in's initial settings pages (hub.adminui.InitialUserSettingsPages) as Struts
 * calls their actions, with the mappings and forwards of the shipped struts-config-LUI19.xml: /changeUserData.do gives
 * the authentication page, OK there the user rights, then the recipients restrictions (a user without a group), then
 * the user's page; each page's settings are stored; the authentication page posted again after its OK (no form in the
 * session, none that Struts can make) answers that the page was used in a way it does not support; with LDAP on for the
 * application, a new user's pages start at the user rights. LUI's registry proxy is stood in for by the main registry.
 */
class HubInitialUserSettingsTest {

	@TempDir
	Path mHome;

	private static final String GATE_CHECK_OFF = "mitevik.erlangen.development.disableGatekeeperCheck";

	private final Map<String, Object> mSessionAttrs = new HashMap<>();

	private final Map<String, Object> mRequestAttrs = new HashMap<>();

	private ActionServlet mServlet;

	@Test
	void newUserWalksThroughTheInitialSettingsPages() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(mHome.resolve(RegistryHub.INI_FILE_NAME), "HostName=localhost\r\nRMIPort=" + port + "\r\n");
		assert GatekeeperChecker.registerGatekeeper(RegistryHub.GATEKEEPER);
		RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		RegistryHub.sIniValues = new HUBIni(mHome.resolve(RegistryHub.INI_FILE_NAME).toFile());
		setField(RegistryHub.class, "sHome", mHome.toFile());
		MainRegistry main = new MainRegistry(port, Files.createDirectories(mHome.resolve(RegistryHub.HUB_REG_FOLDER)).toString(), null);
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			setField(RegistryHub.class, "sMainRegistry", main);
			RegistryHub.sAccountRegistry = new BackupAwareFileObjectStoreRegistry("hub.reg.accounts",
					Files.createDirectories(mHome.resolve("accountreg")).toString(), false, new GatekeeperChecker(RegistryHub.sLogger));
			RegistryHub.sUserList = new UserList();
			setField(RegistryHub.class, "sIdentityList", com.mitevik.hub.adminui.IdentityList.getInstance());
		}
		AccountValidatorServer.createValidator(RegistryHub.ACCOUNT_VALIDATOR_NAME, port);
		main.export();
		// the registry proxy's writes come in on RMI threads, outside the HUB's gate
		System.setProperty(GATE_CHECK_OFF, "true");
		HUBReg reg = new HUBReg(main);
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			reg.put(HUBReg.Key.APPLICATION, HUBReg.Entry.SUPPRESSION_LIST_TYPE, SuppressionListSettingsForm.SuppressionListType.SHARED_DEFAULT_LIST.toString());
			main.put("LUI", "application", "HubRegProxy", "//localhost:" + port + "/hub.reg.main");
		}
		MitevikProperties lui = new MitevikProperties(
				Path.of("src/main/resources/com/mitevik/setup/alone/root/setup-data/data/hub/plugin/LUI19.properties").toString());
		TreeMap<String, MitevikProperties> plugins = new TreeMap<>();
		plugins.put("LUI", lui);
		setField(SessionAwarePluginServlet.class, "sPlugins", plugins);
		mSessionAttrs.put(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY, RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO));

		// the Struts servlet with the plug-in's mappings as SessionAwarePluginServlet reads them, and the HUB's user page
		mServlet = new ActionServlet();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setValidating(true);
		try (InputStream in = getClass().getResourceAsStream(
				"/com/mitevik/setup/alone/root/setup-data/data/hub/plugin/struts-config-LUI19.xml")) {
			spf.newSAXParser().parse(new InputSource(in), new StrutsConfigHandler(mServlet));
		}
		ActionForward userSettings = new ActionForward("/JSP/userSettings.jsp");
		userSettings.setName("userSettings");
		mServlet.addForward(userSettings);
		ActionForward error = new ActionForward("/JSP/error.jsp");
		error.setName("error");
		mServlet.addForward(error);
		ActionMapping changeUserData = new ActionMapping();
		changeUserData.setPath("/changeUserData");
		changeUserData.setType(ChangeUserDataAction.class.getName());
		changeUserData.addForward(userSettings);
		mServlet.addMapping(changeUserData);
		// the mappings find the global forwards through the servlet, as after its init
		Field mappings = ActionServlet.class.getDeclaredField("mappings");
		mappings.setAccessible(true);
		((ActionMappings) mappings.get(mServlet)).setServlet(mServlet);

		// a new account without a group
		new SelectUserAction().perform(changeUserData, null, request(Map.of()), null);
		UserDataForm userData = (UserDataForm) mSessionAttrs.get(UserDataForm.NAME);
		userData.setmUserName("Carol");
		userData.setmGroup("");
		userData.setmPrimaryNotificationAddress_Page("carol@example.org");
		ActionForward page = new ChangeUserDataAction().perform(changeUserData, userData, request(Map.of()), null);
		assertEquals("lui19AuthenticationSettings", page.getName());
		User carol = RegistryHub.getUserList().getUserByName("carol", null);

		AuthenticationSettingsForm auth = (AuthenticationSettingsForm) mSessionAttrs.get(AuthenticationSettingsForm.NAME);
		auth.getUserAuthentication().setNewPassword("Xy-9876543ab");
		auth.getUserAuthentication().setConfirmPassword("Xy-9876543ab");
		page = post("/lui19SetAuthenticationSettings", auth, Map.of("OK", "OK"));
		assertEquals("lui19UserRights", page.getName());
		assertNotNull(carol.getmPasswordDigest());
		// the same page posted again: the form is out of the session, so Struts hands the action none
		page = ((Action) Class.forName(mServlet.findMapping("/lui19SetAuthenticationSettings").getType()).getDeclaredConstructor().newInstance())
				.perform(mServlet.findMapping("/lui19SetAuthenticationSettings"), null, request(Map.of("OK", "OK")), null);
		assertEquals("error", page.getName());
		assertEquals("app.err.invalidUsage", ((ActionError) ((ActionErrors) mRequestAttrs.get(Action.ERROR_KEY)).get("errors").next()).getKey());

		UserRightSettingsForm rights = (UserRightSettingsForm) mSessionAttrs.get(UserRightSettingsForm.NAME);
		page = post("/lui19SetUserRights", rights, Map.of());
		assertEquals("lui19Recipients", page.getName());

		RecipientsRestrictionsSettingsForm recipients = (RecipientsRestrictionsSettingsForm) mSessionAttrs.get(RecipientsRestrictionsSettingsForm.NAME);
		recipients.getmRecipientsRestrictions().setInherit(false);
		recipients.getmRecipientsRestrictions().setmDailyMailLimit("500");
		page = post("/lui19SetRecipientsRestrictions", recipients, Map.of("OK", "OK"));
		assertEquals("userSettings", page.getName());

		HUBReg.Key key = HUBReg.Key.USER.subkey(carol.getmSeqNo());
		assertEquals(500, (Integer) reg.get(key, HUBReg.Entry.DAILY_MAIL_DELIVERY_LIMIT));
		assertNotNull(reg.get(key, HUBReg.Entry.RECIPIENTS_TYPE_RESTRICTIONS));
		assertEquals(Boolean.TRUE, reg.get(key, HUBReg.Entry.USER_OWNS_CREATED_JOBS));

		// with LDAP on for the application, a new user's authentication is complete: the pages start at the user rights
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			reg.put(HUBReg.Key.APPLICATION, HUBReg.Entry.LDAP_AUTHENTICATION_ENABLED, Boolean.TRUE);
		}
		new SelectUserAction().perform(changeUserData, null, request(Map.of()), null);
		userData = (UserDataForm) mSessionAttrs.get(UserDataForm.NAME);
		userData.setmUserName("Dave");
		userData.setmGroup("");
		userData.setmPrimaryNotificationAddress_Page("dave@example.org");
		page = new ChangeUserDataAction().perform(changeUserData, userData, request(Map.of()), null);
		assertEquals("lui19UserRights", page.getName());
	}

	@AfterEach
	void gateCheckOn() {
		System.clearProperty(GATE_CHECK_OFF);
	}

	/** Posts a page's form as Struts does: its validation, then its action. */
	private ActionForward post(String pPath, ActionForm pForm, Map<String, String> pParams) throws Exception {
		ActionMapping mapping = mServlet.findMapping(pPath);
		assertEquals(pForm, mSessionAttrs.get(mapping.getName()));
		HttpServletRequest request = request(pParams);
		assertTrue(pForm.validate(mapping, request).empty());
		return ((Action) Class.forName(mapping.getType()).getDeclaredConstructor().newInstance()).perform(mapping, pForm, request, null);
	}

	private HttpServletRequest request(Map<String, String> pParams) {
		ClassLoader cl = getClass().getClassLoader();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			default -> null;
		});
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getParameter" -> pParams.get(a[0]);
			case "getAttribute" -> mRequestAttrs.get(a[0]);
			case "setAttribute" -> mRequestAttrs.put((String) a[0], a[1]);
			default -> null;
		});
	}

	private static void setField(Class<?> pClass, String pName, Object pValue) throws Exception {
		Field f = pClass.getDeclaredField(pName);
		f.setAccessible(true);
		f.set(null, pValue);
	}
}
