<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.HUBReg,com.mitevik.lui.hubplugin.it019.form.ApplicationGeneralSettingsForm" %><%@ include file="../pluginPage.jspf" %><%
	// LUI19 general settings (forward "lui19General"); the menu item puts the form in the session
	ApplicationGeneralSettingsForm f = (ApplicationGeneralSettingsForm) session.getAttribute(ApplicationGeneralSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	String[][] texts = {{"mAdminInfoMessage", f.getmAdminInfoMessage()}, {"mLoginPageMessage", f.getmLoginPageMessage()}, {"mAfterLoginMessage", f.getmAfterLoginMessage()},
		{"mLockLoginMessage", f.getmLockLoginMessage()}, {"mLockPageMessage", f.getmLockPageMessage()}};
	Object[][] flags = {{"mStatisticsUpdateMailEnabled", f.ismStatisticsUpdateMailEnabled()}, {"mAccountRecovery", f.ismAccountRecovery()},
		{"mMultipleLogins", f.ismMultipleLogins()}, {"mSendQueueDisabled", f.getmSendQueueDisabled()}, {"mUILock", f.getmUILock()}};
%><!DOCTYPE html>
<html>
<head><title><%= h(res.getString("plugin/LUI19/applicationGeneral.title")) %></title></head>
<body>
<h1><%= h(res.getString("plugin/LUI19/applicationGeneral.title")) %></h1>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19AppGeneralSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetGeneralSettings.do">
	<p><label><%= h(res.getString("plugin/LUI19/applicationGeneral.label.mStatisticsUpdateTime")) %> <input type="text" name="mStatisticsUpdateTime" value="<%= h(f.getmStatisticsUpdateTime()) %>"></label></p>
	<p><label><%= h(res.getString("plugin/LUI19/applicationGeneral.label.mBackupFolder")) %> <input type="text" name="mBackupFolder" size="60" value="<%= h(f.getmBackupFolder()) %>"></label></p>
	<p><label><%= h(res.getString("plugin/LUI19/applicationGeneral.label.mJobArchiveFolder")) %> <input type="text" name="mJobArchiveFolder" size="60" value="<%= h(f.getmJobArchiveFolder()) %>"></label></p>
<% for (Object[] flag : flags) { %>	<p><label><input type="checkbox" name="<%= flag[0] %>" value="true"<%= Boolean.TRUE.equals(flag[1]) ? " checked" : "" %>> <%= h(res.getString("plugin/LUI19/applicationGeneral.label." + flag[0])) %></label></p>
<% } %>
<% for (String[] text : texts) { %>	<p><label><%= h(res.getString("plugin/LUI19/applicationGeneral.label." + text[0])) %><br><textarea name="<%= text[0] %>" rows="3" cols="60"><%= h(text[1]) %></textarea></label><%= h(marker(res, errors, text[0])) %></p>
<% } %>
	<p><input type="submit" value="<%= h(res.getString("plugin/LUI19/settings.button.save")) %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= h(res.getString("plugin/LUI19/settings.button.cancel")) %>">
	<input type="submit" name="<%= HUBReg.Entry.REFRESH_SUBSCRIBER_RESOURCES.mName %>" value="<%= h(res.getString("plugin/LUI19/applicationGeneral.button.refreshSubscriberResources")) %>"></p>
</form>
</body>
</html>
