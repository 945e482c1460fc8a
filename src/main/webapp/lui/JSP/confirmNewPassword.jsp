<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.actions2.*" %><%
	// The link of the password mail: the new password is active, or why not (ConfirmUserPasswordAction, confirmNewPassword.action)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	ConfirmUserPasswordAction action = (ConfirmUserPasswordAction) ActionContext.getContext().getActionInvocation().getAction();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("defineNewPassword.title") %></title></head>
<body>
<h1><%= res.getString("defineNewPassword.title") %></h1>
<% if (action.hasActionErrors()) { for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } } else { %><p><%= res.getString("defineNewPassword.msg.confirmed") %></p>
<% } %>
<p><a href="<%= Util.encodeHTMLString(action.getLoginURL()) %>"><%= res.getString("app.link.login") %></a></p>
</body>
</html>
