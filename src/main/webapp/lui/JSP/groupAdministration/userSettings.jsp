<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.actions2.*,com.mitevik.lui.form.HTMLSelectOption,com.mitevik.lui.hubplugin.UserAuthenticationType,com.mitevik.lui.hubplugin.it019.model.UserRightsFacade" %><%
	// a new, copied or existing user of the group admin's group (GroupAdministrationAction, */groupAdministration/*User_*.action):
	// name, notification address, password, authentication settings and rights
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	GroupAdministrationAction action = (GroupAdministrationAction) ActionContext.getContext().getActionInvocation().getAction();
	GroupAdministrationViewData data = action.getViewData();
	UserRightsFacade rights = data.getUserRights();
	String base = request.getContextPath() + "/groupAdministration/";
	String p = "groupAdministration/include/userSettings.";
	boolean passwordFields = data.getAuthenticationType() == UserAuthenticationType.INTERNAL_PASSWORDS && (!data.isExistingUser() || data.isDefineNewPassword());
	// the rights of the user and their labels (the labels of the rights page); the group admin right is set on the rights page
	Object[][] rightFields = {
		{"createJobsAllowed", rights.isCreateJobsAllowed(), "createJobs"},
		{"createReportsAllowed", rights.isCreateReportsAllowed(), "createReports"},
		{"createSenderProfilesAllowed", rights.isCreateSenderProfilesAllowed(), "adminSenderProfiles"},
		{"createDropInAllowed", rights.isCreateDropInAllowed(), "adminDropIns"},
		{"createContentTemplateAllowed", rights.isCreateContentTemplateAllowed(), "adminContentTemplates"},
		{"administerTargetGroupsAllowed", rights.isAdministerTargetGroupsAllowed(), "adminTargetGroups"},
		{"administerDatasetsAllowed", rights.isAdministerDatasetsAllowed(), "adminDatasets"},
		{"WAInterfaceLinksAllowed", rights.isWAInterfaceLinksAllowed(), "linkDatasets"},
		{"editSuppressionListDataAllowed", rights.isEditSuppressionListDataAllowed(), "editSuppressionListData"},
		{"viewAllInScopeAllowed", rights.isViewAllInScopeAllowed(), "viewAllInScope"},
		{"editScopeWideSettingsAllowed", rights.isEditScopeWideSettingsAllowed(), "editScopeWideSettings"},
		{"dataProtectionOfficer", rights.isDataProtectionOfficer(), "dataProtectionOfficer"}};
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= data.isExistingUser() ? Util.format(res, p + "msg.editUser", new Object[] {Util.encodeHTMLString(data.getOriUserDisplayName())}) : res.getString(p + "msg.newUser") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<form method="post" action="<%= base %>editUser_save.action">
	<p><label><%= res.getString(p + "label.userName") %> <input type="text" name="userName" value="<%= Util.encodeHTMLString(data.getUserName() == null ? "" : data.getUserName()) %>"></label><%= action.getFieldError("USERNAME") %></p>
	<p><label><%= res.getString(p + "label.primaryNotificationAddress") %> <input type="text" name="primaryNotificationAddress" value="<%= Util.encodeHTMLString(data.getPrimaryNotificationAddress() == null ? "" : data.getPrimaryNotificationAddress()) %>"></label><%= action.getFieldError("PRIMARY_NOTIFICATION_ADDRESS") %></p>
	<h2><%= res.getString(p + "msg.authentication") %></h2>
	<p><select name="inheritSettings"><% for (HTMLSelectOption o : data.getInheritOrCustomOptions()) { %>
		<option value="<%= o.getKey() %>"<%= o.getKey().equals(String.valueOf(data.isInheritSettings())) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option><% } %>
	</select>
	<select name="authenticationType_Page"><% for (HTMLSelectOption o : data.getAuthenticationTypeOptions()) { %>
		<option value="<%= o.getKey() %>"<%= o.getKey().equals(String.valueOf(data.getAuthenticationType())) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option><% } %>
	</select>
	<input type="submit" formaction="<%= base %>editUser_showAuthenticationSettings.action" value="<%= res.getString(p + "button.apply") %>"></p>
