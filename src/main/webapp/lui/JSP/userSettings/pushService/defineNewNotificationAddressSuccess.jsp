<%@ page contentType="text/html; charset=UTF-8" import="java.util.*" %><%
	// Own notification address: the confirmation mail has been sent (DefineNewNotificationAddressAction, result "success")
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("userSettings/pushService/defineNewNotificationAddress.title") %></title></head>
<body>
<h1><%= res.getString("userSettings/pushService/defineNewNotificationAddress.title") %></h1>
<p><%= res.getString("userSettings/pushService/defineNewNotificationAddress.msg.mailSent") %></p>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("app.link.home") %></a></p>
</body>
</html>
