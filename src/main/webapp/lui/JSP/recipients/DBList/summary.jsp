<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.recipients.form.DBListRecipientsForm,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// summary page of the recipients wizard for a database query (page "summary"): the query and the recipients read
	// from its result (without the duplicates eliminated); finish stores them in the job and returns to its workflow
	User user = (User) session.getAttribute(User.SESSION_KEY);
	// also the recipients of the session's A/B split job
	com.mitevik.lui.model.it019.AbstractJob job = session.getAttribute(MailJob.SESSION_KEY) != null ? (MailJob) session.getAttribute(MailJob.SESSION_KEY) : (com.mitevik.lui.model.it019.AbstractJob) session.getAttribute(com.mitevik.lui.model.it019.ABSplitJob.SESSION_KEY);
	DBListRecipientsForm form = (DBListRecipientsForm) session.getAttribute(DBListRecipientsForm.NAME);
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "recipients/CSV/summary.";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= res.containsKey(e.getKey()) ? MessageFormat.format(res.getString(e.getKey()), e.getValues()) : e.getKey() %></p>
<% } } } %>
<form method="post" action="<%= request.getContextPath() %>/recipients/DBList/navigate.do">
	<input type="hidden" name="currentPage" value="summary">
	<input type="hidden" name="linkTarget" value="none">
	<p><%= res.getString("recipients/DBList/source.label.query") %> <code><%= Util.encodeHTMLString(form.getmDatabaseSource().getQuery()) %></code></p>
	<p><%= MessageFormat.format(res.getString(p + "msg.recipients"), form.getmFinalRecipientsCount(), form.getmBadRecipientsCount()) %></p>
	<p><%= MessageFormat.format(res.getString(p + "msg.duplicates"), form.getmDuplicateRecipientsCount()) %></p>
	<p><input type="submit" name="back" value="<%= res.getString("recipients/simpleHosted.button.back") %>">
		<input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.finish") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
