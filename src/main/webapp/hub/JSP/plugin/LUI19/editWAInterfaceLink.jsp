<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.hubplugin.it019.action.WAInterfaceLinkAction,com.mitevik.lui.hubplugin.it019.form.WAInterfaceLinkForm" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// one web archive interface link (input of /lui19WAInterfaceLink.do): the list server host (for a new link
	// one of the hosts the accounts use; choosing it fills in its postmaster and port), the address of its web archive
	// interface, the postmaster account that writes the link into the list server's site templates, LUI's address for the
	// list server; OK stores it, delete removes it (from the list server too, unless only from the list)
	WAInterfaceLinkForm f = (WAInterfaceLinkForm) session.getAttribute(WAInterfaceLinkForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/plugin/LUI19/waInterfaceLinks.jsp");
		return;
	}
	String action = request.getContextPath() + "/lui19WAInterfaceLink.do";
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "editWAInterfaceLink.title") %></title></head>
<body>
<h1><%= t(res, "editWAInterfaceLink.title") %></h1>
<%@ include file="../pluginErrors.jspf" %>
<% if (f.ismNewLink()) { %><form method="post" action="<%= action %>">
	<p><%= t(res, "editWAInterfaceLink.label.host") %> <select name="mListservHost">
<% for (Iterator<WAInterfaceLinkForm.ZListservHostInfo> it = f.getMappableHosts(); it.hasNext(); ) { String host = it.next().mHost; %>		<option value="<%= h(host) %>"<%= host.equals(f.getmListservHost()) ? " selected" : "" %>><%= h(host) %></option>
<% } %>	</select> <input type="submit" value="<%= t(res, "editWAInterfaceLink.button.host") %>"></p>
</form>
<% } %><form method="post" action="<%= action %>">
<% if (!f.ismNewLink()) { %>	<p><%= t(res, "editWAInterfaceLink.label.host") %> <%= h(f.getmListservHost()) %></p>
<% } %>	<input type="hidden" name="mListservHost" value="<%= h(f.getmListservHost()) %>">
	<p><%= t(res, "editWAInterfaceLink.label.url") %> <input type="text" size="60" name="mWAAccessURL" value="<%= h(f.getmWAAccessURL()) %>"></p>
	<p><%= t(res, "editWAInterfaceLink.label.postmaster") %> <input type="text" name="mPostmasterAddress" value="<%= h(f.getmPostmasterAddress()) %>"><%= marker(res, errors, "mPostmasterAddress") %>
		<%= t(res, "editWAInterfaceLink.label.password") %> <input type="password" name="mPostmasterPassword" value="<%= h(f.getmPostmasterPassword()) %>"><%= marker(res, errors, "mPostmasterPassword") %></p>
	<p><%= t(res, "editWAInterfaceLink.label.port") %> <input type="text" name="mTCPGUIPort" value="<%= h(f.getmTCPGUIPort()) %>"><%= marker(res, errors, "mTCPGUIPort") %></p>
	<p><%= t(res, "editWAInterfaceLink.label.luiURL") %> <input type="text" size="60" name="mLUIAccessURL" value="<%= h(f.getmLUIAccessURL()) %>"></p>
	<p><input type="submit" name="<%= WAInterfaceLinkAction.OK_PARAM %>" value="<%= t(res, f.ismOverwriteOtherInstance() ? "editWAInterfaceLink.button.overwrite" : "settings.button.save") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
<% if (!f.ismNewLink()) { %>	<p><label><input type="checkbox" name="mDeleteFromListOnly" value="true"<%= checked(f.ismPreviousDeleteNotSuccessful()) %>> <%= t(res, "editWAInterfaceLink.label.deleteFromListOnly") %></label>
		<input type="submit" name="<%= WAInterfaceLinkAction.DELETE_PARAM %>" value="<%= t(res, "editWAInterfaceLink.button.delete") %>"></p>
<% } %></form>
</body>
</html>
