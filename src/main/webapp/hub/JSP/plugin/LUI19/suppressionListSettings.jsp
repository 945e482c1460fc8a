<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.hubplugin.it019.action.SetSuppressionListSettingsAction,com.mitevik.lui.hubplugin.it019.form.SuppressionListSettingsForm,com.mitevik.lui.hubplugin.it019.model.ZSuppressionList" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// LUI19 suppression list of a user, a group or the application default (forward "lui19SuppressionListSettings", or the
	// user and group menus): by default each group its own list or all one shared list; a user or a group may be given
	// one of LUI's lists or a new empty one; posts to SetSuppressionListSettingsAction
	SuppressionListSettingsForm f = (SuppressionListSettingsForm) session.getAttribute(SuppressionListSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SettingsSectionBaseForm.FormState state = f.getCurrentFormState();
	boolean app = state == SettingsSectionBaseForm.FormState.APPLICATION;
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "suppressionListSettings.title") %></title></head>
<body>
<h1><%= t(res, "suppressionListSettings.title") %></h1>
<p><%= level(res, state) %></p>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19SuppressionListSettingsForm" method="post" action="<%= request.getContextPath() %>/lui19SetSuppressionListSettings.do">
<%= returnField(state) %>
<% if (app) { %>	<p><%= t(res, "suppressionListSettings.label.mSuppressionListType_String") %>
<% for (SuppressionListSettingsForm.SuppressionListType type : SuppressionListSettingsForm.SuppressionListType.values()) { %>		<label><input type="radio" name="mSuppressionListType_String" value="<%= type %>"<%= checked(type == f.getmSuppressionListType()) %>> <%= t(res, "suppressionListSettings.type." + type) %></label>
<% } %>	</p>
<% } else { %>	<p><label><%= t(res, "suppressionListSettings.label.mSuppressionListSeqNo_String") %> <select name="mSuppressionListSeqNo_String">
<% int seqNo = f.getmSuppressionListSeqNo() == null ? -1 : f.getmSuppressionListSeqNo(); // -1: none %>		<option value=""<%= seqNo == -1 ? " selected" : "" %>><%= t(res, "suppressionListSettings.option.none") %></option>
<% for (ZSuppressionList list : f.getAvailableSuppressionLists()) { %>		<option value="<%= list.mSeqNo %>"<%= list.mSeqNo == seqNo ? " selected" : "" %>><%= h(list.mName) %></option>
<% } %>	</select></label></p>
	<p><input type="submit" name="<%= SetSuppressionListSettingsAction.CREATE_EMPTY_SUPPRESSION_LIST %>" value="<%= t(res, "suppressionListSettings.button.createEmpty") %>"></p>
<% } %>	<p><input type="submit" value="<%= t(res, "settings.button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
