<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.hub.hubplugin.it004.form.ApplicationGeneralSettingsForm" %><%@ include file="../pluginPage.jspf" %><%
	// HUB4 general settings: backups and their after-commands (forward "hub4ApplicationGeneral"); the menu item puts the form in the session
	ApplicationGeneralSettingsForm f = (ApplicationGeneralSettingsForm) session.getAttribute(ApplicationGeneralSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	String ctx = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= h(res.getString("plugin/HUB4/applicationGeneral.title")) %></title></head>
<body>
<h1><%= h(res.getString("plugin/HUB4/applicationGeneral.title")) %></h1>
<%@ include file="../pluginErrors.jspf" %>
<form name="hub4AppGeneralSettingsForm" method="post" action="<%= ctx %>/hub4SetGeneralSettings.do">
	<p><label><%= h(res.getString("plugin/HUB4/applicationGeneral.label.backupTime")) %> <input type="text" name="mBackupTime" value="<%= h(f.getmBackupTime()) %>"></label></p>
	<p><label><%= h(res.getString("plugin/HUB4/applicationGeneral.label.backupFolder")) %> <input type="text" name="mBackupFolder" size="60" value="<%= h(f.getmBackupFolder()) %>"></label></p>
	<p><label><%= h(res.getString("plugin/HUB4/applicationGeneral.label.oldBackupsToKeep")) %> <input type="text" name="mOldBackupsToKeep" value="<%= f.getmOldBackupsToKeep() %>"></label></p>
	<p><label><%= h(res.getString("plugin/HUB4/applicationGeneral.label.afterBackupSuccessCommand")) %> <input type="text" name="mAfterBackupSuccessCommand" size="60" value="<%= h(f.getmAfterBackupSuccessCommand()) %>"></label></p>
	<p><label><%= h(res.getString("plugin/HUB4/applicationGeneral.label.afterBackupErrorCommand")) %> <input type="text" name="mAfterBackupErrorCommand" size="60" value="<%= h(f.getmAfterBackupErrorCommand()) %>"></label></p>
	<p><label><%= h(res.getString("plugin/HUB4/applicationGeneral.label.afterBackupWorkFolder")) %> <input type="text" name="mAfterBackupWorkFolder" size="60" value="<%= h(f.getmAfterBackupWorkFolder()) %>"></label></p>
	<p><input type="submit" value="<%= h(res.getString("plugin/HUB4/app.button.save")) %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= h(res.getString("plugin/HUB4/app.button.cancel")) %>"></p>
	<p><input type="submit" name="backup" value="<%= h(res.getString("plugin/HUB4/applicationGeneral.button.backupNow")) %>">
	<input type="submit" name="sandbox" value="<%= h(res.getString("plugin/HUB4/applicationGeneral.button.testBedBackupNow")) %>"></p>
</form>
<h2><%= h(res.getString("plugin/HUB4/applicationGeneral.title.testCommand")) %></h2>
<% for (boolean forSuccess : new boolean[] {true, false}) { String cmd = forSuccess ? f.getmAfterBackupSuccessCommand() : f.getmAfterBackupErrorCommand(); %>
<form method="post" action="<%= ctx %>/hub4TestExternalCommand.do">
	<input type="hidden" name="exec" value="true"><% if (forSuccess) { %><input type="hidden" name="forSuccess" value="true"><% } %>
	<input type="hidden" name="work" value="<%= h(f.getmAfterBackupWorkFolder()) %>">
	<p><label><%= h(res.getString(forSuccess ? "plugin/HUB4/applicationGeneral.label.afterBackupSuccessCommand" : "plugin/HUB4/applicationGeneral.label.afterBackupErrorCommand")) %> <input type="text" name="cmd" size="60" value="<%= h(cmd) %>"></label>
	<input type="submit" value="<%= h(res.getString("plugin/HUB4/applicationGeneral.button.testCommand")) %>"></p>
</form>
<% } %>
</body>
</html>
