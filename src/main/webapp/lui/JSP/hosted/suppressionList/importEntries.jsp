<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*" %><%
	// the import of addresses into the suppression list (SuppressionListImportEntriesAction, listImportEntries_*):
	// what the import does with the addresses of an uploaded file or of a query over a JDBC connection (add, delete, replace
	// the list); the file is uploaded first (showUploadPage), the connection chosen (selectDatabasePlugin) and the query
	// applied; the launch is offered once the source is ready; the error of a failed launch (the query's SQL message)
	ResourceBundle res = LUIMain.getBundle(session);
	SuppressionListImportEntriesAction action = (SuppressionListImportEntriesAction) ActionContext.getContext().getActionInvocation().getAction();
	SuppressionListImportViewData vd = action.getModel();
	String base = request.getContextPath() + "/hosted/suppressionList/listImportEntries_";
	String p = "hosted/importEntries.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %>: <%= Util.encodeHTMLString(vd.getSuppressionListName()) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %><% if (vd.getSQLMessageDuringLaunch() != null) { %><p class="error"><%= Util.encodeHTMLString(vd.getSQLMessageDuringLaunch()) %></p><% vd.resetSQLMessage(); } %>
<form method="post" action="<%= base %>launch.action">
	<p><label><input type="radio" name="importSource" value="UPLOAD"<%= vd.isDatabaseSource() ? "" : " checked" %>> <%= vd.getSettings().getUploadedFileName() == null ? res.getString(p + "noFile") : Util.format(res, p + "file", new Object[] {Util.encodeHTMLString(vd.getSettings().getUploadedFileName())}) %></label>
		<input type="submit" formaction="<%= base %>showUploadPage.action" value="<%= res.getString(p + "upload") %>"></p>
	<p><label><input type="radio" name="importSource" value="DATABASE"<%= vd.isDatabaseSource() ? " checked" : "" %>> <%= res.getString(p + "database") %></label>
		<select name="databaseConnectionSeqNo">
<% for (Map.Entry<String, String> c : vd.getAvailableDatabaseConnections().entrySet()) { if (!"NEW".equals(c.getKey())) { %>		<option value="<%= Util.encodeHTMLString(c.getKey()) %>"<%= c.getKey().equals(vd.getDatabaseConnectionSeqNo()) ? " selected" : "" %>><%= Util.encodeHTMLString(c.getValue()) %></option>
<% } } %>		</select>
		<input type="submit" formaction="<%= base %>selectDatabasePlugin.action" value="<%= res.getString(p + "apply") %>">
		<a href="<%= request.getContextPath() %>/JSP/databaseConnections/databaseConnections.jsp"><%= res.getString("hosted/suppressionList.msg.addConnection") %></a></p>
<% if (vd.getSettings().getDatabaseSource() != null) { %>	<p><label><%= res.getString(p + "query") %><br><textarea name="settings.databaseSource.query" rows="4" cols="80"><%= Util.encodeHTMLString(Objects.toString(vd.getSettings().getDatabaseSource().getQuery(), "")) %></textarea></label></p>
<% } %><% for (String type : new String[] {"ADD", "DELETE", "REPLACE"}) { %>	<p><label><input type="radio" name="updateType" value="<%= type %>"<%= type.equals(vd.getUpdateType()) ? " checked" : "" %>> <%= res.getString(p + "type." + type) %></label></p>
<% } %>	<p><% if (vd.isReadyForLaunch()) { %><input type="submit" value="<%= res.getString(p + "launch") %>"> <% } %>
		<a href="<%= base %>cancel.action"><%= res.getString("hosted/button.cancel") %></a></p>
</form>
</body>
</html>
