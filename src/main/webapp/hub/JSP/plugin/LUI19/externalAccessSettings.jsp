<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.hubplugin.it019.form.ExternalAccessSettingsForm,com.mitevik.lui.hubplugin.it019.form.SectionJobDataExportSettingsForm" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 external access of a user or a group (the user and group menus' page): the export of job data to other
	// programs and the access token it takes; posts to SetExternalAccessSettingsAction
	ExternalAccessSettingsForm f = (ExternalAccessSettingsForm) session.getAttribute(ExternalAccessSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SectionJobDataExportSettingsForm x = f.getmJobDataExportSettings();
	SettingsSectionBaseForm.FormState state = x.getCurrentFormState();
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "externalAccessSettings.title") %></title></head>
<body>
<h1><%= t(res, "externalAccessSettings.title") %></h1>
<p><%= level(res, state) %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19ExternalAccessSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetExternalAccessSettings.do">
<%= returnField(state) %>
	<p><label><input type="checkbox" name="mJobDataExportSettings.mJobDataExportEnabled" value="true"<%= checked(x.ismJobDataExportEnabled()) %>> <%= t(res, "externalAccessSettings.label.mJobDataExportEnabled") %></label><input type="hidden" name="mJobDataExportSettings.mJobDataExportEnabled" value="false"></p>
<% if (x.getmActionToken() != null) { %>	<p><%= t(res, "externalAccessSettings.label.mActionToken") %> <code><%= h(x.getmActionToken()) %></code></p>
	<p><label><input type="checkbox" name="mJobDataExportSettings.mCreateNewActionToken" value="true"> <%= t(res, "externalAccessSettings.label.mCreateNewActionToken") %></label><input type="hidden" name="mJobDataExportSettings.mCreateNewActionToken" value="false"></p>
<% } %>	<p><input type="submit" value="<%= t(res, "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
