<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.RegistryHub,com.mitevik.hub.adminui.*,com.mitevik.lib.util.Util" %><%
	// Confirms the deletion of the selected group (DeleteGroupAction, form DeleteScopeForm): its accounts go with it,
	// the objects owned by the group are kept or deleted
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	String groupName = (String) session.getAttribute(SelectGroupAction.SESSION_KEY_GROUP);
	GroupInfo group = groupName == null ? null : RegistryHub.getUserList().getGroup(groupName);
	if (session.getAttribute(AdminLoginForm.SESSION_KEY) == null || group == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	int userCount = RegistryHub.getUserList().getUsersInGroup(group).size();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("deleteGroup.title") %></title></head>
<body>
<h1><%= res.getString("deleteGroup.title") %></h1>
<%@ include file="actionErrors.jspf" %>
<p><%= Util.encodeHTMLString(MessageFormat.format(res.getString("deleteGroup.msg.query"), group.getName(), userCount)) %></p>
<form name="deleteScopeForm" method="post" action="<%= request.getContextPath() %>/deleteGroup.do">
	<input type="hidden" name="mMoreGroupUsers" value="<%= userCount > 0 %>">
	<p><label><input type="radio" name="mDeleteUserDetails_String" value="<%= DeleteUserDetails.GROUP_AND_LAST_USER__KEEP_DATA %>" checked> <%= res.getString("deleteGroup.label.keepData") %></label></p>
	<p><label><input type="radio" name="mDeleteUserDetails_String" value="<%= DeleteUserDetails.GROUP_AND_LAST_USER__DELETE_DATA %>"> <%= res.getString("deleteGroup.label.deleteData") %></label></p>
	<p><input type="submit" value="<%= res.getString("app.button.delete") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString("app.button.cancel") %>"></p>
</form>
</body>
</html>
