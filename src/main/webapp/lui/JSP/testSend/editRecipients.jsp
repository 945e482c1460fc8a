<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.TestRecipientsForm,com.mitevik.lui.form.TestSendFormWrapper,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.recipients.model.it019.Headers,com.mitevik.lui.recipients.form.HeaderFieldType,com.mitevik.lui.model.it019.TestSendInfo,com.mitevik.lui.model.it019.MultiSpamFilterCheckResults,com.mitevik.lui.model.sender.SpamChecker,com.mitevik.lui.model.DropInElementCache,com.mitevik.lib.io.ByteCountingOutputStream" %><%
	// the test recipients of the session's job (forward "testSend" of SelectJobDetailAction; "editRecipients"
	// and "back" of TestSendAction): one row a recipient with the recipients' merge fields, the subject and the test line;
	// posted to /testSend/editRecipients.do (TestSendAction), whose userAction sends the test mails, adds a row, saves, or
	// goes to the upload or the copy of test recipients, or checks the mail for spam (CHECK_SPAM, where the list server has a
	// spam filter: TestSendFormWrapper.ismSpamFilterEnabled); its forward "checkSpam" (spamCheck=true) shows the check: the
	// page reloads while it runs (the job's TestSendInfo has neither its report nor its error), then the report's tabs
	// (SELECT_SPAM_REPORT_TAB with tabIndex) and the chosen tab's report, or the error
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	TestRecipientsForm form = (TestRecipientsForm) session.getAttribute(TestRecipientsForm.NAME);
	if (job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "testSend/";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	List<String> fields = new ArrayList<>();
	for (Iterator<Headers.HeaderField> it = form.getmListHeaders().getHeaderFieldsIterator(); it != null && it.hasNext(); ) {
		Headers.HeaderField field = it.next();
		if (field.type() != HeaderFieldType.IGNORED)
			fields.add(field.mergeFieldName());
	}
	TestSendFormWrapper wrapper = (TestSendFormWrapper) session.getAttribute("testSendFormWrapper");
	int rows = Math.max(form.getmTestRecipientRows(), form.getmTestRecipients().size());
	String ctx = request.getContextPath();
	TestSendInfo info = job.getmTestSendInfo();
	boolean spamCheck = request.getParameter("spamCheck") != null;
	MultiSpamFilterCheckResults spam = spamCheck ? info.getmSpamCheckResults() : null;
	Throwable spamError = spamCheck ? info.getmSpamCheckError() : null;
	boolean spamRunning = spamCheck && spam == null && spamError == null;
	String spamErrorText = null;
	if (spamError instanceof SpamChecker.UnableToPerformSpamCheckException && ((SpamChecker.UnableToPerformSpamCheckException) spamError).mErrorKey != null) {
		spamErrorText = res.getString(((SpamChecker.UnableToPerformSpamCheckException) spamError).mErrorKey);
	} else if (spamError instanceof DropInElementCache.DropInReplacementException) {
		DropInElementCache.DropInReplacementException e = (DropInElementCache.DropInReplacementException) spamError;
		spamErrorText = MessageFormat.format(res.getString(e.getMessageKey()), DropInElementCache.prepareMessage(res, e.getHTMLSafeMergeValue(), null));
	} else if (spamError instanceof ByteCountingOutputStream.TooManyBytesException) {
		spamErrorText = MessageFormat.format(res.getString("app.err.sendSizeLimitExceeded"), String.valueOf(((ByteCountingOutputStream.TooManyBytesException) spamError).mMax));
	} else if (spamError != null) {
		spamErrorText = MessageFormat.format(res.getString(p + "spam.err"), Util.encodeHTMLString(String.valueOf(spamError.getMessage())));
	}
%><!DOCTYPE html>
<html>
<head><title><%= title %></title><% if (spamRunning) { %><meta http-equiv="refresh" content="2; url=<%= ctx %>/JSP/testSend/editRecipients.jsp?spamCheck=true"><% } %></head>
<body>
<h1><%= title %></h1>
<%@ include file="errors.jspf" %>
<% if (spamRunning) { %><p><%= res.getString(p + "spam.running") %></p>
<% } else if (spamErrorText != null) { %><p class="error"><%= spamErrorText %></p>
<% } else if (spam != null) { int selected = spam.getmIndexOfSelectedSpamFilter(); %><p><%= res.getString(p + (spam.ismSpamFound() ? "spam.found" : "spam.notFound")) %></p>
<p><% for (int i = 0; i < spam.getTabCount(); i++) { String label = Util.encodeHTMLString(spam.getTabLabel(i)) + (spam.getResultsForTab(spam.getTabLabel(i)).mFlaggedAsSpam ? " " + res.getString(p + "spam.tabSpam") : ""); %><%= i > 0 ? " | " : "" %><a href="<%= ctx %>/testSend/editRecipients.do?userAction=SELECT_SPAM_REPORT_TAB&amp;tabIndex=<%= i %>"><%= i == selected ? "<b>" + label + "</b>" : label %></a><% } %></p>
<% if (selected < spam.getTabCount()) { %><p style="font-family: monospace"><%= spam.getResultsForTab(spam.getTabLabel(selected)).mHTMLReport %></p>
<% } } %><form name="testRecipientsForm" method="post" action="<%= ctx %>/testSend/editRecipients.do">
	<input type="hidden" name="currentPage" value="editRecipients">
	<p><label><%= res.getString(p + "label.subject") %> <input type="text" name="mSubject" size="60" value="<%= Util.encodeHTMLString(form.getmSubject()) %>"></label></p>
	<p><label><%= res.getString(p + "label.testLine") %> <input type="text" name="mTestLine" size="60" value="<%= Util.encodeHTMLString(form.getmTestLine()) %>"></label></p>
<% if (wrapper != null && wrapper.isContentHTML()) { %>	<p><label><input type="checkbox" name="mSendSeparatePlainTextMail" value="true"<%= form.ismSendSeparatePlainTextMail() ? " checked" : "" %>> <%= res.getString(p + "label.separatePlainText") %></label></p>
<% } %>	<table>
	<tr><% for (String field : fields) { %><th><%= Util.encodeHTMLString(field) %></th><% } %></tr>
<% for (int i = 0; i < rows; i++) { %>	<tr><% for (int j = 0; j < fields.size(); j++) { Object value = i < form.getmTestRecipients().size() && j < form.getmTestRecipients().get(i).size() ? form.getmTestRecipients().get(i).elementAt(j) : null; %><td><input type="text" name="mTestRecipient[<%= i %>].elements[<%= j %>]" value="<%= value == null ? "" : Util.encodeHTMLString(value.toString()) %>"></td><% } %></tr>
<% } %>	</table>
	<p><button type="submit" name="userAction" value="SEND_TEST_MAILS"><%= res.getString(p + "button.send") %></button>
<% if (wrapper != null && wrapper.ismSpamFilterEnabled()) { %>		<button type="submit" name="userAction" value="CHECK_SPAM"><%= res.getString(p + "button.checkSpam") %></button>
<% } %>		<button type="submit" name="userAction" value="ADD_TEST_RECIPIENT"><%= res.getString(p + "button.addRow") %></button>
		<button type="submit" name="userAction" value="UPLOAD_TEST_RECIPIENTS_LINK"><%= res.getString(p + "button.upload") %></button>
		<button type="submit" name="userAction" value="DOWNLOAD_TEST_RECIPIENTS_LINK"><%= res.getString(p + "button.download") %></button>
		<button type="submit" name="userAction" value="COPY_TEST_RECIPIENTS_LINK"><%= res.getString(p + "button.copy") %></button>
		<button type="submit" name="userAction" value="CLEAR_ALL_TEST_RECIPIENTS_LINK"><%= res.getString(p + "button.clear") %></button>
		<button type="submit" name="userAction" value="SAVE_AND_CLOSE"><%= res.getString(p + "button.save") %></button>
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
<p><a href="<%= request.getContextPath() %>/selectDetail.do?detail=verifyTestResults"><%= res.getString(p + "link.verify") %></a> |
	<a href="<%= request.getContextPath() %>/JSP/newJobs/workflow.jsp"><%= res.getString(p + "link.workflow") %></a></p>
</body>
</html>
