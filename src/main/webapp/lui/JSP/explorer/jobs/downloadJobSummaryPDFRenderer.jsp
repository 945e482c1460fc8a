<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.JobSummaryBaseForm" %><%
	// the page that DownloadServlet turns into the PDF of a delivered job's summary (the job menu's "Download
	// the summary"): the job summary form that the servlet adds to the request
	ResourceBundle res = LUIMain.getBundle(session);
	String w = "newJobs/workflow.";
	JobSummaryBaseForm form = JobSummaryBaseForm.getFromRequest(request);
	String title = MessageFormat.format(res.getString("explorer/jobs/jobSummary.title"), Util.encodeHTMLString(form.getmJobID()), Util.encodeHTMLString(form.getmTitle()));
%><html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<table border="1">
<tr><td><%= res.getString("explorer/jobs/jobSummary.label.state") %></td><td><%= form.getmStateType() %></td></tr>
<% if (form.getmRecipientsType() == null || form.getmRecipientsType().mRecipientsResourceKeyForRecipients != null) { /* an A/B split's variant: its type has no text */ %><tr><td><%= res.getString(w + "label.viewRecipients") %></td><td><%= form.getmRecipientsType() == null ? res.getString(w + "msg.recipientsUndefined") : res.getString(form.getmRecipientsType().mRecipientsResourceKeyForRecipients) %></td></tr>
<% } %><tr><td><%= res.getString(w + "label.viewContent") %></td><td><%= form.ismContentDefined() ? Util.encodeHTMLString(Objects.toString(form.getmSubject(), "")) : res.getString(w + "msg.contentUndefined") %></td></tr>
<tr><td><%= res.getString(w + "label.viewSender") %></td><td><%= form.ismSenderDefined() ? Util.encodeHTMLString(Objects.toString(form.getmSenderName(), "") + " <" + Objects.toString(form.getmSenderAddress(), "") + ">") : res.getString(w + "msg.senderUndefined") %></td></tr>
<tr><td><%= res.getString(w + "label.viewTracking") %></td><td><%= form.ismTrackingOn() ? Util.encodeHTMLString(Objects.toString(form.getmTrackingType(), "")) : res.getString(w + "msg.trackingUndefined") %></td></tr>
</table>
</body>
</html>
