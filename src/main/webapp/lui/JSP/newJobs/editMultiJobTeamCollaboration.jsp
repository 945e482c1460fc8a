<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.EditMultiJobTeamCollaborationAction,com.mitevik.lui.form.EditMultiJobTeamCollaborationForm,com.mitevik.lui.model.JobList,com.mitevik.lui.model.TeamCollaboration,com.mitevik.lui.model.it019.User" %><%
	// the team collaboration of the jobs selected in the job list (forward "editMultiJobTeamCollaboration" of the job
	// edit menu, which puts the session's EditMultiJobTeamCollaborationForm there): for each member of the group and each
	// role keep, grant or revoke, posted to EditMultiJobTeamCollaborationAction (/editMultiJobTeamCollaboration.do; OK
	// stores them on the jobs, a role's, a member's or the "all" button cycles their states, copy takes the roles of a job)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	EditMultiJobTeamCollaborationForm form = (EditMultiJobTeamCollaborationForm) session.getAttribute(EditMultiJobTeamCollaborationForm.NAME);
	JobList jobList = (JobList) session.getAttribute(JobList.SESSION_KEY);
	if (user == null || form == null || jobList == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "newJobs/editMultiJobTeamCollaboration.";
	// the roles with the form's indexed properties and the labels of the single job's page
	TeamCollaboration.Role[] roles = TeamCollaboration.Role.values();
	String[] properties = {"jobEditorState_Page", "addressorState_Page", "authorState_Page", "trackerState_Page", "schedulerState_Page", "testSenderState_Page", "sendAuthorizerState_Page", "viewJobState_Page"};
	String[] labels = {"jobEditorRole", "addressorRole", "authorRole", "trackerRole", "schedulerRole", "testSenderRole", "sendAuthorizerRole", "viewJob"};
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(Util.collectionToSeparatedList(jobList.getSelectedJobs(), ", ")));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="<%= EditMultiJobTeamCollaborationForm.NAME %>" method="post" action="<%= request.getContextPath() %>/editMultiJobTeamCollaboration.do">
<table>
	<tr><th><button type="submit" name="<%= EditMultiJobTeamCollaborationAction.ALL %>" value="true"><%= res.getString(p + "button.all") %></button></th>
<% for (int r = 0; r < roles.length; r++) { %>		<th><button type="submit" name="<%= EditMultiJobTeamCollaborationAction.ROLE %>" value="<%= roles[r] %>"><%= res.getString("newJobs/teamCollaboration.label." + labels[r]) %></button></th>
<% } %>	</tr>
<% for (int i = 0; i < form.getCount(); i++) { %>	<tr><td><button type="submit" name="<%= EditMultiJobTeamCollaborationAction.USER_INDEX %>" value="<%= i %>"><%= Util.encodeHTMLString(form.getUsername(i)) %></button></td>
<% for (int r = 0; r < roles.length; r++) { TeamCollaboration.State state = form.getState(i, roles[r]); %>		<td><% if (state == TeamCollaboration.State.YES_DISABLED) { %><%= res.getString(p + "state.YES") %><% } else { %><select name="<%= properties[r] %>[<%= i %>]">
<% for (TeamCollaboration.State s : new TeamCollaboration.State[] {TeamCollaboration.State.KEEP, TeamCollaboration.State.YES, TeamCollaboration.State.NO}) { %>			<option value="<%= s %>"<%= s == state ? " selected" : "" %>><%= res.getString(p + "state." + s) %></option>
<% } %>		</select><% } %></td>
<% } %>	</tr>
<% } %></table>
<p><label><%= res.getString(p + "label.sourceJob") %> <input type="text" name="mSourceJobForm.mSourceJobID_Page" value="<%= Util.encodeHTMLString(form.getmSourceJobForm().getmSourceJobID_Page()) %>"></label>
	<input type="submit" name="<%= EditMultiJobTeamCollaborationAction.COPY %>" value="<%= res.getString(p + "button.copy") %>"></p>
<p><input type="submit" name="<%= EditMultiJobTeamCollaborationAction.OK_BUTTON %>" value="<%= res.getString(p + "button.ok") %>">
	<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
