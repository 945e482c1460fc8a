<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*" %><%
	// Login page of the HUB: posts to LoginAction (/login.do), shows its errors
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("login.title") %></title></head>
<body>
<h1><%= res.getString("login.title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="adminLoginForm" method="post" action="<%= request.getContextPath() %>/login.do">
	<p><label><%= res.getString("login.label.userName") %> <input type="text" name="mUsername"></label></p>
	<p><label><%= res.getString("login.label.password") %> <input type="password" name="mPassword"></label></p>
	<p><input type="submit" value="<%= res.getString("login.button.login") %>"></p>
</form>
</body>
</html>
