<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.gui.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.*,org.apache.struts.util.ResponseUtils" %><%@ include file="/JSP/explorer/menus.jspf" %><%!
	// (r2a) The messages of the calls made for a menu item, kept for the explorer page that the browser is sent back to
	private static final String MESSAGES_SESSION_KEY = "explorer.jsp.messages";

	// The label of a node; the key of its text where the text is missing
	private static String getLabel(TreeViewTree pTree, String pSeqNo, ResourceBundle pRes) throws Exception {
		try {
			return ResponseUtils.filter(pTree.getNodeLabel(pSeqNo, pRes));
		} catch (MissingResourceException e) {
			return e.getKey();
		}
	}

	// (r2a) The script of the explorer page that enters each section (as the Go to menu's items name them)
	private static final Map<ExplorerSection, String> SECTION_SCRIPTS = Map.of(ExplorerSection.MAIL_JOBS, "showMailJobs",
		ExplorerSection.REPORTS, "showReports", ExplorerSection.WAREHOUSE, "showWarehouse", ExplorerSection.TARGET_GROUPS, "showTargetGroups",
		ExplorerSection.LOOKUP_TABLES, "showLookupTables", ExplorerSection.CONTENT_TEMPLATES, "showTemplates",
		ExplorerSection.DROP_INS, "showDropIns", ExplorerSection.SENDER_PROFILES, "showSenderProfiles");

	// Writes the children of a node as nested lists of links; children of open nodes are shown too.
	// A link selects and opens the node (explorerNavigation_selectNode.action) and comes back here.
	// (r2a) As the explorer shows one section at a time, the nodes of another section than the
	// current one are left closed, and their link enters that section first as its menu item does
	// (explorerNavigation_showX, which also sets the section's application area), then opens and
	// selects the node in the tree (/explorerTreeView.do).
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
			if (!current) {
				url = getCallsURL(pRequest, pResponse, "/explorerNavigation_" + SECTION_SCRIPTS.get(section) + ".action",
					"/explorerTreeView.do?action=open&node=" + seqNo, "/explorerTreeView.do?action=select&node=" + seqNo);
			}
			pOut.print("<li><a href=\"" + ResponseUtils.filter(url) + "\">" + (pState.isNodeSelected(seqNo) ? "<b>" + label + "</b>" : label) + "</a>");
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
	// L5, L6 (r2a): the calls that a menu item's scripts ask for (menus.jspf), or the job list's form (the ticked jobs
	// become the list's selection); the tree's and the job list's actions answer them by AJAX, read here through
	// NetUtil.getResultFromURL as the actions read the pages they put into their answers. The messages of the answers
	// are kept, and the browser is sent back to the explorer.
	String[] calls = request.getParameterValues("call");
	if (calls != null && request.getAttribute("javax.servlet.forward.servlet_path") == null) {
		List<String[]> messages = new ArrayList<>();
		for (String call : calls) {
			if (!call.matches("/(explorerTreeView\\.do|explorerNavigation_\\w+\\.action|jobList_\\w+\\.action)(\\?[\\w=&]*)?")) {
				continue;
			}
			if (call.equals("/jobList_selectStandardMailJob.action")) {
				String[] jobs = request.getParameterValues("job");
				call += "?selectedJobID=" + Util.encodeURLString(jobs == null ? "" : String.join(String.valueOf(com.mitevik.lui.actions2.JobListAction.SELECTED_JOB_ID_SEPARATOR), jobs));
			}
			org.w3c.dom.NodeList values;
			try {
				values = javax.xml.parsers.DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new org.xml.sax.InputSource(new java.io.StringReader(
					com.mitevik.lib.net.NetUtil.getResultFromURL(call + (call.contains("?") ? "&" : "?") + "LSOFTAJAX=true", request, response, application)))).getElementsByTagName("*");
			} catch (com.mitevik.lib.net.NetUtil.UnableToGetResponseFromURLException | org.xml.sax.SAXException | javax.xml.parsers.ParserConfigurationException e) {
				messages.add(new String[] {getText(res, "app.err.internalServerError")});
				break;
			}
			for (int i = 0; i < values.getLength(); i++) {
				org.w3c.dom.Element value = (org.w3c.dom.Element) values.item(i);
				String name = value.getAttribute("name");
				if (value.getTagName().equals("syserror")) {
					messages.add(new String[] {getText(res, value.getTextContent())});
				} else if (value.getTagName().equals("error") || name.equals(com.mitevik.lui.action.ExplorerTreeViewAction.TREE_OPERATION_NOTIFICATION_MESSAGE)) {
					messages.add(new String[] {value.getTextContent()});
				} else if (name.equals(com.mitevik.lui.action.ExplorerTreeViewAction.TREE_OPERATION_CONFIRMATION_MESSAGE)) {
					// a rename that asks to be confirmed
					messages.add(new String[] {value.getTextContent(), call, request.getParameter("name")});
				} else if (name.equals(com.mitevik.lui.actions2.JobListAction.HAS_JOBS_WITH_COPY_ERROR)) {
					messages.add(new String[] {getText(res, "explorer/jobList.alert.multipleJobsSelectedCopyError")});
				}
			}
		}
		session.setAttribute(MESSAGES_SESSION_KEY, messages);
		response.sendRedirect(response.encodeRedirectURL(request.getContextPath() + "/JSP/explorer/explorer.jsp"));
		return;
	}
	@SuppressWarnings("unchecked") List<String[]> messages = (List<String[]>) session.getAttribute(MESSAGES_SESSION_KEY);
	session.removeAttribute(MESSAGES_SESSION_KEY);
	ExplorerTreeViewState treeView = (ExplorerTreeViewState) session.getAttribute(ExplorerTreeUtil.EXPLORER_TREE_VIEW_SESSION_KEY);
	ExplorerFrameState frameState = (ExplorerFrameState) session.getAttribute(ExplorerFrameState.SESSION_KEY);
