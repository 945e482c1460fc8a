<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.CopyFromABSplitJobVariantForm,com.mitevik.lui.model.ApplicationPageHistory,com.mitevik.lui.model.it019.ABSplitJob,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// Copy the settings of another job of the A/B split job into the session's variant job (forward
	// "copyFromABSplitVariant" of the job edit menu): the other jobs of its parent, posted to
	// CopyFromABSplitJobVariantAction, which returns to the page the job was edited from
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	ABSplitJob parent = job == null ? null : LUIMain.getJobCache().getParentABSplitJob(job);
	if (user == null || parent == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "abSplitJobs/copyFromVariant.";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="<%= CopyFromABSplitJobVariantForm.NAME %>" method="post" action="<%= request.getContextPath() %>/abSplitJobs/copyFromVariant.do">
	<p><label><%= res.getString(p + "label.sourceJob") %> <select name="mSourceJobID">
		<option value="-1"><%= res.getString(p + "option.none") %></option>
<% for (Iterator<?> it = parent.getJobs(); it.hasNext(); ) { MailJob other = (MailJob) it.next(); if (!other.getmID().equals(job.getmID())) { %>		<option value="<%= Util.encodeHTMLString(other.getmID()) %>"><%= Util.encodeHTMLString(other.getmID()) %> <%= Util.encodeHTMLString(other.getmTitle()) %></option>
<% } } %>	</select></label></p>
	<p><input type="submit" value="<%= res.getString(p + "button.ok") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
