<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.actions2.*" %><%
	// Forgotten password: user name (and group) and the new password (DefineNewUserPasswordAction, defineNewPassword.action)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	DefineNewUserPasswordAction action = (DefineNewUserPasswordAction) ActionContext.getContext().getActionInvocation().getAction();
	DefineNewUserPasswordViewData data = action.getViewData();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("defineNewPassword.title") %></title></head>
<body>
<h1><%= res.getString("defineNewPassword.title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<p><%= res.getString("defineNewPassword.msg.intro") %></p>
<form method="post" action="<%= request.getContextPath() %>/defineNewPassword.action">
	<p><label><%= res.getString("defineNewPassword.label.accountName") %> <input type="text" name="accountName" value="<%= Util.encodeHTMLString(data.getAccountName() != null ? data.getAccountName() : "") %>"></label><%= action.getFieldError("accountName") %></p>
<% if (!data.isHideGroupName()) { %>
	<p><label><%= res.getString("defineNewPassword.label.groupName") %> <input type="text" name="groupName" value="<%= Util.encodeHTMLString(data.getGroupName() != null ? data.getGroupName() : "") %>"></label></p>
<% } %>
	<p><label><%= res.getString("defineNewPassword.label.password") %> <input type="password" name="password"></label><%= action.getFieldError("password") %></p>
	<p><label><%= res.getString("defineNewPassword.label.passwordConfirmation") %> <input type="password" name="passwordConfirmation"></label><%= action.getFieldError("passwordConfirmation") %></p>
	<p><input type="submit" value="<%= res.getString("defineNewPassword.button.send") %>"></p>
</form>
<p><a href="<%= request.getContextPath() %>/"><%= res.getString("app.link.login") %></a></p>
</body>
</html>
