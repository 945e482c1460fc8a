<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.HUBReg,com.mitevik.lui.hubplugin.it019.action.SetListservConnectionAction,com.mitevik.lui.hubplugin.it019.form.ListservSettingsForm,com.mitevik.lui.hubplugin.it019.form.SectionListservConnectionForm,com.mitevik.lui.hubplugin.it019.form.SectionBounceConnectionForm" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%!
	// a text field of a section; the inherited value (getDefaultText) beside it where the level has one
	static String field(ResourceBundle res, ActionErrors errors, String section, String name, String type, String value, String inherited) {
		return "<p><label>" + t(res, "listservConnection.label." + section + "." + name) + " <input type=\"" + type + "\" name=\"" + section + "." + name
			+ "\" size=\"40\" value=\"" + h(value) + "\"></label>" + h(marker(res, errors, section + "." + name)) + (inherited == null ? "" : " " + h(inherited)) + "</p>";
	}
	static String radio(ResourceBundle res, String section, String name, Object value, Object current) {
		return "<label><input type=\"radio\" name=\"" + section + "." + name + "\" value=\"" + value + "\"" + checked(String.valueOf(value).equals(String.valueOf(current)))
			+ "> " + t(res, "listservConnection.option." + section + "." + name + "." + value) + "</label>";
	}
