<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.gui.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.*,org.apache.struts.util.ResponseUtils" %><%!
	// The label of a node; the key of its text where the text is missing
	private static String getLabel(TreeViewTree pTree, String pSeqNo, ResourceBundle pRes) throws Exception {
		try {
			return ResponseUtils.filter(pTree.getNodeLabel(pSeqNo, pRes));
		} catch (MissingResourceException e) {
			return e.getKey();
		}
	}

	// The script of the explorer page that enters each section (as the Go to menu's items name them)
	private static final Map<ExplorerSection, String> SECTION_SCRIPTS = Map.of(ExplorerSection.MAIL_JOBS, "showMailJobs",
		ExplorerSection.REPORTS, "showReports", ExplorerSection.WAREHOUSE, "showWarehouse", ExplorerSection.TARGET_GROUPS, "showTargetGroups",
		ExplorerSection.LOOKUP_TABLES, "showLookupTables", ExplorerSection.CONTENT_TEMPLATES, "showTemplates",
		ExplorerSection.DROP_INS, "showDropIns", ExplorerSection.SENDER_PROFILES, "showSenderProfiles");

	// Writes the children of a node as nested lists of links; children of open nodes are shown too.
	// A link selects and opens the node (explorerNavigation_selectNode.action) and comes back here.
	// As the explorer shows one section at a time, the nodes of another section than the current
	// one are left closed, and their link enters that section first as its menu item's script does
	// (explorerNavigation_showX, which also sets the section's application area), then selects the node.
	private static void writeChildren(ExplorerTreeViewState pState, String pSeqNo, ResourceBundle pRes, HttpServletRequest pRequest, HttpServletResponse pResponse, JspWriter pOut) throws Exception {
		TreeViewTree tree = pState.getmTree();
		if (!tree.hasChildren(pSeqNo)) {
			return;
		}
		pOut.println("<ul>");
		for (Iterator<String> it = tree.getChildSeqNos(pSeqNo); it.hasNext(); ) {
			String seqNo = it.next();
			String label = getLabel(tree, seqNo, pRes);
			String url = pResponse.encodeURL(pRequest.getContextPath() + "/explorerNavigation_selectNode.action?nodeSeqNo=" + seqNo);
			ExplorerSection section = pState.getExplorerSectionOfNode(seqNo);
			boolean current = section.isCurrentSection(pRequest.getSession()) || !SECTION_SCRIPTS.containsKey(section);
			pOut.print("<li><a href=\"" + ResponseUtils.filter(url) + "\"" + (current ? "" : " onclick=\"" + SECTION_SCRIPTS.get(section) + "(this.href); return false\"") + ">" + (pState.isNodeSelected(seqNo) ? "<b>" + label + "</b>" : label) + "</a>");
			if (current && pState.isNodeOpen(seqNo)) {
				writeChildren(pState, seqNo, pRes, pRequest, pResponse, pOut);
			}
			pOut.println("</li>");
		}
		pOut.println("</ul>");
	}
%><%
	// The explorer (forward "explorer", ApplicationPage.EXPLORER): the tree of folders and objects that
	// LoginAction builds for users (admins have none), and the panes that the selected node asks for
	if (session.getAttribute("com.mitevik.lib.LoginForm$sessionKey") == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ExplorerTreeViewState treeView = (ExplorerTreeViewState) session.getAttribute(ExplorerTreeUtil.EXPLORER_TREE_VIEW_SESSION_KEY);
	ExplorerFrameState frameState = (ExplorerFrameState) session.getAttribute(ExplorerFrameState.SESSION_KEY);
%><!DOCTYPE html>
<html>
<head><title><%= getText(res, "explorer/explorer.title") %></title></head>
<body>
<h1><%= getText(res, "explorer/explorer.title") %></h1>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= getText(res, "explorer/explorer.label.home") %></a></p>
<%@ include file="/JSP/explorer/menus.jspf" %>
<%
	// The menus as the explorer page has them (GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY): the items of the selected
	// folder, object or jobs with those of the create menu that belong here (new folders)
	pageContext.setAttribute(com.mitevik.lui.menu.GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY, Boolean.TRUE);
	com.mitevik.lui.menu.MainMenu mainMenu = (com.mitevik.lui.menu.MainMenu) session.getAttribute(com.mitevik.lui.menu.MainMenu.SESSION_KEY);
	if (mainMenu != null) {
		mainMenu.prepareForDisplay(pageContext);
		writeMenu(mainMenu, res, pageContext, out);
	}
	if (treeView == null) { %>
<p><%= getText(res, "explorer/explorer.msg.noTree") %></p>
<%	// an administrator's explorer is the job list (the job list pane with the admin's buttons)
	com.mitevik.lui.model.it019.User luijobsUser = (com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY);
	if (luijobsUser != null && luijobsUser.isAdmin()) { %>
<div><jsp:include page="/JSP/explorer/jobs/jobListPane.jsp"/></div>
<%	} %>
<% } else {
	synchronized (treeView) {
		TreeViewState.SelectedNode selected = treeView.getmSelectedNode();
		writeChildren(treeView, treeView.getmTree().getmRootSeqNo(), res, request, response, out);
		if (selected != null) { %>
<h2><%= getLabel(treeView.getmTree(), selected.getmNodeSeqNo(), res) %></h2>
<%		}
	}
	// The panes of the selected node, each shown where its page exists (ExplorerPaneContentAction
	// renders the same pages one by one)
	if (frameState != null) {
		for (ExplorerPaneContents pane : new ExplorerPaneContents[] {frameState.getTopRightPane(), frameState.getBottomPane()}) {
			if (pane != null && !pane.isEmpty() && application.getResource(pane.getJSPFileName()) != null) {
				request.setAttribute("paneName", pane.mPaneName); %>
<div><jsp:include page="<%= pane.getJSPFileName() %>"/></div>
<%			}
		}
	}
} %>
</body>
</html>
