<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*,com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType" %><%
	// edit the draft of a page template, a dataset page (their HTML) or an error group (its title and messages;
	// a text left as it is keeps its default) of the subscriber pages, posted to the action's saveEditSource
	ResourceBundle res = LUIMain.getBundle(session);
	CustomizationActionBase action = (CustomizationActionBase) ActionContext.getContext().getActionInvocation().getAction();
	CustomizationSettings settings = action.getModel();
	CustomizationSettings.SelectedObjectType type = settings.getSelectedObjectType();
	CustomizationEditBufferBase draft = settings.getEditBuffer();
	String base = request.getContextPath() + "/hosted/customization/" + CustomizationSettings.getActionForType(type) + "_";
	String p = "hosted/layout.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "editTitle") %></title></head>
<body>
<h1><%= Util.format(res, p + "editTitle.object", new Object[] {res.getString(p + "type." + type), Util.encodeHTMLString(settings.getListContainer().getmName())}) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %><% for (List<String> errors : action.getFieldErrors().values()) { for (String error : errors) { %><p class="error"><%= error %></p>
<% } } %>
<form method="post" action="<%= base %>saveEditSource.action">
<% if (draft instanceof CustomizationEditBufferHTML) { %>
<p><textarea name="editBuffer.HTMLSource.body" rows="20" cols="100"><%= Util.encodeHTMLString(((CustomizationEditBufferHTML) draft).getHTMLSource().getBody()) %></textarea></p>
<% } else { CustomizationEditBufferErrorGroup group = (CustomizationEditBufferErrorGroup) draft; %>
<table>
<tr><td><%= res.getString(p + "groupTitle") %></td><td><input name="editBuffer.errorTitle.customText" size="60" value="<%= Util.encodeHTMLString(group.getErrorTitle().getCustomText()) %>"></td></tr>
<% for (Map.Entry<SubscriberInputErrorType, CustomizedErrorTextBean> m : group.getErrorMessages().entrySet()) { %>
<tr><td><%= Util.encodeHTMLString(res.getString(m.getKey().mErrorNameKey)) %></td><td><input name="editBuffer.errorMessagesForSubmit['<%= m.getKey() %>'].customText" size="60" value="<%= Util.encodeHTMLString(m.getValue().getCustomText()) %>"></td></tr>
<% } %>
</table>
<% } %>
<p><input type="submit" value="<%= res.getString("hosted/customization/editMessagePage.button.save") %>">
	<a href="<%= base %>resetEditToDefault.action"><%= res.getString("hosted/customization/editMessagePage.button.resetToDefault") %></a> |
	<a href="<%= base %>resetEditSourceToProduction.action"><%= res.getString("hosted/customization/editMessagePage.button.resetToPublic") %></a> |
	<a href="<%= base %>cancelEdit.action"><%= res.getString("hosted/customization/editMessagePage.button.cancel") %></a></p>
</form>
</body>
</html>
