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
<% { User sessionUser = (User) session.getAttribute(User.SESSION_KEY); if (sessionUser != null) {
	String ctx = request.getContextPath(); %>
<% if (!sessionUser.isAdmin()) { /* an administrator creates no jobs */ %>
<p><a href="<%= ctx %>/createMailJob_prepareForNewJobWithDefaultRecipients.action"><%= luiRes.getString("home.newMailJob") %></a> |
	<a href="<%= ctx %>/createABSplitJob_prepareForNewJobWithDefaultRecipients.action"><%= luiRes.getString("home.newABSplitJob") %></a></p>
<% } %>
<h2><%= luiRes.getString("home.jobs") %></h2>
<ul>
<% Iterator<String> newJobs = JobCache.getNewJobs(JobListOrderBy.ID_DESCENDING, new ZCacheScopeFilterSettings(sessionUser.getmRef().intValue(), JobFilterType.USER_HAS_ANY_RIGHT));
	if (!newJobs.hasNext()) { %>	<li><%= luiRes.getString("home.noJobs") %></li>
<% }
	while (newJobs.hasNext()) { MailJob job = LUIMain.getJobCache().getJob(newJobs.next()); if (job == null) continue;
		String jobId = Util.encodeURLString(job.getmID()); %>
	<li><%= Util.encodeHTMLString(job.getmID()) %> <%= Util.encodeHTMLString(job.getmTitle()) %>
		<a href="<%= ctx %>/jobList_selectMailJobAndRedirectToWorkflow.action?selectedJobID=<%= jobId %>"><%= luiRes.getString("home.open") %></a>
		<a href="<%= ctx %>/jobJournal_navigate.action?selectedJobID=<%= jobId %>"><%= luiRes.getString("home.journal") %></a></li>
<% } %>
</ul>
<% } } %>
<%-- datasets, their recipient lists and subscribers. A dataset or list is selected in the explorer
	tree as explorerNavigation_selectNode does it (treeNode: tree node seq no), then its pages are offered. A new dataset
	is created with the datasets anchor selected (newDataset), as the explorer's create menu does; administrators
	have no explorer tree --%><%
	if (session.getAttribute(com.mitevik.lui.model.ExplorerTreeUtil.EXPLORER_TREE_VIEW_SESSION_KEY) != null) {
		String pl = "hosted/home.";
		com.mitevik.lui.model.ExplorerTreeViewState tvs = com.mitevik.lui.model.ExplorerTreeUtil.getTreeViewFromSession(session);
		com.mitevik.lui.model.ExplorerTree tree = (com.mitevik.lui.model.ExplorerTree) tvs.getmTree();
		String cp = request.getContextPath();
		String selNode = request.getParameter("newDataset") != null
			? tree.getTreeAnchorSeqNoByType(com.mitevik.lui.model.ExplorerTreeAnchorType.DATASETS) : request.getParameter("treeNode");
		if (selNode != null) {
			tvs.selectNode(selNode);
			tvs.openNode(selNode);
			com.mitevik.lib.gui.TreeViewNodeContent node = tree.getNodeContent(selNode);
			if (node instanceof com.mitevik.lui.model.ExplorerTree.ExplorerTreeViewNodeContent) {
				((com.mitevik.lui.model.ExplorerTree.ExplorerTreeViewNodeContent) node).prepareNodeForView(session);
			}
			if (request.getParameter("newDataset") != null) {
				response.sendRedirect(cp + "/hostedList/selectContainer.do?newListContainerType=NEW_STANDARD");
				return;
			}
		}
		com.mitevik.lui.model.it019.User sessionUser = (com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY);
		com.mitevik.lui.hosted.model.it030.ListContainer selC = (com.mitevik.lui.hosted.model.it030.ListContainer) session.getAttribute(com.mitevik.lui.hosted.model.it030.ListContainer.SESSION_KEY);
		com.mitevik.lui.hosted.model.it030.HostedListBase selL = (com.mitevik.lui.hosted.model.it030.HostedListBase) session.getAttribute(com.mitevik.lui.hosted.model.it030.HostedListBase.SESSION_KEY);
%>
<h2><%= luiRes.getString(pl + "datasets") %></h2>
<ul>
<% for (java.util.Iterator<String> it = com.mitevik.lui.LUIMain.getListContainerCache().getEntrySeqNosOrdered(sessionUser); it.hasNext(); ) {
	com.mitevik.lui.hosted.model.it030.ListContainer c = com.mitevik.lui.LUIMain.getListContainerCache().getEntry(sessionUser, it.next());
	if (c == null) continue;
	// the dataset's node in the explorer is its anchor, as the explorer lists it (the root of the dataset's own
	// tree, ListContainerWarehouseTreeNodeContent, stands behind the anchor and refuses to be selected)
	String cn = tree.getNodeSeqNoByContent(new com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent(c)); %>
	<li><% if (cn != null) { %><a href="<%= cp %>/JSP/index.jsp?treeNode=<%= cn %>"><% } %><%= com.mitevik.lib.util.Util.encodeHTMLString(c.getmName()) %><% if (cn != null) { %></a><% } %><%= selC != null && selL == null && selC.getmSeqNo().equals(c.getmSeqNo()) ? " *" : "" %>
		<ul>
<% for (java.util.Iterator<com.mitevik.lui.hosted.model.it030.HostedListBase> li = c.getHostedLists(); li.hasNext(); ) { com.mitevik.lui.hosted.model.it030.HostedListBase l = li.next();
	String ln = tree.getNodeSeqNoByContent(new com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent(l)); %>
			<li><% if (ln != null) { %><a href="<%= cp %>/JSP/index.jsp?treeNode=<%= ln %>"><% } %><%= com.mitevik.lib.util.Util.encodeHTMLString(l.getDisplayName()) %><% if (ln != null) { %></a><% } %><%= selL != null && selL.getmSeqNo().equals(l.getmSeqNo()) && selC.getmSeqNo().equals(c.getmSeqNo()) ? " *" : "" %></li>
<% } %>
		</ul></li>
<% } %>
</ul>
<p><a href="<%= cp %>/JSP/index.jsp?newDataset=true"><%= luiRes.getString(pl + "newDataset") %></a></p>
<% if (selC != null) { %>
<p><%= java.text.MessageFormat.format(luiRes.getString(pl + "selectedDataset"), com.mitevik.lib.util.Util.encodeHTMLString(selC.getmName())) %>:
	<a href="<%= cp %>/hostedList/selectContainer.do?edit=true"><%= luiRes.getString(pl + "editDataset") %></a> |
	<a href="<%= cp %>/hostedList/selectContainer.do?newListContainerType=EXISTING"><%= luiRes.getString(pl + "newList") %></a><% if (selL == null) { %> |
	<%-- the dataset's members, where their list subscriptions are --%><a href="<%= cp %>/subscribersList_showList.action"><%= luiRes.getString(pl + "members") %></a><% } %></p>
<% } %>
<% if (selL != null) { %>
<p><%= java.text.MessageFormat.format(luiRes.getString(pl + "selectedList"), com.mitevik.lib.util.Util.encodeHTMLString(selL.getDisplayName())) %>:
	<a href="<%= cp %>/JSP/hosted/<%= selL.getListContainer().isOneStepAdminAddSupported() ? "addSubscriberToListOneStep.jsp" : "addSubscriberInputEMail.jsp" %>"><%= luiRes.getString(pl + "addSubscriber") %></a> |
	<a href="<%= cp %>/subscribersList_showList.action"><%= luiRes.getString(pl + "subscribers") %></a></p>
<% } %>
<% } %>
<p><a href="<%= request.getContextPath() %>/targetGroups/select.do?createNewTargetGroup=true"><%= res.getString("home.newTargetGroup") %></a></p>
<p><a href="<%= request.getContextPath() %>/dropIns/selectDropIn.do"><%= res.getString("home.newDropIn") %></a></p>
<%-- the public website of the selected dataset and list, as their website menus (PublicWebsiteMenu) offer it;
	the edit menus that hold these menus are not reached from this page --%><%
	{
		com.mitevik.lui.hosted.model.it030.ListContainer container = (com.mitevik.lui.hosted.model.it030.ListContainer) session.getAttribute(com.mitevik.lui.hosted.model.it030.ListContainer.SESSION_KEY);
		com.mitevik.lui.hosted.model.it030.HostedListBase list = (com.mitevik.lui.hosted.model.it030.HostedListBase) session.getAttribute(com.mitevik.lui.hosted.model.it030.HostedListBase.SESSION_KEY);
		if (container != null) {
			String ctx = request.getContextPath();
			boolean forList = list != null && container.getMembershipAreaMode() != com.mitevik.lui.hosted.model.it030.MembershipAreaMode.SINGLE; %>
<p><a href="<%= ctx %>/hosted/publicWebsiteSettings_prepare.action?forList=false"><%= luiRes.getString("menu.listContainer.publicListGroupWebsiteSettings") %></a> |
<% if (forList) { %>	<a href="<%= ctx %>/hosted/publicWebsiteSettings_prepare.action?forList=true"><%= luiRes.getString("menu.listContainer.publicListWebsiteSettings") %></a> |
<% } %>
	<a href="<%= ctx %>/hosted/customization/listContainerSubscriberPageTemplate_showOverview.action"><%= luiRes.getString("menu.customization.customizeLayout") %></a><% if (container.ismOpenForSubscribers()) { %> |
	<a href="<%= org.apache.struts.util.ResponseUtils.filter(com.mitevik.lui.model.sysdropin.SysDropInSubscriberWebsiteURL.getURL(container)) %>"><%= luiRes.getString("menu.listContainer.publicWebsite") %></a><% } %></p>
<%		}
	} %>
<%-- the public website menus' item "Subscriber access pages" (PublicWebsiteMenu.addPageURLsMenuItem) of the selected dataset --%><%
	if (session.getAttribute(com.mitevik.lui.hosted.model.it030.ListContainer.SESSION_KEY) != null) { %>
<p><a href="<%= request.getContextPath() %><%= org.apache.struts.util.ResponseUtils.filter(com.mitevik.lui.hosted.subs.action.ListContainerBaseAction.addContainerToURL("/JSP/hosted/quickAccess.jsp", (com.mitevik.lui.hosted.model.it030.ListContainer) session.getAttribute(com.mitevik.lui.hosted.model.it030.ListContainer.SESSION_KEY), request).toString()) %>" target="_blank"><%= luiRes.getString("menu.listContainer.subscriberAccessPages") %></a></p>
<%	} %>
<%-- a new sender profile (the create menu's SelectProfileAction) --%>
<p><a href="<%= request.getContextPath() %>/selectProfile.do"><%= res.getString("senderProfiles/home.newProfile") %></a></p>
<%-- import subscribers of the list selected above (members of the dataset where no list is selected) from a file --%><%
	if (session.getAttribute(com.mitevik.lui.hosted.model.it030.ListContainer.SESSION_KEY) != null) {
		boolean listSelected = session.getAttribute(com.mitevik.lui.hosted.model.it030.HostedListBase.SESSION_KEY) != null; %>
<p><a href="<%= request.getContextPath() %>/hostedList/prepareForUpload.do?importType=<%= listSelected ? "IMPORT_SUBSCRIBERS_NOW" : "IMPORT_MEMBERS_NOW" %>"><%= luiRes.getString(listSelected ? "home.importSubscribers" : "home.importMembers") %></a> |
	<a href="<%= request.getContextPath() %>/JSP/hosted/upload/importers.jsp"><%= luiRes.getString("home.importers") %></a></p>
<%	} %>
<%-- the team collaboration of the open job (the job menu of the explorer is not on these pages) --%>
<% { com.mitevik.lui.model.it019.MailJob job = (com.mitevik.lui.model.it019.MailJob) session.getAttribute(com.mitevik.lui.model.it019.MailJob.SESSION_KEY);
	if (job != null) { %>
<p><a href="<%= request.getContextPath() %>/selectDetail.do?detail=collaboration"><%= java.text.MessageFormat.format(luiRes.getString("home.teamCollaboration"), com.mitevik.lib.util.Util.encodeHTMLString(job.getmID())) %></a></p>
<% } } %>
<%-- the mails the user may still send today (the mailing list server's daily quota, as the dashboard's
	quota figure of DashboardStatisticsValueAjaxAction), and the bounces of the open job once it is delivered --%>
<% { com.mitevik.lui.model.it019.User sessionUser = (com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY);
	com.mitevik.lui.model.it019.MailJob job = (com.mitevik.lui.model.it019.MailJob) session.getAttribute(com.mitevik.lui.model.it019.MailJob.SESSION_KEY);
	com.mitevik.lui.model.LoginStatusProcessor.ZStandardServerStatus serverStatus = sessionUser == null || sessionUser.isAdmin() ? null : sessionUser.getStandardServerStatus();
	if (serverStatus != null && serverStatus.mRunMode.mOKForDelivery && !serverStatus.mUnlimitedQuota) {
		long quota;
		try {
			quota = Math.min(com.mitevik.lui.action.DashboardAction.getQuota(sessionUser), com.mitevik.lui.model.sender.MailJobSender.getMailDeliveryLimit(sessionUser));
		} catch (com.mitevik.lib.io.ZXObjectStoreException e) {
			throw new ServletException(e);
		}
		if (quota < Long.MAX_VALUE) { %>
<p><%= java.text.MessageFormat.format(luiRes.getString("home.quota"), quota == -1 ? "?" : com.mitevik.lui.LUIMain.getNumberFormatter(session).format(quota)) %></p>
<%		}
	}
	if (job != null && job.getmState().mMatchingJobList == com.mitevik.lui.model.v06.JobListType.HANDLED) { %>
<p><a href="<%= request.getContextPath() %>/updateBounceInfo.do?job=<%= com.mitevik.lib.util.Util.encodeURLString(job.getmID()) %>&amp;forward=jobBounces"><%= java.text.MessageFormat.format(luiRes.getString("home.bounces"), com.mitevik.lib.util.Util.encodeHTMLString(job.getmID())) %></a></p>
<% } } %>
<%-- the selected hosted list, taken over from a classic list of the mailing list server, back to its classic
	form (the item that the list edit menu shows for it in place of delete); the choice of classic lists to convert --%><%
	{ com.mitevik.lui.hosted.model.it030.HostedListBase list = (com.mitevik.lui.hosted.model.it030.HostedListBase) session.getAttribute(com.mitevik.lui.hosted.model.it030.HostedListBase.SESSION_KEY);
	com.mitevik.lui.model.it019.User sessionUser = (com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY);
	if (list instanceof com.mitevik.lui.hosted.model.it030.HostedListservList && sessionUser != null && com.mitevik.lui.hosted.model.HostedUtil.isDatasetAdmin(sessionUser)
		&& ((com.mitevik.lui.hosted.model.it030.HostedListservList) list).isRevertToOriginalImportedClassicListservListPossible()) { %>
<p><a href="<%= request.getContextPath() %>/listConversion_prepareForUndo.action?seqNoOfListForUndo=<%= com.mitevik.lib.util.Util.encodeURLString(list.getmSeqNo()) %>"><%= luiRes.getString("menu.hostedList.restoreClassicLISTSERVList") %></a></p>
<% }
	// the note on the classic lists that the user may convert (shown as the hidden options page's preference says)
	if (sessionUser != null && !sessionUser.isAdmin() && !sessionUser.isClassicListservListConversionHidden(session)) { %>
<p><a href="<%= request.getContextPath() %>/selectListservListsForConversion_showInput.action"><%= luiRes.getString("hosted/listservList/selectListsForConversion.link.home") %></a></p>
<% } } %>
<%-- the demographics of the dataset or list selected above (the pane of a dataset or list shows them as a tab) --%>
<% if (session.getAttribute(com.mitevik.lui.hosted.model.it030.ListContainer.SESSION_KEY) != null) { %>
<p><a href="<%= request.getContextPath() %>/reports/singleFieldDemographicsReport_dispatchToInput.action"><%= luiRes.getString("home.demographics") %></a></p>
<% } %>
<%-- the items of the dataset and list edit menus (DatasetEditMenu, HostedListEditMenu) for the
	dataset or list selected above: add a member, team collaboration, delete the dataset; edit the list; and the create menu's
	new selection list (the edit menus are not reached from this page) --%><%
	if (session.getAttribute(com.mitevik.lui.model.ExplorerTreeUtil.EXPLORER_TREE_VIEW_SESSION_KEY) != null) {
		com.mitevik.lui.model.it019.User sessionUser = (com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY);
		com.mitevik.lui.hosted.model.it030.ListContainer container = (com.mitevik.lui.hosted.model.it030.ListContainer) session.getAttribute(com.mitevik.lui.hosted.model.it030.ListContainer.SESSION_KEY);
		com.mitevik.lui.hosted.model.it030.HostedListBase list = (com.mitevik.lui.hosted.model.it030.HostedListBase) session.getAttribute(com.mitevik.lui.hosted.model.it030.HostedListBase.SESSION_KEY);
		com.mitevik.lui.model.ExplorerTreeViewState treeView = com.mitevik.lui.model.ExplorerTreeUtil.getTreeViewFromSession(session);
		boolean datasetAdmin = com.mitevik.lui.hosted.model.HostedUtil.isDatasetAdmin(sessionUser);
		String ctx = request.getContextPath();
		if (container != null && list == null) { %>
<p><% if (container.hasRight(sessionUser, com.mitevik.lui.hosted.model.it019.ListContainerCollaboration.Right.ADD_REMOVE) && container.isCompletelyDefined()) { %><a href="<%= ctx %>/JSP/hosted/addMemberToContainer.jsp"><%= luiRes.getString("menu.listContainer.addMember") %></a> | <% } %>
<% if (datasetAdmin && sessionUser.isGroupScope()) { %>	<a href="<%= ctx %>/hostedList/selectContainer.do?collaboration=true"><%= luiRes.getString("menu.listContainer.teamCollaboration") %></a> | <% } %>
<% if (datasetAdmin) { %>	<a href="<%= ctx %>/hostedList/deleteContainer.do" onclick="return confirm('<%= com.mitevik.lib.util.Util.encodeStringForJavaScript(luiRes.getString("menu.listContainer.query.deleteHasNoLists")) %>')"><%= luiRes.getString("menu.listContainer.deleteContainer") %></a><% } %></p>
<%		} else if (list != null && datasetAdmin) {
			String node = treeView.getmTree().getNodeSeqNoByContent(new com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent(list));
			if (node != null) { %>
<p><% if (!list.ismDefineColumnsByImport()) { %><a href="<%= ctx %>/explorerTreeView.do?action=prepare&amp;mode=edit&amp;node=<%= node %>"><%= luiRes.getString("menu.hostedList.edit") %></a> | <% } else { %>
<%-- a new list that waits for its fields from a file (FinishListCreationAction): its fields from a file, finished without, or left --%>
	<a href="<%= ctx %>/finishListCreation_prepareForFileImport.action"><%= luiRes.getString("hosted/finishList.fileImport") %></a> |
	<a href="<%= ctx %>/finishListCreation_finishListEmpty.action"><%= luiRes.getString("hosted/finishList.empty") %></a> |
	<a href="<%= ctx %>/finishListCreation_cancel.action"><%= luiRes.getString("hosted/finishList.cancel") %></a> | <% } %>
<%-- the list edit menu's delete (HostedListEditMenu; a list that can be restored offers its restore above instead) --%>
<% if (!(list instanceof com.mitevik.lui.hosted.model.it030.HostedListservList && ((com.mitevik.lui.hosted.model.it030.HostedListservList) list).isRevertToOriginalImportedClassicListservListPossible())) { %>	<a href="<%= ctx %><%= list.getListContainer().getMembershipAreaMode() == com.mitevik.lui.hosted.model.it030.MembershipAreaMode.SINGLE ? "/hostedList/deleteContainer.do" : "/explorerTreeView.do?action=delete&amp;node=" + node %>" onclick="return confirm('<%= com.mitevik.lib.util.Util.encodeStringForJavaScript(luiRes.getString("menu.hostedList.query.delete")) %>')"><%= luiRes.getString("menu.hostedList.delete") %></a><% } %></p>
<%			}
		}
		if (com.mitevik.lui.hosted.model.HostedUtil.isLookupTableAdmin(sessionUser)) { %>
<p><a href="<%= ctx %>/hosted/selectionList.do?newList=true"><%= luiRes.getString("menu.create.lookupTable") %></a></p>
<%		}
	} %>
</body>
</html>
