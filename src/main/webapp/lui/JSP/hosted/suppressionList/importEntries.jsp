<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*" %><%
	// L44 (data): the import of addresses into the suppression list (SuppressionListImportEntriesAction, listImportEntries_*):
	// what the import does with the addresses of an uploaded file (add, delete, replace the list); the file is uploaded
	// first (showUploadPage), the launch is offered once a file is there; the error of a failed launch
	ResourceBundle res = LUIMain.getBundle(session);
	SuppressionListImportEntriesAction action = (SuppressionListImportEntriesAction) ActionContext.getContext().getActionInvocation().getAction();
	SuppressionListImportViewData vd = action.getModel();
	String base = request.getContextPath() + "/hosted/suppressionList/listImportEntries_";
	String p = "hosted/luidata.importEntries.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %>: <%= Util.encodeHTMLString(vd.getSuppressionListName()) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %><% if (vd.getSQLMessageDuringLaunch() != null) { %><p class="error"><%= Util.encodeHTMLString(vd.getSQLMessageDuringLaunch()) %></p><% vd.resetSQLMessage(); } %>
<form method="post" action="<%= base %>launch.action">
	<input type="hidden" name="importSource" value="UPLOAD">
	<p><%= vd.getSettings().getUploadedFileName() == null ? res.getString(p + "noFile") : Util.format(res, p + "file", new Object[] {Util.encodeHTMLString(vd.getSettings().getUploadedFileName())}) %>
		<input type="submit" formaction="<%= base %>showUploadPage.action" value="<%= res.getString(p + "upload") %>"></p>
<% for (String type : new String[] {"ADD", "DELETE", "REPLACE"}) { %>	<p><label><input type="radio" name="updateType" value="<%= type %>"<%= type.equals(vd.getUpdateType()) ? " checked" : "" %>> <%= res.getString(p + "type." + type) %></label></p>
<% } %>	<p><% if (vd.isReadyForLaunch()) { %><input type="submit" value="<%= res.getString(p + "launch") %>"> <% } %>
		<a href="<%= base %>cancel.action"><%= res.getString("hosted/luidata.button.cancel") %></a></p>
</form>
</body>
</html>
