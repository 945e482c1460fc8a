package com.mitevik.lui.actions2;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.User;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.hub.plugin.SessionAwarePluginServlet;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.MitevikProperties;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.model.it019.UserRightType;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The rights page of a group admin (menu item /groupAdministration/userRights_showInput.action), called as the
 * Struts 2 filter calls it: it lists the group's users with their stored rights, and a right granted there is
 * the user's right in LUI.
 */
class GroupRightsAdministrationActionTest {

	private final Map<String, Object> mSessionAttrs = new HashMap<>();
	private final String mGroupName = "Team" + System.nanoTime();

	@Test
	void groupAdminGrantsARightToAUserOfTheGroup() throws Exception {
		startWithLUIPlugin();
		User admin = addGroupUser("Gina", null);
		int memberSeqNo = addGroupUser("Max", admin.getmGroup()).getmSeqNo();
		HUBReg.Key key = HUBReg.Key.USER.subkey(admin.getmSeqNo());
		UserRightType rights = LUIMain.getHubRegistry().get(key, HUBReg.Entry.USER_RIGHTS, Defaults.STANDARD_USER_RIGHTS);
		LUIMain.getHubRegistry().put(key, HUBReg.Entry.USER_RIGHTS, new UserRightType(rights.mValue | UserRightType.GROUP_ADMIN.mValue));
		logIn("Gina", "GroupTest-Pass-1");

		GroupRightsAdministrationAction show = action(new GroupRightsAdministrationAction());
		show.getModel();
		assertEquals("input", show.showInput());
		assertEquals(2, show.getViewData().getUsersInGroup().size());
		GroupRightsAdministrationViewData.RightsBean max = show.getViewData().getUsersInGroup().stream()
				.filter(row -> row.getUserRights().getUserSeqNo() == memberSeqNo).findFirst().get();
		assertFalse(max.getUserRights().isVIEW_ALL_IN_SCOPE());
		max.getUserRights().setVIEW_ALL_IN_SCOPE(true);

		GroupRightsAdministrationAction save = action(new GroupRightsAdministrationAction());
		save.getModel();
		assertEquals("success", save.save());
		assertTrue(LUIMain.getUserCache().getUser(memberSeqNo).hasUserRight(UserRightType.VIEW_ALL_IN_SCOPE));
	}

	/** LUI, and the HUB's LUI plug-in as SessionAwarePluginServlet loads it (the HUB stores the rights in its domain) */
	private static void startWithLUIPlugin() throws Exception {
		LUITestStarter.start();
		MitevikProperties lui = new MitevikProperties(
				Path.of("src/main/resources/com/mitevik/setup/alone/root/setup-data/data/hub/plugin/LUI19.properties").toString());
		TreeMap<String, MitevikProperties> plugins = new TreeMap<>();
		plugins.put(lui.getIniString(SessionAwarePluginServlet.PLUGIN_COMPONENT, null), lui);
		Field field = SessionAwarePluginServlet.class.getDeclaredField("sPlugins");
		field.setAccessible(true);
		field.set(null, plugins);
	}

	/** A HUB account with a password in the given group, or in a new group where none is given */
	private User addGroupUser(String pName, String pGroup) throws Exception {
		UserDataForm form = new UserDataForm();
		form.setmUserName(pName);
		form.setmNotificationAddresses(pName.toLowerCase() + "@example.org");
		form.setmGroup(pGroup == null ? "" : pGroup);
		form.setmCreateNewGroup(pGroup == null);
		form.setmGroupName(mGroupName);
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			User user = RegistryHub.getUserList().addUserWithoutPassword(form, RegistryHub.getUserList().getAdministrator(UserList.ADMIN_SEQ_NO));
			user.setPasswordDigest(PasswordUtil.digestPassword("GroupTest-Pass-1"), Long.MAX_VALUE);
			return user;
		}
	}

	private <A extends LUIStruts2ModelDrivenAction<?>> A action(A pAction) {
		pAction.setServletRequest(request());
		return pAction;
	}

	private void logIn(String pName, String pPassword) throws Exception {
		ActionMapping mapping = new ActionMapping();
		mapping.setInput("/index.jsp");
		mSessionAttrs.put(Globals.LOCALE_KEY, Locale.US);
		ActionForward home = new ActionForward("/JSP/index.jsp");
		home.setName("home");
		mapping.addForward(home);
		GroupLoginForm form = new GroupLoginForm();
		form.setmUsername(pName);
		form.setmGroupName(mGroupName);
		form.setmPassword(pPassword);
		assertSame(home, new LoginAction().perform(mapping, form, request(), null));
	}

	/** A request to localhost:80 with this test's session */
	private HttpServletRequest request() {
		ClassLoader cl = getClass().getClassLoader();
		Map<String, Object> requestAttrs = new HashMap<>();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(cl, new Class<?>[] {HttpSession.class}, (p, m, a) -> switch (m.getName()) {
			case "getAttribute" -> mSessionAttrs.get(a[0]);
			case "setAttribute" -> mSessionAttrs.put((String) a[0], a[1]);
			case "removeAttribute" -> mSessionAttrs.remove(a[0]);
			case "getId" -> "S2";
			case "hashCode" -> System.identityHashCode(p);
			case "equals" -> p == a[0];
			default -> null;
		});
		return (HttpServletRequest) Proxy.newProxyInstance(cl, new Class<?>[] {HttpServletRequest.class}, (p, m, a) -> switch (m.getName()) {
			case "getSession" -> session;
			case "getAttribute" -> requestAttrs.get(a[0]);
			case "setAttribute" -> requestAttrs.put((String) a[0], a[1]);
			case "getScheme" -> "http";
			case "getServerName" -> "localhost";
			case "getServerPort" -> 80;
			case "getContextPath" -> "/lui";
			case "getServletPath" -> "/x.action";
			case "getRemoteAddr", "getRemoteHost" -> "127.0.0.1";
			default -> null;
		});
	}
}
