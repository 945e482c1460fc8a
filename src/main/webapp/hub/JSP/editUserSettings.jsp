<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.RegistryHub,com.mitevik.hub.adminui.*,com.mitevik.lib.util.Util" %><%
	// Create a user (forward "create", seq no -1) or edit the selected one (forward "editUserSettings"): posts the
	// session's UserDataForm to ChangeUserDataAction (/changeUserData.do)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	if (session.getAttribute(AdminLoginForm.SESSION_KEY) == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	UserDataForm form = (UserDataForm) session.getAttribute(UserDataForm.NAME);
	if (form == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/userList.jsp");
		return;
	}
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	UserList list = RegistryHub.getUserList();
	String title = res.getString(form.getmSeqNo() == -1 ? "editUser.title.create" : "editUser.title.edit");
	String group = form.getmGroup() == null ? "" : form.getmGroup();
%><%!
	private static String h(String pText) { return pText == null ? "" : Util.encodeHTMLString(pText); }
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="userDataForm" method="post" action="<%= request.getContextPath() %>/changeUserData.do">
	<input type="hidden" name="mSeqNo" value="<%= form.getmSeqNo() %>">
	<input type="hidden" name="mLastChangeTime" value="<%= form.getmLastChangeTime() %>">
	<p><label><%= res.getString("user.label.userName") %> <input type="text" name="mUserName" value="<%= h(form.getmUserName()) %>"></label></p>
	<p><label><%= res.getString("user.label.group") %> <select name="mGroup">
		<option value=""><%= res.getString("user.option.noGroup") %></option>
<% for (Iterator<GroupInfo> it = list.groupIterator(true); it.hasNext(); ) { GroupInfo g = it.next(); if (!list.isGroupDisplayed(g.mId)) continue; %>
		<option value="<%= h(g.mId) %>"<%= g.mId.equalsIgnoreCase(group) ? " selected" : "" %>><%= h(g.getName()) %></option>
<% } %>
	</select></label></p>
	<p><label><input type="checkbox" name="mCreateNewGroup" value="true"<%= form.ismCreateNewGroup() ? " checked" : "" %>> <%= res.getString("user.label.createNewGroup") %></label><input type="hidden" name="mCreateNewGroup" value="false">
		<input type="text" name="mGroupName" value="<%= form.ismCreateNewGroup() ? h(form.getmGroupName()) : "" %>"></p>
	<p><label><%= res.getString("user.label.organizationName") %> <input type="text" name="mOrganizationName" value="<%= h(form.getmOrganizationName()) %>"></label></p>
	<p><label><%= res.getString("user.label.primaryNotificationAddress") %> <input type="text" name="mPrimaryNotificationAddress_Page" value="<%= h(form.getmPrimaryNotificationAddress_Page()) %>"></label></p>
	<p><label><%= res.getString("user.label.additionalNotificationAddresses") %> <textarea name="mAdditionalNotificationAddresses_Page" rows="3"><%= h(form.getmAdditionalNotificationAddresses_Page()) %></textarea></label></p>
	<p><input type="submit" value="<%= res.getString("user.button.save") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString("user.button.cancel") %>"></p>
</form>
</body>
</html>
