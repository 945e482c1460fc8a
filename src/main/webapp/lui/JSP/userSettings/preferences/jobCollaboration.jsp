<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.TeamCollaborationForm,com.mitevik.lui.model.it019.User,com.mitevik.lui.preferences.form.JobCollaborationPreferencesForm" %><%
	// Default team collaboration of new jobs (forward "input" of ChangeJobCollaborationPreferencesAction, which the
	// preferences menu calls with "prepare"): the roles of each group member, posted to the same action
	User user = (User) session.getAttribute(User.SESSION_KEY);
	JobCollaborationPreferencesForm pf = (JobCollaborationPreferencesForm) session.getAttribute(JobCollaborationPreferencesForm.NAME);
	if (user == null || pf == null) {
		response.sendRedirect(request.getContextPath() + (user == null ? "/" : "/changeDefaultJobCollaboration.do?prepare=true"));
		return;
	}
	TeamCollaborationForm f = pf.getTeamCollaborationForm();
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "userSettings/preferences/jobCollaboration.";
	String[] roles = {"viewJob", "jobEditorRole", "addressorRole", "authorRole", "trackerRole", "testSenderRole", "schedulerRole", "sendAuthorizerRole", "manageVariants"};
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="<%= TeamCollaborationForm.NAME %>" method="post" action="<%= request.getContextPath() %>/changeDefaultJobCollaboration.do">
<% if (f.getCount() == 0) { %>	<p><%= res.getString(p + "msg.noMembers") %></p>
<% } else { %>	<table>
		<tr><th></th><% for (String r : roles) { %><th><%= res.getString(p + "label." + r) %></th><% } %></tr>
<% for (int i = 0; i < f.getCount(); i++) { %>		<tr><td><%= Util.encodeHTMLString(f.getName(i)) %></td>
<% for (String r : roles) { boolean on = "viewJob".equals(r) ? f.getViewJob(i) : "jobEditorRole".equals(r) ? f.getJobEditorRole(i) : "addressorRole".equals(r) ? f.getAddressorRole(i)
		: "authorRole".equals(r) ? f.getAuthorRole(i) : "trackerRole".equals(r) ? f.getTrackerRole(i) : "testSenderRole".equals(r) ? f.getTestSenderRole(i)
		: "schedulerRole".equals(r) ? f.getSchedulerRole(i) : "sendAuthorizerRole".equals(r) ? f.getSendAuthorizerRole(i) : f.getManageVariants(i); %>
			<td><input type="checkbox" name="<%= r %>[<%= i %>]" value="true"<%= on ? " checked" : "" %>></td>
<% } %>		</tr>
<% } %>	</table>
<% } %>
	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
