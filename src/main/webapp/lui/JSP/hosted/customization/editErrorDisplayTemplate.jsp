<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*" %><%
	// L46 (luix2): edit the draft of the dataset's error display template (ListContainerErrorDisplayTemplateCustomizationAction,
	// /hosted/customization/listContainerErrorDisplayTemplate_saveEditSource.action)
	ResourceBundle res = LUIMain.getBundle(session);
	CustomizationActionBase action = (CustomizationActionBase) ActionContext.getContext().getActionInvocation().getAction();
	CustomizationSettings settings = action.getModel();
	CustomizationEditBufferHTML draft = (CustomizationEditBufferHTML) settings.getEditBuffer();
	String context = request.getContextPath();
	String base = context + "/hosted/customization/listContainerErrorDisplayTemplate_";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/customization/editErrorDisplayTemplate.title") %></title></head>
<body>
<h1><%= Util.format(res, "hosted/customization/editErrorDisplayTemplate.title.object", new Object[] {Util.encodeHTMLString(settings.getListContainer().getmName())}) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %><% for (List<String> errors : action.getFieldErrors().values()) { for (String error : errors) { %><p class="error"><%= error %></p>
<% } } %>
<p><%= res.getString("hosted/customization/viewErrorDisplayTemplate.msg.placeholders") %></p>
<form method="post" action="<%= base %>saveEditSource.action">
<p><textarea name="editBuffer.HTMLSource.body" rows="10" cols="70"><%= Util.encodeHTMLString(draft.getHTMLSource().getBody()) %></textarea></p>
<p><input type="submit" value="<%= res.getString("hosted/customization/editMessagePage.button.save") %>">
	<a href="<%= base %>resetEditToDefault.action"><%= res.getString("hosted/customization/editMessagePage.button.resetToDefault") %></a> |
	<a href="<%= base %>resetEditSourceToProduction.action"><%= res.getString("hosted/customization/editMessagePage.button.resetToPublic") %></a> |
	<a href="<%= base %>cancelEdit.action"><%= res.getString("hosted/customization/editMessagePage.button.cancel") %></a></p>
</form>
</body>
</html>
