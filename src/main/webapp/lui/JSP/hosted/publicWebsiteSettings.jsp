<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.*" %><%
	// public website settings of the selected dataset or list, with its placeholders (ReadOnlyPublicWebsiteSettingsAction,
	// /hosted/publicWebsiteSettings_*.action); the menus offer the layout customization while this page is shown
	ResourceBundle res = LUIMain.getBundle(session);
	ReadOnlyPublicWebsiteSettingsAction action = (ReadOnlyPublicWebsiteSettingsAction) ActionContext.getContext().getActionInvocation().getAction();
	ReadOnlyPublicWebsiteSettingsViewData data = action.getViewData();
	pageContext.setAttribute(PublicWebsiteSettingsViewDataBase.PAGE_CONTEXT_KEY, data);
	String context = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/publicWebsiteSettings.title") %></title></head>
<body>
<h1><%= Util.format(res, "hosted/publicWebsiteSettings.title.object", new Object[] {Util.encodeHTMLString(data.getName())}) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<table>
<tr><td><%= res.getString("hosted/publicWebsiteSettings.label.visibility") %></td><td><%= data.getVisibilityType_Display() %></td></tr>
<% if (data.isContainerMoreRestricted()) { %><tr><td></td><td><%= res.getString("hosted/publicWebsiteSettings.msg.containerMoreRestricted") %></td></tr>
<% } %><tr><td><%= res.getString("hosted/publicWebsiteSettings.label.runtimeStatus") %></td><td><%= data.getClosedForMaintenance_Display() %></td></tr>
<tr><td><%= res.getString("hosted/publicWebsiteSettings.label.publicDescription") %></td><td><%= Util.encodeHTMLString(data.getPublicDescription_Page()) %></td></tr>
<% if (!data.isForList()) { %><tr><td><%= res.getString("hosted/publicWebsiteSettings.label.memberAreaLocale") %></td><td><%= data.getMemberAreaLocale_Display() %></td></tr>
<tr><td><%= res.getString("hosted/publicWebsiteSettings.label.password") %></td><td><%= data.getPasswordDefinedBySystem_Display() %></td></tr>
<tr><td><%= res.getString("hosted/publicWebsiteSettings.label.quickLogin") %></td><td><%= data.getQuickLoginAllowed_Display() %></td></tr>
<tr><td><%= res.getString("hosted/publicWebsiteSettings.label.administrationMailFromAddress") %></td><td><%= Util.encodeHTMLString(data.getAdministrationMailFromAddress()) %></td></tr>
<tr><td><%= res.getString("hosted/publicWebsiteSettings.label.administrationMailFromName") %></td><td><%= Util.encodeHTMLString(data.getAdministrationMailFromName_Display()) %></td></tr>
<% } %></table>
<p><a href="<%= context %>/hosted/editPublicWebsiteSettings_prepare.action"><%= res.getString("hosted/publicWebsiteSettings.button.edit") %></a></p>
<h2><%= res.getString("hosted/publicWebsiteSettings.label.placeholders") %></h2>
<% if (data.isCustomPlaceholdersListEmpty()) { %><p><%= res.getString("hosted/publicWebsiteSettings.msg.noPlaceholders") %></p>
<% } else { %><table>
<% int index = 0;
	for (ZPlaceholderValueInfo placeholder : data.getCustomPlaceholders()) { %><tr><td><%= Util.encodeHTMLString(placeholder.getKey()) %></td><td><%= Util.encodeHTMLString(data.getPlaceholderValue(placeholder.getKey())) %></td>
	<td><%= placeholder.isCustomized() ? "" : res.getString("hosted/publicWebsiteSettings.msg.inherited") %></td>
	<td><a href="<%= context %>/hosted/publicWebsiteSettings_prepareForEditCustomValuePlaceholder.action?customValueEditIndex=<%= index %>"><%= res.getString("hosted/publicWebsiteSettings.button.editPlaceholder") %></a>
<% if (placeholder.isCustomized()) { %>	<a href="<%= context %>/hosted/publicWebsiteSettings_deleteCustomValuePlaceholder.action?customValueEditIndex=<%= index %>"><%= res.getString("hosted/publicWebsiteSettings.button.deletePlaceholder") %></a><% } %></td></tr>
<%		index++;
	} %></table>
<% } %>
<p><a href="<%= context %>/hosted/publicWebsiteSettings_prepareForAddCustomValuePlaceholder.action"><%= res.getString("hosted/publicWebsiteSettings.button.addPlaceholder") %></a></p>
<p><a href="<%= context %>/hosted/customization/listContainerSubscriberPageTemplate_showOverview.action"><%= res.getString("menu.customization.customizeLayout") %></a> |
	<a href="<%= context %>/JSP/index.jsp"><%= res.getString("hosted/home") %></a></p>
</body>
</html>
