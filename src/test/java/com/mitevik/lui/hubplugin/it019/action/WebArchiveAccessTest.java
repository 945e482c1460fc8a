package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.lib.net.InternalJSPRequest;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.IconTag;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.ListServerTestSetup;
import com.mitevik.lui.ListservListsTestSetup;
import com.mitevik.lui.action.ListservPasswordAction;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.action.ShowWAForHUBAction;
import com.mitevik.lui.action.SwitchFromHUBAction;
import com.mitevik.lui.action.SwitchToHUBAction;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.form.ListservPasswordForm;
import com.mitevik.lui.hubplugin.it019.form.WAAccountMappingForm;
import com.mitevik.lui.hubplugin.it019.form.WAInterfaceLinkForm;
import com.mitevik.lui.menu.MenuAction;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZListservConnectionInfo;

import java.lang.reflect.Proxy;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The LUI plug-in's web archive pages of the HUB (their session forms posted to WAInterfaceLinkAction and
 * WAAccountMappingAction as Struts calls them) store the interface link of the list server host and map its postmaster
 * address to the administrator; the list server's ticket for that address then logs the administrator into LUI
 * (LoginAction's web archive login). The HUB's web archive menu asks once for the address's password
 * (ListservPasswordAction) and hands the browser to the web archive with a ticket; the administrator switches to the
 * HUB and back (a menu link before a page of the session has shown the menus leads to the start page). An account mapped
 * to an address, logged in on the login page, is handed to the web archive by its list server menu with a ticket of the
 * address.
 */
class WebArchiveAccessTest {

	private static final String PLUGIN_CONFIG = "src/main/resources/com/mitevik/setup/alone/root/setup-data/data/hub/plugin/struts-config-LUI19.xml";
	private static final String LUI_CONFIG = "src/main/webapp/lui/WEB-INF/struts-config.xml";

	private final LUITestSession mHub = new LUITestSession();
	private final LUITestSession mLui = new LUITestSession();
	private final LUITestSession mUser = new LUITestSession();
	private String mRedirect;

	@Test
	void mappedAdministratorComesFromTheWebArchiveAndSwitchesBetweenHUBAndLUI() throws Exception {
		ListServerTestSetup.connectToLUI();
		// an account of the application, whose list server host the link page offers
		int wanda = LUITestSession.addUser("Wanda");
		mHub.mSessionAttrs.put(ConfigLevel.SESSION_KEY_DOMAIN, "LUI");
		WAInterfaceLinkForm link = new WAInterfaceLinkForm();
		assertEquals("/JSP/plugin/LUI19/editWAInterfaceLink.jsp", hub(new WAInterfaceLinkAction(), "/lui19WAInterfaceLink", link, WAInterfaceLinkAction.NEW_PARAM, ""));
		// the host chosen: the postmaster of its connection
		link.setmListservHost("127.0.0.1");
		hub(new WAInterfaceLinkAction(), "/lui19WAInterfaceLink", link);
		assertEquals("postmaster@lists.localhost", link.getmPostmasterAddress());
		link.setmWAAccessURL("http://lists.localhost/scripts/wa.exe");
		assertEquals("success", hub(new WAInterfaceLinkAction(), "/lui19WAInterfaceLink", link, WAInterfaceLinkAction.OK_PARAM, ""));
		HUBReg registry = new HUBReg(RegistryHub.getMainRegistry());
		assertEquals("http://lists.localhost/scripts/wa.exe", registry.get(HUBReg.Key.INTERFACE_LINKS.subkey("127.0.0.1"), HUBReg.Entry.INTERFACE_LINK_URL));

		WAAccountMappingForm mapping = new WAAccountMappingForm();
		assertEquals("/JSP/plugin/LUI19/editWAAccountMapping.jsp", hub(new WAAccountMappingAction(), "/lui19WAAccountMapping", mapping, WAAccountMappingAction.NEW_PARAM, ""));
		mapping.setAccountToMap("admin-127.0.0.1");
		mapping.setmEMailAddress("postmaster@lists.localhost");
		assertEquals("success", hub(new WAAccountMappingAction(), "/lui19WAAccountMapping", mapping, WAAccountMappingAction.OK_PARAM, ""));
		assertEquals("postmaster@lists.localhost", registry.get(HUBReg.Key.ADMIN_MAPPINGS, HUBReg.Entry.make("127.0.0.1")));
		// a new mapping saved with nothing chosen is shown again with an error
		WAAccountMappingForm none = new WAAccountMappingForm();
		hub(new WAAccountMappingAction(), "/lui19WAAccountMapping", none, WAAccountMappingAction.NEW_PARAM, "");
		none.setmEMailAddress("nobody@lists.localhost");
		assertEquals("/JSP/plugin/LUI19/editWAAccountMapping.jsp", hub(new WAAccountMappingAction(), "/lui19WAAccountMapping", none, WAAccountMappingAction.OK_PARAM, ""));

		// the web archive hands the browser over with the list server's ticket of the address
		ListservConnection postmaster = new ListservConnection(new ZListservConnectionInfo("127.0.0.1", "lists.localhost", ListServerTestSetup.getPort(),
			"postmaster@lists.localhost", "postmaster-pw"), ListservConnection.ConnectionType.ADDRESS);
		String ticket = postmaster.getTCPGUITicket(0);
		assertEquals("login", waLogin("0123456789ABCDEF"));
		assertEquals("home", waLogin(ticket));
		assertTrue(((User) mLui.mSessionAttrs.get(User.SESSION_KEY)).isAdmin());
		// a menu link before any page of the session has shown the menus (as when the login went on to the HUB) leads to
		// the start page
		lui(new MenuAction(), "/mainMenu", MenuAction.ID_PARAM, "LUITopLevelMenu_SwitchToHub");
		assertEquals("/lui/JSP/index.jsp", mRedirect);

		// the HUB's web archive menu (for the administrator in LUI) asks for the password of the address once, then hands
		// the browser to the web archive with a ticket
		String[] item = {ShowWAForHUBAction.WA_HOST_PARAM, "127.0.0.1", ShowWAForHUBAction.WA_TARGET_PARAM, "serverAdmin"};
		lui(new ShowWAForHUBAction(), "/showWAForHUB", item);
		assertEquals("/lui/JSP/listservPassword.jsp", mRedirect);
		ListservPasswordForm password = (ListservPasswordForm) mLui.mSessionAttrs.get("listservPasswordForm");
		password.setmPassword("postmaster-pw");
		ActionForward retry = new ListservPasswordAction().perform(ListservListsTestSetup.mapping("/listservPassword", LUI_CONFIG), password, mLui.request(), null);
		assertTrue(retry.getPath().startsWith("/showWAForHUB.do;jsessionid="), retry.getPath());
		lui(new ShowWAForHUBAction(), "/showWAForHUB", item);
		Matcher wa = Pattern.compile("http://lists\\.localhost/scripts/wa\\.exe\\?LMATOWA&X=(\\w+)-.*&target=serverAdmin").matcher(mRedirect);
		assertTrue(wa.matches(), mRedirect);
		assertTrue(postmaster.validateListservTicketForAddress("postmaster@lists.localhost", wa.group(1)));

		// to the HUB, logged in there with a disposable password
		lui(new SwitchToHUBAction(), "/switchToHUB");
		assertTrue(mRedirect.contains("/hub/switchFromLUI.do?target=" + Util.encodeURLString("/login.do?ref=-2&pw=")), mRedirect);
		// the HUB's switch back into this session, and again to the HUB's session
		ActionForward back = lui(new SwitchFromHUBAction(), "/switchFromHUB", "target", "/JSP/index.jsp", "return", "/JSP/userList.jsp", "session", "HUB7");
		assertEquals("/JSP/index.jsp", back.getPath());
		lui(new SwitchToHUBAction(), "/switchToHUB");
		assertTrue(mRedirect.contains("/hub/switchFromLUI.do;jsessionid=HUB7?target=" + Util.encodeURLString("/JSP/userList.jsp")), mRedirect);

		// an account mapped to the client address, logged in on the login page (whose form names the window): its list
		// server menu asks for the password of the address once, then hands over with a ticket of the address
		WAAccountMappingForm account = new WAAccountMappingForm();
		hub(new WAAccountMappingAction(), "/lui19WAAccountMapping", account, WAAccountMappingAction.NEW_PARAM, "");
		account.setAccountToMap("account-" + wanda);
		account.setmEMailAddress(ListServerTestSetup.CLIENT);
		assertEquals("success", hub(new WAAccountMappingAction(), "/lui19WAAccountMapping", account, WAAccountMappingAction.OK_PARAM, ""));
		String loginPage = NetUtil.getResultFromJSP("/index.jsp", new InternalJSPRequest.Parameters(), mUser.request(), LUIMain.getContext(), IconTag.SVGWriter.SPRITE);
		Matcher window = Pattern.compile("name=\"mWindowName\" value=\"(\\w+)\"").matcher(loginPage);
		assertTrue(window.find(), loginPage);
		GroupLoginForm login = new GroupLoginForm();
		login.setmUsername("Wanda");
		login.setmPassword(LUITestSession.PASSWORD);
		login.setmWindowName(window.group(1));
		new LoginAction().perform(LUITestSession.mapping("home", "explorer"), login, mUser.request(), null);
		// the start page shows the menus
		NetUtil.getResultFromJSP("/JSP/index.jsp", new InternalJSPRequest.Parameters(), mUser.request(), LUIMain.getContext(), IconTag.SVGWriter.SPRITE);
		String[] listAdmin = {MenuAction.ID_PARAM, "LUIListservMenu_listAdmin"};
		send(mUser, new MenuAction(), "/mainMenu", listAdmin);
		assertEquals("/lui/JSP/listservPassword.jsp", mRedirect);
		password = (ListservPasswordForm) mUser.mSessionAttrs.get("listservPasswordForm");
		password.setmPassword(ListServerTestSetup.CLIENT_PASSWORD);
		new ListservPasswordAction().perform(ListservListsTestSetup.mapping("/listservPassword", LUI_CONFIG), password, mUser.request(), null);
		send(mUser, new MenuAction(), "/mainMenu", listAdmin);
		wa = Pattern.compile("http://lists\\.localhost/scripts/wa\\.exe\\?LMATOWA&X=(\\w+)-" + window.group(1) + "&Y=lui%40lists\\.localhost&target=listAdmin").matcher(mRedirect);
		assertTrue(wa.matches(), mRedirect);
		assertTrue(postmaster.validateListservTicketForAddress(ListServerTestSetup.CLIENT, wa.group(1)));
	}

	/** LUI's login as the web archive's link calls it; the forward's name */
	private String waLogin(String pTicket) throws Exception {
		mLui.mParams.clear();
		mLui.mParams.put(LoginAction.TARGET_PARAM, "HOME");
		mLui.mParams.put(LoginAction.ADDRESS_PARAM, "postmaster@lists.localhost");
		mLui.mParams.put(LoginAction.TICKET_PARAM, pTicket);
		mLui.mParams.put(LoginAction.LUI_WINDOW_NAME_PARAM, "LUI1");
		mLui.mParams.put(LoginAction.WA_WINDOW_NAME_PARAM, "WA1");
		return new LoginAction().perform(LUITestSession.mapping("home", "login", "message"), new GroupLoginForm(), mLui.request(), mLui.response()).getName();
	}

	/** A request of the LUI session; a redirect it sends goes to mRedirect */
	private ActionForward lui(Action pAction, String pPath, String... pParams) throws Exception {
		return send(mLui, pAction, pPath, pParams);
	}

	/** A request of the session; a redirect it sends goes to mRedirect */
	private ActionForward send(LUITestSession pSession, Action pAction, String pPath, String... pParams) throws Exception {
		pSession.mParams.clear();
		for (int i = 0; i < pParams.length; i += 2)
			pSession.mParams.put(pParams[i], pParams[i + 1]);
		HttpServletResponse response = (HttpServletResponse) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {HttpServletResponse.class},
			(p, m, a) -> switch (m.getName()) {
				case "sendRedirect" -> mRedirect = (String) a[0];
				case "encodeURL", "encodeRedirectURL" -> a[0];
				default -> null;
			});
		return pAction.perform(ListservListsTestSetup.mapping(pPath, LUI_CONFIG), null, pSession.request(), response);
	}

	/** A post to the HUB plug-in's action; the forward's name */
	private String hub(Action pAction, String pPath, ActionForm pForm, String... pParams) throws Exception {
		mHub.mParams.clear();
		mHub.mRequestAttrs.clear();
		for (int i = 0; i < pParams.length; i += 2)
			mHub.mParams.put(pParams[i], pParams[i + 1]);
		ActionForward forward = pAction.perform(ListservListsTestSetup.mapping(pPath, PLUGIN_CONFIG, "src/main/webapp/hub/WEB-INF/struts-config.xml"),
			pForm, mHub.request(), mHub.response());
		return forward.getName() != null ? forward.getName() : forward.getPath();
	}
}
