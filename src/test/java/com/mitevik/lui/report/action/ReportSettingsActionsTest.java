package com.mitevik.lui.report.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.UserDataForm;
import com.mitevik.hub.adminui.UserList;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.PasswordUtil;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.LUITestSession;
import com.mitevik.lui.LUITestStarter;
import com.mitevik.lui.action.ExplorerTreeViewAction;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.actions2.ExplorerNavigationAction;
import com.mitevik.lib.struts.LoginForm;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.form.CacheScopeFilterForm;
import com.mitevik.lui.form.CachedElementAdminBaseForm;
import com.mitevik.lui.form.ChangeJobOwnerForm;
import com.mitevik.lui.form.GroupLoginForm;
import com.mitevik.lui.model.ApplicationArea;
import com.mitevik.lui.model.it019.Administrator;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.report.form.ActionTagForm;
import com.mitevik.lui.report.form.ReportTeamCollaborationForm;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.report.actions2.AdminReportListAction;
import com.mitevik.lui.report.actions2.UserReportResultPeriodSettingsAction;
import com.mitevik.lui.report.actions2.UserReportResultPeriodSettingsViewData;
import com.mitevik.lui.report.model.AdminReportList;
import com.mitevik.lui.report.model.it012.Report;
import com.mitevik.lui.report.model.it012.UserReportPeriodSettings;
import com.mitevik.lui.model.v06.ReportFolderTree;
import com.mitevik.lui.model.v06.ReportTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.jsp.JspFactory;

import org.apache.jasper.runtime.JspFactoryImpl;
import org.apache.struts.Globals;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The action tracking settings (/actionTrackingSettings.do, forward actionTracking) add action tags with IDs and
 * refuse a name in use; the team collaboration of a report (/assignReport.do with prepare, then the roles)
 * gives the other member of the group the right to run it; the administrator hands a report to an owner who has never
 * logged in (adminReportList_changeObjectSelection, _showOwnerChangePage, /reports/changeOwner.do), who finds it in his
 * report tree; the administrator sorts the report list by a column of its table (adminReportList_applyNewSortOrder);
 * a report without data sources, which give no automatic period, takes dates of its own
 * (resultPeriod_prepareCustomPeriodSettingsDialog, _applyCustomPeriod); its period page opens after another page, back
 * through the start page's Explorer link.
 */
class ReportSettingsActionsTest {

	@Test
	void actionTagsAreAddedAndANameInUseRefused() throws Exception {
		LUITestSession s = new LUITestSession();
		LUITestSession.addUser("Tara");
		s.logIn("Tara");
		User tara = (User) s.mSessionAttrs.get(User.SESSION_KEY);
		for (String name : new String[] {"Purchase", "Signup", "Purchase"}) {
			ActionTagForm tag = new ActionTagForm();
			tag.setmName(name);
			s.mRequestAttrs.clear();
			new ActionTrackingSettingsAction().perform(LUITestSession.mapping("actionTracking", "error"), tag, s.request(), s.response());
		}
		assertTrue(((ActionErrors) s.mRequestAttrs.get(Globals.ERROR_KEY)).get("errors").hasNext());
		StringBuilder tags = new StringBuilder();
		ActionTrackingSettings.get(tara).getActionTags().forEachRemaining(t -> tags.append(t.getmName()).append(t.getIDAsText().isEmpty() ? "" : "+").append(' '));
		assertEquals("Purchase+ Signup+ ", tags.toString());
	}

