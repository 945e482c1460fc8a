<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.form.GroupLoginForm" %><%@
	page import="java.sql.Connection,java.text.NumberFormat,com.mitevik.lib.struts.*,com.mitevik.lui.LUIMain,com.mitevik.lui.menu.*,com.mitevik.lui.model.*,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.it019.CacheScope,com.mitevik.lui.model.v06.JobListType,com.mitevik.lui.action.DashboardAction,com.mitevik.lui.form.CacheScopeFilterForm,org.apache.struts.util.ResponseUtils" %><%!
	// the menus are written as menus.jspf writes them (shared with the explorer)
	// A dashboard figure; -1 (an error, already logged) shows as "?"
	private static String figure(long pValue, NumberFormat pFormat) {
		return pValue == -1 ? "?" : pFormat.format(pValue);
	}
%><%
	// Start page of LUI after the login (forward "home", ApplicationPage.DASHBOARD)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	// the form that LoginAction binds to the session once the login has passed (as LUIServletBase checks)
	GroupLoginForm login = (GroupLoginForm) session.getAttribute("com.mitevik.lib.LoginForm$sessionKey");
	if (login == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("home.title") %></title></head>
<body>
<h1><%= res.getString("home.title") %></h1>
<%-- the errors of an action that forwards home (e.g. a right that the user lacks) --%>
<%@ include file="targetGroups/errors.jspf" %>
<p><%= MessageFormat.format(res.getString("home.loggedInAs"), login != null ? login.getmUsername() : "") %></p>
<p><a href="<%= request.getContextPath() %>/logout.do"><%= res.getString("home.logout") %></a></p>
<%-- the menus, the explorer, the dashboard figures --%>
<%@ include file="/JSP/explorer/menus.jspf" %>
<%
	ResourceBundle luiRes = LUIMain.getBundle(session);
	// MenuAction finds the menus in the session (LoginAction makes them anew only at an account switch)
	MainMenu mainMenu = (MainMenu) session.getAttribute(MainMenu.SESSION_KEY);
	if (mainMenu == null) {
		mainMenu = new MainMenu(session);
		session.setAttribute(MainMenu.SESSION_KEY, mainMenu);
	}
	SecondaryMenu secondaryMenu = (SecondaryMenu) session.getAttribute(SecondaryMenu.SESSION_KEY);
	if (secondaryMenu == null) {
		secondaryMenu = new SecondaryMenu(session);
		session.setAttribute(SecondaryMenu.SESSION_KEY, secondaryMenu);
	}
	mainMenu.prepareForDisplay(pageContext);
	secondaryMenu.prepareForDisplay(pageContext);
	writeMenu(mainMenu, luiRes, pageContext, out);
	writeMenu(secondaryMenu, luiRes, pageContext, out);
	if (session.getAttribute(ExplorerTreeUtil.EXPLORER_TREE_VIEW_SESSION_KEY) != null) { %>
<%-- the explorer comes back to its selected node as that node's view prepares it (its object and application area,
	which the pages in between may have changed) --%>
<p><a href="<%= request.getContextPath() %>/explorerNavigation_prepareSelectedNodeForView.action"><%= getText(luiRes, "home.explorer") %></a></p>
<%	}
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user != null) {
		// the owner chosen in the admins' scope filter, as DashboardStatisticsValueAjaxAction takes it
		CacheScope scope = null;
		if (user.isAdmin()) {
			CacheScopeFilterForm scopeForm = CacheScopeFilterForm.get(session);
			scope = scopeForm.getSelectedOwner(scopeForm.getmCoarseGrainedOwnerKey());
		}
		NumberFormat numberFormat = LUIMain.getNumberFormatter(session);
		try (Connection c = LUIMain.getMainDBConnection()) { %>
<h2><%= getText(luiRes, "home.statistics") %></h2>
<table>
<tr><td><%= getText(luiRes, "home.newJobs") %></td><td><%= figure(DashboardAction.getStandardJobCount(user, scope, JobListType.NEW, c), numberFormat) %></td></tr>
<tr><td><%= getText(luiRes, "home.unhandledJobs") %></td><td><%= figure(DashboardAction.getStandardJobCount(user, scope, JobListType.UNHANDLED, c), numberFormat) %></td></tr>
<tr><td><%= getText(luiRes, "home.handledJobs") %></td><td><%= figure(DashboardAction.getStandardJobCount(user, scope, JobListType.HANDLED, c), numberFormat) %></td></tr>
<tr><td><%= getText(luiRes, "home.recipients") %></td><td><%= figure(DashboardAction.getRecipientsCount(user, scope, c), numberFormat) %></td></tr>
<tr><td><%= getText(luiRes, "home.listPostings") %></td><td><%= figure(DashboardAction.getListPostingsCount(user, scope, c), numberFormat) %></td></tr>
<tr><td><%= getText(luiRes, "home.events") %></td><td><%= figure(DashboardAction.getEventsCount(user, scope, c), numberFormat) %></td></tr>
<tr><td><%= getText(luiRes, "home.reports") %></td><td><%= figure(DashboardAction.getReportsCount(user, scope, c), numberFormat) %></td></tr>
<tr><td><%= getText(luiRes, "home.datasets") %></td><td><%= figure(DashboardAction.getMultiListContainerCount(user, scope), numberFormat) %></td></tr>
<tr><td><%= getText(luiRes, "home.hostedLists") %></td><td><%= figure(DashboardAction.getHostedListCount(user, scope), numberFormat) %></td></tr>
<tr><td><%= getText(luiRes, "home.members") %></td><td><%= figure(DashboardAction.getMemberCount(user, scope, c), numberFormat) %></td></tr>
</table>
<%		}
	} %>
