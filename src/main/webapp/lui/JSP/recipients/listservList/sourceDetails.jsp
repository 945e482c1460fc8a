<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.recipients.form.ListservListRecipientsForm,com.mitevik.lui.recipients.model.it019.ListContributionType,com.mitevik.lui.recipients.model.it019.ListservListSettings,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// source details page of the recipients wizard for a list of the list server (page "sourceDetails"): for a
	// distribution, which subscribers (their delivery options) and the condition they must meet (the list server
	// evaluates it with their fields, e.g. &NAME; = "A*"); for a posting to a list with topics, the topics it is posted to
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	ListservListRecipientsForm form = (ListservListRecipientsForm) session.getAttribute(ListservListRecipientsForm.NAME);
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "recipients/listservList/sourceDetails.";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	ListservListSettings list = form.getmListservList();
	List<String> options = list.getmListservListOptions() == null ? List.of() : Arrays.asList(list.getmListservListOptions());
	String[] topics = form.getmListservListInfo() == null ? null : form.getmListservListInfo().getmTopics();
	List<String> selectedTopics = list.getmSelectedTopics() == null ? List.of() : Arrays.asList(list.getmSelectedTopics());
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="../../hosted/errors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/recipients/listservList/navigate.do">
	<input type="hidden" name="currentPage" value="sourceDetails">
	<input type="hidden" name="linkTarget" value="none">
	<p><%= MessageFormat.format(res.getString(p + "msg.list"), Util.encodeHTMLString(list.getmListservListName())) %></p>
<% if (list.getmListContributionType() == ListContributionType.DISTRIBUTE) { %>
	<p><%= res.getString(p + "label.options") %>
<% for (String option : new String[] {ListservListSettings.OPTION_MAIL, ListservListSettings.OPTION_DIGEST, ListservListSettings.OPTION_INDEX, ListservListSettings.OPTION_NOMAIL}) { %>
		<label><input type="checkbox" name="mListservList.mListservListOptions" value="<%= option %>"<%= options.contains(option) ? " checked" : "" %>> <%= res.getString(p + "option." + option) %></label>
<% } %></p>
	<p><label><%= res.getString(p + "label.condition") %><br><textarea name="mListservList.mListservListConditions" rows="3" cols="80"><%= Util.encodeHTMLString(Objects.toString(list.getmListservListConditions(), "")) %></textarea></label></p>
<% } else if (topics != null && topics.length > 0) { %>
	<p><%= res.getString(p + "label.topics") %>
<% for (String type : new String[] {"allTopic", "noTopics", "specifiedTopics"}) { %>
		<label><input type="radio" name="mListservListSendType_Page" value="<%= type %>"<%= list.getmListservListTopicsType() != null && type.equals(list.getmListservListTopicsType().toString()) ? " checked" : "" %>> <%= res.getString(p + "label." + type) %></label>
<% } %></p>
	<p><% for (String topic : topics) { %>
		<label><input type="checkbox" name="mListservList.mSelectedTopics" value="<%= Util.encodeHTMLString(topic) %>"<%= selectedTopics.contains(topic) ? " checked" : "" %>> <%= Util.encodeHTMLString(topic) %></label>
<% } %></p>
<% } %>
	<p><input type="submit" name="back" value="<%= res.getString("recipients/simpleHosted.button.back") %>">
		<input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
