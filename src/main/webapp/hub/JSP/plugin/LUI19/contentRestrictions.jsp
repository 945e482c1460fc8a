<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.HUBReg,com.mitevik.lui.hubplugin.it019.form.*" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 content restrictions of a user, a group or the application default (forward "lui19Content", or the user and
	// group menus): where drop-ins may come from, the attachments allowed, whether the unsubscribe URL drop-in may be
	// left out; posts to SetContentRestrictionsAction
	ContentRestrictionsSettingsForm f = (ContentRestrictionsSettingsForm) session.getAttribute(ContentRestrictionsSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SectionDropInPrefixRestrictionsForm d = f.getmDropInPrefixRestrictions();
	SectionAttachmentRestrictionsForm a = f.getmAttachmentRestrictions();
	SectionUnsubscribeURLRestrictionsForm u = f.getUnsubscribeURLRestrictions();
	SettingsSectionBaseForm.FormState state = d.getCurrentFormState();
	String[][] prefixes = {{"mAllowedFilesPrefixes", d.getmAllowedFilesPrefixes(), d.getDefaultText(HUBReg.Entry.DROP_IN_ALLOWED_FILES_PREFIXES, null, res.getString("plugin/LUI19/contentRestrictions.msg.inherited"), "")},
		{"mAllowedURLsPrefixes", d.getmAllowedURLsPrefixes(), d.getDefaultText(HUBReg.Entry.DROP_IN_ALLOWED_URLS_PREFIXES, null, res.getString("plugin/LUI19/contentRestrictions.msg.inherited"), "")}};
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "contentRestrictions.title") %></title></head>
<body>
<h1><%= t(res, "contentRestrictions.title") %></h1>
<p><%= level(res, state) %> <%= t(res, "contentRestrictions.msg.prefixes") %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19ContentRestrictionsSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetContentRestrictions.do">
<%= returnField(state) %>
<% for (String[] prefix : prefixes) { %>	<p><label><%= t(res, "contentRestrictions.label." + prefix[0]) %> <%= h(prefix[2]) %><br><textarea name="mDropInPrefixRestrictions.<%= prefix[0] %>" rows="3" cols="60"><%= h(prefix[1]) %></textarea></label></p>
<% } %>	<p><%= t(res, "contentRestrictions.label.mAttachmentTypeRestriction_String") %>
<% for (SectionAttachmentRestrictionsForm.RestrictionOption o : a.getRestrictionOptions()) { %>		<label><input type="radio" name="mAttachmentRestrictions.mAttachmentTypeRestriction_String" value="<%= h(o.mValue) %>"<%= checked(o.mValue.equals(a.getmAttachmentTypeRestriction_String())) %>> <%= h(res.getString(o.mLabelKey)) %></label>
<% } %>	</p>
	<p><%= t(res, "contentRestrictions.label.mUnsubscribeURLDropInOptional_String") %>
<% for (SettingsSectionBaseForm.InheritTrueFalse o : SettingsSectionBaseForm.InheritTrueFalse.values()) { if (state == SettingsSectionBaseForm.FormState.APPLICATION && o == SettingsSectionBaseForm.InheritTrueFalse.INHERIT) continue; %>		<label><input type="radio" name="unsubscribeURLRestrictions.mUnsubscribeURLDropInOptional_String" value="<%= o %>"<%= checked(o.toString().equals(u.getmUnsubscribeURLDropInOptional_String())) %>> <%= t(res, "contentRestrictions.option." + o) %></label>
<% } %>	</p>
	<p><input type="submit" value="<%= t(res, "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
