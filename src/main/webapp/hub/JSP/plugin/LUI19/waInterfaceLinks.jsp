<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.hub.RegistryHub,com.mitevik.lui.HUBReg" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// the web archive interface links of the mailing list servers (forward "lui19WAInterfaceLinks" of the menu
	// WAAccessMenu): each list server host with the address of its web archive interface, to edit
	// (/lui19WAInterfaceLink.do?select=host), and a new link
	HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
	String ctx = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "waInterfaceLinks.title") %></title></head>
<body>
<h1><%= t(res, "waInterfaceLinks.title") %></h1>
<table>
	<tr><th><%= t(res, "waInterfaceLinks.label.host") %></th><th><%= t(res, "waInterfaceLinks.label.url") %></th></tr>
<% for (HUBReg.Key key : new TreeSet<>(reg.getSubkeys(HUBReg.Key.INTERFACE_LINKS))) { String host = key.getLastSubkey(); %>	<tr><td><a href="<%= ctx %>/lui19WAInterfaceLink.do?select=<%= Util.encodeURLString(host) %>"><%= h(host) %></a></td><td><%= h(reg.get(key, HUBReg.Entry.INTERFACE_LINK_URL)) %></td></tr>
<% } %></table>
<p><a href="<%= ctx %>/lui19WAInterfaceLink.do?new=true"><%= t(res, "waInterfaceLinks.link.new") %></a> |
	<a href="<%= ctx %>/JSP/index.jsp"><%= t(res, "waInterfaceLinks.link.home") %></a></p>
</body>
</html>
