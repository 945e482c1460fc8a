<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.ApplicationPageHistory,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// Summary of the session's job once it is no longer new or not the user's to edit (forward "jobSummaryMaximized")
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	if (user == null || job == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ApplicationPageHistory.maintain(pageContext);
	String title = MessageFormat.format(res.getString("explorer/jobs/jobSummary.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<jsp:include page="/JSP/explorer/jobs/jobSummaryTable.jsp"/>
<p><a href="<%= request.getContextPath() %>/mailJobJournal.do"><%= res.getString("newJobs/workflow.link.journal") %></a> |
	<a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("newJobs/workflow.link.home") %></a></p>
</body>
</html>
