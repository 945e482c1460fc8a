<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.form.GroupLoginForm" %><%
	// Start page of LUI after the login (forward "home", ApplicationPage.DASHBOARD)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	// the form that LoginAction binds to the session once the login has passed (as LUIServletBase checks)
	GroupLoginForm login = (GroupLoginForm) session.getAttribute("com.mitevik.lib.LoginForm$sessionKey");
	if (login == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("home.title") %></title></head>
<body>
<h1><%= res.getString("home.title") %></h1>
<p><%= MessageFormat.format(res.getString("home.loggedInAs"), login != null ? login.getmUsername() : "") %></p>
<p><a href="<%= request.getContextPath() %>/logout.do"><%= res.getString("home.logout") %></a></p>
<%-- L53, L58, L4 (luib): preferences, downloads and diagnostics; this page is the return page of the preferences --%>
<% com.mitevik.lui.model.ApplicationPageHistory.maintain(pageContext); %>
<p><a href="<%= request.getContextPath() %>/JSP/userSettings/preferences/userInterface.jsp"><%= res.getString("home.luib.preferences") %></a></p>
<%-- end L53, L58, L4 --%>
<%-- L7, L8 (luid): new jobs (mail job, A/B split job) and the user's new jobs, each opened in its workflow or journal --%>
<%@ page import="com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.JobCache,com.mitevik.lui.model.JobListOrderBy,com.mitevik.lui.model.it019.JobFilterType,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.it019.ZCacheScopeFilterSettings" %>
<% { User luidUser = (User) session.getAttribute(User.SESSION_KEY); if (luidUser != null) {
	ResourceBundle luidRes = LUIMain.getBundle(session);
	String luidCtx = request.getContextPath(); %>
<p><a href="<%= luidCtx %>/createMailJob_prepareForNewJobWithDefaultRecipients.action"><%= luidRes.getString("home.luid.newMailJob") %></a> |
	<a href="<%= luidCtx %>/createABSplitJob_prepareForNewJobWithDefaultRecipients.action"><%= luidRes.getString("home.luid.newABSplitJob") %></a></p>
<h2><%= luidRes.getString("home.luid.jobs") %></h2>
<ul>
<% Iterator<String> luidJobs = JobCache.getNewJobs(JobListOrderBy.ID_DESCENDING, new ZCacheScopeFilterSettings(luidUser.getmRef().intValue(), JobFilterType.USER_HAS_ANY_RIGHT));
	if (!luidJobs.hasNext()) { %>	<li><%= luidRes.getString("home.luid.noJobs") %></li>
<% }
	while (luidJobs.hasNext()) { MailJob luidJob = LUIMain.getJobCache().getJob(luidJobs.next()); if (luidJob == null) continue;
		String luidID = Util.encodeURLString(luidJob.getmID()); %>
	<li><%= Util.encodeHTMLString(luidJob.getmID()) %> <%= Util.encodeHTMLString(luidJob.getmTitle()) %>
		<a href="<%= luidCtx %>/jobList_selectMailJobAndRedirectToWorkflow.action?selectedJobID=<%= luidID %>"><%= luidRes.getString("home.luid.open") %></a>
		<a href="<%= luidCtx %>/jobJournal_navigate.action?selectedJobID=<%= luidID %>"><%= luidRes.getString("home.luid.journal") %></a></li>
<% } %>
</ul>
<% } } %>
<%-- end L7, L8 --%>
</body>
</html>
