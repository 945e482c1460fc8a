<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*,com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType" %><%
	// edit the title and text of a message page's draft (ListContainerMessagePageCustomizationAction,
	// /hosted/customization/listContainerMessagePage_saveEditSource.action)
	ResourceBundle res = LUIMain.getBundle(session);
	CustomizationActionBase action = (CustomizationActionBase) ActionContext.getContext().getActionInvocation().getAction();
	CustomizationSettings settings = action.getModel();
	SubscriberMessagePageType type = settings.getSelectedMessagePage();
	CustomizationEditBufferMessagePage draft = (CustomizationEditBufferMessagePage) settings.getEditBuffer();
	String context = request.getContextPath();
	String base = context + "/hosted/customization/listContainerMessagePage_";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/customization/editMessagePage.title") %></title></head>
<body>
<h1><%= Util.format(res, "hosted/customization/editMessagePage.title.object", new Object[] {Util.encodeHTMLString(res.getString(type.getmNameKey()))}) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %><% for (List<String> errors : action.getFieldErrors().values()) { for (String error : errors) { %><p class="error"><%= error %></p>
<% } } %>
<form method="post" action="<%= base %>saveEditSource.action">
<table>
<tr><td><%= res.getString("hosted/customization/editMessagePage.label.title") %></td><td><input name="editBuffer.messageTitle" size="60" value="<%= Util.encodeHTMLString(draft.getMessageTitle()) %>"></td></tr>
<tr><td><%= res.getString("hosted/customization/editMessagePage.label.text") %></td><td><textarea name="editBuffer.messageText" rows="8" cols="60"><%= Util.encodeHTMLString(draft.getMessageText()) %></textarea></td></tr>
</table>
<p><input type="submit" value="<%= res.getString("hosted/customization/editMessagePage.button.save") %>">
	<a href="<%= base %>resetEditToDefault.action"><%= res.getString("hosted/customization/editMessagePage.button.resetToDefault") %></a> |
	<a href="<%= base %>resetEditSourceToProduction.action"><%= res.getString("hosted/customization/editMessagePage.button.resetToPublic") %></a> |
	<a href="<%= base %>cancelEdit.action"><%= res.getString("hosted/customization/editMessagePage.button.cancel") %></a></p>
</form>
</body>
</html>
