<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.hub.RegistryHub,com.mitevik.hub.adminui.GroupInfo,com.mitevik.hub.adminui.User,com.mitevik.hub.adminui.UserList,com.mitevik.hub.adminui.UserListFilterForm,com.mitevik.lui.hubplugin.it019.form.UserRightsManagementForm" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 user rights of the users of one level at once (forward "lui19RightsManagement" of the LUI menu, which puts
	// the form in the session): the single users or the users of a group, read from the registry at each display;
	// posts to UserRightsManagementAction, OK and APPLY store, a post without them only changes the filter;
	// the boxes are "mUserRights[i].<right>" (UserRightsManagementForm.Rights), the owner of new jobs "mUserRights[i].mJobOwnerSeqNo"
	UserRightsManagementForm f = (UserRightsManagementForm) session.getAttribute(UserRightsManagementForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	UserList list = RegistryHub.getUserList();
	f.removeFilterIfNoLongerApplicable(UserListFilterForm.FilterType.SINGLE);
	f.initUsers(list.userIterator(true));
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "rightsManagement.title") %></title></head>
<body>
<h1><%= t(res, "rightsManagement.title") %></h1>
<%@ include file="../pluginErrors.jspf" %>
<form name="userRightsManagementForm" method="post" action="<%= request.getContextPath() %>/lui19UserRightsManagement.do">
	<p><label><%= t(res, "rightsManagement.label.filter") %> <select name="mFilter_Page">
		<option value="SINGLE"<%= f.getmType() == UserListFilterForm.FilterType.SINGLE ? " selected" : "" %>><%= t(res, "rightsManagement.option.single") %></option>
<% for (Iterator<GroupInfo> it = list.groupIterator(true); it.hasNext(); ) { GroupInfo group = it.next(); if (!list.isGroupDisplayed(group.mId)) continue; %>		<option value="<%= h(UserListFilterForm.GROUP_PREFIX + Util.encodeURLString(group.mId)) %>"<%= group.mId.equals(f.getmGroup()) ? " selected" : "" %>><%= h(MessageFormat.format(res.getString("plugin/LUI19/rightsManagement.option.group"), group.getName())) %></option>
<% } %>	</select></label>
	<input type="submit" value="<%= t(res, "rightsManagement.button.filter") %>"></p>
</form>
<form name="userRightsManagementForm" method="post" action="<%= request.getContextPath() %>/lui19UserRightsManagement.do">
<table>
<tr><th><%= t(res, "rightsManagement.column.user") %></th>
<% for (UserRightsManagementForm.Rights right : UserRightsManagementForm.Rights.values()) { %>	<th><%= t(res, "rightsManagement.right." + right) %></th>
<% } %>	<th><%= t(res, "rightsManagement.column.jobOwner") %></th></tr>
<% for (int i = 0; i < f.getUserCount(); i++) { User user = f.getmUser(i); UserRightsManagementForm.UserRights r = f.getmUserRights(i); String prefix = "mUserRights[" + i + "]."; %><tr><td><%= h(user.getmUserName()) %></td>
<% for (UserRightsManagementForm.Rights right : UserRightsManagementForm.Rights.values()) { %>	<td><% if (right != UserRightsManagementForm.Rights.GROUP_ADMIN || user.getmGroup() != null) { %><input type="checkbox" name="<%= prefix + right %>" value="true"<%= checked(r.hasRight(right)) %>><% } else if (r.hasRight(right)) { %><input type="hidden" name="<%= prefix + right %>" value="true"><% } %></td>
<% } %>	<td><% if (user.getmGroup() != null) { %><select name="<%= prefix %>mJobOwnerSeqNo">
<% for (User u : list.getUsersInGroup(user.getmGroup())) { %>		<option value="<%= u.getmSeqNo() %>"<%= u.getmSeqNo() == r.getmJobOwnerSeqNo() ? " selected" : "" %>><%= h(u.getmUserName()) %></option>
<% } %>	</select><% } else { %><%= t(res, "rightsManagement.jobOwner.self") %><% } %></td></tr>
<% } %></table>
<% if (f.getUserCount() == 0) { %><p><%= t(res, "rightsManagement.msg.noUsers") %></p>
<% } %>	<p><input type="submit" name="<%= com.mitevik.lui.hubplugin.it019.action.UserRightsManagementAction.OK_BUTTON %>" value="<%= t(res, "rightsManagement.button.ok") %>">
	<input type="submit" name="<%= com.mitevik.lui.hubplugin.it019.action.UserRightsManagementAction.APPLY_BUTTON %>" value="<%= t(res, "settings.button.apply") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
