<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.hubplugin.it019.form.UrlSettingsSettingsForm,com.mitevik.lui.hubplugin.it019.form.SectionUrlSettingsForm" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 URLs of a user, a group or the application default (forward "lui19UrlSettings", or the user and group menus);
	// posts to SetUrlSettingsAction; an empty field takes the URL of the level above
	UrlSettingsSettingsForm f = (UrlSettingsSettingsForm) session.getAttribute(UrlSettingsSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SectionUrlSettingsForm u = f.getmUrlSettings();
	SettingsSectionBaseForm.FormState state = u.getCurrentFormState();
	boolean app = state == SettingsSectionBaseForm.FormState.APPLICATION;
	String[][] urls = app ? new String[][] {{"mLUIAccessURL", u.getmLUIAccessURL()}, {"mTrackingURL", u.getmTrackingURL()},
			{"mLUIAccessURLAdmin", u.getmLUIAccessURLAdmin()}, {"mHUBAccessURLAdmin", u.getmHUBAccessURLAdmin()}}
		: new String[][] {{"mLUIAccessURL", u.getmLUIAccessURL()}, {"mTrackingURL", u.getmTrackingURL()}, {"mSubscribersURL", u.getmSubscribersURL()}};
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "urlSettings.title") %></title></head>
<body>
<h1><%= t(res, "urlSettings.title") %></h1>
<p><%= level(res, state) %> <%= t(res, app ? "urlSettings.msg.application" : "urlSettings.msg.inherit") %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19UrlSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetUrlSettings.do">
<%= returnField(state) %>
<% for (String[] url : urls) { %>	<p><label><%= t(res, "urlSettings.label." + url[0]) %> <input type="text" name="mUrlSettings.<%= url[0] %>" size="60" value="<%= h(url[1]) %>"></label><%= h(marker(res, errors, "mUrlSettings." + url[0])) %></p>
<% } %>	<p><input type="submit" value="<%= t(res, "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
