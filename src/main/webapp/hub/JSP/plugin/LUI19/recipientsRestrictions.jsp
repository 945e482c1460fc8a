<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.recipients.model.it019.RecipientsRestriction,com.mitevik.lui.hubplugin.it019.action.SetRecipientsRestrictionsAction,com.mitevik.lui.hubplugin.it019.form.RecipientsRestrictionsSettingsForm,com.mitevik.lui.hubplugin.it019.form.SectionRecipientsRestrictionsForm" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 recipients restrictions of a user, a group or the application default (forward "lui19Recipients", an initial
	// settings page of a new user, or the menus); posts to SetRecipientsRestrictionsAction, which saves on OK
	RecipientsRestrictionsSettingsForm f = (RecipientsRestrictionsSettingsForm) session.getAttribute(RecipientsRestrictionsSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SectionRecipientsRestrictionsForm r = f.getmRecipientsRestrictions();
	SettingsSectionBaseForm.FormState state = r.getCurrentFormState();
	boolean inherit = r.isInherit() && state != SettingsSectionBaseForm.FormState.APPLICATION;
	String[][] types = {{"mStateCSV", r.getmStateCSV(), r.getmInheritedStateCSV()}, {"mStateDBSelect", r.getmStateDBSelect(), r.getmInheritedStateDBSelect()},
		{"mStateListservList", r.getmStateListservList(), r.getmInheritedStateListservList()}, {"mStateListservSelect", r.getmStateListservSelect(), r.getmInheritedStateListservSelect()}};
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "recipientsRestrictions.title") %></title></head>
<body>
<h1><%= t(res, "recipientsRestrictions.title") %></h1>
<p><%= level(res, state) %><%= initialSettings ? " " + t(res, "settings.msg.initialSettings") : "" %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19RecipientsRestrictionsSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetRecipientsRestrictions.do">
<%= returnField(state) %>
<% if (state != SettingsSectionBaseForm.FormState.APPLICATION) { %>	<p><label><input type="radio" name="mRecipientsRestrictions.inherit" value="true"<%= checked(inherit) %>> <%= t(res, "settings.label.inherit") %></label>
	<label><input type="radio" name="mRecipientsRestrictions.inherit" value="false"<%= checked(!inherit) %>> <%= t(res, "settings.label.own") %></label>
	<input type="submit" value="<%= t(res, "settings.button.apply") %>"></p>
<% } %>	<table>
<% for (String[] type : types) { %>	<tr><td><%= t(res, "recipientsRestrictions.label." + type[0]) %></td><td>
<% if (inherit) { %>		<%= type[2] == null ? "" : t(res, "recipientsRestrictions.option." + type[2]) %>
<% } else { %>		<select name="mRecipientsRestrictions.<%= type[0] %>">
<% for (RecipientsRestriction rr : RecipientsRestriction.values()) { %>			<option value="<%= rr %>"<%= rr.toString().equals(type[1]) ? " selected" : "" %>><%= t(res, "recipientsRestrictions.option." + rr) %></option>
<% } %>		</select>
<% } %>	</td></tr>
<% } %>	</table>
<% if (!r.ismMailLimitExternallyDefined()) { %>	<p><label><%= t(res, "recipientsRestrictions.label.mDailyMailLimit") %> <input type="text" name="mRecipientsRestrictions.mDailyMailLimit" value="<%= h(r.getmDailyMailLimit()) %>"></label><%= h(marker(res, errors, "mRecipientsRestrictions.mDailyMailLimit")) %>
	<%= r.getmInheritedDailyMailLimit() == null ? "" : h(MessageFormat.format(res.getString("plugin/LUI19/settings.msg.inherited"), r.getmInheritedDailyMailLimit())) %></p>
	<p><label><%= t(res, "recipientsRestrictions.label.mMonthlyMailLimit") %> <input type="text" name="mRecipientsRestrictions.mMonthlyMailLimit" value="<%= h(r.getmMonthlyMailLimit()) %>"></label><%= h(marker(res, errors, "mRecipientsRestrictions.mMonthlyMailLimit")) %>
	<%= r.getmInheritedMonthlyMailLimit() == null ? "" : h(MessageFormat.format(res.getString("plugin/LUI19/settings.msg.inherited"), r.getmInheritedMonthlyMailLimit())) %></p>
<% } %>	<p><label><%= t(res, "recipientsRestrictions.label.mAllowedFilesPrefixes") %><br><textarea name="mRecipientsUploadRestrictions.mAllowedFilesPrefixes" rows="3" cols="60"><%= h(f.getmRecipientsUploadRestrictions().getmAllowedFilesPrefixes()) %></textarea></label></p>
	<p><input type="submit" name="<%= SetRecipientsRestrictionsAction.OK %>" value="<%= t(res, initialSettings ? "settings.button.next" : "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
