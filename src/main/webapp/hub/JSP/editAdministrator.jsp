<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.adminui.actions2.EditAdministratorAction,com.mitevik.lib.util.Util" %><%
	// Create or edit page of an administrator (EditAdministratorAction: prepareForCreate, prepareForEdit, save, cancel)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	EditAdministratorAction edit = (EditAdministratorAction) com.opensymphony.xwork2.ActionContext.getContext().getActionInvocation().getAction();
	String title = res.getString(edit.getSeqNo() == -1 ? "editAdministrator.title.create" : "editAdministrator.title.edit");
	String ctx = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="actionErrors.jspf" %>
<form method="post" action="<%= ctx %>/admin/editAdmin_save.action">
	<input type="hidden" name="seqNo" value="<%= edit.getSeqNo() %>">
	<input type="hidden" name="lastChangeTime" value="<%= edit.getLastChangeTime() %>">
	<p><label><%= res.getString("administrator.label.userName") %> <input type="text" name="userName" value="<%= edit.getUserName() == null ? "" : Util.encodeHTMLString(edit.getUserName()) %>"></label>
	<%= edit.getFieldErrors().containsKey("USERNAME") ? edit.getFieldErrors().get("USERNAME").get(0) : "" %></p>
	<p><input type="submit" value="<%= res.getString("app.button.save") %>">
	<input type="submit" formaction="<%= ctx %>/admin/editAdmin_cancel.action" value="<%= res.getString("app.button.cancel") %>"></p>
</form>
</body>
</html>
