<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.net.URLEncoder,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.DatabaseConnectionSettingsCache,com.mitevik.lui.model.it019.*" %><%
	// the database and LDAP connections of the user's scope (forward databaseConnections of the utility
	// menu), with links to add, edit or delete one (DatabaseConnectionAction, /editDatabaseConnection_*.action)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/index.jsp");
		return;
	}
	String context = request.getContextPath();
	String p = "databaseConnections/databaseConnections.";
	String scopeKey = URLEncoder.encode("user:" + user.getmRef(), "UTF-8");
	DatabaseConnectionSettingsCache cache = LUIMain.getDatabaseConnectionSettingsCache();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<table>
	<tr><th><%= res.getString(p + "label.name") %></th><th><%= res.getString(p + "label.type") %></th><th></th></tr>
<% for (Iterator<String> seqNos = cache.getEntrySeqNosOrdered(user); seqNos.hasNext(); ) { String seqNo = seqNos.next(); DatabaseConnectionSettings.Values values = cache.getConnectionValues(user, seqNo); %>	<tr><td><%= Util.encodeHTMLString(values.getName()) %></td>
		<td><%= res.getString(p + (values instanceof DatabaseConnectionValuesJDBC ? "msg.database" : "msg.ldap")) %></td>
		<td><a href="<%= context %>/editDatabaseConnection_prepare.action?connectionSeqNo=<%= seqNo %>&amp;connectionScope_String=<%= scopeKey %>"><%= res.getString(p + "link.edit") %></a></td></tr>
<% } %></table>
<p><a href="<%= context %>/editDatabaseConnection_prepare.action?connectionSeqNo="><%= res.getString(p + "link.add") %></a> |
	<a href="<%= context %>/JSP/index.jsp"><%= res.getString(p + "link.home") %></a></p>
</body>
</html>
