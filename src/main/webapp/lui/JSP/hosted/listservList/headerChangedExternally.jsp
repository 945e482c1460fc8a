<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.ExplorerTreeViewAction,com.mitevik.lui.action.IncompatibleHeaderHandleType,com.mitevik.lui.model.ExplorerTreeUtil,com.mitevik.lui.model.ExplorerTreeViewState" %><%
	// forward "headerChangedExternally" of the explorer: the header of the selected hosted list was changed on
	// the mailing list server in a way its settings here cannot show; the edit goes on with the list server's settings
	// made fit (headerHandleType=OVERWRITE_INCOMPATIBLE_SETTINGS) or is left
	ExplorerTreeViewState tree = (ExplorerTreeViewState) session.getAttribute(ExplorerTreeUtil.EXPLORER_TREE_VIEW_SESSION_KEY);
	if (tree == null || tree.getmSelectedNode() == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "hosted/listservList/headerChangedExternally.";
	String ctx = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<p><%= res.getString(p + "msg.changed") %></p>
<p><a href="<%= ctx %>/explorerTreeView.do?action=prepare&amp;mode=edit&amp;node=<%= Util.encodeURLString(tree.getmSelectedNode().getmNodeSeqNo()) %>&amp;<%= ExplorerTreeViewAction.PARAM_INCOMPATIBLE_LIST_HEADER_HANDLE_TYPE %>=<%= IncompatibleHeaderHandleType.OVERWRITE_INCOMPATIBLE_SETTINGS %>"><%= res.getString(p + "link.overwrite") %></a> |
	<a href="<%= ctx %>/JSP/index.jsp"><%= res.getString(p + "link.cancel") %></a></p>
</body>
</html>
