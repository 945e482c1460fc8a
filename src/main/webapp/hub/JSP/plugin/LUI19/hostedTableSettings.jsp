<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.HUBReg,com.mitevik.lui.recipients.model.it019.ListservListNameSuffixType,com.mitevik.lui.hubplugin.it019.form.*" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 hosted table settings of a user, a group or the application default (forward "lui19HostedTables", or the user
	// and group menus): what may be created with hosted tables, the list name suffix, imports from databases and files;
	// posts to SetHostedTableSettingsAction
	HostedTableSettingsForm f = (HostedTableSettingsForm) session.getAttribute(HostedTableSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SectionHostedTableSettingsForm s = f.getmHostedTableSettings();
	SectionHostedImportRestrictionsForm i = f.getmHostedImportRestrictions();
	SettingsSectionBaseForm.FormState state = s.getCurrentFormState();
	boolean app = state == SettingsSectionBaseForm.FormState.APPLICATION;
	Object[][] allowed = {{"mCreateSubscriberListsAllowed", s.ismCreateSubscriberListsAllowed()}, {"mCreateMultiListDatasetsAllowed", s.ismCreateMultiListDatasetsAllowed()},
		{"mSwitchSubscriberListToAdvancedAllowed", s.ismSwitchSubscriberListToAdvancedAllowed()}};
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "hostedTableSettings.title") %></title></head>
<body>
<h1><%= t(res, "hostedTableSettings.title") %></h1>
<p><%= level(res, state) %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19HostedTableSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetHostedTableSettings.do">
<%= returnField(state) %>
<% if (!app) { %>	<p><label><input type="radio" name="mHostedTableSettings.mSettingsInherited" value="true"<%= checked(s.ismSettingsInherited()) %>> <%= t(res, "settings.label.inherit") %></label>
	<label><input type="radio" name="mHostedTableSettings.mSettingsInherited" value="false"<%= checked(!s.ismSettingsInherited()) %>> <%= t(res, "settings.label.own") %></label></p>
<% } for (Object[] a : allowed) { %>	<p><label><input type="checkbox" name="mHostedTableSettings.<%= a[0] %>" value="true"<%= checked((Boolean) a[1]) %>> <%= t(res, "hostedTableSettings.label." + a[0]) %></label></p>
<% } if (app) { %>	<p><label><%= t(res, "hostedTableSettings.label.mSuffixTypeText") %> <select name="mHostedTableSettings.mSuffixTypeText">
<% for (ListservListNameSuffixType type : new ListservListNameSuffixType[] {ListservListNameSuffixType.NONE, ListservListNameSuffixType.AUTO, ListservListNameSuffixType.MANUAL}) { %>		<option value="<%= type %>"<%= type.toString().equals(s.getmSuffixTypeText()) ? " selected" : "" %>><%= t(res, "hostedTableSettings.suffixType." + type) %></option>
<% } %>	</select></label></p>
	<p><label><input type="checkbox" name="mHostedTableSettings.mAllDatasetsClosedForMaintenance" value="true"<%= checked(s.ismAllDatasetsClosedForMaintenance()) %>> <%= t(res, "hostedTableSettings.label.mAllDatasetsClosedForMaintenance") %></label></p>
<% } else { %>	<p><label><%= t(res, "hostedTableSettings.label.mSuffix") %> <input type="text" name="mHostedTableSettings.mSuffix" value="<%= h(s.getmSuffix()) %>"></label><%= h(marker(res, errors, "mHostedTableSettings.mSuffix")) %></p>
	<p><%= t(res, "hostedTableSettings.label.importRestrictions") %>
	<label><input type="radio" name="mHostedImportRestrictions.mSettingsInherited" value="true"<%= checked(i.ismSettingsInherited()) %>> <%= t(res, "settings.label.inherit") %></label>
	<label><input type="radio" name="mHostedImportRestrictions.mSettingsInherited" value="false"<%= checked(!i.ismSettingsInherited()) %>> <%= t(res, "settings.label.own") %></label></p>
<% } %>	<p><label><input type="checkbox" name="mHostedImportRestrictions.mImportFromDBAllowed_Page" value="true"<%= checked(i.ismImportFromDBAllowed_Page()) %>> <%= t(res, "hostedTableSettings.label.mImportFromDBAllowed_Page") %></label></p>
	<p><label><%= t(res, "hostedTableSettings.label.mAllowedFilesPrefixes") %> <%= h(i.getDefaultText(HUBReg.Entry.HOSTED_IMPORT_ALLOWED_FILES_PREFIXES, null, res.getString("plugin/LUI19/contentRestrictions.msg.inherited"), "")) %><br><textarea name="mHostedImportRestrictions.mAllowedFilesPrefixes" rows="3" cols="60"><%= h(i.getmAllowedFilesPrefixes()) %></textarea></label></p>
	<p><input type="submit" value="<%= t(res, "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
