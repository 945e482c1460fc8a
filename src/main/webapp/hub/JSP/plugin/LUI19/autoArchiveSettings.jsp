<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.hubplugin.it019.form.AutoArchiveSettingsForm,com.mitevik.lui.hubplugin.it019.form.SectionAutoArchiveSettingsForm" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 automatic archive of a user, a group or the application default (forward "lui19AutoArchive", or the user and
	// group menus): the age in days after which jobs are archived; posts to SetAutoArchiveSettingsAction
	AutoArchiveSettingsForm f = (AutoArchiveSettingsForm) session.getAttribute(AutoArchiveSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SectionAutoArchiveSettingsForm a = f.getmAutoArchive();
	SettingsSectionBaseForm.FormState state = a.getCurrentFormState();
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "autoArchiveSettings.title") %></title></head>
<body>
<h1><%= t(res, "autoArchiveSettings.title") %></h1>
<p><%= level(res, state) %> <%= t(res, "autoArchiveSettings.msg.age") %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19AutoArchiveSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetAutoArchiveSettings.do">
<%= returnField(state) %>
	<p><label><%= t(res, "autoArchiveSettings.label.mAutoArchiveThreshold") %> <input type="text" name="mAutoArchive.mAutoArchiveThreshold" value="<%= h(a.getmAutoArchiveThreshold()) %>"></label><%= h(marker(res, errors, "mAutoArchive.mAutoArchiveThreshold")) %>
		<%= h(a.getDefaultArchiveAgeText(res)) %></p>
	<p><input type="submit" value="<%= t(res, "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
