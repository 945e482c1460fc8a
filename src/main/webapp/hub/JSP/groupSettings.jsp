<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.RegistryHub,com.mitevik.hub.adminui.*,com.mitevik.lib.util.Util" %><%
	// The group selected in the session (SelectGroupAction), with the group menu's actions
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	String groupName = (String) session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
	GroupInfo group = groupName == null ? null : RegistryHub.getUserList().getGroup(groupName);
	if (session.getAttribute(AdminLoginForm.SESSION_KEY) == null || group == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	String ctx = request.getContextPath();
	String title = MessageFormat.format(res.getString("groupSettings.title"), group.getName());
%><!DOCTYPE html>
<html>
<head><title><%= Util.encodeHTMLString(title) %></title></head>
<body>
<h1><%= Util.encodeHTMLString(title) %></h1>
<%@ include file="actionErrors.jspf" %>
<table>
	<tr><th><%= res.getString("group.label.name") %></th><td><%= Util.encodeHTMLString(group.getName()) %></td></tr>
	<tr><th><%= res.getString("group.label.organizationName") %></th><td><%= Util.encodeHTMLString(group.getmOrganizationName() == null ? "" : group.getmOrganizationName()) %></td></tr>
	<tr><th><%= res.getString("group.label.notificationAddresses") %></th><td><pre><%= Util.encodeHTMLString(group.getmNotificationAddresses() == null ? "" : group.getmNotificationAddresses()) %></pre></td></tr>
	<tr><th><%= res.getString("group.label.users") %></th><td><% for (User user : RegistryHub.getUserList().getUsersInGroup(group)) { %><%= Util.encodeHTMLString(user.getmUserName()) %><br><% } %></td></tr>
</table>
<p>
	<a href="<%= ctx %>/group/editGroup_prepareForEdit.action"><%= res.getString("menu.group.edit") %></a> |
	<a href="<%= ctx %>/group/copyGroup_prepareForEdit.action"><%= res.getString("menu.group.copy") %></a> |
	<a href="<%= ctx %>/application/sendEMail_prepareForEdit.action?recipientsType=GROUP"><%= res.getString("menu.group.sendEMail") %></a> |
	<a href="<%= ctx %>/JSP/deleteGroup.jsp"><%= res.getString("menu.group.delete") %></a> |
	<a href="<%= ctx %>/JSP/index.jsp"><%= res.getString("app.link.home") %></a>
</p>
</body>
</html>
