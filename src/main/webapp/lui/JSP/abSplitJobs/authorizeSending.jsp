<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.ABSplitJobAuthorizeSendingAction,com.mitevik.lui.form.ABSplitJobAuthorizeSendingForm,com.mitevik.lui.model.ApplicationPageHistory,com.mitevik.lui.model.it019.ABSplitJob" %><%
	// authorize the delivery of the session's A/B split job (forward "authorizeSending" of
	// SelectABSplitJobDetailAction, details AUTHORIZE_SENDING_*; ApplicationPage.AUTHORIZE_AB_SPLIT_JOB): the new variants,
	// or the main job once the variants are sent, with their schedule and the first recipients, posted to
	// /abSplitJobs/authorizeSending.do (ABSplitJobAuthorizeSendingAction), which hands them to the send queue and shows the
	// message page
	ABSplitJob job = (ABSplitJob) session.getAttribute(ABSplitJob.SESSION_KEY);
	ABSplitJobAuthorizeSendingForm form = (ABSplitJobAuthorizeSendingForm) session.getAttribute("abSplitJobAuthorizeSendingForm");
	if (job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ApplicationPageHistory.maintain(pageContext);
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "abSplitJobs/authorizeSending.";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	List<String> ids = form.ismAuthorizeMainJob() ? List.of(form.getmSelectedFullJobId()) : Collections.list(form.getFullJobIDs());
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="../testSend/errors.jspf" %>
<p><%= MessageFormat.format(res.getString(p + (form.ismAuthorizeMainJob() ? "msg.mainJob" : "msg.variants")), Util.encodeHTMLString(String.join(", ", ids))) %></p>
<p><%= MessageFormat.format(res.getString("newJobs/authorize.msg.schedule"), res.getString("newJobs/schedule.option." + form.getmScheduleType()),
	form.getmScheduledSendDate() == null ? "" : com.mitevik.lui.model.DateUtil.getDateTimeString(form.getmScheduledSendDate().getTime(), session)) %></p>
<% if (form.getmHeaderValues() != null && form.getmSampleRecipients() != null) { %>
<p><%= res.getString("newJobs/authorize.label.sample") %></p>
<table border="1">
<tr><% for (String header : form.getmHeaderValues()) { %><th><%= Util.encodeHTMLString(header) %></th><% } %></tr>
<% for (Vector<String> row : form.getmSampleRecipients()) { %><tr><% for (String value : row) { %><td><%= Util.encodeHTMLString(value) %></td><% } %></tr>
<% } %></table>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/abSplitJobs/authorizeSending.do">
	<p><% if (form.ismAuthorizeSendingAllowed()) { %><input type="submit" name="<%= ABSplitJobAuthorizeSendingAction.AUTHORIZE_SENDING %>" value="<%= res.getString("newJobs/authorize.button.authorize") %>">
		<% } %><input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString("newJobs/authorize.button.cancel") %>"></p>
</form>
</body>
</html>
