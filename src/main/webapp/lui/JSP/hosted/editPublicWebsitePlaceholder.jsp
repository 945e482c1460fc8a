<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.*,com.mitevik.lui.form.HTMLSelectOption" %><%
	// add or edit a custom placeholder of the public website (EditWebsitePlaceholderAction,
	// /hosted/editPublicWebsitePlaceholder_*.action); saving returns to the settings page
	ResourceBundle res = LUIMain.getBundle(session);
	EditWebsitePlaceholderAction action = (EditWebsitePlaceholderAction) ActionContext.getContext().getActionInvocation().getAction();
	EditWebsitePlaceholderViewData data = action.getViewData();
	String context = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/editPublicWebsitePlaceholder.title") %></title></head>
<body>
<h1><%= res.getString("hosted/editPublicWebsitePlaceholder.title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<form method="post" action="<%= context %>/hosted/editPublicWebsitePlaceholder_saveChanges.action">
<table>
<tr><td><%= res.getString("hosted/editPublicWebsitePlaceholder.label.key") %></td><td><input name="placeholderKey" value="<%= Util.encodeHTMLString(data.getPlaceholderKey() == null ? "" : data.getPlaceholderKey()) %>"></td></tr>
<% if (data.isPlaceholderWithGroupDefault()) { %><tr><td><%= res.getString("hosted/editPublicWebsitePlaceholder.label.groupDefault") %></td><td><%= Util.encodeHTMLString(data.getGroupLevelDefaultValue()) %></td></tr>
<tr><td></td><td><select name="groupDefaultUsed"><% for (HTMLSelectOption option : data.getInheritOptions()) { %><option value="<%= option.getKey() %>"<%= option.getKey().equals(String.valueOf(data.isGroupDefaultUsed())) ? " selected" : "" %>><%= Util.encodeHTMLString(option.getDisplayText()) %></option><% } %></select></td></tr>
<% } %><tr><td><%= res.getString("hosted/editPublicWebsitePlaceholder.label.value") %></td><td><textarea name="customValue" rows="4" cols="60"><%= Util.encodeHTMLString(data.getCustomValue() == null ? "" : data.getCustomValue()) %></textarea></td></tr>
</table>
<p><input type="submit" value="<%= res.getString("hosted/editPublicWebsitePlaceholder.button.save") %>">
	<a href="<%= context %>/hosted/publicWebsiteSettings_showInput.action"><%= res.getString("hosted/editPublicWebsitePlaceholder.button.cancel") %></a></p>
</form>
</body>
</html>
