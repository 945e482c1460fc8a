<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.hubplugin.it019.form.DomainKeysSettingsForm,com.mitevik.lui.hubplugin.it019.form.SectionDomainKeysSettingsForm" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 domain keys (DKIM) of a user, a group or the application default (forward "lui19DomainKeys", or the user and
	// group menus): whether mails are signed by default and whether the user may decide; posts to SetDomainKeysSettingsAction
	DomainKeysSettingsForm f = (DomainKeysSettingsForm) session.getAttribute(DomainKeysSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SectionDomainKeysSettingsForm d = f.getmDomainKeysSettings();
	SettingsSectionBaseForm.FormState state = d.getCurrentFormState();
	String[][] settings = {{"mSignForDKIMByDefault_String", d.getmSignForDKIMByDefault_String()}, {"mUserMayDecideAboutDKIMSigning_String", d.getmUserMayDecideAboutDKIMSigning_String()}};
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "domainKeysSettings.title") %></title></head>
<body>
<h1><%= t(res, "domainKeysSettings.title") %></h1>
<p><%= level(res, state) %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19DomainKeysSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetDomainKeysSettings.do">
<%= returnField(state) %>
<% for (String[] setting : settings) { %>	<p><%= t(res, "domainKeysSettings.label." + setting[0]) %>
<% for (SettingsSectionBaseForm.InheritTrueFalse o : SettingsSectionBaseForm.InheritTrueFalse.values()) { if (state == SettingsSectionBaseForm.FormState.APPLICATION && o == SettingsSectionBaseForm.InheritTrueFalse.INHERIT) continue; %>		<label><input type="radio" name="mDomainKeysSettings.<%= setting[0] %>" value="<%= o %>"<%= checked(o.toString().equals(setting[1])) %>> <%= t(res, "senderInfoRestrictions.option." + o) %></label>
<% } %>	</p>
<% } %>	<p><input type="submit" value="<%= t(res, "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
