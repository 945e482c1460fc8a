<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.ABSplitJobSummaryForm,com.mitevik.lui.model.ApplicationPageHistory,com.mitevik.lui.model.it019.ABSplitJob,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// Summary of the session's A/B split job (forward/result "abSplitJobSummary"): its variants and main job, each
	// opened in its workflow through JobListAction; links to change the split, add a variant and close the
	// unhandled variants (L26, luiq)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	ABSplitJob job = (ABSplitJob) session.getAttribute(ABSplitJob.SESSION_KEY);
	if (user == null || job == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	// the page's form, which the A/B split actions read (set as JobActionBase sets it when a job is opened)
	if (session.getAttribute("abSplitJobForm") == null) {
		session.setAttribute("abSplitJobForm", new ABSplitJobSummaryForm(res));
	}
	ApplicationPageHistory.maintain(pageContext);
	String open = request.getContextPath() + "/jobList_selectMailJobAndRedirectToWorkflow.action?selectedJobID=";
	String title = MessageFormat.format(res.getString("abSplitJobs/summary.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<h2><%= res.getString("abSplitJobs/summary.label.variants") %></h2>
<ul>
<% for (Iterator<MailJob> it = job.getVariantJobs(); it.hasNext(); ) { MailJob variant = it.next(); %>
	<li><a href="<%= open + Util.encodeURLString(variant.getmID()) %>"><%= Util.encodeHTMLString(variant.getmID()) %></a> <%= Util.encodeHTMLString(variant.getmTitle()) %></li>
<% } %>
</ul>
<% if (job.getmMainJob() != null) { %>
<p><%= res.getString("abSplitJobs/summary.label.mainJob") %>: <a href="<%= open + Util.encodeURLString(job.getmMainJob().getmID()) %>"><%= Util.encodeHTMLString(job.getmMainJob().getmID()) %></a></p>
<% } %>
<p><%= MessageFormat.format(res.getString("abSplitJobs/summary.label.split"), job.getmMinimumMainJobRecipientsPercentage(), job.getmMaximumSamplingJobRecipientsCount()) %></p>
<ul>
	<li><a href="<%= request.getContextPath() %>/abSplitJobs/selectDetail.do?detail=JOB_INFO"><%= res.getString("abSplitJobs/summary.link.changeJob") %></a></li>
	<li><a href="<%= request.getContextPath() %>/abSplitJobs/addVariant.do"><%= res.getString("abSplitJobs/summary.link.addVariant") %></a></li>
	<li><a href="<%= request.getContextPath() %>/closeABSplitJob.do"><%= res.getString("abSplitJobs/summary.link.close") %></a></li>
</ul>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("newJobs/workflow.link.home") %></a></p>
</body>
</html>
