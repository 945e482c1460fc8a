<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.User,com.mitevik.hub.adminui.UserAccount" %><%
	// the users of the group admin's group (forward userList of the utility menu), with links to
	// edit, copy or add a user (GroupAdministrationAction) and to the rights of all users (GroupRightsAdministrationAction)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/index.jsp");
		return;
	}
	String context = request.getContextPath();
	String base = context + "/groupAdministration/";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("groupAdministration/userList.title") %></title></head>
<body>
<h1><%= res.getString("groupAdministration/userList.title") %></h1>
<% if (!user.isGroupAdmin()) { %><p class="error"><%= res.getString("groupAdministration/include/userSettings.err.executingUserHasInsufficientRights") %></p>
<% } else { %><table>
	<tr><th><%= res.getString("groupAdministration/userList.label.userName") %></th><th><%= res.getString("groupAdministration/userList.label.notificationAddress") %></th><th></th></tr>
<% for (UserAccount account : LUIMain.getGroupMembers(user)) { %>	<tr><td><%= Util.encodeHTMLString(account.getmUserName()) %></td><td><%= Util.encodeHTMLString(account.getNotificationAddress() == null ? "" : account.getNotificationAddress()) %></td>
		<td><a href="<%= base %>editUser_prepareForEdit.action?seqNo=<%= account.getmSeqNo() %>"><%= res.getString("groupAdministration/userList.link.edit") %></a>
		<a href="<%= base %>newUser_prepareForCopy.action?seqNo=<%= account.getmSeqNo() %>"><%= res.getString("groupAdministration/userList.link.copy") %></a></td></tr>
<% } %></table>
<p><a href="<%= base %>newUser_prepareForCreate.action"><%= res.getString("groupAdministration/userList.link.newUser") %></a> |
	<a href="<%= base %>userRights_showInput.action"><%= res.getString("groupAdministration/userList.link.userRights") %></a></p>
<% } %><p><a href="<%= context %>/JSP/index.jsp"><%= res.getString("groupAdministration/userList.link.home") %></a></p>
</body>
</html>