	@Test
	void collaboratorMayRunTheReport() throws Exception {
		LUITestStarter.start();
		String group = addGroupUser("Kai", null);
		int lena = Integer.parseInt(addGroupUser("Lena", group));
		LUITestSession s = new LUITestSession();
		GroupLoginForm login = new GroupLoginForm();
		login.setmUsername("Kai");
		login.setmGroupName("kaicrew");
		login.setmPassword(LUITestSession.PASSWORD);
		new LoginAction().perform(LUITestSession.mapping("home", "explorer"), login, s.request(), null);
		Integer report = newReport(s, "Shared").getReportID();

		ActionMapping mapping = LUITestSession.mapping("explorer", "error");
		mapping.setInput("/JSP/reports/reportTeamCollaboration.jsp");
		s.mParams.clear();
		s.mParams.put("prepare", "true");
		assertEquals(mapping.getInput(), new ReportTeamCollaborationAction().perform(mapping, null, s.request(), s.response()).getPath());
		ReportTeamCollaborationForm form = (ReportTeamCollaborationForm) s.mSessionAttrs.get(ReportTeamCollaborationForm.NAME);
		assertEquals(1, form.getCount());
		assertFalse(LUIMain.getUserCache().getUser(lena).hasRightForReport(report, UserRightType.EXECUTE_REPORT));
		form.setExecutorRole(0, true);
		s.mParams.clear();
		assertEquals("explorer", new ReportTeamCollaborationAction().perform(mapping, form, s.request(), s.response()).getName());
		assertTrue(LUIMain.getUserCache().getUser(lena).hasRightForReport(report, UserRightType.EXECUTE_REPORT));
	}

