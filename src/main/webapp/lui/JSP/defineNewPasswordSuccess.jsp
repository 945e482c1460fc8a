<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.actions2.*" %><%
	// Forgotten password: the confirmation mail has been sent (DefineNewUserPasswordAction, result "success")
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	DefineNewUserPasswordViewData data = ((DefineNewUserPasswordAction) ActionContext.getContext().getActionInvocation().getAction()).getViewData();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("defineNewPassword.title") %></title></head>
<body>
<h1><%= res.getString("defineNewPassword.title") %></h1>
<p><%= res.getString("defineNewPassword.msg.mailSent") %></p>
<p><a href="<%= Util.encodeHTMLString(data.getLoginURL()) %>"><%= res.getString("app.link.login") %></a></p>
</body>
</html>
