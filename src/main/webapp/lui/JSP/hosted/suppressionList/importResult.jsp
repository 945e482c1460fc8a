<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*" %><%
	// result "launchResult" of SuppressionListImportEntriesAction: the counts of the import just done
	ResourceBundle res = LUIMain.getBundle(session);
	SuppressionListImportEntriesAction action = (SuppressionListImportEntriesAction) ActionContext.getContext().getActionInvocation().getAction();
	SuppressionListImportViewData vd = action.getModel();
	String p = "hosted/importEntries.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "resultTitle") %></title></head>
<body>
<h1><%= res.getString(p + "resultTitle") %>: <%= Util.encodeHTMLString(vd.getSuppressionListName()) %></h1>
<table>
<tr><td><%= res.getString(p + "added") %></td><td><%= vd.getAddedCount() %></td></tr>
<tr><td><%= res.getString(p + "deleted") %></td><td><%= vd.getDeletedCount() %></td></tr>
<tr><td><%= res.getString(p + "alreadyOnList") %></td><td><%= vd.getAlreadyOnSuppressionListCount() %></td></tr>
<tr><td><%= res.getString(p + "invalid") %></td><td><%= vd.getInvalidAddressCount() %></td></tr>
</table>
<p><a href="<%= request.getContextPath() %>/hosted/suppressionList/listImportEntries_confirmLaunchResult.action"><%= res.getString(p + "toList") %></a></p>
</body>
</html>
