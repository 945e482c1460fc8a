<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.hub.adminui.Administrator,com.mitevik.hub.adminui.AdminLoginForm,com.mitevik.lui.hubplugin.UserAuthenticationType,com.mitevik.lui.hubplugin.it019.action.SetAuthenticationSettingsAction,com.mitevik.lui.hubplugin.it019.form.AuthenticationSettingsForm,com.mitevik.lui.hubplugin.it019.form.SectionAuthenticationSettingsForm" %><%@ include file="plugin/pluginPage.jspf" %><%!
	static String t(ResourceBundle res, String key) {
		return h(res.getString("plugin/LUI19/" + key));
	}
	static String checked(boolean value) {
		return value ? " checked" : "";
	}
%><%
	// The authentication of the selected administrator (the administrator menu's item, which puts the form for that
	// administrator into the session): own password or a directory server; posts to SetAuthenticationSettingsAction,
	// which stays here until OK and then returns to the administrator's page
	AuthenticationSettingsForm f = (AuthenticationSettingsForm) session.getAttribute(AuthenticationSettingsForm.NAME);
	Administrator admin = (Administrator) session.getAttribute(Administrator.SELECTED_ADMINISTRATOR_SESSION_KEY);
	if (session.getAttribute(AdminLoginForm.SESSION_KEY) == null || f == null || admin == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	SectionAuthenticationSettingsForm a = f.getUserAuthentication();
	UserAuthenticationType type = UserAuthenticationType.valueOf(a.getAuthenticationType_Page());
	String title = MessageFormat.format(res.getString("adminAuthenticationSettings.title"), admin.getmUserName());
%><!DOCTYPE html>
<html>
<head><title><%= h(title) %></title></head>
<body>
<h1><%= h(title) %></h1>
<%@ include file="plugin/pluginErrors.jspf" %>
<form name="lui19AuthenticationSettingsForm" method="post" action="<%= request.getContextPath() %>/setAdministratorAuthenticationSettings.do">
	<input type="hidden" name="return" value="/selectAdministrator.do?seqNo=<%= admin.getmSeqNo() %>">
	<p><%= t(res, "authenticationSettings.label.type") %>
<% for (UserAuthenticationType ty : UserAuthenticationType.values()) { %>		<label><input type="radio" name="userAuthentication.authenticationType_Page" value="<%= ty %>"<%= checked(ty == type) %>> <%= t(res, "authenticationSettings.type." + ty) %></label>
<% } %>		<input type="submit" value="<%= t(res, "settings.button.apply") %>"></p>
<% if (type != UserAuthenticationType.INTERNAL_PASSWORDS) { %>	<p><label><%= t(res, type == UserAuthenticationType.WINDOWS_AD ? "authenticationSettings.label.domainController" : "authenticationSettings.label.ldapHostName") %> <input type="text" name="userAuthentication.ldapHostName" value="<%= h(a.getLdapHostName()) %>"></label><%= h(marker(res, errors, "LDAP_HOST_NAME")) %></p>
<% if (type == UserAuthenticationType.WINDOWS_AD) { %>	<p><label><%= t(res, "authenticationSettings.label.windowsDomain") %> <input type="text" name="userAuthentication.windowsDomain_Page" value="<%= h(a.getWindowsDomain_Page()) %>"></label><%= h(marker(res, errors, "WINDOWS_DOMAIN")) %></p>
<% } else { %>	<p><label><%= t(res, "authenticationSettings.label.ldapBaseEntry") %> <input type="text" name="userAuthentication.ldapBaseEntry" size="60" value="<%= h(a.getLdapBaseEntry()) %>"></label><%= h(marker(res, errors, "LDAP_BASE_DN")) %></p>
<% } %>	<p><label><%= t(res, "authenticationSettings.label.customAccount") %> <input type="text" name="userAuthentication.ldapCustomAccountReplacement" value="<%= h(a.getLdapCustomAccountReplacement()) %>"></label></p>
<% } else if (a.isDefineNewPassword() || !a.isUserHasPassword()) { %>	<p><label><%= t(res, "authenticationSettings.label.newPassword") %> <input type="password" name="userAuthentication.newPassword"></label><%= h(marker(res, errors, "NEW_PASSWORD")) %></p>
	<p><label><%= t(res, "authenticationSettings.label.confirmPassword") %> <input type="password" name="userAuthentication.confirmPassword"></label><%= h(marker(res, errors, "CONFIRM_PASSWORD")) %></p>
<% } else { %>	<p><%= h(res.getString("adminAuthenticationSettings.msg.hasPassword")) %> <button type="submit" name="<%= SetAuthenticationSettingsAction.USER_ACTION %>" value="<%= SetAuthenticationSettingsAction.UserAction.SHOW_ONE_TIME_PASSWORD_CONTROLS %>"><%= t(res, "authenticationSettings.button.newPassword") %></button></p>
<% } %>
	<p><input type="submit" name="<%= SetAuthenticationSettingsAction.OK %>" value="<%= t(res, "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
