<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.RecipientRepositorySummary" %><%
	// the admins' subscriber warehouse: the repositories of datasets and lookup tables by owner (forward
	// recipientRepositoryListAdmin); an owner's repository opens in RecipientRepositoryAction
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "hosted/administration/";
	String cp = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title.repositories") %></title></head>
<body>
<h1><%= res.getString(p + "title.repositories") %></h1>
<table>
<tr><th><%= res.getString(p + "label.owner") %></th><th><%= res.getString(p + "label.datasetsAndLists") %></th><th><%= res.getString(p + "label.lookupTables") %></th></tr>
<% for (Iterator<RecipientRepositorySummary> it = RecipientRepositorySummary.getSummaryList(); it.hasNext(); ) { RecipientRepositorySummary s = it.next(); %>
<tr><td><a href="<%= cp %>/hosted/administration/repository.do?repository=<%= Util.encodeURLString(s.mUserID) %>"><%= Util.encodeHTMLString(s.mOwnerName == null ? s.mUserID : s.mOwnerName) %></a><%= s.mOwnerIsGroup ? " " + res.getString(p + "group") : "" %></td>
	<td><%= s.mContainersAndListsCount %></td><td><%= s.mSelectionListCount %></td></tr>
<% } %>
</table>
<p><a href="<%= cp %>/JSP/index.jsp"><%= res.getString(p + "home") %></a></p>
</body>
</html>
