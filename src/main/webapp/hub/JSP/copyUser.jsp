<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.adminui.User,com.mitevik.hub.adminui.actions2.CopyUserAction,com.mitevik.lib.util.Util" %><%
	// Copy of the selected user under a new name (CopyUserAction: prepareForEdit, save, cancel)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	CopyUserAction copy = (CopyUserAction) com.opensymphony.xwork2.ActionContext.getContext().getActionInvocation().getAction();
	User source = copy.getSource();
	Map<String, List<String>> fieldErrors = copy.getFieldErrors();
	String ctx = request.getContextPath();
	String title = MessageFormat.format(res.getString("copyUser.title"), source.getmUserName());
%><!DOCTYPE html>
<html>
<head><title><%= Util.encodeHTMLString(title) %></title></head>
<body>
<h1><%= Util.encodeHTMLString(title) %></h1>
<%@ include file="actionErrors.jspf" %>
<p><%= Util.encodeHTMLString(MessageFormat.format(res.getString(source.getmGroup() == null ? "copyUser.msg.single" : "copyUser.msg.group"), source.getmUserName(), source.getmGroupName())) %></p>
<form method="post" action="<%= ctx %>/user/copyUser_save.action">
	<p><label><%= res.getString("copyUser.label.userName") %> <input type="text" name="userName" value="<%= copy.getUserName() == null ? "" : Util.encodeHTMLString(copy.getUserName()) %>"></label> <%= fieldErrors.containsKey("USERNAME") ? fieldErrors.get("USERNAME").get(0) : "" %></p>
	<p><input type="submit" value="<%= res.getString("copyUser.button.copy") %>">
	<input type="submit" formaction="<%= ctx %>/user/copyUser_cancel.action" value="<%= res.getString("app.button.cancel") %>"></p>
</form>
</body>
</html>
