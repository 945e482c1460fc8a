<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.hub.adminui.Identity,com.mitevik.lui.hubplugin.it019.action.WAAccountMappingAction,com.mitevik.lui.hubplugin.it019.form.WAAccountMappingForm" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// one account mapping (input of /lui19WAAccountMapping.do): for a new one the account, identity or list
	// server host (its administrators) still without a mapping, and the address of the web archive interface that stands
	// for it; OK stores it, delete removes it
	WAAccountMappingForm f = (WAAccountMappingForm) session.getAttribute(WAAccountMappingForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/plugin/LUI19/waAccountMappings.jsp");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "editWAAccountMapping.title") %></title></head>
<body>
<h1><%= t(res, "editWAAccountMapping.title") %></h1>
<%@ include file="../pluginErrors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/lui19WAAccountMapping.do">
<% if (f.ismNewMapping()) { %>	<p><%= t(res, "editWAAccountMapping.label.account") %> <select name="accountToMap">
<% for (Iterator<com.mitevik.hub.adminui.User> it = f.getUsers(); it.hasNext(); ) { com.mitevik.hub.adminui.User u = it.next(); String v = WAAccountMappingForm.ACCOUNT_PREFIX + u.getmSeqNo(); %>		<option value="<%= v %>"<%= v.equals(f.getAccountToMap()) ? " selected" : "" %>><%= h(u) %></option>
<% } for (Iterator<Identity> it = f.getIdentities(); it.hasNext(); ) { Identity i = it.next(); String v = WAAccountMappingForm.IDENTITY_PREFIX + i.getmSeqNo(); %>		<option value="<%= v %>"<%= v.equals(f.getAccountToMap()) ? " selected" : "" %>><%= h(i) %></option>
<% } for (Iterator<String> it = f.getAdminHosts(); it.hasNext(); ) { String host = it.next(); String v = WAAccountMappingForm.ADMIN_HOST_PREFIX + host; %>		<option value="<%= h(v) %>"<%= v.equals(f.getAccountToMap()) ? " selected" : "" %>><%= h(MessageFormat.format(res.getString("plugin/LUI19/editWAAccountMapping.msg.adminHostAccountName"), host)) %></option>
<% } %>	</select><%= marker(res, errors, "accountToMap") %></p>
<% } else { %>	<p><%= t(res, "editWAAccountMapping.label.account") %> <%= h(f.getInfoForSelectedObject(res)) %></p>
<% } %>	<p><%= t(res, "editWAAccountMapping.label.address") %> <input type="text" name="mEMailAddress" value="<%= h(f.getmEMailAddress()) %>"><%= marker(res, errors, "mEMailAddress") %></p>
	<p><input type="submit" name="<%= WAAccountMappingAction.OK_PARAM %>" value="<%= t(res, "settings.button.save") %>">
<% if (!f.ismNewMapping()) { %>		<input type="submit" name="<%= WAAccountMappingAction.DELETE_PARAM %>" value="<%= t(res, "editWAInterfaceLink.button.delete") %>">
<% } %>		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
