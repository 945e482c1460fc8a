<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.hubplugin.it019.form.SocialMediaSharingSettingsForm,com.mitevik.lui.hubplugin.it019.form.SocialMediaSharingApplicationSettingsForm,com.mitevik.lui.hubplugin.it019.form.SocialSharingSettingsForm" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%!
	// the icon column: an icon that is set shows as a blank placeholder (no pictures are shipped), none as a dash
	static String icon(ResourceBundle res, SocialSharingSettingsForm app) {
		return app.hasIcon() ? "[" + t(res, "socialMediaSettings.label.iconSet") + "]" : "-";
	}
%><%
	// LUI19 social media sharing of the application default menu (forward "lui19SocialMediaSettings"): the
	// forward-to-friend entry and the sharing applications; add, edit and delete go to SocialMediaSharingSettingsAction
	SocialMediaSharingSettingsForm f = (SocialMediaSharingSettingsForm) session.getAttribute(SocialMediaSharingSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	String action = request.getContextPath() + "/lui19SocialMediaSharingSettings.do?userAction=";
	SocialSharingSettingsForm ftf = f.getmForwardToFriendSettings();
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "socialMediaSettings.title") %></title></head>
<body>
<h1><%= t(res, "socialMediaSettings.title") %></h1>
<%@ include file="../pluginErrors.jspf" %>
<table border="1">
<tr><th><%= t(res, "socialMediaSettings.column.name") %></th><th><%= t(res, "socialMediaSettings.column.type") %></th><th><%= t(res, "socialMediaSettings.column.shareURL") %></th><th><%= t(res, "socialMediaSettings.column.icon") %></th><th><%= t(res, "socialMediaSettings.column.enabledByDefault") %></th><th></th></tr>
<% if (ftf != null) { %><tr><td><%= h(ftf.getmName()) %></td><td><%= t(res, "socialMediaSettings.forwardToFriend") %></td><td></td><td><%= icon(res, ftf) %></td>
	<td><%= t(res, "socialMediaSettings.enabled." + ftf.ismEnabledByDefault()) %></td>
	<td><a href="<%= action %>SELECT_FOR_EDIT"><%= t(res, "socialMediaSettings.button.edit") %></a></td></tr>
<% } for (SocialMediaSharingApplicationSettingsForm app : f.getNetworkList()) { String type = app.getmType(); %><tr><td><%= h(app.getmName()) %></td>
	<td><%= t(res, SocialMediaSharingApplicationSettingsForm.OTHER_TYPE_VALUE.equals(type) ? "socialMediaSharingApplicationSettings.option.otherType" : "socialMediaSharingApplicationSettings.option.type." + type) %></td>
	<td><%= h(app.getmShareURL()) %></td><td><%= icon(res, app) %></td><td><%= t(res, "socialMediaSettings.enabled." + app.ismEnabledByDefault()) %></td>
	<td><a href="<%= action %>SELECT_FOR_EDIT&amp;refOfMediaApplicationToSelect=<%= app.getRef() %>"><%= t(res, "socialMediaSettings.button.edit") %></a>
	<a href="<%= action %>DELETE&amp;refOfMediaApplicationToSelect=<%= app.getRef() %>"><%= t(res, "socialMediaSettings.button.delete") %></a></td></tr>
<% } %></table>
<p><a href="<%= action %>ADD"><%= t(res, "socialMediaSettings.button.add") %></a></p>
</body>
</html>
