<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.AuthorizeSendingAction,com.mitevik.lui.form.AuthorizeSendingForm,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.v06.ScheduleInfo" %><%
	// authorize the delivery of the session's job (forward "authorizeSending" of SelectJobDetailAction,
	// ApplicationPage.AUTHORIZE_JOB): its schedule and the first recipients, posted to /authorizeSending.do
	// (AuthorizeSendingAction), which hands the job to the send queue and shows the message page
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	AuthorizeSendingForm form = (AuthorizeSendingForm) session.getAttribute(AuthorizeSendingForm.NAME);
	if (job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "newJobs/authorize.";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	ScheduleInfo schedule = job.getmScheduleInfo();
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="../testSend/errors.jspf" %>
<p><%= MessageFormat.format(res.getString(p + "msg.schedule"), res.getString("newJobs/schedule.option." + schedule.getmScheduleType()),
	schedule.getmSendTime() == null ? "" : com.mitevik.lui.model.DateUtil.getDateTimeString(schedule.getmSendTime().getTimeInMillis(), session)) %></p>
<% if (form.getmHeaderValues() != null && form.getmSampleRecipients() != null) { %>
<p><%= res.getString(p + "label.sample") %></p>
<table border="1">
<tr><% for (String header : form.getmHeaderValues()) { %><th><%= Util.encodeHTMLString(header) %></th><% } %></tr>
<% for (Vector<String> row : form.getmSampleRecipients()) { %><tr><% for (String value : row) { %><td><%= Util.encodeHTMLString(value) %></td><% } %></tr>
<% } %></table>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/authorizeSending.do">
	<p><input type="submit" name="<%= AuthorizeSendingAction.AUTHORIZE_SENDING %>" value="<%= res.getString(p + "button.authorize") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
