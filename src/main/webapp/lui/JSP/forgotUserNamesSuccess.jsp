<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.actions2.*" %><%
	// Forgotten user names: the mail has been sent (ForgotUserNamesAction, result "success")
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	ForgotUserNamesViewData data = ((ForgotUserNamesAction) ActionContext.getContext().getActionInvocation().getAction()).getViewData();
	String loginURL = data.getLoginURL() != null ? data.getLoginURL() : request.getContextPath() + "/";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("forgotUserNames.title") %></title></head>
<body>
<h1><%= res.getString("forgotUserNames.title") %></h1>
<p><%= Util.format(res, "forgotUserNames.msg.mailSent", new Object[] {Util.encodeHTMLString(data.getEmailAddress())}) %></p>
<p><a href="<%= Util.encodeHTMLString(loginURL) %>"><%= res.getString("app.link.login") %></a></p>
</body>
</html>
