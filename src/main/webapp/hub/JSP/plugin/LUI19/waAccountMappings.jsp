<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.hub.RegistryHub,com.mitevik.lui.HUBReg,com.mitevik.lui.hubplugin.it019.action.WAAccountMappingAction" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// the account mappings (forward "lui19WAAccountMappings" of the menu WAAccessMenu): which address of the
	// web archive interface of the mailing list server stands for an account, an identity, or the administrators of a
	// list server host; each to edit (/lui19WAAccountMapping.do?selectAccount=, selectIdentity=, selectAdmin=), and a new one
	HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());
	String ctx = request.getContextPath();
	String a = ctx + "/lui19WAAccountMapping.do?";
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "waAccountMappings.title") %></title></head>
<body>
<h1><%= t(res, "waAccountMappings.title") %></h1>
<table>
	<tr><th><%= t(res, "waAccountMappings.label.account") %></th><th><%= t(res, "waAccountMappings.label.address") %></th></tr>
<% for (HUBReg.Entry e : reg.getEntries(HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS)) { com.mitevik.hub.adminui.User u = RegistryHub.getUserList().getUser(e.nameAsInt()); %>	<tr><td><a href="<%= a + WAAccountMappingAction.SELECT_ACCOUNT_PARAM + "=" + e.nameAsInt() %>"><%= h(u == null ? e.mName : u.toString()) %></a></td><td><%= h(reg.get(HUBReg.Key.ACCOUNT_TO_WA_ADDRESS_MAPPINGS, e)) %></td></tr>
<% } for (HUBReg.Entry e : reg.getEntries(HUBReg.Key.IDENTITY_MAPPINGS)) { Object i = RegistryHub.getIdentityList().get(e.nameAsInt()); %>	<tr><td><a href="<%= a + WAAccountMappingAction.SELECT_IDENTITY_PARAM + "=" + e.nameAsInt() %>"><%= h(i == null ? e.mName : i.toString()) %></a></td><td><%= h(reg.get(HUBReg.Key.IDENTITY_MAPPINGS, e)) %></td></tr>
<% } for (HUBReg.Entry e : reg.getEntries(HUBReg.Key.ADMIN_MAPPINGS)) { %>	<tr><td><a href="<%= a + WAAccountMappingAction.SELECT_ADMIN_PARAM + "=" + Util.encodeURLString(e.mName) %>"><%= h(MessageFormat.format(res.getString("plugin/LUI19/editWAAccountMapping.msg.adminHostAccountName"), e.mName)) %></a></td><td><%= h(reg.get(HUBReg.Key.ADMIN_MAPPINGS, e)) %></td></tr>
<% } %></table>
<p><a href="<%= a + WAAccountMappingAction.NEW_PARAM %>=true"><%= t(res, "waAccountMappings.link.new") %></a> |
	<a href="<%= ctx %>/JSP/index.jsp"><%= t(res, "waInterfaceLinks.link.home") %></a></p>
</body>
</html>
