<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.SuppressionListEditAction,com.mitevik.lui.hosted.model.SuppressionList" %><%
	// the name of a new suppression list (list_prepareForCreate, posted to list_create) or of the one opened
	// (list_prepareForEdit, posted to list_edit); the action's errors (a missing or taken name)
	ResourceBundle res = LUIMain.getBundle(session);
	SuppressionListEditAction action = (SuppressionListEditAction) ActionContext.getContext().getActionInvocation().getAction();
	boolean create = session.getAttribute(SuppressionList.ADMIN_SESSION_KEY) == null;
	String base = request.getContextPath() + "/hosted/suppressionList/list_";
	String p = "hosted/suppressionLists.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(create ? p + "createTitle" : p + "editTitle") %></title></head>
<body>
<h1><%= res.getString(create ? p + "createTitle" : p + "editTitle") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %><% for (List<String> errors : action.getFieldErrors().values()) { for (String error : errors) { %><p class="error"><%= error %></p>
<% } } %>
<form method="post" action="<%= base + (create ? "create" : "edit") %>.action">
	<p><%= res.getString(p + "name") %> <input type="text" name="name" value="<%= Util.encodeHTMLString(action.getName() == null ? "" : action.getName()) %>"></p>
	<p><input type="submit" value="<%= res.getString("hosted/button.save") %>">
		<a href="<%= base + (create ? "cancelCreate" : "cancelEdit") %>.action"><%= res.getString("hosted/button.cancel") %></a></p>
</form>
</body>
</html>
