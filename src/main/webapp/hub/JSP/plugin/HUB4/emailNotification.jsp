<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.hub.hubplugin.it004.form.EMailNotificationSettingsForm" %><%@ include file="../pluginPage.jspf" %><%
	// HUB4 e-mail notification settings (forward "hub4EmailNotification"); the menu item puts the form in the session
	EMailNotificationSettingsForm f = (EMailNotificationSettingsForm) session.getAttribute(EMailNotificationSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= h(res.getString("plugin/HUB4/emailNotification.title")) %></title></head>
<body>
<h1><%= h(res.getString("plugin/HUB4/emailNotification.title")) %></h1>
<%@ include file="../pluginErrors.jspf" %>
<form name="hub4EMailNotificationSettingsForm" method="post" action="<%= request.getContextPath() %>/hub4SetEMailNotificationSettings.do">
	<p><label><input type="checkbox" name="mSendNotifications" value="true"<%= f.ismSendNotifications() ? " checked" : "" %>> <%= h(res.getString("plugin/HUB4/emailNotification.label.sendNotifications")) %></label></p>
	<p><label><%= h(res.getString("plugin/HUB4/emailNotification.label.smtpHost")) %> <input type="text" name="mSMTPHost" value="<%= h(f.getmSMTPHost()) %>"></label><%= h(marker(res, errors, "mSMTPHost")) %></p>
	<p><label><%= h(res.getString("plugin/HUB4/emailNotification.label.smtpPort")) %> <input type="text" name="mSMTPPort" value="<%= h(f.getmSMTPPort()) %>"></label><%= h(marker(res, errors, "mSMTPPort")) %></p>
<% for (String c : new String[] {"LUI", "TRK"}) { boolean custom = "LUI".equals(c) ? f.ismUseCustomSMTPSettingsForLUI() : f.ismUseCustomSMTPSettingsForTRK(); %>
	<fieldset>
		<legend><%= h(res.getString("plugin/HUB4/emailNotification.label.smtpFor" + c)) %></legend>
		<p><label><input type="radio" name="mUseCustomSMTPSettingsFor<%= c %>" value="false"<%= custom ? "" : " checked" %>> <%= h(res.getString("plugin/HUB4/emailNotification.label.sameSMTP")) %></label>
		<label><input type="radio" name="mUseCustomSMTPSettingsFor<%= c %>" value="true"<%= custom ? " checked" : "" %>> <%= h(res.getString("plugin/HUB4/emailNotification.label.customSMTP")) %></label></p>
		<p><label><%= h(res.getString("plugin/HUB4/emailNotification.label.smtpHost")) %> <input type="text" name="mSMTPHostFor<%= c %>" value="<%= h("LUI".equals(c) ? f.getmSMTPHostForLUI() : f.getmSMTPHostForTRK()) %>"></label><%= h(marker(res, errors, "mSMTPHostFor" + c)) %></p>
		<p><label><%= h(res.getString("plugin/HUB4/emailNotification.label.smtpPort")) %> <input type="text" name="mSMTPPortFor<%= c %>" value="<%= h("LUI".equals(c) ? f.getmSMTPPortForLUI() : f.getmSMTPPortForTRK()) %>"></label><%= h(marker(res, errors, "mSMTPPortFor" + c)) %></p>
	</fieldset>
<% } %>
	<p><label><%= h(res.getString("plugin/HUB4/emailNotification.label.senderAddress")) %> <input type="text" name="mSenderAddress" value="<%= h(f.getmSenderAddress()) %>"></label><%= h(marker(res, errors, "mSenderAddress")) %></p>
	<p><label><%= h(res.getString("plugin/HUB4/emailNotification.label.administratorAddresses")) %> <br><textarea name="mAdministratorAddresses" rows="4" cols="60"><%= h(f.getmAdministratorAddresses()) %></textarea></label><%= h(marker(res, errors, "mAdministratorAddresses")) %></p>
	<p><label><input type="checkbox" name="mStartupMessage" value="true"<%= f.ismStartupMessage() ? " checked" : "" %>> <%= h(res.getString("plugin/HUB4/emailNotification.label.startupMessage")) %></label></p>
	<p><label><input type="checkbox" name="mSendTestEMail" value="true"> <%= h(res.getString("plugin/HUB4/emailNotification.label.sendTestEMail")) %></label><input type="hidden" name="mSendTestEMail" value="false"></p>
	<p><input type="submit" value="<%= h(res.getString("plugin/HUB4/app.button.save")) %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= h(res.getString("plugin/HUB4/app.button.cancel")) %>"></p>
</form>
</body>
</html>
