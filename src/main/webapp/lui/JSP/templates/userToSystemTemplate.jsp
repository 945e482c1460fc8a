<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.templates.actions2.*" %><%
	// a user template (or a design stationery with its logo variant) made a system template, in the
	// development environment only (the user template menu offers it there; result "input" of
	// userToSystem_showInput.action): what the conversion needs, posted to userToSystem_convert.action with a blank
	// thumbnail
	UserTemplateToSystemTemplateAction action = (UserTemplateToSystemTemplateAction) ActionContext.getContext().getActionInvocation().getAction();
	UserTemplateToSystemTemplateViewData data = action.getViewData();
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "templates/userToSystem.";
	// a design stationery goes together with its logo variant
	boolean paired = data.isTemplate() || (data.isNoLogo() && data.isWithLogo());
	boolean ready = data.isFeatureEnabled() && paired && data.isInProperFolder() && data.isLanguageFilesPresent() && data.isWriteable();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<% if (!data.isFeatureEnabled()) { %><p class="error"><%= res.getString(p + "err.notEnabled") %></p>
<% } else { %>
<% if (!data.isInProperFolder()) { %><p class="error"><%= res.getString(p + "err.folder") %></p><% } %>
<% if (!paired) { %><p class="error"><%= res.getString(p + "err.logoPair") %></p><% } %>
<% if (!data.isLanguageFilesPresent()) { %><p class="error"><%= res.getString(p + "err.languageFiles") %></p><% } %>
<% if (paired && !data.isWriteable()) { %><p class="error"><%= res.getString(p + "err.notWriteable") %></p><% } %>
<% } %>
<% if (ready) { %>
<form method="post" action="<%= ctx %>/templates/userToSystem_convert.action">
	<input type="hidden" name="thumbnail" value="iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAAC0lEQVR4nGNgAAIAAAUAAXpeqz8AAAAASUVORK5CYII=">
	<p><input type="submit" value="<%= res.getString(p + "convert") %>"></p>
</form>
<% } %>
<p><a href="<%= ctx %>/JSP/explorer/explorer.jsp"><%= res.getString(p + "back") %></a></p>
</body>
</html>
