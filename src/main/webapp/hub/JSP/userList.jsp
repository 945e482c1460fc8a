<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.RegistryHub,com.mitevik.hub.adminui.*,com.mitevik.lib.util.Util" %><%
	// The user list (forward "userlist"): the filter (UserListFilterAction, /userListFilter.do), the groups and users it
	// lets through; a user is selected with /selectUser.do?seq_no=, a new one created with /selectUser.do
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	if (session.getAttribute(AdminLoginForm.SESSION_KEY) == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	UserListFilterForm filter = (UserListFilterForm) session.getAttribute(UserListFilterForm.NAME);
	if (filter == null) {
		filter = new UserListFilterForm();
		session.setAttribute(UserListFilterForm.NAME, filter);
	}
	filter.removeFilterIfNoLongerApplicable(UserListFilterForm.FilterType.ALL);
	UserList list = RegistryHub.getUserList();
	String ctx = request.getContextPath();
%><%!
	private static String h(String pText) { return pText == null ? "" : Util.encodeHTMLString(pText); }
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("userList.title") %></title></head>
<body>
<h1><%= res.getString("userList.title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="userListFilterForm" method="post" action="<%= ctx %>/userListFilter.do">
	<p><label><%= res.getString("userList.label.filter") %> <select name="mFilter_Page">
		<option value="ALL"<%= filter.getmType() == UserListFilterForm.FilterType.ALL ? " selected" : "" %>><%= res.getString("userList.option.all") %></option>
		<option value="SINGLE"<%= filter.getmType() == UserListFilterForm.FilterType.SINGLE ? " selected" : "" %>><%= res.getString("userList.option.single") %></option>
<% for (Iterator<GroupInfo> it = list.groupIterator(true); it.hasNext(); ) { GroupInfo group = it.next(); if (!list.isGroupDisplayed(group.mId)) continue; %>
		<option value="<%= h(UserListFilterForm.GROUP_PREFIX + Util.encodeURLString(group.mId)) %>"<%= group.mId.equals(filter.getmGroup()) ? " selected" : "" %>><%= h(MessageFormat.format(res.getString("userList.option.group"), group.getName())) %></option>
<% } %>
	</select></label>
	<input type="submit" value="<%= res.getString("userList.button.filter") %>"></p>
</form>
<table>
<tr><th><%= res.getString("userList.column.userName") %></th><th><%= res.getString("userList.column.group") %></th></tr>
<% for (Iterator<User> it = list.userIterator(true); it.hasNext(); ) { User user = it.next(); if (!filter.isUserDisplayed(user)) continue; %>
<tr><td><a href="<%= ctx %>/selectUser.do?seq_no=<%= user.getmSeqNo() %>"><%= h(user.getmUserName()) %></a></td>
	<td><% if (user.getmGroup() != null) { %><a href="<%= ctx %>/selectGroup.do?group=<%= Util.encodeURLString(user.getmGroup()) %>"><%= h(user.getmGroupName()) %></a><% } %></td></tr>
<% } %>
</table>
<p><a href="<%= ctx %>/selectUser.do"><%= res.getString("userList.link.newUser") %></a> |
	<a href="<%= ctx %>/JSP/administratorList.jsp"><%= res.getString("userList.link.administrators") %></a> |
	<a href="<%= ctx %>/JSP/index.jsp"><%= res.getString("userList.link.home") %></a></p>
</body>
</html>
