<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.SuppressionListEntriesAction,com.mitevik.lui.hosted.actions2.SuppressionListEntryViewData,com.mitevik.lib.util.Util" %><%
	// result "input" of SuppressionListEntriesAction (prepareForCreate, create): a form to add an address to
	// the suppression list; after an address was added it says so (or that it was on the list already)
	ResourceBundle res = LUIMain.getBundle(session);
	SuppressionListEntryViewData data = (SuppressionListEntryViewData) session.getAttribute(SuppressionListEntriesAction.VIEW_DATA_SESSION_KEY);
	String ctx = request.getContextPath() + "/hosted/suppressionList/";
	String p = "hosted/suppressionList/";
	com.opensymphony.xwork2.util.ValueStack stack = (com.opensymphony.xwork2.util.ValueStack) request.getAttribute("struts.valueStack");
	Collection<String> actionErrors = null;
	if (stack != null) {
		for (Object o : stack.getRoot()) {
			if (o instanceof com.opensymphony.xwork2.ActionSupport) {
				actionErrors = ((com.opensymphony.xwork2.ActionSupport) o).getActionErrors();
				break;
			}
		}
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "addTitle") %></title></head>
<body>
<h1><%= res.getString(p + "addTitle") %></h1>
<% if (actionErrors != null) { for (String m : actionErrors) { %>
<p class="error"><%= Util.encodeHTMLString(m) %></p>
<% } } %>
<% if (data != null && data.getPreviousAddress() != null && (actionErrors == null || actionErrors.isEmpty())) { %>
<p><%= java.text.MessageFormat.format(res.getString(data.isAddressWasAlreadyOnSuppressionList() ? p + "alreadyOnList" : p + "added"), Util.encodeHTMLString(data.getPreviousAddress())) %></p>
<% } %>
<form method="post" action="<%= ctx %>listEntries_create.action">
	<p><label><%= res.getString(p + "address") %> <input type="text" name="address" value=""></label></p>
	<p><input type="submit" value="<%= res.getString(p + "addButton") %>">
		<a href="<%= ctx %>listEntries_show.action"><%= res.getString(p + "back") %></a></p>
</form>
</body>
</html>
