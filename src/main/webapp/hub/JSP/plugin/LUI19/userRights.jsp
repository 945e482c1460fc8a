<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.hub.RegistryHub,com.mitevik.hub.adminui.User,com.mitevik.lui.Defaults,com.mitevik.lui.hubplugin.it019.form.UserRightSettingsForm,com.mitevik.lui.hubplugin.it019.model.UserRightsFacade" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 rights of a user (forward "lui19UserRights", an initial settings page of a new user, or the user menu);
	// posts to SetUserRightsAction; the boxes are "mUserRights.mRights.<right>" (UserRightsFacade)
	UserRightSettingsForm f = (UserRightSettingsForm) session.getAttribute(UserRightSettingsForm.NAME);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (f == null || user == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	UserRightsFacade r = f.getmUserRights().getmRights();
	Object[][] rights = {{"createJobsAllowed", r.isCreateJobsAllowed()}, {"viewAllInScopeAllowed", r.isViewAllInScopeAllowed()},
		{"createReportsAllowed", r.isCreateReportsAllowed()}, {"createSenderProfilesAllowed", r.isCreateSenderProfilesAllowed()},
		{"createContentTemplateAllowed", r.isCreateContentTemplateAllowed()}, {"createDropInAllowed", r.isCreateDropInAllowed()},
		{"administerTargetGroupsAllowed", r.isAdministerTargetGroupsAllowed()}, {"administerDatasetsAllowed", r.isAdministerDatasetsAllowed()},
		{"WAInterfaceLinksAllowed", r.isWAInterfaceLinksAllowed()}, {"editSuppressionListDataAllowed", r.isEditSuppressionListDataAllowed()},
		{"editScopeWideSettingsAllowed", r.isEditScopeWideSettingsAllowed()}, {"dataProtectionOfficer", r.isDataProtectionOfficer()},
		{"groupAdmin", user.getmGroup() != null && r.isGroupAdmin()}};
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "userRights.title") %></title></head>
<body>
<h1><%= t(res, "userRights.title") %></h1>
<p><%= h(user.getmUserName()) %><%= initialSettings ? " " + t(res, "settings.msg.initialSettings") : "" %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19UserRightSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetUserRights.do">
<%= returnField(SettingsSectionBaseForm.FormState.USER) %>
<% for (Object[] right : rights) { if (right[0].equals("groupAdmin") && user.getmGroup() == null) continue; %>	<p><label><input type="checkbox" name="mUserRights.mRights.<%= right[0] %>" value="true"<%= checked((Boolean) right[1]) %>> <%= t(res, "userRights.label." + right[0]) %></label></p>
<% } %>	<p><label><input type="radio" name="mUserRights.mRights.creatorOwnsCreatedJobs" value="true"<%= checked(r.isCreatorOwnsCreatedJobs()) %>> <%= t(res, "userRights.label.creatorOwnsCreatedJobs") %></label>
<% if (user.getmGroup() != null) { %>	<label><input type="radio" name="mUserRights.mRights.creatorOwnsCreatedJobs" value="false"<%= checked(!r.isCreatorOwnsCreatedJobs()) %>> <%= t(res, "userRights.label.alternativeJobOwner") %></label>
	<select name="mUserRights.mRights.alternativeJobOwnerRefNo">
		<option value="<%= Defaults.DESIGNATED_JOB_OWNER_REF_NO %>"></option>
<% for (Object o : RegistryHub.getUserList().getUsersInGroup(user.getmGroup())) { User u = (User) o; %>		<option value="<%= u.getmSeqNo() %>"<%= Integer.valueOf(u.getmSeqNo()).equals(r.getAlternativeJobOwnerRefNo()) ? " selected" : "" %>><%= h(u.getmUserName()) %></option>
<% } %>	</select>
<% } %>	</p>
	<p><input type="submit" value="<%= t(res, initialSettings ? "settings.button.next" : "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
