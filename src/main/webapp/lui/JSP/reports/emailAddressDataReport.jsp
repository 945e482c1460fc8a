<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.LUIMain,com.mitevik.lui.model.EmailAddressReport,com.mitevik.lui.actions2.EmailAddressReportAction,com.mitevik.lib.util.Util" %><%
	// the e-mail address data report (forward "emailAddressDataReport" of the utility menu, result
	// "success" of EmailAddressReportAction): an address to report on, the session's report as plain text (the
	// stylesheet /JSP/userSettings/emailAddressDataReportXSL.jsp), its XML download, and the deletion of its data
	if (session.getAttribute("com.mitevik.lib.LoginForm$sessionKey") == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "reports.emailAddressDataReport.";
	String action = request.getContextPath() + "/reports/emailAddressReport_";
	EmailAddressReport report = (EmailAddressReport) session.getAttribute(EmailAddressReportAction.REPORT_RESULT_SESSION_KEY);
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("explorer/explorer.label.home") %></a></p>
<form method="post" action="<%= action %>executeReport.action">
	<%= res.getString(p + "address") %> <input type="text" name="address" value="<%= report == null ? "" : Util.encodeHTMLString(report.getAddress()) %>">
	<input type="submit" value="<%= res.getString(p + "execute") %>">
</form>
<% if (report != null) {
	Collection<EmailAddressReport.ZProblematicJobInfo> jobs = report.getProblematicJobs(); %>
<h2><%= Util.encodeHTMLString(report.getAddress()) %></h2>
<pre><%= Util.encodeHTMLString(report.toPlainTextReport(request)) %></pre>
<% if (jobs != null && !jobs.isEmpty()) { %>
<p><%= res.getString(p + "problematicJobs") %></p>
<ul>
<%	for (EmailAddressReport.ZProblematicJobInfo job : jobs) { %>
	<li><%= Util.encodeHTMLString(job.mJobID) %> <%= Util.encodeHTMLString(job.mJobTitle) %></li>
<%	} %>
</ul>
<% } %>
<p><a href="<%= request.getContextPath() %>/download/<%= Util.encodeURLString(res.getString(p + "fileName")) %>?type=EMAIL_ADDRESS_DATA_REPORT"><%= res.getString(p + "download") %></a></p>
<% if (!report.isReportEmpty()) { %>
<form method="post" action="<%= action %>deleteData.action">
	<%= MessageFormat.format(res.getString(p + "deleteQuestion"), Util.encodeHTMLString(report.getAddress())) %>
	<input type="submit" value="<%= res.getString(p + "delete") %>">
</form>
<% } %>
<% } %>
</body>
</html>
