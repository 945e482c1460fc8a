<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hubplugin.it019.model.ZSuppressionList" %><%
	// result "suppressionLists" of SuppressionListEditAction (list_showAll, the administrator's utility menu):
	// the suppression lists with the number of accounts using each; one is opened (list_show) to see its addresses, edit,
	// import, copy or delete it; a new one; the deletion of the unused ones
	ResourceBundle res = LUIMain.getBundle(session);
	com.opensymphony.xwork2.ActionSupport action = (com.opensymphony.xwork2.ActionSupport) ActionContext.getContext().getActionInvocation().getAction();
	Vector<ZSuppressionList> lists = LUIMain.getSuppressionListCache().getAvailableSuppressionLists();
	String base = request.getContextPath() + "/hosted/suppressionList/list_";
	String p = "hosted/suppressionLists.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<p><a href="<%= base %>prepareForCreate.action"><%= res.getString(p + "new") %></a> |
	<a href="<%= base %>deleteUnused.action"><%= res.getString(p + "deleteUnused") %></a> |
	<a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("hosted/suppressionList/home") %></a></p>
<table>
<tr><th><%= res.getString(p + "name") %></th><th><%= res.getString(p + "accounts") %></th></tr>
<% if (lists != null) for (ZSuppressionList l : lists) { int used = 0; for (Iterator<?> it = l.getScopesUsingThisList(); it != null && it.hasNext(); it.next()) used++; %>
<tr><td><a href="<%= base %>show.action?suppressionListSeqNo=<%= l.mSeqNo %>"><%= Util.encodeHTMLString(l.mName) %></a></td><td><%= used %></td></tr>
<% } %>
</table>
</body>
</html>
