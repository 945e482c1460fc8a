<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.SocialMediaSysDropInContentsAction,com.mitevik.lui.actions2.SocialMediaSysDropInContentsViewData,com.mitevik.lui.actions2.SocialMediaSharingApplicationViewData" %><%
	// Social media settings of the user (utility menu, forward "socialMediaSettings"; SocialMediaSysDropInContentsAction,
	// result "input"): the sharing applications of the social media drop-in (set in the HUB's LUI settings) in the order
	// the drop-in shows them; move one up or down (posToReorder), save stores the order
	SocialMediaSysDropInContentsAction action = (SocialMediaSysDropInContentsAction) ActionContext.getContext().getActionInvocation().getAction();
	SocialMediaSysDropInContentsViewData data = action.getModel();
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "socialMedia/sysDropInContents.";
	Vector<SocialMediaSharingApplicationViewData> apps = data.getSocialMedia();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<% if (apps == null || apps.isEmpty()) { %><p><%= res.getString(p + "msg.empty") %></p>
<% } else { %><p><%= res.getString(p + "msg.intro") %></p>
<ol>
<% for (int i = 0; i < apps.size(); i++) { %>	<li><%= Util.encodeHTMLString(apps.get(i).getName()) %>
<% if (i > 0) { %>		<a href="<%= ctx %>/socialMediaSysDropInContents_moveSettingsUp.action?posToReorder=<%= i %>"><%= res.getString(p + "button.up") %></a><% } %>
<% if (i < apps.size() - 1) { %>		<a href="<%= ctx %>/socialMediaSysDropInContents_moveSettingsDown.action?posToReorder=<%= i %>"><%= res.getString(p + "button.down") %></a><% } %></li>
<% } %></ol>
<% } %><p><a href="<%= ctx %>/socialMediaSysDropInContents_saveSettings.action"><%= res.getString(p + "button.save") %></a>
	<a href="<%= ctx %>/JSP/index.jsp"><%= res.getString(p + "button.cancel") %></a></p>
</body>
</html>
