<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.actions2.*" %><%
	// The link of the address mail: the new notification address is active, or why not (ConfirmNotificationAddressAction)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	ConfirmNotificationAddressAction action = (ConfirmNotificationAddressAction) ActionContext.getContext().getActionInvocation().getAction();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("userSettings/pushService/defineNewNotificationAddress.title") %></title></head>
<body>
<h1><%= res.getString("userSettings/pushService/defineNewNotificationAddress.title") %></h1>
<% if (action.hasActionErrors()) { for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } } else { %><p><%= res.getString("userSettings/pushService/defineNewNotificationAddress.msg.confirmed") %></p>
<% } %>
<p><a href="<%= Util.encodeHTMLString(action.getLoginURL()) %>"><%= res.getString("app.link.login") %></a></p>
</body>
</html>
