<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.recipients.form.ListservSelectRecipientsForm,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// summary page of the recipients wizard for a selection of the list server (page "summary"): the query, its
	// database server and the address and name columns; finish stores them in the job and returns to its workflow
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	ListservSelectRecipientsForm form = (ListservSelectRecipientsForm) session.getAttribute(ListservSelectRecipientsForm.NAME);
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="../../hosted/errors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/recipients/listservSelect/navigate.do">
	<input type="hidden" name="currentPage" value="summary">
	<input type="hidden" name="linkTarget" value="none">
	<p><%= res.getString("recipients/listservSelect/source.label.server") %> <%= Util.encodeHTMLString(form.getmSQLSourceListservSelect().getmDatabaseServerName()) %></p>
	<p><%= res.getString("recipients/listservSelect/source.label.query") %> <code><%= Util.encodeHTMLString(form.getmSQLSourceListservSelect().getmSQLStatement()) %></code></p>
	<p><%= res.getString("recipients/listservSelect/recipientsDetails.label.email") %> <%= Util.encodeHTMLString(form.getmHeaders().getmEMailHeader()) %>,
		<%= res.getString("recipients/listservSelect/recipientsDetails.label.name") %> <%= Util.encodeHTMLString(form.getmHeaders().getmNameHeader()) %></p>
	<p><input type="submit" name="back" value="<%= res.getString("recipients/simpleHosted.button.back") %>">
		<input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.finish") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