<%-- Links to further screens, one block each --%>
<%-- preferences, downloads and diagnostics; this page is the return page of the preferences --%>
<% com.mitevik.lui.model.ApplicationPageHistory.maintain(pageContext); %>
<p><a href="<%= request.getContextPath() %>/JSP/userSettings/preferences/userInterface.jsp"><%= res.getString("home.preferences") %></a></p>
<%-- new jobs (mail job, A/B split job) and the user's new jobs, each opened in its workflow or journal --%>
<%@ page import="com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.JobCache,com.mitevik.lui.model.JobListOrderBy,com.mitevik.lui.model.it019.JobFilterType,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.it019.ZCacheScopeFilterSettings" %>
<% { User luidUser = (User) session.getAttribute(User.SESSION_KEY); if (luidUser != null) {
	ResourceBundle luidRes = LUIMain.getBundle(session);
	String luidCtx = request.getContextPath(); %>
<% if (!luidUser.isAdmin()) { /* an administrator creates no jobs */ %>
<p><a href="<%= luidCtx %>/createMailJob_prepareForNewJobWithDefaultRecipients.action"><%= luidRes.getString("home.newMailJob") %></a> |
	<a href="<%= luidCtx %>/createABSplitJob_prepareForNewJobWithDefaultRecipients.action"><%= luidRes.getString("home.newABSplitJob") %></a></p>
<% } %>
<h2><%= luidRes.getString("home.jobs") %></h2>
<ul>
<% Iterator<String> luidJobs = JobCache.getNewJobs(JobListOrderBy.ID_DESCENDING, new ZCacheScopeFilterSettings(luidUser.getmRef().intValue(), JobFilterType.USER_HAS_ANY_RIGHT));
	if (!luidJobs.hasNext()) { %>	<li><%= luidRes.getString("home.noJobs") %></li>
<% }
	while (luidJobs.hasNext()) { MailJob luidJob = LUIMain.getJobCache().getJob(luidJobs.next()); if (luidJob == null) continue;
		String luidID = Util.encodeURLString(luidJob.getmID()); %>
	<li><%= Util.encodeHTMLString(luidJob.getmID()) %> <%= Util.encodeHTMLString(luidJob.getmTitle()) %>
		<a href="<%= luidCtx %>/jobList_selectMailJobAndRedirectToWorkflow.action?selectedJobID=<%= luidID %>"><%= luidRes.getString("home.open") %></a>
		<a href="<%= luidCtx %>/jobJournal_navigate.action?selectedJobID=<%= luidID %>"><%= luidRes.getString("home.journal") %></a></li>
<% } %>
</ul>
<% } } %>
<%-- datasets, their recipient lists and subscribers. A dataset or list is selected in the explorer
	tree as explorerNavigation_selectNode does it (luieNode: tree node seq no), then its pages are offered. A new dataset
	is created with the datasets anchor selected (luieNewDataset), as the explorer's create menu does; administrators
	have no explorer tree --%><%
	if (session.getAttribute(com.mitevik.lui.model.ExplorerTreeUtil.EXPLORER_TREE_VIEW_SESSION_KEY) != null) {
		String pl = "hosted/home.";
		java.util.ResourceBundle luieRes = com.mitevik.lui.LUIMain.getBundle(session);
		com.mitevik.lui.model.ExplorerTreeViewState tvs = com.mitevik.lui.model.ExplorerTreeUtil.getTreeViewFromSession(session);
		com.mitevik.lui.model.ExplorerTree tree = (com.mitevik.lui.model.ExplorerTree) tvs.getmTree();
		String cp = request.getContextPath();
		String selNode = request.getParameter("luieNewDataset") != null
			? tree.getTreeAnchorSeqNoByType(com.mitevik.lui.model.ExplorerTreeAnchorType.DATASETS) : request.getParameter("luieNode");
		if (selNode != null) {
			tvs.selectNode(selNode);
			tvs.openNode(selNode);
			com.mitevik.lib.gui.TreeViewNodeContent node = tree.getNodeContent(selNode);
			if (node instanceof com.mitevik.lui.model.ExplorerTree.ExplorerTreeViewNodeContent) {
				((com.mitevik.lui.model.ExplorerTree.ExplorerTreeViewNodeContent) node).prepareNodeForView(session);
			}
			if (request.getParameter("luieNewDataset") != null) {
				response.sendRedirect(cp + "/hostedList/selectContainer.do?newListContainerType=NEW_STANDARD");
				return;
			}
		}
		com.mitevik.lui.model.it019.User luieUser = (com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY);
		com.mitevik.lui.hosted.model.it030.ListContainer selC = (com.mitevik.lui.hosted.model.it030.ListContainer) session.getAttribute(com.mitevik.lui.hosted.model.it030.ListContainer.SESSION_KEY);
		com.mitevik.lui.hosted.model.it030.HostedListBase selL = (com.mitevik.lui.hosted.model.it030.HostedListBase) session.getAttribute(com.mitevik.lui.hosted.model.it030.HostedListBase.SESSION_KEY);
%>
<h2><%= luieRes.getString(pl + "datasets") %></h2>
<ul>
<% for (java.util.Iterator<String> it = com.mitevik.lui.LUIMain.getListContainerCache().getEntrySeqNosOrdered(luieUser); it.hasNext(); ) {
	com.mitevik.lui.hosted.model.it030.ListContainer c = com.mitevik.lui.LUIMain.getListContainerCache().getEntry(luieUser, it.next());
	if (c == null) continue;
	// (sweepb) the dataset's node in the explorer is its anchor, as the explorer lists it (the root of the dataset's own
	// tree, ListContainerWarehouseTreeNodeContent, stands behind the anchor and refuses to be selected)
	String cn = tree.getNodeSeqNoByContent(new com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent(c)); %>
	<li><% if (cn != null) { %><a href="<%= cp %>/JSP/index.jsp?luieNode=<%= cn %>"><% } %><%= com.mitevik.lib.util.Util.encodeHTMLString(c.getmName()) %><% if (cn != null) { %></a><% } %><%= selC != null && selL == null && selC.getmSeqNo().equals(c.getmSeqNo()) ? " *" : "" %>
		<ul>
<% for (java.util.Iterator<com.mitevik.lui.hosted.model.it030.HostedListBase> li = c.getHostedLists(); li.hasNext(); ) { com.mitevik.lui.hosted.model.it030.HostedListBase l = li.next();
	String ln = tree.getNodeSeqNoByContent(new com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent(l)); %>
			<li><% if (ln != null) { %><a href="<%= cp %>/JSP/index.jsp?luieNode=<%= ln %>"><% } %><%= com.mitevik.lib.util.Util.encodeHTMLString(l.getDisplayName()) %><% if (ln != null) { %></a><% } %><%= selL != null && selL.getmSeqNo().equals(l.getmSeqNo()) && selC.getmSeqNo().equals(c.getmSeqNo()) ? " *" : "" %></li>
<% } %>
		</ul></li>
<% } %>
</ul>
<p><a href="<%= cp %>/JSP/index.jsp?luieNewDataset=true"><%= luieRes.getString(pl + "newDataset") %></a></p>
<% if (selC != null) { %>
<p><%= java.text.MessageFormat.format(luieRes.getString(pl + "selectedDataset"), com.mitevik.lib.util.Util.encodeHTMLString(selC.getmName())) %>:
	<a href="<%= cp %>/hostedList/selectContainer.do?edit=true"><%= luieRes.getString(pl + "editDataset") %></a> |
	<a href="<%= cp %>/hostedList/selectContainer.do?newListContainerType=EXISTING"><%= luieRes.getString(pl + "newList") %></a><% if (selL == null) { %> |
	<%-- the dataset's members, where their list subscriptions are --%><a href="<%= cp %>/subscribersList_showList.action"><%= luieRes.getString(pl + "members") %></a><% } %></p>
<% } %>
<% if (selL != null) { %>
<p><%= java.text.MessageFormat.format(luieRes.getString(pl + "selectedList"), com.mitevik.lib.util.Util.encodeHTMLString(selL.getDisplayName())) %>:
	<a href="<%= cp %>/JSP/hosted/<%= selL.getListContainer().isOneStepAdminAddSupported() ? "addSubscriberToListOneStep.jsp" : "addSubscriberInputEMail.jsp" %>"><%= luieRes.getString(pl + "addSubscriber") %></a> |
	<a href="<%= cp %>/subscribersList_showList.action"><%= luieRes.getString(pl + "subscribers") %></a></p>
<% } %>
<% } %>
<p><a href="<%= request.getContextPath() %>/targetGroups/select.do?createNewTargetGroup=true"><%= res.getString("home.newTargetGroup") %></a></p>
<p><a href="<%= request.getContextPath() %>/dropIns/selectDropIn.do"><%= res.getString("home.newDropIn") %></a></p>
<%-- the public website of the selected dataset and list, as their website menus (PublicWebsiteMenu) offer it;
	the edit menus that hold these menus are not reached from this page --%><%
	{
		com.mitevik.lui.hosted.model.it030.ListContainer luilC = (com.mitevik.lui.hosted.model.it030.ListContainer) session.getAttribute(com.mitevik.lui.hosted.model.it030.ListContainer.SESSION_KEY);
		com.mitevik.lui.hosted.model.it030.HostedListBase luilL = (com.mitevik.lui.hosted.model.it030.HostedListBase) session.getAttribute(com.mitevik.lui.hosted.model.it030.HostedListBase.SESSION_KEY);
		if (luilC != null) {
			java.util.ResourceBundle luilRes = com.mitevik.lui.LUIMain.getBundle(session);
			String luilCtx = request.getContextPath();
			boolean luilForList = luilL != null && luilC.getMembershipAreaMode() != com.mitevik.lui.hosted.model.it030.MembershipAreaMode.SINGLE; %>
<p><a href="<%= luilCtx %>/hosted/publicWebsiteSettings_prepare.action?forList=false"><%= luilRes.getString("menu.listContainer.publicListGroupWebsiteSettings") %></a> |
<% if (luilForList) { %>	<a href="<%= luilCtx %>/hosted/publicWebsiteSettings_prepare.action?forList=true"><%= luilRes.getString("menu.listContainer.publicListWebsiteSettings") %></a> |
<% } %>
	<a href="<%= luilCtx %>/hosted/customization/listContainerSubscriberPageTemplate_showOverview.action"><%= luilRes.getString("menu.customization.customizeLayout") %></a><% if (luilC.ismOpenForSubscribers()) { %> |
	<a href="<%= org.apache.struts.util.ResponseUtils.filter(com.mitevik.lui.model.sysdropin.SysDropInSubscriberWebsiteURL.getURL(luilC)) %>"><%= luilRes.getString("menu.listContainer.publicWebsite") %></a><% } %></p>
<%		}
	} %>
<%-- the public website menus' item "Subscriber access pages" (PublicWebsiteMenu.addPageURLsMenuItem) of the selected dataset --%><%
	if (session.getAttribute(com.mitevik.lui.hosted.model.it030.ListContainer.SESSION_KEY) != null) { %>
<p><a href="<%= request.getContextPath() %><%= org.apache.struts.util.ResponseUtils.filter(com.mitevik.lui.hosted.subs.action.ListContainerBaseAction.addContainerToURL("/JSP/hosted/quickAccess.jsp", (com.mitevik.lui.hosted.model.it030.ListContainer) session.getAttribute(com.mitevik.lui.hosted.model.it030.ListContainer.SESSION_KEY), request).toString()) %>" target="_blank"><%= com.mitevik.lui.LUIMain.getBundle(session).getString("menu.listContainer.subscriberAccessPages") %></a></p>
<%	} %>
<%-- a new sender profile (the create menu's SelectProfileAction) --%>
<p><a href="<%= request.getContextPath() %>/selectProfile.do"><%= res.getString("senderProfiles/home.newProfile") %></a></p>
<%-- import subscribers of the list selected above (members of the dataset where no list is selected) from a file --%><%
	if (session.getAttribute(com.mitevik.lui.hosted.model.it030.ListContainer.SESSION_KEY) != null) {
		boolean luijList = session.getAttribute(com.mitevik.lui.hosted.model.it030.HostedListBase.SESSION_KEY) != null;
		java.util.ResourceBundle luijRes = com.mitevik.lui.LUIMain.getBundle(session); %>
<p><a href="<%= request.getContextPath() %>/hostedList/prepareForUpload.do?importType=<%= luijList ? "IMPORT_SUBSCRIBERS_NOW" : "IMPORT_MEMBERS_NOW" %>"><%= luijRes.getString(luijList ? "home.importSubscribers" : "home.importMembers") %></a> |
	<a href="<%= request.getContextPath() %>/JSP/hosted/upload/importers.jsp"><%= luijRes.getString("home.importers") %></a></p>
<%	} %>
<%-- the team collaboration of the open job (the job menu of the explorer is not on these pages) --%>
<% { com.mitevik.lui.model.it019.MailJob luikJob = (com.mitevik.lui.model.it019.MailJob) session.getAttribute(com.mitevik.lui.model.it019.MailJob.SESSION_KEY);
	if (luikJob != null) { %>
<p><a href="<%= request.getContextPath() %>/selectDetail.do?detail=collaboration"><%= java.text.MessageFormat.format(com.mitevik.lui.LUIMain.getBundle(session).getString("home.teamCollaboration"), com.mitevik.lib.util.Util.encodeHTMLString(luikJob.getmID())) %></a></p>
<% } } %>
<%-- the mails the user may still send today (the mailing list server's daily quota, as the dashboard's
	quota figure of DashboardStatisticsValueAjaxAction), and the bounces of the open job once it is delivered --%>
<% { com.mitevik.lui.model.it019.User sendUser = (com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY);
	com.mitevik.lui.model.it019.MailJob sendJob = (com.mitevik.lui.model.it019.MailJob) session.getAttribute(com.mitevik.lui.model.it019.MailJob.SESSION_KEY);
	java.util.ResourceBundle sendRes = com.mitevik.lui.LUIMain.getBundle(session);
	com.mitevik.lui.model.LoginStatusProcessor.ZStandardServerStatus sendStatus = sendUser == null || sendUser.isAdmin() ? null : sendUser.getStandardServerStatus();
	if (sendStatus != null && sendStatus.mRunMode.mOKForDelivery && !sendStatus.mUnlimitedQuota) {
		long sendQuota;
		try {
			sendQuota = Math.min(com.mitevik.lui.action.DashboardAction.getQuota(sendUser), com.mitevik.lui.model.sender.MailJobSender.getMailDeliveryLimit(sendUser));
		} catch (com.mitevik.lib.io.ZXObjectStoreException e) {
			throw new ServletException(e);
		}
		if (sendQuota < Long.MAX_VALUE) { %>
<p><%= java.text.MessageFormat.format(sendRes.getString("home.quota"), sendQuota == -1 ? "?" : com.mitevik.lui.LUIMain.getNumberFormatter(session).format(sendQuota)) %></p>
<%		}
	}
	if (sendJob != null && sendJob.getmState().mMatchingJobList == com.mitevik.lui.model.v06.JobListType.HANDLED) { %>
<p><a href="<%= request.getContextPath() %>/updateBounceInfo.do?job=<%= com.mitevik.lib.util.Util.encodeURLString(sendJob.getmID()) %>&amp;forward=jobBounces"><%= java.text.MessageFormat.format(sendRes.getString("home.bounces"), com.mitevik.lib.util.Util.encodeHTMLString(sendJob.getmID())) %></a></p>
<% } } %>
<%-- the selected hosted list, taken over from a classic list of the mailing list server, back to its classic
	form (the item that the list edit menu shows for it in place of delete); the choice of classic lists to convert --%><%
	{ com.mitevik.lui.hosted.model.it030.HostedListBase listsList = (com.mitevik.lui.hosted.model.it030.HostedListBase) session.getAttribute(com.mitevik.lui.hosted.model.it030.HostedListBase.SESSION_KEY);
	com.mitevik.lui.model.it019.User listsUser = (com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY);
	if (listsList instanceof com.mitevik.lui.hosted.model.it030.HostedListservList && listsUser != null && com.mitevik.lui.hosted.model.HostedUtil.isDatasetAdmin(listsUser)
		&& ((com.mitevik.lui.hosted.model.it030.HostedListservList) listsList).isRevertToOriginalImportedClassicListservListPossible()) { %>
<p><a href="<%= request.getContextPath() %>/listConversion_prepareForUndo.action?seqNoOfListForUndo=<%= com.mitevik.lib.util.Util.encodeURLString(listsList.getmSeqNo()) %>"><%= com.mitevik.lui.LUIMain.getBundle(session).getString("menu.hostedList.restoreClassicLISTSERVList") %></a></p>
<% }
	// the note on the classic lists that the user may convert (shown as the hidden options page's preference says)
	if (listsUser != null && !listsUser.isAdmin() && !listsUser.isClassicListservListConversionHidden(session)) { %>
<p><a href="<%= request.getContextPath() %>/selectListservListsForConversion_showInput.action"><%= com.mitevik.lui.LUIMain.getBundle(session).getString("hosted/listservList/selectListsForConversion.link.home") %></a></p>
<% } } %>
<%-- the demographics of the dataset or list selected above (the pane of a dataset or list shows them as a tab) --%>
<% if (session.getAttribute(com.mitevik.lui.hosted.model.it030.ListContainer.SESSION_KEY) != null) { %>
<p><a href="<%= request.getContextPath() %>/reports/singleFieldDemographicsReport_dispatchToInput.action"><%= com.mitevik.lui.LUIMain.getBundle(session).getString("home.demographics") %></a></p>
<% } %>
<%-- the items of the dataset and list edit menus (DatasetEditMenu, HostedListEditMenu) for the
	dataset or list selected above: add a member, team collaboration, delete the dataset; edit the list; and the create menu's
	new selection list (the edit menus are not reached from this page) --%><%
	if (session.getAttribute(com.mitevik.lui.model.ExplorerTreeUtil.EXPLORER_TREE_VIEW_SESSION_KEY) != null) {
		java.util.ResourceBundle luidataRes = com.mitevik.lui.LUIMain.getBundle(session);
		com.mitevik.lui.model.it019.User luidataUser = (com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY);
		com.mitevik.lui.hosted.model.it030.ListContainer luidataC = (com.mitevik.lui.hosted.model.it030.ListContainer) session.getAttribute(com.mitevik.lui.hosted.model.it030.ListContainer.SESSION_KEY);
		com.mitevik.lui.hosted.model.it030.HostedListBase luidataL = (com.mitevik.lui.hosted.model.it030.HostedListBase) session.getAttribute(com.mitevik.lui.hosted.model.it030.HostedListBase.SESSION_KEY);
		com.mitevik.lui.model.ExplorerTreeViewState luidataTree = com.mitevik.lui.model.ExplorerTreeUtil.getTreeViewFromSession(session);
		boolean luidataAdmin = com.mitevik.lui.hosted.model.HostedUtil.isDatasetAdmin(luidataUser);
		String luidataCtx = request.getContextPath();
		if (luidataC != null && luidataL == null) { %>
<p><% if (luidataC.hasRight(luidataUser, com.mitevik.lui.hosted.model.it019.ListContainerCollaboration.Right.ADD_REMOVE) && luidataC.isCompletelyDefined()) { %><a href="<%= luidataCtx %>/JSP/hosted/addMemberToContainer.jsp"><%= luidataRes.getString("menu.listContainer.addMember") %></a> | <% } %>
<% if (luidataAdmin && luidataUser.isGroupScope()) { %>	<a href="<%= luidataCtx %>/hostedList/selectContainer.do?collaboration=true"><%= luidataRes.getString("menu.listContainer.teamCollaboration") %></a> | <% } %>
<% if (luidataAdmin) { %>	<a href="<%= luidataCtx %>/hostedList/deleteContainer.do" onclick="return confirm('<%= com.mitevik.lib.util.Util.encodeStringForJavaScript(luidataRes.getString("menu.listContainer.query.deleteHasNoLists")) %>')"><%= luidataRes.getString("menu.listContainer.deleteContainer") %></a><% } %></p>
<%		} else if (luidataL != null && luidataAdmin) {
			String luidataNode = luidataTree.getmTree().getNodeSeqNoByContent(new com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent(luidataL));
			if (luidataNode != null) { %>
<p><% if (!luidataL.ismDefineColumnsByImport()) { %><a href="<%= luidataCtx %>/explorerTreeView.do?action=prepare&amp;mode=edit&amp;node=<%= luidataNode %>"><%= luidataRes.getString("menu.hostedList.edit") %></a> | <% } else { %>
<%-- a new list that waits for its fields from a file (FinishListCreationAction): its fields from a file, finished without, or left --%>
	<a href="<%= luidataCtx %>/finishListCreation_prepareForFileImport.action"><%= luidataRes.getString("hosted/finishList.fileImport") %></a> |
	<a href="<%= luidataCtx %>/finishListCreation_finishListEmpty.action"><%= luidataRes.getString("hosted/finishList.empty") %></a> |
	<a href="<%= luidataCtx %>/finishListCreation_cancel.action"><%= luidataRes.getString("hosted/finishList.cancel") %></a> | <% } %>
<%-- the list edit menu's delete (HostedListEditMenu; a list that can be restored offers its restore above instead) --%>
<% if (!(luidataL instanceof com.mitevik.lui.hosted.model.it030.HostedListservList && ((com.mitevik.lui.hosted.model.it030.HostedListservList) luidataL).isRevertToOriginalImportedClassicListservListPossible())) { %>	<a href="<%= luidataCtx %><%= luidataL.getListContainer().getMembershipAreaMode() == com.mitevik.lui.hosted.model.it030.MembershipAreaMode.SINGLE ? "/hostedList/deleteContainer.do" : "/explorerTreeView.do?action=delete&amp;node=" + luidataNode %>" onclick="return confirm('<%= com.mitevik.lib.util.Util.encodeStringForJavaScript(luidataRes.getString("menu.hostedList.query.delete")) %>')"><%= luidataRes.getString("menu.hostedList.delete") %></a><% } %></p>
<%			}
		}
		if (com.mitevik.lui.hosted.model.HostedUtil.isLookupTableAdmin(luidataUser)) { %>
<p><a href="<%= luidataCtx %>/hosted/selectionList.do?newList=true"><%= luidataRes.getString("menu.create.lookupTable") %></a></p>
<%		}
	} %>
</body>
</html>
