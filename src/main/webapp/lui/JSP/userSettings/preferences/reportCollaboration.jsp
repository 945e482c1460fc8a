<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.User,com.mitevik.lui.preferences.form.ReportCollaborationPreferencesForm,com.mitevik.lui.report.form.ReportTeamCollaborationForm" %><%
	// Default team collaboration of new reports (forward "input" of ChangeReportCollaborationPreferencesAction, which
	// the preferences menu calls with "prepare"): the executor and editor role of each group member, posted to
	// the same action
	User user = (User) session.getAttribute(User.SESSION_KEY);
	ReportCollaborationPreferencesForm pf = (ReportCollaborationPreferencesForm) session.getAttribute(ReportCollaborationPreferencesForm.NAME);
	if (user == null || pf == null) {
		response.sendRedirect(request.getContextPath() + (user == null ? "/" : "/changeDefaultReportCollaboration.do?prepare=true"));
		return;
	}
	ReportTeamCollaborationForm f = pf.getTeamCollaborationForm();
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "userSettings/preferences/reportCollaboration.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="<%= ReportTeamCollaborationForm.NAME %>" method="post" action="<%= request.getContextPath() %>/changeDefaultReportCollaboration.do">
<% if (f.getCount() == 0) { %>	<p><%= res.getString(p + "msg.noMembers") %></p>
<% } else { %>	<table>
		<tr><th></th><th><%= res.getString(p + "label.executorRole") %></th><th><%= res.getString(p + "label.editorRole") %></th></tr>
<% for (int i = 0; i < f.getCount(); i++) { %>		<tr><td><%= Util.encodeHTMLString(f.getName(i)) %></td>
			<td><input type="checkbox" name="executorRole[<%= i %>]" value="true"<%= f.getExecutorRole(i) ? " checked" : "" %>></td>
			<td><input type="checkbox" name="editorRole[<%= i %>]" value="true"<%= f.getEditorRole(i) ? " checked" : "" %>></td></tr>
<% } %>	</table>
<% } %>
	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
