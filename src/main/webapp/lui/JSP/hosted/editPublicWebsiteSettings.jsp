<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.*,com.mitevik.lui.form.HTMLSelectOption" %><%!
	// a select of the options, the one with the key pSelected chosen
	private static String select(String pName, Vector<HTMLSelectOption> pOptions, String pSelected) {
		StringBuilder html = new StringBuilder("<select name=\"").append(pName).append("\">");
		for (HTMLSelectOption option : pOptions) {
			html.append("<option value=\"").append(Util.encodeHTMLString(option.getKey())).append('"')
				.append(option.getKey().equals(pSelected) ? " selected" : "").append('>')
				.append(Util.encodeHTMLString(option.getDisplayText())).append("</option>");
		}
		return html.append("</select>").toString();
	}
%><%
	// edit the public website settings of the selected dataset or list (EditPublicWebsiteSettingsAction,
	// /hosted/editPublicWebsiteSettings_*.action); saving returns to the settings page
	ResourceBundle res = LUIMain.getBundle(session);
	EditPublicWebsiteSettingsAction action = (EditPublicWebsiteSettingsAction) ActionContext.getContext().getActionInvocation().getAction();
	EditPublicWebsiteSettingsViewData data = action.getViewData();
	pageContext.setAttribute(PublicWebsiteSettingsViewDataBase.PAGE_CONTEXT_KEY, data);
	String context = request.getContextPath();
	String locale = data.getMemberAreaLocale_String();
	List<String> yesNo = Arrays.asList(res.getString("hosted/publicWebsiteSettings.msg.quickLoginYes"), res.getString("hosted/publicWebsiteSettings.msg.quickLoginNo"));
	Vector<HTMLSelectOption> quickLogin = new Vector<>(Arrays.asList(new HTMLSelectOption("true", yesNo.get(0)), new HTMLSelectOption("false", yesNo.get(1))));
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/editPublicWebsiteSettings.title") %></title></head>
<body>
<h1><%= Util.format(res, "hosted/editPublicWebsiteSettings.title.object", new Object[] {Util.encodeHTMLString(data.getName())}) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<form method="post" action="<%= context %>/hosted/editPublicWebsiteSettings_saveChanges.action">
<table>
<tr><td><%= res.getString("hosted/publicWebsiteSettings.label.visibility") %></td><td><%= select("visibilityType_Page", data.getVisibilityTypes(), data.getVisibilityType_Page()) %></td></tr>
<tr><td><%= res.getString("hosted/publicWebsiteSettings.label.runtimeStatus") %></td><td><%= select("closedForMaintenance", data.getRuntimeStatusOptions(), String.valueOf(data.isClosedForMaintenance())) %></td></tr>
<tr><td><%= res.getString("hosted/publicWebsiteSettings.label.publicDescription") %></td><td><textarea name="publicDescription" rows="4" cols="60"><%= Util.encodeHTMLString(data.getPublicDescription() == null ? "" : data.getPublicDescription()) %></textarea></td></tr>
<% if (!data.isForList()) { %><tr><td><%= res.getString("hosted/publicWebsiteSettings.label.memberAreaLocale") %></td><td><%= select("memberAreaLocale_String", data.getMemberAreaLocaleOptions(), locale == null || locale.isEmpty() ? Locale.US.getCountry() : locale) %></td></tr>
<tr><td><%= res.getString("hosted/publicWebsiteSettings.label.password") %></td><td><%= select("passwordDefinedBySystem", data.getPasswordOptions(), String.valueOf(data.isPasswordDefinedBySystem())) %></td></tr>
<tr><td><%= res.getString("hosted/publicWebsiteSettings.label.quickLogin") %></td><td><%= select("quickLoginAllowed", quickLogin, String.valueOf(data.isQuickLoginAllowed())) %></td></tr>
<tr><td><%= res.getString("hosted/publicWebsiteSettings.label.administrationMailFromAddress") %></td><td><input name="administrationMailFromAddress" value="<%= Util.encodeHTMLString(data.getAdministrationMailFromAddress()) %>"><%= action.getFieldError("administrationMailFromAddress") %></td></tr>
<tr><td><%= res.getString("hosted/publicWebsiteSettings.label.administrationMailFromName") %></td><td><input name="administrationMailFromName" value="<%= Util.encodeHTMLString(data.getAdministrationMailFromName() == null ? "" : data.getAdministrationMailFromName()) %>"></td></tr>
<%-- the link of the dataset to the web archive interface of the mailing list server, for a user who administers the links --%>
<% if (data.isInterfaceLinksEnabled()) { %><tr><td><%= res.getString("hosted/publicWebsiteSettings.label.linkedToWA") %></td><td><input type="checkbox" name="linkedToWA" value="true"<%= data.isLinkedToWA() ? " checked" : "" %>><input type="hidden" name="__checkbox_linkedToWA" value="true"></td></tr>
<% } %>
<% } %></table>
<p><input type="submit" value="<%= res.getString("hosted/editPublicWebsiteSettings.button.save") %>">
	<a href="<%= context %>/hosted/publicWebsiteSettings_showInput.action"><%= res.getString("hosted/editPublicWebsiteSettings.button.cancel") %></a></p>
</form>
</body>
</html>
