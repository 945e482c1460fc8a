<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.actions2.*" %><%
	// Own notification address: the new one gets a confirmation mail (DefineNewNotificationAddressAction, defineNewNotificationAddress_*.action)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	DefineNewNotificationAddressAction action = (DefineNewNotificationAddressAction) ActionContext.getContext().getActionInvocation().getAction();
	DefineNewNotificationAddressViewData data = action.getViewData();
	String context = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("userSettings/pushService/defineNewNotificationAddress.title") %></title></head>
<body>
<h1><%= res.getString("userSettings/pushService/defineNewNotificationAddress.title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<p><%= data.isNotificationAddressDefined()
	? Util.format(res, "userSettings/pushService/defineNewNotificationAddress.msg.current", new Object[] {Util.encodeHTMLString(data.getOldNotificationAddress())})
	: res.getString("userSettings/pushService/defineNewNotificationAddress.msg.noCurrent") %></p>
<form method="post" action="<%= context %>/defineNewNotificationAddress_changeNotificationAddress.action">
	<p><label><%= res.getString("userSettings/pushService/defineNewNotificationAddress.label.notificationAddress") %> <input type="text" name="notificationAddress" value="<%= Util.encodeHTMLString(data.getNotificationAddress() != null ? data.getNotificationAddress() : "") %>"></label><%= action.getFieldError("notificationAddress") %></p>
	<p><input type="submit" value="<%= res.getString("userSettings/pushService/defineNewNotificationAddress.button.save") %>"></p>
</form>
<p><a href="<%= context %>/JSP/index.jsp"><%= res.getString("app.link.home") %></a></p>
</body>
</html>
