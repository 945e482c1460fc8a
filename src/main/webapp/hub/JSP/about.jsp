<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.hub.adminui.AdminLoginForm,com.mitevik.hub.adminui.VersionServlet,com.mitevik.hub.plugin.SessionAwarePluginServlet,com.mitevik.lib.util.MitevikProperties,com.mitevik.lib.util.Util" %><%
	// About (the help and utility menus' item): the version of the HUB, as its version servlet gives it, and the
	// plug-ins it has loaded
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	if (session.getAttribute(AdminLoginForm.SESSION_KEY) == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("about.title") %></title></head>
<body>
<h1><%= res.getString("about.title") %></h1>
<%= new VersionServlet().getVersionAndBuild() %>
<p><%= res.getString("about.label.plugins") %></p>
<ul>
<% for (MitevikProperties plugin : SessionAwarePluginServlet.getPlugins()) { %>	<li><%= Util.encodeHTMLString(plugin.getIniString("DisplayName", "")) %> (<%= Util.encodeHTMLString(plugin.getIniString("ResourceBundleDomain", "")) %>)</li>
<% } %></ul>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("app.link.home") %></a></p>
</body>
</html>