%><!DOCTYPE html>
<html>
<head><title><%= getText(res, "explorer/explorer.title") %></title></head>
<body>
<h1><%= getText(res, "explorer/explorer.title") %></h1>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= getText(res, "explorer/explorer.label.home") %></a></p>
<% for (String[] message : messages == null ? List.<String[]>of() : messages) { %>
<p class="error"><%= Util.encodeHTMLString(message[0]) %></p>
<%	if (message.length > 1) { %>
<form method="post" action="<%= ResponseUtils.filter(response.encodeURL(request.getContextPath() + "/JSP/explorer/explorer.jsp")) %>"><input type="hidden" name="call" value="<%= ResponseUtils.filter(message[1]) %>">
	<input type="hidden" name="name" value="<%= ResponseUtils.filter(message[2]) %>"><input type="hidden" name="renameConfirmed" value="true">
	<input type="submit" value="<%= getText(res, "explorer/explorer.button.renameConfirmed") %>"></form>
<%	}
} %>
<%
	// (r2a) The menus as the explorer page has them (GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY): the items of the selected
	// folder, object or jobs with those of the create menu that belong here (new folders)
	pageContext.setAttribute(com.mitevik.lui.menu.GoToMenu.ON_EXPLORER_PAGE_CONTEXT_KEY, Boolean.TRUE);
	com.mitevik.lui.menu.MainMenu mainMenu = (com.mitevik.lui.menu.MainMenu) session.getAttribute(com.mitevik.lui.menu.MainMenu.SESSION_KEY);
	if (mainMenu != null) {
		mainMenu.prepareForDisplay(pageContext);
		writeMenu(mainMenu, res, pageContext, out);
	}
	if (treeView == null) { %>
<p><%= getText(res, "explorer/explorer.msg.noTree") %></p>
<%	// L6 (jobs): an administrator's explorer is the job list (the job list pane with the admin's buttons)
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
