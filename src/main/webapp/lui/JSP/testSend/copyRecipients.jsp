<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.JobCache,com.mitevik.lui.model.JobListOrderBy,com.mitevik.lui.model.it019.JobFilterType,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.it019.ZCacheScopeFilterSettings" %><%
	// the test recipients of another job (forward "copyRecipients" of TestSendAction): the user's jobs to copy
	// them from, posted to /testSend/copyRecipients.do (TestSendAction, userAction COPY_TEST_RECIPIENTS)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	if (user == null || job == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "testSend/";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="errors.jspf" %>
<form name="copyTestRecipientsForm" method="post" action="<%= request.getContextPath() %>/testSend/copyRecipients.do">
	<input type="hidden" name="userAction" value="COPY_TEST_RECIPIENTS">
	<p><label><%= res.getString(p + "copy.label.job") %> <select name="mSourceJobForm.mSourceJobID_Page">
<% for (Iterator<String> it = JobCache.getNewJobs(JobListOrderBy.ID_DESCENDING, new ZCacheScopeFilterSettings(user.getmRef().intValue(), JobFilterType.USER_HAS_ANY_RIGHT)); it.hasNext(); ) {
	MailJob other = LUIMain.getJobCache().getJob(it.next());
	if (other == null || other.getmID().equals(job.getmID())) continue; %>		<option value="<%= Util.encodeHTMLString(other.getmID()) %>"><%= Util.encodeHTMLString(other.getmID() + " " + other.getmTitle()) %></option>
<% } %>	</select></label></p>
	<p><input type="submit" value="<%= res.getString(p + "copy.button.copy") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