%><%
	// the mailing list server connection of a user, a group or the application default (forward "lui19Listserv",
	// or the user and group menus): the server that LUI sends through, its client and postmaster accounts, the list owner
	// addresses, and the server that bounces are read from; posts to SetListservConnectionAction, which saves on OK
	ListservSettingsForm f = (ListservSettingsForm) session.getAttribute(ListservSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SectionListservConnectionForm l = f.getmListservConnection();
	SectionBounceConnectionForm b = f.getmBounceConnection();
	SettingsSectionBaseForm.FormState state = l.getCurrentFormState();
	boolean app = state == SettingsSectionBaseForm.FormState.APPLICATION;
	// a group's user keeps the server of the group: only the accounts are the user's own
	boolean serverFields = !(state == SettingsSectionBaseForm.FormState.USER && b.getCurrentFormState() == SettingsSectionBaseForm.FormState.GROUP);
	String inheritedText = res.getString("plugin/LUI19/listservConnection.msg.inherited");
	String L = "mListservConnection", B = "mBounceConnection";
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "listservConnection.title") %></title></head>
<body>
<h1><%= t(res, "listservConnection.title") %></h1>
<p><%= level(res, state) %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19ListservSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetListservConnection.do">
<%= returnField(state) %>
<h2><%= t(res, "listservConnection.section.server") %></h2>
<% if (serverFields) { %>
<%= field(res, errors, L, "mHost", "text", l.getmHost(), app ? null : l.getDefaultText(HUBReg.Entry.LISTSERV_HOST, null, inheritedText, null)) %>
<%= field(res, errors, L, "mTCPGUIPort", "text", l.getmTCPGUIPort(), app ? null : l.getDefaultText(HUBReg.Entry.LISTSERV_TCPGUI_PORT, null, inheritedText, null)) %>
<p><%= t(res, "listservConnection.label.mListservConnection.mUseExternalHostType") %>
<% if (!app) { %><%= radio(res, L, "mUseExternalHostType", SectionListservConnectionForm.USE_INHERITED_SETTINGS, l.getmUseExternalHostType()) %><% } %>
<%= radio(res, L, "mUseExternalHostType", SectionListservConnectionForm.USE_NO_EXTERNAL_HOST_NAME, l.getmUseExternalHostType()) %>
<%= radio(res, L, "mUseExternalHostType", SectionListservConnectionForm.USE_EXTERNAL_HOST_NAME, l.getmUseExternalHostType()) %></p>
<%= field(res, errors, L, "mExternalHost", "text", l.getmExternalHost(), app ? null : l.getDefaultText(HUBReg.Entry.EXTERNAL_LISTSERV_HOST, null, inheritedText, null)) %>
<%= field(res, errors, L, "mPoolLetter", "text", l.getmPoolLetter(), null) %>
<%= field(res, errors, L, "mPoolLetterTestSend", "text", l.getmPoolLetterTestSend(), null) %>
<%= field(res, errors, L, "mPostmasterAccount", "text", l.getmPostmasterAccount(), app ? null : l.getDefaultText(HUBReg.Entry.LISTSERV_POSTMASTER_ACCOUNT, null, inheritedText, null)) %>
<%= field(res, errors, L, "mPostmasterPassword", "password", l.getmPostmasterPassword(), app ? null : l.getDefaultText(HUBReg.Entry.LISTSERV_POSTMASTER_PASSWORD, null, inheritedText, null)) %>
<p><%= t(res, "listservConnection.label.mListservConnection.mUseLISTSERVArchivesType") %>
<% if (!app) { %><%= radio(res, L, "mUseLISTSERVArchivesType", SectionListservConnectionForm.USE_INHERITED_SETTINGS, l.getmUseLISTSERVArchivesType()) %><% } %>
<%= radio(res, L, "mUseLISTSERVArchivesType", SectionListservConnectionForm.USE_NO_LISTSERV_ARCHIVES, l.getmUseLISTSERVArchivesType()) %>
<%= radio(res, L, "mUseLISTSERVArchivesType", SectionListservConnectionForm.USE_LISTSERV_ARCHIVES, l.getmUseLISTSERVArchivesType()) %></p>
<%= field(res, errors, L, "mArchiveFolder", "text", l.getmArchiveFolder(), null) %>
<% } %>
<%= field(res, errors, L, "mClientAccount", "text", l.getmClientAccount(), null) %>
<%= field(res, errors, L, "mClientPassword", "password", l.getmClientPassword(), null) %>
<p><%= t(res, "listservConnection.label.mListservConnection.listOwnerAddressesType_String") %>
<% for (SectionListservConnectionForm.ListOwnerAddressesType type : SectionListservConnectionForm.ListOwnerAddressesType.values()) { %>
<%= radio(res, L, "listOwnerAddressesType_String", type, l.getListOwnerAddressesType()) %>
<% } %><%= app || l.getInheritedListOwnerAddresses() == null || l.getInheritedListOwnerAddresses().isEmpty() ? "" : " " + h(MessageFormat.format(res.getString("plugin/LUI19/settings.msg.inherited"), l.getInheritedListOwnerAddresses())) %></p>
<p><label><%= t(res, "listservConnection.label.mListservConnection.listOwnerAddresses_String") %><br><textarea name="mListservConnection.listOwnerAddresses_String" rows="3" cols="60"><%= h(l.getListOwnerAddresses_String()) %></textarea></label><%= h(marker(res, errors, "mListservConnection.mListOwnerAddresses")) %></p>
<h2><%= t(res, "listservConnection.section.bounces") %></h2>
<p><% if (!app) { %><%= radio(res, B, "mBounceConnectionType", SectionBounceConnectionForm.USE_INHERITED_SETTINGS, b.getmBounceConnectionType()) %><% } %>
<%= radio(res, B, "mBounceConnectionType", SectionBounceConnectionForm.USE_NO_DEDICATED_SERVER, b.getmBounceConnectionType()) %>
<%= radio(res, B, "mBounceConnectionType", SectionBounceConnectionForm.USE_DEDICATED_SERVER, b.getmBounceConnectionType()) %></p>
<%= field(res, errors, B, "mHost", "text", b.getmHost(), null) %>
<%= field(res, errors, B, "mTCPGUIPort", "text", b.getmTCPGUIPort(), null) %>
<p><%= t(res, "listservConnection.label.mBounceConnection.mUseExternalHostType") %>
<% if (!app) { %><%= radio(res, B, "mUseExternalHostType", SectionBounceConnectionForm.USE_INHERITED_SETTINGS, b.getmUseExternalHostType()) %><% } %>
<%= radio(res, B, "mUseExternalHostType", SectionBounceConnectionForm.USE_NO_EXTERNAL_HOST_NAME, b.getmUseExternalHostType()) %>
<%= radio(res, B, "mUseExternalHostType", SectionBounceConnectionForm.USE_EXTERNAL_HOST_NAME, b.getmUseExternalHostType()) %></p>
<%= field(res, errors, B, "mExternalHost", "text", b.getmExternalHost(), null) %>
<%= field(res, errors, B, "mClientAccount", "text", b.getmClientAccount(), null) %>
<%= field(res, errors, B, "mClientPassword", "password", b.getmClientPassword(), null) %>
	<p><input type="submit" name="<%= SetListservConnectionAction.OK %>" value="<%= t(res, "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
