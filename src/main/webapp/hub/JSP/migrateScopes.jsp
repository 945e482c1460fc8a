<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.adminui.GroupInfoBase,com.mitevik.hub.adminui.actions2.*,com.mitevik.lib.util.Util" %><%
	// Scope migration (MigrateScopesAction, view data MigrateScopesViewData): step 1 marks groups and stand-alone
	// accounts for migration and writes the migration backup; step 2 aborts or confirms it
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	MigrateScopesAction migrate = (MigrateScopesAction) com.opensymphony.xwork2.ActionContext.getContext().getActionInvocation().getAction();
	MigrateScopesViewData data = migrate.getViewData();
	String ctx = request.getContextPath() + "/application/migrateScopes_";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("migrateScopes.title") %></title></head>
<body>
<h1><%= res.getString("migrateScopes.title") %></h1>
<%@ include file="actionErrors.jspf" %>
<% if (data.isMigrationTargetInstance()) { %>
<p><%= res.getString("migrateScopes.msg.targetInstance") %></p>
<form method="post" action="<%= ctx %>confirmMigrationOnTargetInstance.action"><p><input type="submit" value="<%= res.getString("migrateScopes.button.confirmOnTarget") %>"></p></form>
<% } else if (data.isMigrationExportTriggered()) { %>
<p><%= res.getString("migrateScopes.msg.exportTriggered") %></p>
<form method="post" action="<%= ctx %>confirmAndCleanupOnSourceInstance.action"><p>
	<input type="submit" value="<%= res.getString("migrateScopes.button.confirmOnSource") %>">
	<input type="submit" formaction="<%= ctx %>abortMigration.action" value="<%= res.getString("migrateScopes.button.abort") %>"></p></form>
<% } else { %>
<form method="post" action="<%= ctx %>triggerMigrationBackup.action">
	<h2><%= res.getString("migrateScopes.label.groups") %></h2>
<% int i = 0; for (GroupInfoBase group : data.getAllGroups()) { %>
	<p><label><%= Util.encodeHTMLString(group.getName()) %> <select name="groupSelected[<%= i %>]"><% for (com.mitevik.lui.form.HTMLSelectOption option : data.getMigrationOptions()) { %><option value="<%= option.getKey() %>"<%= String.valueOf(data.getGroupSelected()[i]).equals(option.getKey()) ? " selected" : "" %>><%= option.getDisplayText() %></option><% } %></select></label></p>
<% i++; } if (!data.isGroupsAvailable()) { %><p><%= res.getString("migrateScopes.msg.none") %></p><% } %>
	<h2><%= res.getString("migrateScopes.label.standaloneUsers") %></h2>
<% i = 0; for (String user : data.getAllStandaloneUsers()) { %>
	<p><label><%= Util.encodeHTMLString(user) %> <select name="standaloneUserSelected[<%= i %>]"><% for (com.mitevik.lui.form.HTMLSelectOption option : data.getMigrationOptions()) { %><option value="<%= option.getKey() %>"<%= String.valueOf(data.getStandaloneUserSelected()[i]).equals(option.getKey()) ? " selected" : "" %>><%= option.getDisplayText() %></option><% } %></select></label></p>
<% i++; } if (!data.isStandaloneUsersAvailable()) { %><p><%= res.getString("migrateScopes.msg.none") %></p><% } %>
	<p><input type="submit" value="<%= res.getString("migrateScopes.button.trigger") %>"></p>
</form>
<% } %>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("app.link.home") %></a></p>
</body>
</html>
