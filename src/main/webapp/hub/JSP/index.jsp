<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.hub.adminui.AdminLoginForm" %><%
	// Start page of the HUB after the login (forward "home")
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	AdminLoginForm login = (AdminLoginForm) session.getAttribute(AdminLoginForm.SESSION_KEY);
	if (login == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("home.title") %></title></head>
<body>
<h1><%= res.getString("home.title") %></h1>
<p><%= MessageFormat.format(res.getString("home.loggedInAs"), login != null ? login.getmUsername() : "") %></p>
<p><a href="<%= request.getContextPath() %>/logout.do"><%= res.getString("home.logout") %></a></p>
</body>
</html>
