<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.recipients.form.CSVListRecipientsForm,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// advanced settings page of the recipients wizard for a CSV file (page "advancedSettings"): the
	// recipients read from the file, and how duplicates are eliminated (none, same e-mail address; the columns of
	// the duplicates page, shown while set there); next goes on to the summary
	User user = (User) session.getAttribute(User.SESSION_KEY);
	// also the recipients of the session's A/B split job
	com.mitevik.lui.model.it019.AbstractJob job = session.getAttribute(MailJob.SESSION_KEY) != null ? (MailJob) session.getAttribute(MailJob.SESSION_KEY) : (com.mitevik.lui.model.it019.AbstractJob) session.getAttribute(com.mitevik.lui.model.it019.ABSplitJob.SESSION_KEY);
	CSVListRecipientsForm form = (CSVListRecipientsForm) session.getAttribute(CSVListRecipientsForm.NAME);
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "recipients/CSV/advancedSettings.";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= res.containsKey(e.getKey()) ? MessageFormat.format(res.getString(e.getKey()), e.getValues()) : e.getKey() %></p>
<% } } } %>
<form method="post" action="<%= request.getContextPath() %>/recipients/CSV/navigate.do">
	<input type="hidden" name="currentPage" value="advancedSettings">
	<input type="hidden" name="linkTarget" value="none">
	<p><%= MessageFormat.format(res.getString("recipients/CSV/summary.msg.recipients"), form.getmFinalRecipientsCount(), form.getmBadRecipientsCount()) %></p>
	<p><%= res.getString(p + "label.duplicates") %>
<% for (String type : "userDefined".equals(form.getmDuplicateHandling_String()) ? new String[] {"none", "email", "userDefined"} : new String[] {"none", "email"}) { %>
		<label><input type="radio" name="mDuplicateHandling_String" value="<%= type %>"<%= type.equals(form.getmDuplicateHandling_String()) ? " checked" : "" %>> <%= res.getString(p + "label." + type) %></label>
<% } %>
		<input type="submit" name="<%= com.mitevik.lui.recipients.action.ListRecipientsAdvancedSettingsPage.DEFINE_DUPLICATE_ELIMINATION %>" value="<%= res.getString("recipients/eliminateDuplicates.button.define") %>"></p>
	<p><a href="<%= request.getContextPath() %>/staggeredSendingSettings_prepareForCSVListRecipients.action"><%= res.getString("recipients/staggeredSendingSettings.link") %></a>
		<%= form.getmStaggeredSendingSettings() == null ? "" : MessageFormat.format(res.getString("recipients/staggeredSendingSettings.msg.settings"), form.getmStaggeredSendingSettings().mBlockSize, form.getmStaggeredSendingSettings().mWaitingTime) %></p>
	<p><input type="submit" name="back" value="<%= res.getString("recipients/simpleHosted.button.back") %>">
		<input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
