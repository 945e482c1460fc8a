<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.adminui.actions2.SendNotificationEMailAction,com.mitevik.lib.util.Util" %><%
	// After SendNotificationEMailAction.send: the message goes out in the background (showResult)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	SendNotificationEMailAction mail = (SendNotificationEMailAction) com.opensymphony.xwork2.ActionContext.getContext().getActionInvocation().getAction();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("sendNotificationEMail.title") %></title></head>
<body>
<h1><%= res.getString("sendNotificationEMail.title") %></h1>
<p><%= Util.encodeHTMLString(MessageFormat.format(res.getString("sendNotificationEMail.msg.sent"), mail.getSubject())) %></p>
<p><a href="<%= request.getContextPath() + mail.getReturnPageURL() %>"><%= res.getString("error.continue") %></a></p>
</body>
</html>
