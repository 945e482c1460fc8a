<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*" %><%
	// the copy of the addresses of another suppression list into the one opened (SuppressionListCopyEntriesAction,
	// listCopyEntries_*, for administrators): the source list and whether its addresses are added, deleted or replace
	ResourceBundle res = LUIMain.getBundle(session);
	SuppressionListCopyEntriesAction action = (SuppressionListCopyEntriesAction) ActionContext.getContext().getActionInvocation().getAction();
	SuppressionListCopyViewData vd = action.getModel();
	String base = request.getContextPath() + "/hosted/suppressionList/listCopyEntries_";
	String p = "hosted/copyEntries.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %>: <%= Util.encodeHTMLString(vd.getSuppressionListName()) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<form method="post" action="<%= base %>launch.action">
	<p><%= res.getString(p + "source") %> <select name="sourceSeqNo" onchange="document.getElementById('launchCopy').disabled = this.value == '-2'">
<% for (Map.Entry<String, String> l : vd.getAvailableSuppressionLists().entrySet()) { %>		<option value="<%= Util.encodeHTMLString(l.getKey()) %>"<%= l.getKey().equals(String.valueOf(vd.getSourceSeqNo())) ? " selected" : "" %>><%= Util.encodeHTMLString(l.getValue()) %></option>
<% } %>	</select></p>
<% for (String type : new String[] {"ADD", "DELETE", "REPLACE"}) { %>	<p><label><input type="radio" name="copyMode_String" value="<%= type %>"<%= type.equals(vd.getCopyMode_String()) ? " checked" : "" %>> <%= res.getString(p + "type." + type) %></label></p>
<% } %>	<p><input type="submit" id="launchCopy" value="<%= res.getString(p + "launch") %>"<%= vd.isReadyForLaunch() ? "" : " disabled" %>> <a href="<%= base %>cancel.action"><%= res.getString("hosted/button.cancel") %></a></p>
</form>
</body>
</html>
