<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.TeamCollaborationForm,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// the team collaboration of the session's job (forward "collaboration" of SelectJobDetailAction): the roles of
	// the group's members in the session's TeamCollaborationForm, posted to TeamCollaborationAction (/teamCollaboration.do)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	TeamCollaborationForm form = (TeamCollaborationForm) session.getAttribute(TeamCollaborationForm.NAME);
	if (user == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "newJobs/teamCollaboration.";
	String title = job == null ? res.getString(p + "title") : MessageFormat.format(res.getString(p + "msg.job"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	// the roles: the form's indexed properties
	String[] roles = job == null
		? new String[] {"jobEditorRole", "addressorRole", "authorRole", "trackerRole", "schedulerRole", "testSenderRole", "sendAuthorizerRole", "viewJob", "manageVariants"}
		: new String[] {"jobEditorRole", "addressorRole", "authorRole", "trackerRole", "schedulerRole", "testSenderRole", "sendAuthorizerRole", "viewJob"};
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="teamCollaborationForm" method="post" action="<%= request.getContextPath() %>/teamCollaboration.do">
<table>
	<tr><th><%= res.getString(p + "label.member") %></th><% for (String role : roles) { %><th><%= res.getString(p + "label." + role) %></th><% } %></tr>
<% for (int i = 0; i < form.getCount(); i++) { %>	<tr><td><%= Util.encodeHTMLString(form.getName(i)) %></td>
<% for (String role : roles) { boolean checked = (Boolean) TeamCollaborationForm.class.getMethod("get" + Character.toUpperCase(role.charAt(0)) + role.substring(1), int.class).invoke(form, i); %>		<td><input type="checkbox" name="<%= role %>[<%= i %>]" value="true"<%= checked ? " checked" : "" %>></td>
<% } %>	</tr>
<% } %></table>
<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
