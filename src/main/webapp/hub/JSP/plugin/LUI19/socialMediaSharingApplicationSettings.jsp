<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.hubplugin.it019.form.SocialMediaSharingSettingsForm,com.mitevik.lui.hubplugin.it019.form.SocialMediaSharingApplicationSettingsForm,com.mitevik.lui.hubplugin.it019.form.SocialSharingSettingsForm,com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType" %><%@ include file="../pluginPage.jspf" %><%@ include file="settingsPage.jspf" %><%
	// one entry of the LUI19 social media sharing (forward "socialMediaSharingApplicationSettings"): a new or
	// selected sharing application, or the forward-to-friend entry; posts to SocialMediaSharingSettingsAction,
	// which stores it and goes back to the list
	SocialMediaSharingSettingsForm f = (SocialMediaSharingSettingsForm) session.getAttribute(SocialMediaSharingSettingsForm.NAME);
	SocialSharingSettingsForm app = f == null ? null : f.getmSelectedNetwork();
	if (app == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	SocialMediaSharingApplicationSettingsForm sharing = f.isForwardToFriendSelected() ? null : (SocialMediaSharingApplicationSettingsForm) app;
%><!DOCTYPE html>
<html>
<head><title><%= t(res, "socialMediaSharingApplicationSettings.title") %></title></head>
<body>
<h1><%= t(res, "socialMediaSharingApplicationSettings.title") %></h1>
<%@ include file="../pluginErrors.jspf" %>
<form name="lui19SocialMediaSettingsForm" method="post" enctype="multipart/form-data" action="<%= request.getContextPath() %>/lui19SocialMediaSharingSettings.do">
<% if (sharing != null) { %>	<p><%= t(res, "socialMediaSharingApplicationSettings.label.type") %>
		<select name="mSelectedNetwork.mType"><% for (String o : new String[] {SocialMediaSharingApplicationSettingsForm.NO_CHOICE_VALUE, SocialMediaSharingApplicationSettingsForm.OTHER_TYPE_VALUE}) { %>
			<option value="<%= o %>"<%= o.equals(sharing.getmType()) ? " selected" : "" %>><%= t(res, o.equals(SocialMediaSharingApplicationSettingsForm.OTHER_TYPE_VALUE) ? "socialMediaSharingApplicationSettings.option.otherType" : "socialMediaSharingApplicationSettings.option.noChoice") %></option><% } for (SocialMediaApplicationType o : SocialMediaApplicationType.values()) { if (!o.mActive) continue; %>
			<option value="<%= o %>"<%= o.toString().equals(sharing.getmType()) ? " selected" : "" %>><%= t(res, "socialMediaSharingApplicationSettings.option.type." + o) %></option><% } %>
		</select><%= marker(res, errors, "mSelectedNetwork.mType") %></p>
<% } %>	<p><%= t(res, "socialMediaSharingApplicationSettings.label.name") %> <input type="text" name="mSelectedNetwork.mName" value="<%= h(app.getmName()) %>"><%= marker(res, errors, "mSelectedNetwork.mName") %></p>
<% if (sharing != null) { %>	<p><%= t(res, "socialMediaSharingApplicationSettings.label.shareURL") %> <input type="text" size="80" name="mSelectedNetwork.mShareURL" value="<%= h(sharing.getmShareURL()) %>"></p>
<% } %>	<p><label><input type="checkbox" name="mSelectedNetwork.mEnabledByDefault" value="true"<%= checked(app.ismEnabledByDefault()) %>> <%= t(res, "socialMediaSharingApplicationSettings.label.enabledByDefault") %></label>
		<input type="hidden" name="mSelectedNetwork.mEnabledByDefault" value="false"></p>
	<p><%= t(res, "socialMediaSharingApplicationSettings.label.icon") %> <%= app.hasIcon() ? "[" + t(res, "socialMediaSettings.label.iconSet") + "]" : "-" %><br>
<% for (SocialSharingSettingsForm.IconMaintenance o : SocialSharingSettingsForm.IconMaintenance.values()) { %>		<label><input type="radio" name="mSelectedNetwork.mIconMaintenance_String" value="<%= o %>"<%= checked(o.toString().equals(app.getmIconMaintenance_String())) %>> <%= t(res, "socialMediaSharingApplicationSettings.option.icon." + o) %></label>
<% } %>		<input type="file" name="mSelectedNetwork.mIconFile"><%= marker(res, errors, "mSelectedNetwork.mIconFile") %></p>
	<p><input type="submit" value="<%= t(res, "settings.button.save") %>"></p>
</form>
<%-- cancel as a plain post of its own: the action sees the cancel field only outside a multipart request --%>
<form method="post" action="<%= request.getContextPath() %>/lui19SocialMediaSharingSettings.do">
	<p><input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= t(res, "settings.button.cancel") %>"></p>
</form>
</body>
</html>
