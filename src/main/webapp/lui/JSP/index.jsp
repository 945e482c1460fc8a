<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.form.GroupLoginForm" %><%
	// Start page of LUI after the login (forward "home", ApplicationPage.DASHBOARD)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	// the form that LoginAction binds to the session once the login has passed (as LUIServletBase checks)
	GroupLoginForm login = (GroupLoginForm) session.getAttribute("com.mitevik.lib.LoginForm$sessionKey");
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
<%-- L53, L58, L4 (luib): preferences, downloads and diagnostics; this page is the return page of the preferences --%>
<% com.mitevik.lui.model.ApplicationPageHistory.maintain(pageContext); %>
<p><a href="<%= request.getContextPath() %>/JSP/userSettings/preferences/userInterface.jsp"><%= res.getString("home.luib.preferences") %></a></p>
<%-- end L53, L58, L4 --%>
<%-- L29, L31, L32 (luif) --%>
<p><a href="<%= request.getContextPath() %>/targetGroups/select.do?createNewTargetGroup=true"><%= res.getString("home.luif.newTargetGroup") %></a></p>
<%-- end L29, L31, L32 --%>
</body>
</html>
