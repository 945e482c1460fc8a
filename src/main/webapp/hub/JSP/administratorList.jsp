<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.RegistryHub,com.mitevik.hub.adminui.*,com.mitevik.lib.util.Util" %><%
	// The administrators (UserList.adminIterator): each one is selected through SelectAdministratorAction
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	if (session.getAttribute(AdminLoginForm.SESSION_KEY) == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	String ctx = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("administratorList.title") %></title></head>
<body>
<h1><%= res.getString("administratorList.title") %></h1>
<%@ include file="actionErrors.jspf" %>
<ul>
<% for (Iterator<Administrator> it = RegistryHub.getUserList().adminIterator(); it.hasNext(); ) { Administrator admin = it.next(); %>
	<li><% if (admin.isSystemAdministrator()) { %><%= Util.encodeHTMLString(admin.getmUserName()) %><% } else { %><a href="<%= ctx %>/selectAdministrator.do?seqNo=<%= admin.getmSeqNo() %>"><%= Util.encodeHTMLString(admin.getmUserName()) %></a><% } %></li>
<% } %>
</ul>
<p><a href="<%= ctx %>/admin/editAdmin_prepareForCreate.action"><%= res.getString("menu.new.newAdministratorAccount") %></a> |
	<a href="<%= ctx %>/JSP/index.jsp"><%= res.getString("app.link.home") %></a></p>
</body>
</html>
