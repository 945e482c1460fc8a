<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.model.it019.JobIDPrefixType,com.mitevik.lui.hubplugin.it019.form.JobIDPrefixSettingsForm,com.mitevik.lui.hubplugin.it019.form.SectionJobIDPrefixForm" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 job ID prefix of a user or a group (the user and group menus' page): no prefix, any prefix, one given prefix
	// or one of a list; posts to SetJobIDPrefixAction
	JobIDPrefixSettingsForm f = (JobIDPrefixSettingsForm) session.getAttribute(JobIDPrefixSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SectionJobIDPrefixForm p = f.getmJobIDPrefix();
	SettingsSectionBaseForm.FormState state = p.getCurrentFormState();
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "jobIDPrefix.title") %></title></head>
<body>
<h1><%= t(res, "jobIDPrefix.title") %></h1>
<p><%= level(res, state) %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19JobIDPrefixSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetJobIDPrefix.do">
<%= returnField(state) %>
<% for (JobIDPrefixType type : new JobIDPrefixType[] {JobIDPrefixType.NONE, JobIDPrefixType.FREE, JobIDPrefixType.SINGLE, JobIDPrefixType.LIST}) { %>	<p><label><input type="radio" name="mJobIDPrefix.mTypeText" value="<%= type %>"<%= checked(type.toString().equals(p.getmTypeText())) %>> <%= t(res, "jobIDPrefix.type." + type) %></label>
<% if (type == JobIDPrefixType.SINGLE) { %>		<input type="text" name="mJobIDPrefix.mSinglePrefix" value="<%= h(p.getmSinglePrefix()) %>"><%= h(marker(res, errors, "mJobIDPrefix.mSinglePrefix")) %>
<% } else if (type == JobIDPrefixType.LIST) { %>		<%= t(res, "jobIDPrefix.msg.list") %><br><textarea name="mJobIDPrefix.mPrefixList" rows="4" cols="30"><%= h(p.getmPrefixList()) %></textarea><%= h(marker(res, errors, "mJobIDPrefix.mPrefixList")) %>
<% } %>	</p>
<% } %>	<p><input type="submit" value="<%= t(res, "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
