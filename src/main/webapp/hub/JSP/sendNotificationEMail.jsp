<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.adminui.actions2.SendNotificationEMailAction,com.mitevik.lib.util.Util" %><%
	// The notification mail to all, the selected group or the selected account (SendNotificationEMailAction: prepareForEdit, send, cancel)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	SendNotificationEMailAction mail = (SendNotificationEMailAction) com.opensymphony.xwork2.ActionContext.getContext().getActionInvocation().getAction();
	Map<String, List<String>> fieldErrors = mail.getFieldErrors();
	// the group or account is loaded when the action runs, not when its input is rejected before
	String recipients;
	switch (mail.getmRecipientsTypeValue()) {
		case GROUP : recipients = MessageFormat.format(res.getString("sendNotificationEMail.msg.toGroup"), mail.getmGroupInfo() == null ? session.getAttribute(com.mitevik.hub.adminui.SelectGroupAction.SESSION_KEY_GROUP) : mail.getmGroupInfo().getName()); break;
		case ACCOUNT : recipients = MessageFormat.format(res.getString("sendNotificationEMail.msg.toAccount"), mail.getmAccount() == null ? "" : mail.getmAccount().getmUserName()); break;
		default : recipients = res.getString("sendNotificationEMail.msg.toAll"); break;
	}
	String ctx = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("sendNotificationEMail.title") %></title></head>
<body>
<h1><%= res.getString("sendNotificationEMail.title") %></h1>
<%@ include file="actionErrors.jspf" %>
<p><%= Util.encodeHTMLString(recipients) %></p>
<form method="post" action="<%= ctx %>/application/sendEMail_send.action">
	<input type="hidden" name="recipientsType" value="<%= mail.getRecipientsType() %>">
	<p><label><%= res.getString("sendNotificationEMail.label.fromAddress") %> <input type="text" name="fromAddress" value="<%= mail.getFromAddress() == null ? "" : Util.encodeHTMLString(mail.getFromAddress()) %>"></label> <%= fieldErrors.containsKey("fromAddress") ? fieldErrors.get("fromAddress").get(0) : "" %></p>
	<p><label><%= res.getString("sendNotificationEMail.label.subject") %> <input type="text" name="subject" size="60" value="<%= mail.getSubject() == null ? "" : Util.encodeHTMLString(mail.getSubject()) %>"></label> <%= fieldErrors.containsKey("subject") ? fieldErrors.get("subject").get(0) : "" %></p>
	<p><label><%= res.getString("sendNotificationEMail.label.body") %><br><textarea name="body" rows="12" cols="72"><%= mail.getBody() == null ? "" : Util.encodeHTMLString(mail.getBody()) %></textarea></label> <%= fieldErrors.containsKey("body") ? fieldErrors.get("body").get(0) : "" %></p>
	<p><input type="submit" value="<%= res.getString("sendNotificationEMail.button.send") %>">
	<input type="submit" formaction="<%= ctx %>/application/sendEMail_cancel.action" value="<%= res.getString("app.button.cancel") %>"></p>
</form>
</body>
</html>
