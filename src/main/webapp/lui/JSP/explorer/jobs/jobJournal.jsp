<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.MailJobComponentJournalEntry,com.mitevik.lui.model.it019.User" %><%
	// Journal of the session's job (forward/result "jobJournal" of MailJobJournalAction and JobJournalAction): the entries
	// of all its parts by time
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	if (user == null || job == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "explorer/jobs/jobJournal";
	String title = MessageFormat.format(res.getString(p + ".title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	TreeSet<MailJobComponentJournalEntry> entries = job.getFullJournal(null);
	DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, request.getLocale());
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (entries == null) { %>
<p><%= res.getString(p + ".msg.noEntries") %></p>
<% } else { %>
<table>
<tr><th><%= res.getString(p + ".label.time") %></th><th><%= res.getString(p + ".label.user") %></th><th><%= res.getString(p + ".label.component") %></th><th><%= res.getString(p + ".label.event") %></th></tr>
<% for (MailJobComponentJournalEntry entry : entries) { %>
<tr><td><%= format.format(new Date(entry.mTimestamp)) %></td><td><%= Util.encodeHTMLString(entry.mUserInfo) %></td>
	<td><%= entry.getComponentText(p, res) %></td><td><%= Util.encodeHTMLString(entry.getEventText(p, res)) %></td></tr>
<% } %>
</table>
<% } %>
<p><a href="<%= request.getContextPath() %>/doubleClickJob.do"><%= res.getString(p + ".link.back") %></a></p>
</body>
</html>
