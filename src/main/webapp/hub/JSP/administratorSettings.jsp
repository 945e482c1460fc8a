<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.adminui.*,com.mitevik.lib.util.Util" %><%
	// The administrator selected in the session (SelectAdministratorAction, forward "view"), with the administrator menu's actions
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	Administrator admin = (Administrator) session.getAttribute(Administrator.SELECTED_ADMINISTRATOR_SESSION_KEY);
	if (session.getAttribute(AdminLoginForm.SESSION_KEY) == null || admin == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	String ctx = request.getContextPath();
	// the administrator menu's authentication item, prepared for this administrator (MenuAction hands its form on)
	com.mitevik.hub.adminui.menu.MainMenu mainMenu = (com.mitevik.hub.adminui.menu.MainMenu) session.getAttribute(com.mitevik.hub.adminui.menu.MainMenu.SESSION_KEY);
	com.mitevik.lib.struts.PulldownMenu adminMenu = mainMenu == null ? null : mainMenu.getMenuById(com.mitevik.hub.adminui.menu.AdministratorMenu.ID);
	String authenticationURL = null;
	if (adminMenu != null) {
		adminMenu.prepareForDisplay(pageContext);
		authenticationURL = ((com.mitevik.lib.struts.PulldownMenuItem) adminMenu.getItem(com.mitevik.hub.adminui.menu.AdministratorMenu.AUTHENTICATION_SETTINGS)).getAction(pageContext);
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("administratorSettings.title") %></title></head>
<body>
<h1><%= res.getString("administratorSettings.title") %></h1>
<%@ include file="actionErrors.jspf" %>
<table>
	<tr><th><%= res.getString("administrator.label.userName") %></th><td><%= Util.encodeHTMLString(admin.getmUserName()) %></td></tr>
	<tr><th><%= res.getString("administrator.label.seqNo") %></th><td><%= admin.getmSeqNo() %></td></tr>
</table>
<p>
	<a href="<%= ctx %>/admin/editAdmin_prepareForEdit.action?seqNo=<%= admin.getmSeqNo() %>"><%= res.getString("menu.administrator.general") %></a> |
<% if (authenticationURL != null) { %>	<a href="<%= authenticationURL %>"><%= res.getString("administratorSettings.link.authenticationSettings") %></a> |
<% } %>
	<a href="<%= ctx %>/JSP/administratorList.jsp"><%= res.getString("administratorList.title") %></a>
</p>
</body>
</html>
