<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.form.GroupLoginForm" %><%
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
<p><%= MessageFormat.format(res.getString("home.loggedInAs"), login != null ? login.getmUsername() : "") %></p>
<p><a href="<%= request.getContextPath() %>/logout.do"><%= res.getString("home.logout") %></a></p>
<%-- L53, L58, L4 (luib): preferences, downloads and diagnostics; this page is the return page of the preferences --%>
<% com.mitevik.lui.model.ApplicationPageHistory.maintain(pageContext); %>
<p><a href="<%= request.getContextPath() %>/JSP/userSettings/preferences/userInterface.jsp"><%= res.getString("home.luib.preferences") %></a></p>
<%-- end L53, L58, L4 --%>
<%-- L38, L39, L41 (luie): datasets, their recipient lists and subscribers. A dataset or list is selected in the explorer
	tree as explorerNavigation_selectNode does it (luieNode: tree node seq no), then its pages are offered. A new dataset
	is created with the datasets anchor selected (luieNewDataset), as the explorer's create menu does --%><%
	{
		String pl = "hosted/luie.home.";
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
			if (node instanceof com.mitevik.lui.hosted.model.it030.ListContainerWarehouseTreeNodeContent) {
				// a dataset node is not prepared for view itself: its container goes into the session as for its pages
				com.mitevik.lui.hosted.action.SelectListContainerAction.prepareSessionForListContainerPage(session,
					((com.mitevik.lui.hosted.model.it030.ListContainerWarehouseTreeNodeContent) node).getListContainerSeqNo(), null);
			} else if (node instanceof com.mitevik.lui.model.ExplorerTree.ExplorerTreeViewNodeContent) {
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
	String cn = tree.getNodeSeqNoByContent(new com.mitevik.lui.hosted.model.it030.ListContainerWarehouseTreeNodeContent(c)); %>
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
	<a href="<%= cp %>/hostedList/selectContainer.do?newListContainerType=EXISTING"><%= luieRes.getString(pl + "newList") %></a></p>
<% } %>
<% if (selL != null) { %>
<p><%= java.text.MessageFormat.format(luieRes.getString(pl + "selectedList"), com.mitevik.lib.util.Util.encodeHTMLString(selL.getDisplayName())) %>:
	<a href="<%= cp %>/JSP/hosted/addSubscriberInputEMail.jsp"><%= luieRes.getString(pl + "addSubscriber") %></a> |
	<a href="<%= cp %>/subscribersList_showList.action"><%= luieRes.getString(pl + "subscribers") %></a></p>
<% } %>
<% } %>
<%-- end L38, L39, L41 --%>
</body>
</html>
