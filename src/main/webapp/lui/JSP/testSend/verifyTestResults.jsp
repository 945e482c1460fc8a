<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.TestRecipientsForm,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.TestSendInfo" %><%
	// the verification of the received test mails (forward "verifyTestResults" of SelectJobDetailAction):
	// OK, not OK or later, posted to /testSend/editRecipients.do (TestSendAction, userAction VERIFY_TEST_RESULT), which
	// stores it in the job's test send step
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	TestRecipientsForm form = (TestRecipientsForm) session.getAttribute(TestRecipientsForm.NAME);
	if (job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "testSend/";
	String title = MessageFormat.format(res.getString(p + "verify.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	String result = job.getmTestSendInfo().getmTestSendResult();
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="errors.jspf" %>
<form name="testRecipientsForm" method="post" action="<%= request.getContextPath() %>/testSend/editRecipients.do">
	<input type="hidden" name="userAction" value="VERIFY_TEST_RESULT">
<% for (String value : new String[] {TestSendInfo.TEST_SEND_OK, TestSendInfo.TEST_SEND_NOT_OK, TestSendInfo.TEST_VERIFY_LATER}) { %>	<p><label><input type="radio" name="mTestSendResult" value="<%= value %>"<%= value.equals(result) ? " checked" : "" %>> <%= res.getString(p + "verify.option." + value) %></label></p>
<% } %>	<p><input type="submit" value="<%= res.getString(p + "verify.button.ok") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
