<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.BounceInfo,com.mitevik.lui.model.it019.MailJob" %><%
	// the bounces of the session's delivered job (forward "jobBounces" of /updateBounceInfo, which reads them from
	// the mailing list server first): the count per reason, and the download of the bounced addresses (/downloadBounceInfo.do)
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	if (job == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "explorer/jobs/bounces.";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	BounceInfo info = job.getmBounceStatistics();
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="../../testSend/errors.jspf" %>
<% if (info == null) { %>
<p><%= res.getString(p + "msg.none") %></p>
<% } else { %>
<p><%= MessageFormat.format(res.getString(p + "msg.total"), info.getTotalCount()) %></p>
<form method="post" action="<%= request.getContextPath() %>/downloadBounceInfo.do">
<table>
<% for (BounceInfo.BounceReason reason : BounceInfo.BounceReason.values()) { %><tr><td><label><input type="checkbox" name="mBounceReasonsSelected[<%= reason.ordinal() %>]" value="true" checked> <%= res.getString(p + "reason." + reason) %></label></td><td><%= info.getCount(reason) %></td></tr>
<% } %></table>
	<p><label><input type="checkbox" name="mIncludeBounceDetails" value="true"> <%= res.getString(p + "label.details") %></label>
		<input type="submit" value="<%= res.getString(p + "button.download") %>"></p>
</form>
<% } %>
<p><a href="<%= request.getContextPath() %>/updateBounceInfo.do?job=<%= Util.encodeURLString(job.getmID()) %>&amp;forward=jobBounces"><%= res.getString(p + "link.update") %></a> |
	<a href="<%= request.getContextPath() %>/mailJobJournal.do"><%= res.getString("newJobs/workflow.link.journal") %></a> |
	<a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("newJobs/workflow.link.home") %></a></p>
</body>
</html>
