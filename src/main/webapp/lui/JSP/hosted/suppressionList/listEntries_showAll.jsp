<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.SuppressionListLeafThroughList,com.mitevik.lui.model.it019.User,com.mitevik.lib.util.Util" %><%
	// L44 (luih): result "addressList" of SuppressionListEntriesAction (listEntries_show, the utility menu's suppression
	// list): the addresses on the user's suppression list (its first block, as SuppressionListLeafThroughList reads them),
	// each with a link to delete it, and a link to add one
	ResourceBundle res = LUIMain.getBundle(session);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	String ctx = request.getContextPath() + "/hosted/suppressionList/";
	String p = "hosted/suppressionList/luih.";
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
