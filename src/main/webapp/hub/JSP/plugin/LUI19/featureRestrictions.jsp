<%@ page contentType="text/html; charset=UTF-8" import="org.apache.commons.beanutils.PropertyUtils,com.mitevik.lui.hubplugin.it019.form.FeatureRestrictionsSettingsForm" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 feature restrictions of a user, a group or the application default (forward "lui19Job", or the user and group
	// menus): each feature allowed, not allowed or as the level above; posts to SetFeatureRestrictionsAction
	FeatureRestrictionsSettingsForm f = (FeatureRestrictionsSettingsForm) session.getAttribute(FeatureRestrictionsSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SettingsSectionBaseForm.FormState state = f.getmJobRestrictions().getCurrentFormState();
	String[] features = {"mJobRestrictions.mCreateABSplitJobsAllowed_String", "mTemplateRestrictions.mCreateTemplatesAllowed_String",
		"mTargetGroupRestrictions.mCreateTargetGroupsAllowed_String", "mReportRestrictions.mCreateReportsAllowed_String",
		"mDropInRestrictions.mCreateDropInsAllowed_String", "mScheduleRestrictions.mTriggeredDeliveryAllowed_String",
		"mScheduleRestrictions.mAdvancedSchedulingAllowed_String", "mScheduleRestrictions.mCreateAutoRepeatJobsAllowed_String"};
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "featureRestrictions.title") %></title></head>
<body>
<h1><%= t(res, "featureRestrictions.title") %></h1>
<p><%= level(res, state) %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19FeatureRestrictionsSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetFeatureRestrictions.do">
<%= returnField(state) %>
	<table>
<% for (String feature : features) { Object value = PropertyUtils.getNestedProperty(f, feature); %>	<tr><td><%= t(res, "featureRestrictions.label." + feature.substring(feature.indexOf('.') + 1)) %></td><td>
<% for (SettingsSectionBaseForm.InheritTrueFalse o : SettingsSectionBaseForm.InheritTrueFalse.values()) { if (state == SettingsSectionBaseForm.FormState.APPLICATION && o == SettingsSectionBaseForm.InheritTrueFalse.INHERIT) continue; %>		<label><input type="radio" name="<%= feature %>" value="<%= o %>"<%= checked(o.toString().equals(value)) %>> <%= t(res, "featureRestrictions.option." + o) %></label>
<% } %>	</td></tr>
<% } %>	</table>
	<p><input type="submit" value="<%= t(res, "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
