<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.TestSendInfo,com.mitevik.lui.model.it019.ZErrorInfo" %><%
	// the test send of the session's job once TestSendAction has started it (forward "success"): while the
	// mails are sent the page reloads itself; then the result (TestSendInfo), and the links on to the verification of the
	// received mails and back to the test recipients
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	if (job == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "testSend/";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	TestSendInfo info = job.getmTestSendInfo();
	boolean running = info.getmTestSendingThreadTimestamp() != -1;
	ZErrorInfo message = info.getmSendResultMessage();
	String ctx = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= title %></title><% if (running) { %><meta http-equiv="refresh" content="2; url=<%= ctx %>/JSP/testSend/result.jsp"><% } %></head>
<body>
<h1><%= title %></h1>
<% if (running) { %>
<p><%= res.getString(p + "msg.running") %></p>
<% } else { %>
<p><%= res.getString(info.ismWasSentSuccessfully() ? p + "msg.sent" : p + "msg.notSent") %></p>
<% if (message != null) { %><p class="error"><%= MessageFormat.format(res.getString(message.mErrorKey), (Object[]) message.mMergeValues) %></p><% } %>
<p><a href="<%= ctx %>/selectDetail.do?detail=verifyTestResults"><%= res.getString(p + "link.verify") %></a> |
	<a href="<%= ctx %>/selectDetail.do?detail=testSend"><%= res.getString(p + "link.recipients") %></a> |
	<a href="<%= ctx %>/JSP/newJobs/workflow.jsp"><%= res.getString(p + "link.workflow") %></a></p>
<% } %>
</body>
</html>
