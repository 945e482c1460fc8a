<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.hubplugin.UserAuthenticationType,com.mitevik.lui.hubplugin.it019.action.SetAuthenticationSettingsAction,com.mitevik.lui.hubplugin.it019.form.AuthenticationSettingsForm,com.mitevik.lui.hubplugin.it019.form.SectionAuthenticationSettingsForm" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 authentication of a user, a group or the application default (forward "lui19AuthenticationSettings", the first
	// initial settings page of a new user, or the menus); posts to SetAuthenticationSettingsAction, which stays here until OK
	AuthenticationSettingsForm f = (AuthenticationSettingsForm) session.getAttribute(AuthenticationSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SectionAuthenticationSettingsForm a = f.getUserAuthentication();
	SettingsSectionBaseForm.FormState state = a.getCurrentFormState();
	UserAuthenticationType type = UserAuthenticationType.valueOf(a.getAuthenticationType_Page());
	boolean inherit = a.isInheritLdapSettings() && state != SettingsSectionBaseForm.FormState.APPLICATION;
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "authenticationSettings.title") %></title></head>
<body>
<h1><%= t(res, "authenticationSettings.title") %></h1>
<p><%= level(res, state) %><%= initialSettings ? " " + t(res, "settings.msg.initialSettings") : "" %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19AuthenticationSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetAuthenticationSettings.do">
<%= returnField(state) %>
<% if (state != SettingsSectionBaseForm.FormState.APPLICATION) { %>	<p><label><input type="radio" name="userAuthentication.inheritLdapSettings" value="true"<%= checked(inherit) %>> <%= t(res, "settings.label.inherit") %></label>
	<label><input type="radio" name="userAuthentication.inheritLdapSettings" value="false"<%= checked(!inherit) %>> <%= t(res, "settings.label.own") %></label></p>
<% } %>	<p><%= t(res, "authenticationSettings.label.type") %>
<% for (UserAuthenticationType ty : UserAuthenticationType.values()) { %>		<label><input type="radio" name="userAuthentication.authenticationType_Page" value="<%= ty %>"<%= checked(ty == type) %>> <%= t(res, "authenticationSettings.type." + ty) %></label>
<% } %>		<input type="submit" value="<%= t(res, "settings.button.apply") %>"></p>
<% if (type != UserAuthenticationType.INTERNAL_PASSWORDS) { %>	<p><label><%= t(res, type == UserAuthenticationType.WINDOWS_AD ? "authenticationSettings.label.domainController" : "authenticationSettings.label.ldapHostName") %> <input type="text" name="userAuthentication.ldapHostName" value="<%= h(a.getLdapHostName()) %>"></label><%= h(marker(res, errors, "LDAP_HOST_NAME")) %></p>
<% if (type == UserAuthenticationType.WINDOWS_AD) { %>	<p><label><%= t(res, "authenticationSettings.label.windowsDomain") %> <input type="text" name="userAuthentication.windowsDomain_Page" value="<%= h(a.getWindowsDomain_Page()) %>"></label><%= h(marker(res, errors, "WINDOWS_DOMAIN")) %></p>
<% } else { %>	<p><label><%= t(res, "authenticationSettings.label.ldapBaseEntry") %> <input type="text" name="userAuthentication.ldapBaseEntry" size="60" value="<%= h(a.getLdapBaseEntry()) %>"></label><%= h(marker(res, errors, "LDAP_BASE_DN")) %></p>
<% } %>	<p><label><%= t(res, "authenticationSettings.label.customAccount") %> <input type="text" name="userAuthentication.ldapCustomAccountReplacement" value="<%= h(a.getLdapCustomAccountReplacement()) %>"></label></p>
<% } else if (state == SettingsSectionBaseForm.FormState.USER) { %>
<% if (a.isDefineNewPassword() || !a.isUserHasPassword()) { %>	<p><label><%= t(res, "authenticationSettings.label.newPassword") %> <input type="password" name="userAuthentication.newPassword"></label><%= h(marker(res, errors, "NEW_PASSWORD")) %></p>
	<p><label><%= t(res, "authenticationSettings.label.confirmPassword") %> <input type="password" name="userAuthentication.confirmPassword"></label><%= h(marker(res, errors, "CONFIRM_PASSWORD")) %></p>
<% } else { %>	<p><%= t(res, "authenticationSettings.msg.hasPassword") %> <button type="submit" name="<%= SetAuthenticationSettingsAction.USER_ACTION %>" value="<%= SetAuthenticationSettingsAction.UserAction.SHOW_ONE_TIME_PASSWORD_CONTROLS %>"><%= t(res, "authenticationSettings.button.newPassword") %></button></p>
<% } } %>
	<p><input type="submit" name="<%= SetAuthenticationSettingsAction.OK %>" value="<%= t(res, initialSettings ? "settings.button.next" : "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
