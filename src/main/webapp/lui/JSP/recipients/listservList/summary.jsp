<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.recipients.form.ListservListRecipientsForm,com.mitevik.lui.recipients.model.it019.ListservListSettings,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// summary page of the recipients wizard for a list of the list server (page "summary"): the list, how the mail
	// goes to it, the subscribers' options and condition or the topics; finish stores them in the job and returns to its workflow
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	ListservListRecipientsForm form = (ListservListRecipientsForm) session.getAttribute(ListservListRecipientsForm.NAME);
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "recipients/listservList/summary.";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	ListservListSettings list = form.getmListservList();
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="../../hosted/errors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/recipients/listservList/navigate.do">
	<input type="hidden" name="currentPage" value="summary">
	<input type="hidden" name="linkTarget" value="none">
	<p><%= MessageFormat.format(res.getString("recipients/listservList/sourceDetails.msg.list"), Util.encodeHTMLString(list.getmListservListName())) %>
		(<%= res.getString("recipients/listservList/source.label." + form.getmListContributionType_String()) %>)</p>
	<p><%= res.getString("recipients/listservList/sourceDetails.label.options") %> <% StringJoiner options = new StringJoiner(", "); for (String option : list.getmListservListOptions() == null ? new String[0] : list.getmListservListOptions()) { options.add(res.getString("recipients/listservList/sourceDetails.option." + option)); } %><%= options %></p>
	<p><%= res.getString("recipients/listservList/sourceDetails.label.condition") %> <code><%= Util.encodeHTMLString(Objects.toString(list.getmListservListConditions(), "")) %></code></p>
<% if (list.getmSelectedTopics() != null) { %>	<p><%= res.getString("recipients/listservList/sourceDetails.label.topics") %> <%= Util.encodeHTMLString(String.join(", ", list.getmSelectedTopics())) %></p>
<% } %>	<p><input type="submit" name="back" value="<%= res.getString("recipients/simpleHosted.button.back") %>">
		<input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.finish") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
