<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.actions2.*" %><%
	// Own password, by choice or enforced after the login (ChangeUserPasswordAction, changeUserPassword_*.action)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	ChangeUserPasswordAction action = (ChangeUserPasswordAction) ActionContext.getContext().getActionInvocation().getAction();
	ChangeUserPasswordViewData data = action.getViewData();
	String context = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("userSettings/changePassword.title") %></title></head>
<body>
<h1><%= res.getString("userSettings/changePassword.title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<% if (data.isEnforcedPasswordChange()) { %><p><%= res.getString(data.getChangeReasonKey()) %></p>
<% } %>
<p><%= Util.format(res, "userSettings/changePassword.msg.account", new Object[] {Util.encodeHTMLString(data.isGroupScope() ? data.getUserName() + "/" + data.getGroupName() : data.getUserName())}) %></p>
<ul>
	<li><%= Util.format(res, "userSettings/changePassword.msg.minimumLength", new Object[] {data.getMinimumPasswordLength()}) %></li>
<% if (data.isPasswordComplexityEnforced()) { %>	<li><%= res.getString("userSettings/changePassword.msg.complexity") %></li>
<% } if (data.isMaximumPasswordAgeDefined()) { %>	<li><%= Util.format(res, "userSettings/changePassword.msg.maximumAge", new Object[] {data.getMaximumPasswordAge()}) %></li>
<% } %></ul>
<form method="post" action="<%= context %>/changeUserPassword_save.action">
	<p><label><%= res.getString("userSettings/changePassword.label.oldPassword") %> <input type="password" name="oldPassword"></label><%= action.getFieldError("oldPassword") %></p>
	<p><label><%= res.getString("userSettings/changePassword.label.newPassword") %> <input type="password" name="newPassword"></label><%= action.getFieldError("newPassword") %></p>
	<p><label><%= res.getString("userSettings/changePassword.label.confirmPassword") %> <input type="password" name="confirmPassword"></label><%= action.getFieldError("confirmPassword") %></p>
	<p><input type="submit" value="<%= res.getString("userSettings/changePassword.button.save") %>">
	<a href="<%= context %>/changeUserPassword_cancel.action"><%= res.getString("userSettings/changePassword.button.cancel") %></a></p>
</form>
</body>
</html>
