<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.TestRecipientsForm,com.mitevik.lui.model.it019.CSVFile,com.mitevik.lui.model.it019.MailJob" %><%
	// test recipients from a file (the success URL of the file choice for test recipients): the file's separator
	// and quote, posted to /testSend/parseRecipients.do (TestSendAction, userAction PARSE), which adds the file's rows that
	// fit the recipients' merge fields to the test recipients
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	TestRecipientsForm form = (TestRecipientsForm) session.getAttribute(TestRecipientsForm.NAME);
	if (job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "testSend/";
	String d = "recipients/CSV/sourceDetails.";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	CSVFile file = form.getmCSVFile();
	String separator = form.getmCSVFileForm().getmSeparator_Selection();
	String quote = form.getmCSVFileForm().getmQuote_Selection();
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="errors.jspf" %>
<form name="testRecipientsForm" method="post" action="<%= request.getContextPath() %>/testSend/parseRecipients.do">
	<input type="hidden" name="userAction" value="PARSE">
	<p><%= MessageFormat.format(res.getString(p + "parse.msg.file"), file == null ? "" : Util.encodeHTMLString(file.getmFilename())) %></p>
	<p><label><%= res.getString(d + "label.separator") %> <select name="mCSVFileForm.mSeparator_Selection">
<% for (String[] o : new String[][] {{CSVFile.COMMA_STRING, "comma"}, {CSVFile.SEMICOLON_STRING, "semicolon"}, {CSVFile.TAB_STRING, "tab"}, {"other", "other"}}) { %>		<option value="<%= o[0] %>"<%= o[0].equals(separator) ? " selected" : "" %>><%= res.getString(d + "label." + o[1]) %></option>
<% } %>	</select></label>
		<input type="text" name="mCSVFileForm.mSeparator_String" size="2" value="<%= Util.encodeHTMLString(form.getmCSVFileForm().getmSeparator_String()) %>"></p>
	<p><label><%= res.getString(d + "label.quote") %> <select name="mCSVFileForm.mQuote_Selection">
<% for (String[] o : new String[][] {{"\"", "doubleQuote"}, {"'", "singleQuote"}, {"other", "other"}}) { %>		<option value="<%= Util.encodeHTMLString(o[0]) %>"<%= (o[0].equals("\"") ? "&#34;" : o[0]).equals(quote) ? " selected" : "" %>><%= res.getString(d + "label." + o[1]) %></option>
<% } %>	</select></label>
		<input type="text" name="mCSVFileForm.mQuote_String" size="2" value="<%= Util.encodeHTMLString(form.getmCSVFileForm().getmQuote_String()) %>"></p>
	<p><input type="submit" value="<%= res.getString(p + "parse.button.add") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
