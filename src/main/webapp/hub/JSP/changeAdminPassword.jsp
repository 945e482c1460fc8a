<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat" %><%
	// Own password of the logged-in administrator: posts to ChangeAdminPasswordAction (/changeAdminPassword.do)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("changeAdminPassword.title") %></title></head>
<body>
<h1><%= res.getString("changeAdminPassword.title") %></h1>
<%@ include file="errors.jspf" %>
<form name="adminPasswordForm" method="post" action="<%= request.getContextPath() %>/changeAdminPassword.do">
	<p><label><%= res.getString("changeAdminPassword.label.oldPassword") %> <input type="password" name="mOldPassword"></label></p>
	<p><label><%= res.getString("changeAdminPassword.label.newPassword") %> <input type="password" name="mNewPassword"></label></p>
	<p><label><%= res.getString("changeAdminPassword.label.confirmPassword") %> <input type="password" name="mConfirmPassword"></label></p>
	<p><input type="submit" value="<%= res.getString("app.button.save") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString("app.button.cancel") %>"></p>
</form>
</body>
</html>
