<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.hub.plugin.SessionAwarePluginServlet,com.mitevik.lui.db.plugin.JDBCPluginParameters,com.mitevik.lui.db.mysql.MySQLConnectorJDriverPlugin,com.mitevik.lui.hubplugin.it019.action.SetDatabaseConnectionAction,com.mitevik.lui.hubplugin.it019.form.ApplicationDatabaseConnectionForm" %><%@ include file="../pluginPage.jspf" %><%!
	// a plug-in's parameter label, or the parameter's name where LUI's bundle has no text for it
	static String label(ResourceBundle res, String key, String fallback) {
		try {
			return res.getString("plugin/LUI19/" + key);
		} catch (MissingResourceException e) {
			return fallback;
		}
	}
%><%
	// LUI19 system database connection, the current one or the target of a move (?mode=...); posts to SetDatabaseConnectionAction
	ApplicationDatabaseConnectionForm f = (ApplicationDatabaseConnectionForm) session.getAttribute(ApplicationDatabaseConnectionForm.NAME);
	String mode = request.getParameter("mode");
	if (mode != null || f == null) {
		f = new ApplicationDatabaseConnectionForm(SessionAwarePluginServlet.getPluginDomain("LUI"));
		f.setConnectionSettingsEditMode(ApplicationDatabaseConnectionForm.ConnectionSettingsEditMode.valueOf(mode != null ? mode : "CURRENT_CONNECTION"));
		f.readFromRegistry();
		session.setAttribute(ApplicationDatabaseConnectionForm.NAME, f);
	}
	JDBCPluginParameters params = f.getmDatabaseParameters();
	boolean current = f.getConnectionSettingsEditMode() == ApplicationDatabaseConnectionForm.ConnectionSettingsEditMode.CURRENT_CONNECTION;
	String title = res.getString(current ? "plugin/LUI19/editDatabaseConnection.title.current" : "plugin/LUI19/editDatabaseConnection.title.transferTarget");
	ResourceBundle luiRes = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	Set<String> pluginClasses = new TreeSet<String>(Arrays.asList(MySQLConnectorJDriverPlugin.class.getName()));
	if (f.getmDatabasePluginClass() != null)
		pluginClasses.add(f.getmDatabasePluginClass());
%><!DOCTYPE html>
<html>
<head><title><%= h(title) %></title></head>
<body>
<h1><%= h(title) %></h1>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19AppDatabaseConnectionForm" method="post" action="<%= request.getContextPath() %>/lui19SetDatabaseConnection.do">
	<p><label><input type="radio" name="internalDatabaseUsed" value="true"<%= f.isInternalDatabaseUsed() ? " checked" : "" %>> <%= h(res.getString("plugin/LUI19/editDatabaseConnection.label.internalDatabase")) %></label>
	<label><input type="radio" name="internalDatabaseUsed" value="false"<%= f.isInternalDatabaseUsed() ? "" : " checked" %>> <%= h(res.getString("plugin/LUI19/editDatabaseConnection.label.externalDatabase")) %></label></p>
	<p><label><%= h(res.getString("plugin/LUI19/editDatabaseConnection.label.plugin")) %> <select name="mDatabasePluginClass">
		<option value=""></option>
<% for (String c : pluginClasses) { %>		<option value="<%= h(c) %>"<%= c.equals(f.getmDatabasePluginClass()) ? " selected" : "" %>><%= h(c) %></option>
<% } %>	</select></label>
	<input type="submit" name="<%= SetDatabaseConnectionAction.SWITCH_PARAM %>" value="<%= h(res.getString("plugin/LUI19/editDatabaseConnection.button.switch")) %>"></p>
<% if (params != null && !f.isInternalDatabaseUsed()) { for (Iterator<String> it = params.getParameters(); it.hasNext(); ) { String p = it.next(); String v = params.getParameterValue(p); %>
	<p><label><%= h(label(res, params.getParameterLabelKey(p), p)) %>
<% if (params.hasValueList(p)) { %>		<select name="<%= h(p) %>">
<% for (Iterator<JDBCPluginParameters.SelectOption> o = params.getParameterSelectOptions(p); o.hasNext(); ) { JDBCPluginParameters.SelectOption so = o.next(); String text; try { text = so.getDisplayText(luiRes); } catch (MissingResourceException e) { text = so.mValue; } %>			<option value="<%= h(so.mValue) %>"<%= so.mValue.equals(v) ? " selected" : "" %>><%= h(text) %></option>
<% } %>		</select>
<% } else { %>		<input type="<%= params.isPasswordValue(p) ? "password" : "text" %>" name="<%= h(p) %>" value="<%= h(v) %>">
<% } %>	</label></p>
<% } } %>
	<p><input type="submit" value="<%= h(res.getString("plugin/LUI19/settings.button.save")) %>">
	<a href="<%= request.getContextPath() %>/JSP/plugin/LUI19/databaseStatus.jsp"><%= h(res.getString("plugin/LUI19/settings.button.back")) %></a></p>
</form>
</body>
</html>
