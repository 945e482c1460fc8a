<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.UnsubscribeLinksAction,com.mitevik.lui.actions2.UnsubscribeLinksViewData" %><%
	// One unsubscribe link, new or selected in the list (UnsubscribeLinksAction, result "showLinkEdit"): its name, URL and
	// description (selectedLink.*); apply puts it into the list (all three are needed), cancel shows the list again
	UnsubscribeLinksAction action = (UnsubscribeLinksAction) ActionContext.getContext().getActionInvocation().getAction();
	UnsubscribeLinksViewData.UnsubscribeLinkBean link = action.getModel().getSelectedLink();
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "customDesign/unsubscribeLinks.";
	if (link == null) {
		response.sendRedirect(ctx + "/unsubscribeLinks_showOverview.action");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "editTitle") %></title></head>
<body>
<h1><%= res.getString(p + "editTitle") %></h1>
<form method="post" action="<%= ctx %>/unsubscribeLinks_applyEdit.action">
	<p><label><%= res.getString(p + "label.name") %> <input type="text" name="selectedLink.name" size="40" value="<%= Util.encodeHTMLString(link.getName()) %>"></label></p>
	<p><label><%= res.getString(p + "label.url") %> <input type="text" name="selectedLink.URL" size="60" value="<%= Util.encodeHTMLString(link.getURL()) %>"></label></p>
	<p><label><%= res.getString(p + "label.description") %> <input type="text" name="selectedLink.description" size="60" value="<%= Util.encodeHTMLString(link.getDescription()) %>"></label></p>
	<p><input type="submit" value="<%= res.getString(p + "button.apply") %>">
	<a href="<%= ctx %>/unsubscribeLinks_showOverview.action"><%= res.getString(p + "button.cancel") %></a></p>
</form>
</body>
</html>
