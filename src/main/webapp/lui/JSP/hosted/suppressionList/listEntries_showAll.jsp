<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.SuppressionListLeafThroughList,com.mitevik.lui.model.it019.User,com.mitevik.lib.util.Util" %><%
	// result "addressList" of SuppressionListEntriesAction (listEntries_show, the utility menu's suppression
	// list): the addresses on the user's suppression list (its first block, as SuppressionListLeafThroughList reads them),
	// each with a link to delete it, and a link to add one
	ResourceBundle res = LUIMain.getBundle(session);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	String ctx = request.getContextPath() + "/hosted/suppressionList/";
	String p = "hosted/suppressionList/";
	SuppressionListLeafThroughList list;
	try {
		list = new SuppressionListLeafThroughList(session);
		list.populateResultSetMemoryBuffer(user, LUIMain.getBundle(session), null);
	} catch (Exception e) {
		throw new ServletException(e);
	}
%><!DOCTYPE html>
<html>
<head><title><%= Util.encodeHTMLString(list.getTitle()) %></title></head>
<body>
<h1><%= Util.encodeHTMLString(list.getTitle()) %></h1>
<p><%= list.getDescription() %></p>
<p><a href="<%= ctx %>listEntries_prepareForCreate.action"><%= res.getString(p + "add") %></a> |
	<a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString(p + "home") %></a></p>
<%-- the import into the list (SuppressionListMenu; for administrators on the list they opened, for users with
	the right to edit its data), and the administrator's edit, copy into, delete of the opened list (AdminSuppressionListEditMenu) --%><%
	com.mitevik.lui.hosted.model.SuppressionList openedList = (com.mitevik.lui.hosted.model.SuppressionList) session.getAttribute(com.mitevik.lui.hosted.model.SuppressionList.ADMIN_SESSION_KEY);
	if (user.isAdmin() || user.hasUserRight(com.mitevik.lui.model.it019.UserRightType.EDIT_SUPPRESSION_LIST_DATA)) { %>
<p><a href="<%= ctx %>listImportEntries_prepareForImport.action"><%= res.getString("hosted/suppressionLists.import") %></a>
<% if (user.isAdmin()) { %>	| <a href="<%= ctx %>listCopyEntries_prepareForCopy.action"><%= res.getString("hosted/suppressionLists.copy") %></a>
<% if (openedList != null && openedList.getmSeqNo() != -1) { %>	| <a href="<%= ctx %>list_prepareForEdit.action"><%= res.getString("hosted/suppressionLists.edit") %></a>
	| <a href="<%= ctx %>list_delete.action"><%= res.getString("hosted/suppressionLists.delete") %></a>
<% } %>	| <a href="<%= ctx %>list_showAll.action"><%= res.getString("hosted/suppressionLists.all") %></a>
<% } %></p>
<% } %>
<% if (list.getmFilteredResultRowCount() == 0) { %>
<p><%= res.getString(p + "empty") %></p>
<% } else { %>
<p><%= java.text.MessageFormat.format(res.getString(p + "count"), list.getmTotalResultRowCount()) %></p>
<table>
<% for (int i = 0; i < list.getmFilteredResultRowCount() && i < SuppressionListLeafThroughList.MAX_ROWS; i++) {
	String address = list.getEntry(i, null); %>
<tr><td><%= Util.encodeHTMLString(address) %></td>
	<td><a href="<%= ctx %>listEntries_delete.action?address=<%= Util.encodeURLString(address) %>"><%= res.getString(p + "delete") %></a></td></tr>
<% } %>
</table>
<% } %>
</body>
</html>
