<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.RegistryHub,com.mitevik.hub.adminui.*,com.mitevik.lib.util.Util" %><%
	// Delete the selected user (UserMenu): what goes with it (DeleteUserDetails), posted to DeleteUserAction (/deleteUser.do)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	if (session.getAttribute(AdminLoginForm.SESSION_KEY) == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/userList.jsp");
		return;
	}
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	boolean single = user.getmGroup() == null || user.getmGroup().isEmpty();
	boolean moreGroupUsers = !single && RegistryHub.getUserList().getGroupUsersCount(user.getmGroup()) > 1;
	DeleteUserDetails[] details = single ? new DeleteUserDetails[] {DeleteUserDetails.SINGLE_USER__KEEP_DATA, DeleteUserDetails.SINGLE_USER__DELETE_DATA}
		: moreGroupUsers ? new DeleteUserDetails[] {DeleteUserDetails.GROUP_USER__KEEP_DATA, DeleteUserDetails.GROUP_USER__DELETE_DATA}
		: new DeleteUserDetails[] {DeleteUserDetails.GROUP_AND_LAST_USER__KEEP_DATA, DeleteUserDetails.GROUP_AND_LAST_USER__DELETE_DATA};
%><%!
	private static String h(String pText) { return pText == null ? "" : Util.encodeHTMLString(pText); }
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("deleteUser.title") %></title></head>
<body>
<h1><%= res.getString("deleteUser.title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<p><%= h(MessageFormat.format(res.getString(single ? "deleteUser.msg.query" : "deleteUser.msg.queryGroupUser"), user.getmUserName(), user.getmGroupName())) %></p>
<form name="deleteScopeForm" method="post" action="<%= request.getContextPath() %>/deleteUser.do">
	<input type="hidden" name="mMoreGroupUsers" value="<%= moreGroupUsers %>">
<% for (int i = 0; i < details.length; i++) { %>
	<p><label><input type="radio" name="mDeleteUserDetails_String" value="<%= details[i] %>"<%= i == 0 ? " checked" : "" %>> <%= res.getString("deleteUser.option." + details[i]) %></label></p>
<% } %>
	<p><input type="submit" value="<%= res.getString("deleteUser.button.delete") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString("user.button.cancel") %>"></p>
</form>
</body>
</html>
