<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.form.GroupLoginForm" %><%
	// Start page of LUI after the login (forward "home", ApplicationPage.DASHBOARD)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	GroupLoginForm login = (GroupLoginForm) session.getAttribute(com.mitevik.lib.struts.LoginForm.SESSION_KEY);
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
<%-- L54, L3: own account, switch to the admin app --%>
<p><a href="<%= request.getContextPath() %>/changeUserPassword_prepareForPasswordChange.action"><%= res.getString("home.link.changePassword") %></a>
	<a href="<%= request.getContextPath() %>/defineNewNotificationAddress_prepareForInput.action"><%= res.getString("home.link.changeNotificationAddress") %></a>
<% com.mitevik.lui.model.it019.User luiaUser = (com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY);
	if (luiaUser != null && luiaUser.isAdmin()) { %>	<a href="<%= request.getContextPath() %>/switchToHUB.do"><%= res.getString("home.link.switchToHub") %></a>
<% } %></p>
<%-- end L54, L3 --%>
<p><a href="<%= request.getContextPath() %>/logout.do"><%= res.getString("home.logout") %></a></p>
</body>
</html>
