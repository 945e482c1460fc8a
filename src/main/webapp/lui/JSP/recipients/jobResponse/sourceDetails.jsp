<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.JobResponseConditionsSourceJobEventsViewData,com.mitevik.lui.recipients.form.JobResponseRecipientsForm,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User,com.mitevik.lui.form.HTMLSelectOption" %><%
	// source details page of the recipients wizard for the responders to an earlier job (page "sourceDetails"):
	// the earlier job, which of its recipients (all, those who viewed the message, those who ignored it, those who clicked
	// a link), whether they are included or excluded, and the content variant; next goes on to the advanced settings
	User user = (User) session.getAttribute(User.SESSION_KEY);
	// also the recipients of the session's A/B split job
	com.mitevik.lui.model.it019.AbstractJob job = session.getAttribute(MailJob.SESSION_KEY) != null ? (MailJob) session.getAttribute(MailJob.SESSION_KEY) : (com.mitevik.lui.model.it019.AbstractJob) session.getAttribute(com.mitevik.lui.model.it019.ABSplitJob.SESSION_KEY);
	JobResponseRecipientsForm form = (JobResponseRecipientsForm) session.getAttribute(JobResponseRecipientsForm.NAME);
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String action = request.getContextPath() + "/recipients/jobResponse/navigate.do";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	JobResponseConditionsSourceJobEventsViewData conditions = form.getSourceJobEventConditions();
	String p = "recipients/jobResponse/sourceDetails.";
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= res.containsKey(e.getKey()) ? MessageFormat.format(res.getString(e.getKey()), e.getValues()) : e.getKey() %></p>
<% } } } %>
<form method="post" action="<%= action %>">
	<input type="hidden" name="currentPage" value="sourceDetails">
	<input type="hidden" name="linkTarget" value="none">
	<p><%= MessageFormat.format(res.getString(p + "msg.job"), Util.encodeHTMLString(conditions.getJobID()), Util.encodeHTMLString(String.valueOf(conditions.getSourceJobTitleForDisplay())), conditions.getSourceJobRecipientsCount()) %></p>
	<p><%= res.getString(p + "label.activity") %>
<% for (JobResponseConditionsSourceJobEventsViewData.ActivityOnMessage a : JobResponseConditionsSourceJobEventsViewData.ActivityOnMessage.values()) { %>		<label><input type="radio" name="sourceJobEventConditions.activityOnMessage_String" value="<%= a %>"<%= a == conditions.getActivityOnMessage() ? " checked" : "" %>> <%= res.getString(p + "activity." + a) %></label>
<% } %></p>
	<p><%= res.getString(p + "label.links") %>
<% for (JobResponseConditionsSourceJobEventsViewData.TrackedLinkActivity a : new JobResponseConditionsSourceJobEventsViewData.TrackedLinkActivity[] {JobResponseConditionsSourceJobEventsViewData.TrackedLinkActivity.IRRELEVANT, JobResponseConditionsSourceJobEventsViewData.TrackedLinkActivity.ANY_LINK}) { %>		<label><input type="radio" name="sourceJobEventConditions.trackedLinkActivity_String" value="<%= a %>"<%= a == conditions.getTrackedLinkActivity() ? " checked" : "" %>> <%= res.getString(p + "links." + a) %></label>
<% } %></p>
	<p><label><input type="radio" name="sourceJobEventConditions.mNegated" value="false"<%= conditions.ismNegated() ? "" : " checked" %>> <%= res.getString(p + "label.include") %></label>
		<label><input type="radio" name="sourceJobEventConditions.mNegated" value="true"<%= conditions.ismNegated() ? " checked" : "" %>> <%= res.getString(p + "label.exclude") %></label></p>
<% Vector<HTMLSelectOption> variants = conditions.getAvailableContentVariantOptions(); if (variants != null && !variants.isEmpty()) { %>	<p><label><%= res.getString(p + "label.variant") %> <select name="sourceJobEventConditions.contentVariantRef">
<% for (HTMLSelectOption o : variants) { %>		<option value="<%= Util.encodeHTMLString(o.getKey()) %>"<%= o.getKey().equals(String.valueOf(conditions.getContentVariantRef())) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option>
<% } %>	</select></label></p>
<% } %>
	<p><input type="submit" name="back" value="<%= res.getString("recipients/simpleHosted.button.back") %>">
		<input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
