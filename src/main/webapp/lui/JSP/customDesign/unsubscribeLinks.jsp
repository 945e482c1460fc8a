<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.UnsubscribeLinksAction,com.mitevik.lui.actions2.UnsubscribeLinksViewData,com.mitevik.lui.model.v06.UnsubscribeLinks" %><%
	// Unsubscribe links of the corporate identity (UnsubscribeLinksAction, result "unsubscribeLinksOverview"), opened from
	// the corporate identity or from a job's content: the links in the session, a new one or one of them edited
	// (listEditIndex; -1 for a new link) or removed; save stores them and returns to where the list was opened from
	UnsubscribeLinksAction action = (UnsubscribeLinksAction) ActionContext.getContext().getActionInvocation().getAction();
	UnsubscribeLinksViewData data = action.getModel();
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "customDesign/unsubscribeLinks.";
	int i = 0;
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<table>
<tr><th><%= res.getString(p + "label.name") %></th><th><%= res.getString(p + "label.url") %></th><th><%= res.getString(p + "label.description") %></th><th></th></tr>
<% for (Iterator<UnsubscribeLinks.LinkInfo> it = data.getLinks(); it.hasNext(); i++) { UnsubscribeLinks.LinkInfo info = it.next(); %><tr><td><%= Util.encodeHTMLString(info.link().mName) %></td>
	<td><%= Util.encodeHTMLString(info.link().mURL) %></td><td><%= Util.encodeHTMLString(info.link().mDescription) %></td>
	<td><a href="<%= ctx %>/unsubscribeLinks_selectForEdit.action?listEditIndex=<%= i %>"><%= res.getString(p + "button.edit") %></a>
		<a href="<%= ctx %>/unsubscribeLinks_removeFromList.action?listEditIndex=<%= i %>"><%= res.getString(p + "button.remove") %></a></td></tr>
<% } %></table>
<% if (i == 0) { %><p><%= res.getString(p + "msg.noLinks") %></p>
<% } %><p><a href="<%= ctx %>/unsubscribeLinks_selectForEdit.action?listEditIndex=-1"><%= res.getString(p + "button.add") %></a></p>
<p><a href="<%= ctx %>/unsubscribeLinks_save.action"><%= res.getString(p + "button.save") %></a>
	<a href="<%= ctx %>/unsubscribeLinks_cancel.action"><%= res.getString(p + "button.cancel") %></a></p>
</body>
</html>
