<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.adminui.GroupInfo,com.mitevik.hub.adminui.actions2.CopyGroupAction,com.mitevik.lib.util.Util" %><%
	// Copy of the selected group and its accounts under a new group name (CopyGroupAction: prepareForEdit, save, cancel)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	CopyGroupAction copy = (CopyGroupAction) com.opensymphony.xwork2.ActionContext.getContext().getActionInvocation().getAction();
	GroupInfo source = copy.getSource();
	Map<String, List<String>> fieldErrors = copy.getFieldErrors();
	String ctx = request.getContextPath();
	String title = MessageFormat.format(res.getString("copyGroup.title"), source.getName());
%><!DOCTYPE html>
<html>
<head><title><%= Util.encodeHTMLString(title) %></title></head>
<body>
<h1><%= Util.encodeHTMLString(title) %></h1>
<%@ include file="actionErrors.jspf" %>
<p><%= Util.encodeHTMLString(MessageFormat.format(res.getString("copyGroup.msg.query"), source.getName())) %></p>
<form method="post" action="<%= ctx %>/group/copyGroup_save.action">
	<p><label><%= res.getString("group.label.name") %> <input type="text" name="name" value="<%= copy.getName() == null ? "" : Util.encodeHTMLString(copy.getName()) %>"></label> <%= fieldErrors.containsKey("name") ? fieldErrors.get("name").get(0) : "" %></p>
	<p><input type="submit" value="<%= res.getString("copyGroup.button.copy") %>">
	<input type="submit" formaction="<%= ctx %>/group/copyGroup_cancel.action" value="<%= res.getString("app.button.cancel") %>"></p>
</form>
</body>
</html>
