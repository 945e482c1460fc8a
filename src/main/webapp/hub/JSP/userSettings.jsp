<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.adminui.*,com.mitevik.lib.util.Util" %><%
	// The selected user (forward "userSettings", SelectUserAction): its data and what can be done with it (UserMenu; the login as this account with
	// the administrator's own password in LUI, in a new window, where the setting AllowUserAuthenticationWithAdminPassword is on)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	if (session.getAttribute(AdminLoginForm.SESSION_KEY) == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/userList.jsp");
		return;
	}
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String ctx = request.getContextPath();
%><%!
	private static String h(String pText) { return pText == null ? "" : Util.encodeHTMLString(pText); }
%><!DOCTYPE html>
<html>
<head><title><%= h(MessageFormat.format(res.getString("userSettings.title"), user.getmUserName())) %></title></head>
<body>
<h1><%= h(MessageFormat.format(res.getString("userSettings.title"), user.getmUserName())) %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<table>
<tr><td><%= res.getString("user.label.userName") %></td><td><%= h(user.getmUserName()) %></td></tr>
<tr><td><%= res.getString("user.label.group") %></td><td><% if (user.getmGroup() == null) { %><%= res.getString("user.option.noGroup") %><% } else { %><a href="<%= ctx %>/selectGroup.do?group=<%= Util.encodeURLString(user.getmGroup()) %>"><%= h(user.getmGroupName()) %></a><% } %></td></tr>
<% if (user.getmGroup() == null) { %>
<tr><td><%= res.getString("user.label.organizationName") %></td><td><%= h(user.getmOrganizationName()) %></td></tr>
<% } %>
<tr><td><%= res.getString("user.label.notificationAddresses") %></td><td><%= h(user.getmNotificationAddresses()) %></td></tr>
</table>
<p><a href="<%= ctx %>/prepareSelectedUserForEdit.do"><%= res.getString("userSettings.link.edit") %></a> |
	<a href="<%= ctx %>/user/copyUser_prepareForEdit.action"><%= res.getString("userSettings.link.copy") %></a> |
	<a href="<%= ctx %>/user/prepareForNewOwner_showConfirm.action"><%= res.getString("userSettings.link.prepareForNewOwner") %></a> |
	<a href="<%= ctx %>/JSP/deleteUser.jsp"><%= res.getString("userSettings.link.delete") %></a> |
<% Administrator admin = (Administrator) session.getAttribute(Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY); if (admin != null && user.getmSeqNo() != -1 && com.mitevik.lui.hubplugin.it019.model.PluginMain.isAdminLoginAsSelectedAccountAllowed()) { String group = user.getmGroupName(); %>
	<a href="<%= h(com.mitevik.lui.hubplugin.it019.model.PluginMain.getDefaultServerContextURL() + "/login.do?mWindowName=LMA" + System.currentTimeMillis() + "&mAdminName=" + Util.encodeURLString(admin.getmUserName()) + "&mPrepareForLogin=true&mUsername=" + Util.encodeURLString(user.getmUserName()) + (group != null && !group.isEmpty() ? "&mGroupName=" + Util.encodeURLString(group) : "&mHideGroup=true")) %>" target="_blank"><%= res.getString("menu.user.loginAsSelectedAccount") %></a> |
<% } %>	<a href="<%= ctx %>/JSP/userList.jsp"><%= res.getString("userSettings.link.userList") %></a></p>
</body>
</html>
