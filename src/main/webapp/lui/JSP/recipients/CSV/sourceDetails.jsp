<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.recipients.form.CSVListRecipientsForm,com.mitevik.lui.model.it019.CSVFile,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// source details page of the recipients wizard for a CSV file (page "sourceDetails", also the success
	// URL of the file choice for recipients): the file, its separator and quote, the first rows as read with them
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
	String p = "recipients/CSV/sourceDetails.";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	CSVFile file = form.getmCSVFile();
	String separator = form.getmCSVFileForm().getmSeparator_Selection();
	String quote = form.getmCSVFileForm().getmQuote_Selection();
	Vector<Vector<String>> preview = form.getmPreviewRecipients();
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form method="post" action="<%= request.getContextPath() %>/recipients/CSV/navigate.do">
	<input type="hidden" name="currentPage" value="sourceDetails">
	<input type="hidden" name="linkTarget" value="none">
	<p><%= MessageFormat.format(res.getString("recipients/CSV/source.msg.file"), Util.encodeHTMLString(file.getmFilename())) %></p>
	<p><label><%= res.getString(p + "label.separator") %> <select name="mCSVFileForm.mSeparator_Selection">
<% for (String[] o : new String[][] {{CSVFile.COMMA_STRING, "comma"}, {CSVFile.SEMICOLON_STRING, "semicolon"}, {CSVFile.TAB_STRING, "tab"}, {"other", "other"}}) { %>		<option value="<%= o[0] %>"<%= o[0].equals(separator) ? " selected" : "" %>><%= res.getString(p + "label." + o[1]) %></option>
<% } %>	</select></label>
		<input type="text" name="mCSVFileForm.mSeparator_String" size="2" value="<%= Util.encodeHTMLString(form.getmCSVFileForm().getmSeparator_String()) %>"></p>
	<p><label><%= res.getString(p + "label.quote") %> <select name="mCSVFileForm.mQuote_Selection">
<% for (String[] o : new String[][] {{"\"", "doubleQuote"}, {"'", "singleQuote"}, {"other", "other"}}) { %>		<option value="<%= Util.encodeHTMLString(o[0]) %>"<%= (o[0].equals("\"") ? "&#34;" : o[0]).equals(quote) ? " selected" : "" %>><%= res.getString(p + "label." + o[1]) %></option>
<% } %>	</select></label>
		<input type="text" name="mCSVFileForm.mQuote_String" size="2" value="<%= Util.encodeHTMLString(form.getmCSVFileForm().getmQuote_String()) %>">
		<input type="submit" name="apply" value="<%= res.getString(p + "button.apply") %>"></p>
</form>
<h2><%= res.getString(p + "label.preview") %></h2>
<% if (preview == null || preview.isEmpty()) { %>
<p><%= res.getString(p + "msg.noPreview") %></p>
<% } else { %>
<table border="1">
<% for (Vector<String> row : preview) { %><tr><% for (String value : row) { %><td><%= Util.encodeHTMLString(value) %></td><% } %></tr>
<% } %></table>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/recipients/CSV/navigate.do">
	<input type="hidden" name="currentPage" value="sourceDetails">
	<input type="hidden" name="linkTarget" value="none">
	<p><input type="submit" name="back" value="<%= res.getString("recipients/simpleHosted.button.back") %>">
		<input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
