<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.actions2.*" %><%
	// Forgotten user names: asks for the notification address (ForgotUserNamesAction, forgotUserNames.action)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	ForgotUserNamesAction action = (ForgotUserNamesAction) ActionContext.getContext().getActionInvocation().getAction();
	ForgotUserNamesViewData data = action.getViewData();
	String address = data != null && data.getEmailAddress() != null ? data.getEmailAddress() : "";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("forgotUserNames.title") %></title></head>
<body>
<h1><%= res.getString("forgotUserNames.title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<p><%= res.getString("forgotUserNames.msg.intro") %></p>
<form method="post" action="<%= request.getContextPath() %>/forgotUserNames.action">
	<p><label><%= res.getString("forgotUserNames.label.emailAddress") %> <input type="text" name="emailAddress" value="<%= Util.encodeHTMLString(address) %>"></label><%= action.getFieldError("emailAddress") %></p>
	<p><input type="submit" value="<%= res.getString("forgotUserNames.button.send") %>"></p>
</form>
<p><a href="<%= request.getContextPath() %>/"><%= res.getString("app.link.login") %></a></p>
</body>
</html>
