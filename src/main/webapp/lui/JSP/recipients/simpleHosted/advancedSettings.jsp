<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.HostedObjectSubsetSelectionViewData,com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// Advanced settings page of the recipients wizard for a hosted list or dataset (page "advancedSettings"): the
	// recipients chosen on the source page, the link to their staggered sending settings; next goes on to the summary
	User user = (User) session.getAttribute(User.SESSION_KEY);
	// also the recipients of the session's A/B split job
	com.mitevik.lui.model.it019.AbstractJob job = session.getAttribute(MailJob.SESSION_KEY) != null ? (MailJob) session.getAttribute(MailJob.SESSION_KEY) : (com.mitevik.lui.model.it019.AbstractJob) session.getAttribute(com.mitevik.lui.model.it019.ABSplitJob.SESSION_KEY);
	SimpleHostedRecipientsForm form = (SimpleHostedRecipientsForm) session.getAttribute("simpleHostedRecipientsForm");
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "recipients/simpleHosted/advancedSettings.";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	HostedObjectSubsetSelectionViewData selection = form.getSubsetSelection();
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form method="post" action="<%= request.getContextPath() %>/recipients/simpleHosted/navigate.do">
	<input type="hidden" name="currentPage" value="advancedSettings">
	<input type="hidden" name="linkTarget" value="none">
	<p><%= MessageFormat.format(res.getString(p + "msg.source"), Util.encodeHTMLString(selection.getViewedObjectName()), Util.encodeHTMLString(selection.getViewedContainerName())) %></p>
	<p><a href="<%= request.getContextPath() %>/staggeredSendingSettings_prepareForSimpleHostedRecipients.action"><%= res.getString("recipients/staggeredSendingSettings.link") %></a>
		<%= form.getmStaggeredSendingSettings() == null ? "" : MessageFormat.format(res.getString("recipients/staggeredSendingSettings.msg.settings"), form.getmStaggeredSendingSettings().mBlockSize, form.getmStaggeredSendingSettings().mWaitingTime) %></p>
	<p><input type="submit" name="back" value="<%= res.getString("recipients/simpleHosted.button.back") %>">
		<input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
