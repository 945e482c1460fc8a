<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.HUBReg,com.mitevik.lui.hubplugin.it019.form.SizeLimitsSettingsForm,com.mitevik.lui.hubplugin.it019.form.SectionSizeLimitsForm" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 size limits of a user, a group or the application default (forward "lui19SizeLimits", or the user and group
	// menus); an empty field takes the limit of the level above (the upload size is the application's only, its check
	// still reads the field); posts to SetSizeLimitsAction
	SizeLimitsSettingsForm f = (SizeLimitsSettingsForm) session.getAttribute(SizeLimitsSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SectionSizeLimitsForm s = f.getmSizeLimits();
	SettingsSectionBaseForm.FormState state = s.getCurrentFormState();
	Object[][] limits = {{"mMaxMessageSize", s.getmMaxMessageSize(), HUBReg.Entry.MAX_MESSAGE_SIZE}, {"mMaxUploadSize", s.getmMaxUploadSize(), HUBReg.Entry.MAX_UPLOAD_SIZE},
		{"mMaxAttachmentSize", s.getmMaxAttachmentSize(), HUBReg.Entry.MAX_ATTACHMENT_SIZE}, {"mMaxNumberOfAttachments", s.getmMaxNumberOfAttachments(), HUBReg.Entry.MAX_NUMBER_OF_ATTACHMENTS}};
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "sizeLimits.title") %></title></head>
<body>
<h1><%= t(res, "sizeLimits.title") %></h1>
<p><%= level(res, state) %> <%= t(res, "sizeLimits.msg.units") %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19SizeLimitsSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetSizeLimits.do">
<%= returnField(state) %>
<% for (Object[] limit : limits) { if (limit[0].equals("mMaxUploadSize") && state != SettingsSectionBaseForm.FormState.APPLICATION) { %>	<input type="hidden" name="mSizeLimits.<%= limit[0] %>" value="">
<% continue; } %>	<p><label><%= t(res, "sizeLimits.label." + limit[0]) %> <input type="text" name="mSizeLimits.<%= limit[0] %>" value="<%= h(limit[1]) %>"></label><%= h(marker(res, errors, "mSizeLimits." + limit[0])) %>
		<%= h(s.getDefaultText((HUBReg.Entry) limit[2], null, res.getString("plugin/LUI19/sizeLimits.msg.inherited"), "")) %></p>
<% } %>	<p><input type="submit" value="<%= t(res, "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
