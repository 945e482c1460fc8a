<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.trk.hubplugin.it010.form.ApplicationGeneralSettingsForm" %><%@ include file="../pluginPage.jspf" %><%
	// TRK10 general settings: backup folder and the port on which LUI fetches the events (forward "trk10General")
	ApplicationGeneralSettingsForm f = (ApplicationGeneralSettingsForm) session.getAttribute(ApplicationGeneralSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= h(res.getString("plugin/TRK10/applicationGeneral.title")) %></title></head>
<body>
<h1><%= h(res.getString("plugin/TRK10/applicationGeneral.title")) %></h1>
<%@ include file="../pluginErrors.jspf" %>
<form name="trk10AppGeneralSettingsForm" method="post" action="<%= request.getContextPath() %>/trk10SetGeneralSettings.do">
	<p><label><%= h(res.getString("plugin/TRK10/applicationGeneral.label.backupFolder")) %> <input type="text" name="mBackupFolder" size="60" value="<%= h(f.getmBackupFolder()) %>"></label></p>
	<p><label><%= h(res.getString("plugin/TRK10/applicationGeneral.label.commPort")) %> <input type="text" name="mCommPort" value="<%= f.getmCommPort() %>"></label></p>
	<p><input type="submit" value="<%= h(res.getString("plugin/TRK10/app.button.save")) %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= h(res.getString("plugin/TRK10/app.button.cancel")) %>"></p>
</form>
</body>
</html>