<% if (data.getAuthenticationType() == UserAuthenticationType.LDAPS) { %>	<p><label><%= res.getString(p + "label.ldapHost") %> <input type="text" name="ldapHost" value="<%= Util.encodeHTMLString(data.getLdapHost() == null ? "" : data.getLdapHost()) %>"></label></p>
	<p><label><%= res.getString(p + "label.ldapEntry") %> <input type="text" name="ldapEntry" value="<%= Util.encodeHTMLString(data.getLdapEntry() == null ? "" : data.getLdapEntry()) %>"></label></p>
<% } else if (data.getAuthenticationType() == UserAuthenticationType.WINDOWS_AD) { %>	<p><label><%= res.getString(p + "label.windowsDomainController") %> <input type="text" name="windowsDomainController" value="<%= Util.encodeHTMLString(data.getWindowsDomainController() == null ? "" : data.getWindowsDomainController()) %>"></label></p>
	<p><label><%= res.getString(p + "label.windowsDomainName") %> <input type="text" name="windowsDomainName" value="<%= Util.encodeHTMLString(data.getWindowsDomainName() == null ? "" : data.getWindowsDomainName()) %>"></label></p>
<% } %><% if (passwordFields) { %>	<p><label><%= res.getString(p + "label.newPassword") %> <input type="password" name="newPassword"></label><%= action.getFieldError("NEW_PASSWORD") %></p>
	<p><label><%= res.getString(p + "label.confirmPassword") %> <input type="password" name="confirmPassword"></label><%= action.getFieldError("CONFIRM_PASSWORD") %></p>
<% } else if (data.getAuthenticationType() == UserAuthenticationType.INTERNAL_PASSWORDS) { %>	<p><a href="<%= base %>editUser_prepareForDefineNewPassword.action"><%= res.getString(p + "link.defineNewPassword") %></a></p>
<% } %>	<h2><%= res.getString(p + "msg.rights") %></h2>
<% for (Object[] r : rightFields) { %>	<p><label><input type="checkbox" name="userRights.<%= r[0] %>" value="true"<%= (Boolean) r[1] ? " checked" : "" %>><input type="hidden" name="__checkbox_userRights.<%= r[0] %>" value="true"> <%= res.getString("groupAdministration/userRights.label." + r[2]) %></label></p>
<% } %>	<p><label><input type="checkbox" name="userRights.creatorOwnsCreatedJobs" value="true"<%= rights.isCreatorOwnsCreatedJobs() ? " checked" : "" %>><input type="hidden" name="__checkbox_userRights.creatorOwnsCreatedJobs" value="true"> <%= res.getString(p + "label.creatorOwnsCreatedJobs") %></label>
	<label><%= res.getString(p + "label.alternativeJobOwner") %> <select name="userRights.alternativeJobOwnerRefNo"><% for (Iterator<GroupAdministrationViewData.ZOwner> it = data.getAlternativeJobOwners(); it.hasNext(); ) { GroupAdministrationViewData.ZOwner o = it.next(); %>
		<option value="<%= o.mSeqNo %>"<%= o.mSeqNo.equals(String.valueOf(rights.getAlternativeJobOwnerRefNo())) ? " selected" : "" %>><%= Util.encodeHTMLString(o.mUserName) %></option><% } %>
	</select></label><%= action.getFieldError("ALTERNATIVE_JOB_OWNER") %></p>
	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
	<a href="<%= base %>editUser_cancel.action"><%= res.getString(p + "button.cancel") %></a>
<% if (data.isDeleteAllowed()) { %>	| <a href="<%= base %>editUser_delete.action"><%= res.getString(p + "button.delete") %></a>
<% } %></p>
</form>
</body>
</html>
