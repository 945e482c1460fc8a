package com.mitevik.hub;

import com.mitevik.hub.adminui.AdminLoginForm;
import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.LoginAction;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.hub.adminui.actions2.EditAdministratorAction;
import com.mitevik.hub.plugin.StrutsConfigHandler;
import com.mitevik.lib.backup.BackupAwareFileObjectStoreRegistry;
import com.mitevik.lib.servlet.UserAndGroupLoginAttemptManager;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.GatekeeperChecker;
import com.mitevik.lui.hubplugin.UserAuthenticationType;
import com.mitevik.lui.hubplugin.it019.form.AuthenticationSettingsForm;

import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.xml.parsers.SAXParserFactory;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionServlet;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * A new administrator gets a password: the administrator menu's authentication page posts the form the menu puts
 * into the session for that administrator to /setAdministratorAuthenticationSettings.do, mapped as the shipped
 * struts-config.xml maps it; a password that breaks the security options' rule is refused there, a good one is set
 * and the administrator logs in with it (/login.do).
 */
class HubAdministratorAuthenticationTest {

	@TempDir
	Path mHome;

	private final Map<String, Object> mSessionAttrs = new HashMap<>();

	@Test
	void newAdministratorGetsAPasswordAndLogsIn() throws Exception {
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		Files.writeString(mHome.resolve(RegistryHub.INI_FILE_NAME), "HostName=localhost\r\nRMIPort=" + port + "\r\n");
		assert GatekeeperChecker.registerGatekeeper(RegistryHub.GATEKEEPER);
		RegistryHub.sLogger = (HUBLogger) HUBLogger.getAnonymousLogger();
		RegistryHub.sIniValues = new HUBIni(mHome.resolve(RegistryHub.INI_FILE_NAME).toFile());
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			RegistryHub.sAccountRegistry = new BackupAwareFileObjectStoreRegistry(RegistryHub.ACCOUNT_REGISTRY_NAME,
					Files.createDirectories(mHome.resolve(RegistryHub.ACCOUNT_REG_FOLDER)).toString(), false, new GatekeeperChecker(RegistryHub.sLogger));
			RegistryHub.sUserList = new UserList();
		}
		AccountValidatorServer.createValidator(RegistryHub.ACCOUNT_VALIDATOR_NAME, port);
		Field attempts = RegistryHub.class.getDeclaredField("sUserAndGroupLoginAttemptManager");
		attempts.setAccessible(true);
		attempts.set(null, new UserAndGroupLoginAttemptManager(AccountValidatorServer.getValidator()));
		mSessionAttrs.put(AdminLoginForm.SESSION_KEY, "admin");
		mSessionAttrs.put(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY, RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO));

		// the new administrator (/admin/editAdmin_save.action), then its authentication item's form, as the menu makes it
		EditAdministratorAction create = new EditAdministratorAction();
		create.setServletRequest(request(Map.of()));
		create.setUserName("Dora");
		assertEquals("success", create.save());
		Administrator dora = RegistryHub.getUserList().getAdministrator(create.getSeqNo());
		AuthenticationSettingsForm form = new AuthenticationSettingsForm(dora);
		form.readFromRegistry();
		mSessionAttrs.put(AuthenticationSettingsForm.NAME, form);

		ActionServlet servlet = new ActionServlet();
		SAXParserFactory spf = SAXParserFactory.newInstance();
		spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		spf.newSAXParser().parse(Path.of("src/main/webapp/hub/WEB-INF/struts-config.xml").toFile(), new StrutsConfigHandler(servlet));
		ActionMapping mapping = servlet.findMapping("/setAdministratorAuthenticationSettings");
		assertEquals("/JSP/authenticationSettings.jsp", mapping.getInput());

		String ret = "/selectAdministrator.do?seqNo=" + dora.getmSeqNo();
		Map<String, String> ok = Map.of("OK", "Save", "return", ret);
		form.getUserAuthentication().setAuthenticationType_Page(UserAuthenticationType.INTERNAL_PASSWORDS.toString());
		form.getUserAuthentication().setNewPassword("Dx-1");
		form.getUserAuthentication().setConfirmPassword("Dx-1");
		assertFalse(form.validate(mapping, request(ok)).empty());
		form.getUserAuthentication().setNewPassword("Dora-Pass-123x");
		form.getUserAuthentication().setConfirmPassword("Dora-Pass-123x");
		assertTrue(form.validate(mapping, request(ok)).empty());
		ActionForward back = ((Action) Class.forName(mapping.getType()).getDeclaredConstructor().newInstance()).perform(mapping, form, request(ok), null);
		assertEquals(ret, back.getPath());
		assertTrue(back.getRedirect());

		// /login.do with the new password
		mSessionAttrs.clear();
		AdminLoginForm login = new AdminLoginForm();
		login.setmUsername("Dora");
		login.setmPassword("Dora-Pass-123x");
		ActionMapping loginMapping = new ActionMapping();
		ActionForward home = new ActionForward("/JSP/index.jsp");
		home.setName("home");
		loginMapping.addForward(home);
		loginMapping.setInput("/index.jsp");
		assertEquals(home, new LoginAction().perform(loginMapping, login, request(Map.of()), null));
		assertEquals(dora.getmSeqNo(), ((Administrator) mSessionAttrs.get(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY)).getmSeqNo());
	}

	private HttpServletRequest request(Map<String, String> pParams) {
		ClassLoader cl = getClass().getClassLoader();
		Map<String, Object> requestAttrs = new HashMap<>();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "getAttributeNames" -> java.util.Collections.enumeration(new HashMap<>(mSessionAttrs).keySet());
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			case "invalidate" -> {
				mSessionAttrs.clear();
				yield null;
			}
			case "getMaxInactiveInterval" -> 1800;
			default -> null;
		});
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getParameter" -> pParams.get(a[0]);
			case "getServletPath" -> "/test.action";
			case "getAttribute" -> requestAttrs.get(a[0]);
			case "setAttribute" -> requestAttrs.put((String) a[0], a[1]);
			default -> null;
		});
	}
}