	@Test
	void administratorHandsAReportToAnotherOwner() throws Exception {
		LUITestSession.addUser("Ida");
		// Jon, who has never logged in to LUI (his report tree is made when the report moves to him), gets Ida's report
		int jon = LUITestSession.addUser("Jon");
		LUITestSession s = new LUITestSession();
		s.logIn("Ida");
		Report report = newReport(s, "Yearly");
		LUITestSession admin = adminSession();
		AdminReportListAction list = adminReportList(admin);
		list.setSelectedObjectSeqNos(String.valueOf(report.getReportID()));
		list.changeObjectSelection();
		assertEquals("redirectToChangeOwnerPage", list.showOwnerChangePage());
		CachedElementAdminBaseForm form = (CachedElementAdminBaseForm) admin.mSessionAttrs.get("changeReportOwnerForm");
		User jonUser = LUIMain.getUserCache().getUser(jon);
		form.setmUserID(ChangeJobOwnerForm.getUserKeyFromAccount(jonUser.getmRef(), jonUser.getmName(), jonUser.getmGroup(), jonUser.getmGroupName()));
		// the change runs beside the request, whose answer is its progress page or, once done, the list again
		new ChangeReportOwnerAction().perform(LUITestSession.mapping("progress", "success", "cancel", "error"), form, admin.request(), admin.response());
		ProgressReporter reporter = (ProgressReporter) admin.mSessionAttrs.get(ProgressReporter.SESSION_KEY);
		for (int w = 0; w < 100 && !reporter.isComplete(); w++)
			Thread.sleep(50);
		assertFalse(reporter.isFailed(), String.valueOf(reporter.getAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY)));
		assertTrue(jonUser.hasRightForReport(report.getReportID(), UserRightType.ROLE_REPORT_CREATOR));
		ReportFolderTree tree = ScopeSharedTreeType.REPORTS.get(jonUser);
		assertTrue(tree.getNodeSeqNoByContent(new ReportTreeNodeContent(report)) != null);
	}

	@Test
	void administratorSortsTheReportList() throws Exception {
		LUITestSession.addUser("Kim");
		LUITestSession s = new LUITestSession();
		s.logIn("Kim");
		newReport(s, "Weekly");
		newReport(s, "Daily");
		LUITestSession admin = adminSession();
		// the table (/JSP/adminObjectListTable.jsp, precompiled, on Jasper's runtime as in Tomcat) that a column header's
		// sort call answers: the reports by name, then again the other way round
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		for (String order : new String[] {"Daily.*Weekly", "Weekly.*Daily"}) {
			AdminReportListAction list = adminReportList(admin);
			list.setOrderBy("NAME");
			list.setAddOrderByAsFirstEntry(true);
			list.setPageName("/reports/adminReportList");
			admin.mBody.reset();
			list.applyNewSortOrder();
			assertTrue(Pattern.compile("<cdata name=\"objectListTable\">.*" + order, Pattern.DOTALL).matcher(admin.mBody.toString()).find(), admin.mBody.toString());
		}
	}

	@Test
	void reportOfAGroupMemberChosenAsOwnerIsListedAsHers() throws Exception {
		LUITestStarter.start();
		addGroupUser("Mia", null);
		LUITestSession s = new LUITestSession();
		GroupLoginForm login = new GroupLoginForm();
		login.setmUsername("Mia");
		login.setmGroupName("miacrew");
		login.setmPassword(LUITestSession.PASSWORD);
		new LoginAction().perform(LUITestSession.mapping("home", "explorer"), login, s.request(), null);
		newReport(s, "Members");
		Integer mia = ((User) s.mSessionAttrs.get(User.SESSION_KEY)).getmRef();
		// the administrator's owner choice (as the statistics pane's owner list sets it), then the report list's page
		LUITestSession admin = adminSession();
		CacheScopeFilterForm.get(admin.session()).setmFineGrainedOwnerKey(CacheScopeFilterForm.KEY_PREFIX_USER + mia);
		AdminReportList list = (AdminReportList) admin.mSessionAttrs.get(AdminReportList.SESSION_KEY);
		list.refresh(admin.session());
		assertEquals(List.of(mia), list.getObjectRows().stream().map(e -> e.mOwnerRef).toList());
	}

	/** The administrator's session as the switch from the HUB leaves it, with the report list of the Go to menu */
	private static LUITestSession adminSession() throws Exception {
		LUITestSession admin = new LUITestSession();
		User user = LUIMain.getUserCache().getUser(-2);
		admin.mSessionAttrs.put(User.SESSION_KEY, user);
		PreferencesUser.getPreferences(user, admin.session());
		GroupLoginForm adminLogin = new GroupLoginForm();
		adminLogin.initAdministrator((Administrator) user);
		adminLogin.initUser(user);
		admin.mSessionAttrs.put(LoginForm.SESSION_KEY, adminLogin);
		admin.mSessionAttrs.put(AdminReportList.SESSION_KEY, new AdminReportList());
		return admin;
	}

	/** A request of the administrator's session to adminReportList_*.action */
	private static AdminReportListAction adminReportList(LUITestSession pAdmin) {
		AdminReportListAction list = new AdminReportListAction();
		list.setServletRequest(pAdmin.request());
		list.setServletResponse(pAdmin.response());
		return list;
	}

	@Test
	void reportWithoutDataSourcesTakesDatesOfItsOwn() throws Exception {
		LUITestSession s = new LUITestSession();
		LUITestSession.addUser("Uma");
		s.logIn("Uma");
		Report report = newReport(s, "Empty");
		// the dates start empty where no data source gives the report's events
		assertEquals("customPeriodSettingsInputControls", periodAction(s).prepareCustomPeriodSettingsDialog());
		UserReportResultPeriodSettingsAction apply = periodAction(s);
		UserReportResultPeriodSettingsViewData dates = apply.getModel();
		assertEquals("", dates.getPeriodFrom_String());
		dates.setPeriodFrom_String(dates.getDateFormat().format(new java.util.Date(1767225600000L)));
		dates.setPeriodTo_String(dates.getDateFormat().format(new java.util.Date(1769904000000L)));
		apply.applyCustomPeriod();
		assertEquals(UserReportPeriodSettings.UserReportPresetType.FIXED_FROM_TO, report.getPeriodSettings().getPresetType());
		assertEquals(1767225600000L, report.getPeriodSettings().getReportResultPeriod().mZonedFrom.toInstant().toEpochMilli());
	}

	@Test
	void periodOfTheReportAfterAnotherPage() throws Exception {
		LUITestSession s = new LUITestSession();
		LUITestSession.addUser("Vera");
		s.logIn("Vera");
		Report report = newReport(s, "Later");
		// a page in between (the suppression list) leaves its own application area; the start page's Explorer link
		// brings back the report's, whose pane then opens the period page
		ApplicationArea.set(s.session(), ApplicationArea.SUPPRESSION_LIST);
		JspFactory.setDefaultFactory(new JspFactoryImpl());
		String home = NetUtil.getResultFromJSP("/JSP/index.jsp", null, s.request(), LUIMain.getContext(), null);
		Matcher explorer = Pattern.compile("href=\"/lui/explorerNavigation_(\\w+)\\.action\">Explorer<").matcher(home);
		assertTrue(explorer.find(), home);
		ExplorerNavigationAction back = new ExplorerNavigationAction();
		back.setServletRequest(s.request());
		back.setServletResponse(s.response());
		assertEquals("success", ExplorerNavigationAction.class.getMethod(explorer.group(1)).invoke(back));
		assertEquals("redirectToInput", periodAction(s).prepareInput());
		assertEquals(report, Report.getReportForCurrentArea(s.session()));
	}

	/** The period action of a request of the session */
	private static UserReportResultPeriodSettingsAction periodAction(LUITestSession pSession) {
		UserReportResultPeriodSettingsAction action = new UserReportResultPeriodSettingsAction();
		action.setServletRequest(pSession.request());
		action.setServletResponse(pSession.response());
		action.getModel();
		return action;
	}

	/** A report made on the My reports pane, selected in the explorer */
	private static Report newReport(LUITestSession pSession, String pName) throws Exception {
		tree(pSession, ExplorerTreeViewAction.ACTION_PREPARE_FOR_CREATE_EMPTY_REPORT);
		pSession.mBody.reset();
		tree(pSession, ExplorerTreeViewAction.ACTION_CREATE_EMPTY_REPORT, ExplorerTreeViewAction.PARAM_NAME, pName);
		Matcher node = Pattern.compile("name=\"" + ExplorerTreeViewAction.SELECTED_NODE_SEQ_NO + "\">([^<]+)<").matcher(pSession.mBody.toString());
		assertTrue(node.find(), pSession.mBody.toString());
		pSession.mParams.clear();
		pSession.mParams.put(ExplorerNavigationAction.NODE_SEQ_NO_PARAM, node.group(1));
		ExplorerNavigationAction select = new ExplorerNavigationAction();
		select.setServletRequest(pSession.request());
		select.setServletResponse(pSession.response());
		select.selectNode();
		return (Report) pSession.mSessionAttrs.get(Report.SESSION_KEY_REPORT);
	}

	/** Adds an account of the group pGroup, else of a new group named after it ("kaicrew" for Kai), with the password PASSWORD; returns the new group's ID, else the seq no */
	private static String addGroupUser(String pName, String pGroup) throws Exception {
		UserDataForm form = new UserDataForm();
		form.setmUserName(pName);
		form.setmNotificationAddresses(pName.toLowerCase() + "@example.org");
		if (pGroup == null) {
			form.setmCreateNewGroup(true);
			form.setmGroupName(pName.toLowerCase() + "crew");
		} else {
			form.setmGroup(pGroup);
		}
		try (Gatekeeper gk = RegistryHub.GATEKEEPER.enter()) {
			UserList users = RegistryHub.getUserList();
			com.mitevik.hub.adminui.User user = users.addUserWithoutPassword(form, users.getAdministrator(UserList.ADMIN_SEQ_NO));
			user.setPasswordDigest(PasswordUtil.digestPassword(LUITestSession.PASSWORD), null);
			return pGroup == null ? user.getmGroup() : String.valueOf(user.getmSeqNo());
		}
	}

	private static void tree(LUITestSession pSession, String pAction, String... pParams) throws Exception {
		pSession.mParams.clear();
		pSession.mParams.put("action", pAction);
		for (int i = 0; i < pParams.length; i += 2)
			pSession.mParams.put(pParams[i], pParams[i + 1]);
		pSession.mServletPath = "/explorerTreeView.do";
		new ExplorerTreeViewAction().perform(LUITestSession.mapping("explorer", "error"), null, pSession.request(), pSession.response());
	}
}
