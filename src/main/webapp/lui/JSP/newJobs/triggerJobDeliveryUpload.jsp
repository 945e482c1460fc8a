<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.TriggerJobDeliveryAction,com.mitevik.lui.model.it019.MailJob" %><%
	// trigger the delivery of the session's job with a recipients file (forward "triggerStandardJobWithCSVUpload",
	// the job menu's item for triggered jobs with just-in-time CSV recipients): the file is posted to
	// /triggerJobDeliveryWithUpload.do (TriggerJobDeliveryAction with its session form triggerJobDeliveryUploadForm)
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	if (job == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "newJobs/trigger.";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<form method="post" enctype="multipart/form-data" action="<%= request.getContextPath() %>/triggerJobDeliveryWithUpload.do?<%= TriggerJobDeliveryAction.TRIGGER_STANDARD_JOB %>=true">
	<p><label><%= res.getString(p + "label.file") %> <input type="file" name="mUploadedFile"></label></p>
	<p><label><%= res.getString(p + "label.encoding") %> <input type="text" name="mEncoding" value="iso-8859-1"></label></p>
	<p><input type="submit" value="<%= res.getString(p + "button.trigger") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
