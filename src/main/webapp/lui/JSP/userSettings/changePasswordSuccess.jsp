<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %><%
	// Own password changed (ChangeUserPasswordAction, result "success")
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("userSettings/changePassword.title") %></title></head>
<body>
<h1><%= res.getString("userSettings/changePassword.title") %></h1>
<p><%= res.getString("userSettings/changePassword.msg.success") %></p>
<p><a href="<%= request.getContextPath() %>/changeUserPassword_showHomePage.action"><%= res.getString("app.link.home") %></a></p>
</body>
</html>
