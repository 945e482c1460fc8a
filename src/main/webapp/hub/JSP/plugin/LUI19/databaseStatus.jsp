<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.hub.*,com.mitevik.hub.plugin.SessionAwarePluginServlet,com.mitevik.lib.net.NetUtil,com.mitevik.lui.hubplugin.it019.action.SetDatabaseConnectionAction,com.mitevik.lui.hubplugin.it019.form.*" %><%@ include file="../pluginPage.jspf" %><%
	// LUI19 system database: state of LUI's database, its buffer size, links to edit or move the connection
	// (forward "lui19ViewDatabaseStatus"); sets up the session forms that SetDatabaseConnection(BufferSize)Action read
	String domain = SessionAwarePluginServlet.getPluginDomain("LUI");
	ApplicationDatabaseConnectionBufferSizeForm bufferForm = (ApplicationDatabaseConnectionBufferSizeForm) session.getAttribute(ApplicationDatabaseConnectionBufferSizeForm.NAME);
	if (bufferForm == null || errors == null) {
		bufferForm = new ApplicationDatabaseConnectionBufferSizeForm(domain);
		bufferForm.readFromRegistry();
		session.setAttribute(ApplicationDatabaseConnectionBufferSizeForm.NAME, bufferForm);
	}
	SystemStatusMonitor monitor = null;
	try {
		monitor = (SystemStatusMonitor) NetUtil.lookupRMIObjectWithNamedSockets(
			AccountValidatorServer.getValidator().getSystemStatusMonitorLookupName(), RegistryHub.getSSLFactoryProvider());
	} catch (Exception e) {
		RegistryHub.sLogger.log("System database status not available: " + e);
	}
	String ctx = request.getContextPath();
	String notice = (String) session.getAttribute(SetDatabaseConnectionAction.CURRENT_DATABASE_SUPPLIED_FOR_MOVE);
	session.removeAttribute(SetDatabaseConnectionAction.CURRENT_DATABASE_SUPPLIED_FOR_MOVE);
%><!DOCTYPE html>
<html>
<head><title><%= h(res.getString("plugin/LUI19/databaseStatus.title")) %></title></head>
<body>
<h1><%= h(res.getString("plugin/LUI19/databaseStatus.title")) %></h1>
<%@ include file="../pluginErrors.jspf" %>
<% if (notice != null) { %><p><%= h(notice) %></p><% } %>
<% if (monitor == null) { %>
<p><%= h(res.getString("plugin/LUI19/databaseStatus.msg.notReachable")) %></p>
<% } else { String error = monitor.getErrorDuringDatabaseOperation(); %>
<table>
	<tr><td><%= h(res.getString("plugin/LUI19/databaseStatus.label.usedConnections")) %></td><td><%= monitor.getUsedConnectionsSize() %></td></tr>
	<tr><td><%= h(res.getString("plugin/LUI19/databaseStatus.label.unusedConnections")) %></td><td><%= monitor.getUnusedConnectionsSize() %></td></tr>
</table>
<% if (error != null) { %><p class="error"><%= h(MessageFormat.format(res.getString("plugin/LUI19/databaseStatus.msg.error"), error)) %></p><% } %>
<% if (monitor.isDatabaseTransferPending()) { %>
<p><%= h(res.getString("plugin/LUI19/databaseStatus.msg.transferPending")) %>
	<a href="<%= ctx %>/JSP/plugin/LUI19/editDatabaseConnection.jsp?mode=TRANSFER_TARGET_CONNECTION"><%= h(res.getString("plugin/LUI19/databaseStatus.button.editTransferTarget")) %></a>
	<a href="<%= ctx %>/lui19DatabaseConnectionCommand.do?<%= SetDatabaseConnectionAction.DELETE_PENDING_PARAM %>=true"><%= h(res.getString("plugin/LUI19/databaseStatus.button.deletePending")) %></a></p>
<% } else if (monitor.isBackupRestoreOrDataConversionPending()) { %>
<p><%= h(res.getString("plugin/LUI19/databaseStatus.msg.restorePending")) %>
	<a href="<%= ctx %>/lui19DatabaseConnectionCommand.do?<%= SetDatabaseConnectionAction.CONFIRM_NOW_EMPTY %>=true"><%= h(res.getString("plugin/LUI19/databaseStatus.button.confirmNowEmpty")) %></a></p>
<% } else { %>
<p><a href="<%= ctx %>/JSP/plugin/LUI19/editDatabaseConnection.jsp?mode=TRANSFER_TARGET_CONNECTION"><%= h(res.getString("plugin/LUI19/databaseStatus.button.move")) %></a></p>
<% } %>
<p><a href="<%= ctx %>/JSP/plugin/LUI19/editDatabaseConnection.jsp?mode=CURRENT_CONNECTION"><%= h(res.getString("plugin/LUI19/databaseStatus.button.editCurrent")) %></a></p>
<% } %>
<h2><%= h(res.getString("plugin/LUI19/editDatabaseConnectionBufferSize.title")) %></h2>
<form name="lui19AppDatabaseConnectionBufferSizeForm" method="post" action="<%= ctx %>/lui19SetDatabaseConnectionBufferSize.do">
	<p><label><%= h(res.getString("plugin/LUI19/editDatabaseConnectionBufferSize.label.maxBufferedConnections")) %> <input type="text" name="mMaxBufferedConnections" value="<%= bufferForm.getmMaxBufferedConnections() %>"></label><%= h(marker(res, errors, "mMaxBufferedConnections")) %></p>
	<p><input type="submit" value="<%= h(res.getString("plugin/LUI19/settings.button.save")) %>"></p>
</form>
</body>
</html>
