<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.hubplugin.it019.form.SenderInfoRestrictionsSettingsForm,com.mitevik.lui.hubplugin.it019.form.SectionSenderInfoRestrictionsForm" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 sender information restrictions of a group or the application default (forward "lui19SenderInfo", or the
	// group menu): whether jobs must take their sender from a sender profile; posts to SetSenderInfoRestrictionsAction
	SenderInfoRestrictionsSettingsForm f = (SenderInfoRestrictionsSettingsForm) session.getAttribute(SenderInfoRestrictionsSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SectionSenderInfoRestrictionsForm s = f.getmSenderInfoRestrictions();
	SettingsSectionBaseForm.FormState state = s.getCurrentFormState();
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "senderInfoRestrictions.title") %></title></head>
<body>
<h1><%= t(res, "senderInfoRestrictions.title") %></h1>
<p><%= level(res, state) %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19SenderInfoRestrictionsSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetSenderInfoRestrictions.do">
<%= returnField(state) %>
	<p><%= t(res, "senderInfoRestrictions.label.mForceSenderProfilesOnly_String") %>
<% for (SettingsSectionBaseForm.InheritTrueFalse o : SettingsSectionBaseForm.InheritTrueFalse.values()) { if (state == SettingsSectionBaseForm.FormState.APPLICATION && o == SettingsSectionBaseForm.InheritTrueFalse.INHERIT) continue; %>		<label><input type="radio" name="mSenderInfoRestrictions.mForceSenderProfilesOnly_String" value="<%= o %>"<%= checked(o.toString().equals(s.getmForceSenderProfilesOnly_String())) %>> <%= t(res, "senderInfoRestrictions.option." + o) %></label>
<% } %>	</p>
	<p><input type="submit" value="<%= t(res, "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
