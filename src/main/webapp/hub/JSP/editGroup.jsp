<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.adminui.actions2.EditGroupAction,com.mitevik.lib.util.Util" %><%
	// Edit page of the selected group (EditGroupAction: prepareForEdit, save, cancel)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	EditGroupAction edit = (EditGroupAction) com.opensymphony.xwork2.ActionContext.getContext().getActionInvocation().getAction();
	Map<String, List<String>> fieldErrors = edit.getFieldErrors();
	String ctx = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("editGroup.title") %></title></head>
<body>
<h1><%= res.getString("editGroup.title") %></h1>
<%@ include file="actionErrors.jspf" %>
<form method="post" action="<%= ctx %>/group/editGroup_save.action">
	<p><label><%= res.getString("group.label.name") %> <input type="text" name="name" value="<%= edit.getName() == null ? "" : Util.encodeHTMLString(edit.getName()) %>"></label> <%= fieldErrors.containsKey("name") ? fieldErrors.get("name").get(0) : "" %></p>
	<p><label><%= res.getString("group.label.organizationName") %> <input type="text" name="organizationName" value="<%= edit.getOrganizationName() == null ? "" : Util.encodeHTMLString(edit.getOrganizationName()) %>"></label></p>
	<p><label><%= res.getString("group.label.notificationAddresses") %><br><textarea name="notificationAddresses" rows="5" cols="60"><%= edit.getNotificationAddresses() == null ? "" : Util.encodeHTMLString(edit.getNotificationAddresses()) %></textarea></label> <%= fieldErrors.containsKey("notificationAddresses") ? fieldErrors.get("notificationAddresses").get(0) : "" %></p>
	<p><input type="submit" value="<%= res.getString("app.button.save") %>">
	<input type="submit" formaction="<%= ctx %>/group/editGroup_cancel.action" value="<%= res.getString("app.button.cancel") %>"></p>
</form>
</body>
</html>
