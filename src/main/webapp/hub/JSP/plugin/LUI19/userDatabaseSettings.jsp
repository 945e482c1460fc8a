<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.db.plugin.SystemDatabasePlugin,com.mitevik.lui.HUBReg,com.mitevik.lui.hubplugin.it019.action.SetUserDatabaseSettingsAction,com.mitevik.lui.hubplugin.it019.form.*" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 user databases of a user, a group or the application default (the menus' page): the database servers users
	// may connect to, the database drivers shown to them, the locking of database logins after failed attempts; posts
	// to SetUserDatabaseSettingsAction (also to unlock the locked logins, or to reload the inherited drivers)
	UserDatabaseSettingsForm f = (UserDatabaseSettingsForm) session.getAttribute(UserDatabaseSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SectionUserDatabaseServerWhiteListForm w = f.getmUserDatabaseServerWhiteList();
	SectionHiddenUserDatabasePluginsForm p = f.getmHiddenDatabasePlugins();
	SectionUserDatabaseLoginSecurityForm l = f.getmUserDatabaseLoginSecurity();
	SettingsSectionBaseForm.FormState state = w.getCurrentFormState();
	boolean unlocked = session.getAttribute(SetUserDatabaseSettingsAction.UNLOCK_ACCOUNTS_BUTTON) != null;
	session.removeAttribute(SetUserDatabaseSettingsAction.UNLOCK_ACCOUNTS_BUTTON);
	String[][] logins = {{"mMaxNumberOfUnsuccessfulLogins_String", l.getmMaxNumberOfUnsuccessfulLogins_String()}, {"mLoginLockTimeMinutes_String", l.getmLoginLockTimeMinutes_String()}};
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "userDatabaseSettings.title") %></title></head>
<body>
<h1><%= t(res, "userDatabaseSettings.title") %></h1>
<p><%= level(res, state) %></p>
<% if (unlocked) { %><p><%= t(res, "userDatabaseSettings.msg.unlocked") %></p>
<% } %><%@ include file="../pluginErrors.jspf" %>
<form name="lui19UserDatabaseSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetUserDatabaseSettings.do">
<%= returnField(state) %>
	<p><label><%= t(res, "userDatabaseSettings.label.mAllowedFilesPrefixes") %> <%= h(w.getDefaultText(HUBReg.Entry.USER_DATABASE_SERVER_WHITE_LIST, null, res.getString("plugin/LUI19/contentRestrictions.msg.inherited"), "")) %><br><textarea name="mUserDatabaseServerWhiteList.mAllowedFilesPrefixes" rows="3" cols="60"><%= h(w.getmAllowedFilesPrefixes()) %></textarea></label></p>
	<p><%= t(res, "userDatabaseSettings.label.plugins") %>
<% if (state != SettingsSectionBaseForm.FormState.APPLICATION) { %>	<label><input type="radio" name="mHiddenDatabasePlugins.inherit" value="true"<%= checked(p.isInherit()) %>> <%= t(res, "settings.label.inherit") %></label>
	<label><input type="radio" name="mHiddenDatabasePlugins.inherit" value="false"<%= checked(!p.isInherit()) %>> <%= t(res, "settings.label.own") %></label>
	<input type="submit" name="<%= SetUserDatabaseSettingsAction.RELOAD %>" value="<%= t(res, "userDatabaseSettings.button.reload") %>">
<% } %>	</p>
<% int index = 0; for (Iterator<SystemDatabasePlugin> it = SystemDatabasePlugin.getAllPlugins(); it.hasNext(); index++) { %>	<p><label><input type="checkbox" name="mHiddenDatabasePlugins.pluginVisible[<%= index %>]" value="true"<%= checked(p.getPluginVisible(index)) %>> <%= h(it.next().getDisplayName()) %></label></p>
<% } for (String[] login : logins) { %>	<p><label><%= t(res, "userDatabaseSettings.label." + login[0]) %> <input type="text" name="mUserDatabaseLoginSecurity.<%= login[0] %>" value="<%= h(login[1]) %>"></label><%= h(marker(res, errors, login[0])) %></p>
<% } %>	<p><input type="submit" name="<%= SetUserDatabaseSettingsAction.UNLOCK_ACCOUNTS_BUTTON %>" value="<%= t(res, "userDatabaseSettings.button.unlock") %>"></p>
	<p><input type="submit" value="<%= t(res, "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
