<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.actions2.*,com.mitevik.lui.form.HTMLSelectOption,com.mitevik.lui.model.JDBCPluginParameterInfo,com.mitevik.lui.model.it019.DatabaseConnectionValuesLDAP" %><%
	// a new or existing database or LDAP connection (DatabaseConnectionAction, /editDatabaseConnection_*.action).
	// Saving answers an AJAX request: with errors it carries this page again, which the script shows; else the list follows.
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	DatabaseConnectionAction action = (DatabaseConnectionAction) ActionContext.getContext().getActionInvocation().getAction();
	DatabaseConnectionViewData data = action.getViewData();
	String context = request.getContextPath();
	String p = "databaseConnections/editDatabaseConnection.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + (data.isAdd() ? "msg.add" : "msg.edit")) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<form id="connection" method="post" action="<%= context %>/editDatabaseConnection_applyConnectionType.action">
<% if (data.isAdmin() && data.getAvailableConnectionScopes() != null) { %>	<p><label><%= res.getString(p + "label.scope") %> <select name="connectionScope_String"><% for (HTMLSelectOption o : data.getAvailableConnectionScopes()) { %>
		<option value="<%= Util.encodeHTMLString(o.getKey()) %>"<%= o.getKey().equals(data.getConnectionScope_String()) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option><% } %>
	</select></label></p>
<% } %>	<p><label><%= res.getString(p + "label.type") %> <select name="newConnectionType"><% for (HTMLSelectOption o : data.getAvailableConnectionTypes()) { %>
		<option value="<%= Util.encodeHTMLString(o.getKey()) %>"<%= o.getKey().equals(data.getConnectionType_String()) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option><% } %>
	</select></label><%= action.getFieldError("connection.connectionType_String") %>
	<input type="submit" value="<%= res.getString(p + "button.apply") %>"></p>
<% if (data.isJdbc()) { for (Iterator<JDBCPluginParameterInfo> it = data.getParametersForSelectedPlugin(); it.hasNext(); ) { JDBCPluginParameterInfo info = it.next(); String name = info.getParameterName(); String value = data.getJdbcParameters().get(name); %>	<p><label><%= res.getString(info.getParameterLabelKey()) %> <% if (info.getValueList() != null) { %><select name="jdbcParameters['<%= name %>']"><% for (Map.Entry<String, String> o : info.getValueList().entrySet()) { %>
		<option value="<%= Util.encodeHTMLString(o.getKey()) %>"<%= o.getKey().equals(value) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getValue()) %></option><% } %>
	</select><% } else { %><input type="<%= info.isPassword() ? "password" : "text" %>" name="jdbcParameters['<%= name %>']" value="<%= Util.encodeHTMLString(value) %>"><% } %></label><%= action.getFieldError("connection." + name) %></p>
<% } } else if (data.getConnection() instanceof DatabaseConnectionValuesLDAP) { DatabaseConnectionValuesLDAP ldap = (DatabaseConnectionValuesLDAP) data.getConnection(); boolean ad = data.isWindowsActiveDirectory_Page(); %>	<p><label><%= res.getString(p + (ad ? "label.domainController" : "label.ldapHost")) %> <input type="text" name="connection.hostName" value="<%= Util.encodeHTMLString(ldap.getHostName() == null ? "" : ldap.getHostName()) %>"></label><%= action.getFieldError("ldapHost") %></p>
<% if (ad) { %>	<p><label><%= res.getString(p + "label.windowsDomain") %> <input type="text" name="connection.windowsDomain" value="<%= Util.encodeHTMLString(ldap.getWindowsDomain() == null ? "" : ldap.getWindowsDomain()) %>"></label></p>
<% } %>	<p><label><%= res.getString(p + (ad ? "label.domainUser" : "label.ldapUserDN")) %> <input type="text" name="connection.userName" value="<%= Util.encodeHTMLString(ldap.getUserName() == null ? "" : ldap.getUserName()) %>"></label><%= action.getFieldError("ldapAuthenticationPrincipal") %></p>
	<p><label><%= res.getString(p + "label.password") %> <input type="password" name="connection.password"></label><%= action.getFieldError("ldapPassword") %>
	<button type="button" onclick="testLdap(<%= ad %>)"><%= res.getString(p + "button.testLdap") %></button> <span id="ldapTestResult"></span></p>
<% } %>	<p><button type="button" onclick="save()"><%= res.getString(p + "button.save") %></button>
<% if (!data.isAdd()) { %>	<a href="<%= context %>/editDatabaseConnection_deleteConnection.action"><%= res.getString(p + "button.delete") %></a> |
<% } %>	<a href="<%= context %>/JSP/databaseConnections/databaseConnections.jsp"><%= res.getString(p + "button.cancel") %></a></p>
</form>
<script>
// the AJAX answer of save: this page with the errors, or the list
function save() {
	fetch("<%= context %>/editDatabaseConnection_save.action", {method: "POST", body: new URLSearchParams(new FormData(document.getElementById("connection")))})
		.then(function (r) { return r.text(); }).then(function (text) {
			var xml = new DOMParser().parseFromString(text, "text/xml");
			var page = xml.querySelector("string[name=dialogBodyWithErrors]");
			if (page) { document.open(); document.write(page.textContent); document.close(); }
			else if (xml.querySelector("ok")) { location.href = "<%= context %>/JSP/databaseConnections/databaseConnections.jsp"; }
			else { alert(text); }
		});
}
// the LDAP test (LDAPConnectionTestAjaxAction) with the values of the form
function testLdap(ad) {
	var f = document.getElementById("connection"), settings = {ldapHost: f["connection.hostName"].value, password: f["connection.password"].value};
	if (ad) { settings.windowsDomain = f["connection.windowsDomain"].value; settings.windowsADUserPrincipal = f["connection.userName"].value; }
	else { settings.ldapUserDN = f["connection.userName"].value; }
	fetch("<%= context %>/ldapConnectionTest.do", {method: "POST", body: new URLSearchParams({connectionSettings: JSON.stringify(settings)})})
		.then(function (r) { return r.text(); }).then(function (text) {
			var xml = new DOMParser().parseFromString(text, "text/xml");
			var error = xml.querySelector("string[name=authenticationError]");
			document.getElementById("ldapTestResult").textContent = error ? error.textContent : (xml.querySelector("ok") ? "<%= res.getString(p + "msg.ldapTestOk") %>" : text);
		});
}
</script>
</body>
</html>
