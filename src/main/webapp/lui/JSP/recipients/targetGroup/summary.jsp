<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.recipients.form.TargetGroupRecipientsForm,com.mitevik.lui.targetGroups.model.it019.TargetGroup,com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// Summary page of the recipients wizard for a target group (page "summary"): the target group chosen and its
	// description; next (finish) stores it as the recipients of the job and returns to its workflow
	User user = (User) session.getAttribute(User.SESSION_KEY);
	// also the recipients of the session's A/B split job
	com.mitevik.lui.model.it019.AbstractJob job = session.getAttribute(MailJob.SESSION_KEY) != null ? (MailJob) session.getAttribute(MailJob.SESSION_KEY) : (com.mitevik.lui.model.it019.AbstractJob) session.getAttribute(com.mitevik.lui.model.it019.ABSplitJob.SESSION_KEY);
	TargetGroupRecipientsForm form = (TargetGroupRecipientsForm) session.getAttribute(TargetGroupRecipientsForm.NAME);
	if (user == null || job == null || form == null || form.getmTargetGroupDetails().getmTargetGroup() == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "recipients/targetGroup/summary.";
	String title = MessageFormat.format(res.getString("recipients/targetGroup.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	TargetGroup group = form.getmTargetGroupDetails().getmTargetGroup();
	String name = Util.encodeHTMLString(group.getmGeneralInfo().getmName());
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form method="post" action="<%= request.getContextPath() %>/recipients/targetGroup/navigate.do">
	<input type="hidden" name="currentPage" value="summary">
	<input type="hidden" name="linkTarget" value="none">
	<p><%= MessageFormat.format(res.getString(p + "msg.source"), name) %></p>
	<p><%= MessageFormat.format(res.getString(p + "msg.description"), Util.encodeHTMLString(group.getmGeneralInfo().getmDescription())) %></p>
	<p><input type="submit" name="back" value="<%= res.getString("recipients/targetGroup.button.back") %>">
		<input type="submit" name="next" value="<%= res.getString("recipients/targetGroup.button.finish") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/targetGroup.button.cancel") %>"></p>
</form>
</body>
</html>
