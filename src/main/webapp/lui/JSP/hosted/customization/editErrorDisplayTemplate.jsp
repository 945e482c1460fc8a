<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*,com.mitevik.lui.hosted.model.CustomizationVersion" %><%
	// edit the draft of the dataset's error display template (ListContainerErrorDisplayTemplateCustomizationAction,
	// /hosted/customization/listContainerErrorDisplayTemplate_saveEditSource.action); the draft shows with an error between the
	// dataset's page header and footer, in a frame of /html (LIST_CONTAINER_ERROR_DISPLAY_TEMPLATE_PREVIEW), but not while
	// the page shows the draft's errors (ErrorDisplayTemplate renders only a template with its error markers in order)
	ResourceBundle res = LUIMain.getBundle(session);
	CustomizationActionBase action = (CustomizationActionBase) ActionContext.getContext().getActionInvocation().getAction();
	CustomizationSettings settings = action.getModel();
	CustomizationEditBufferHTML draft = (CustomizationEditBufferHTML) settings.getEditBuffer();
	String context = request.getContextPath();
	String base = context + "/hosted/customization/listContainerErrorDisplayTemplate_";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/customization/editErrorDisplayTemplate.title") %></title>
<%@ include file="/JSP/forwardMouseEventsToTop.jspf" %></head>
<body>
<h1><%= Util.format(res, "hosted/customization/editErrorDisplayTemplate.title.object", new Object[] {Util.encodeHTMLString(settings.getListContainer().getmName())}) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %><% for (List<String> errors : action.getFieldErrors().values()) { for (String error : errors) { %><p class="error"><%= error %></p>
<% } } %>
<p><%= res.getString("hosted/customization/viewErrorDisplayTemplate.msg.placeholders") %></p>
<form method="post" action="<%= base %>saveEditSource.action">
<p><textarea name="editBuffer.HTMLSource.body" rows="10" cols="70"><%= Util.encodeHTMLString(draft.getHTMLSource().getBody()) %></textarea></p>
<% if (!action.hasErrors()) { %><iframe style="width:100%;height:400px" src="<%= Util.encodeHTMLString(settings.getPreviewURL(request, pageContext, CustomizationVersion.EDIT, false)) %>"></iframe>
<% } %><p><input type="submit" value="<%= res.getString("hosted/customization/editMessagePage.button.save") %>">
	<a href="<%= base %>resetEditToDefault.action"><%= res.getString("hosted/customization/editMessagePage.button.resetToDefault") %></a> |
	<a href="<%= base %>resetEditSourceToProduction.action"><%= res.getString("hosted/customization/editMessagePage.button.resetToPublic") %></a> |
	<a href="<%= base %>cancelEdit.action"><%= res.getString("hosted/customization/editMessagePage.button.cancel") %></a></p>
</form>
</body>
</html>
