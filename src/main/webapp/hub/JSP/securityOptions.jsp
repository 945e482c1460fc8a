<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.hub.adminui.SecurityOptionsAction,com.mitevik.hub.adminui.SecurityOptionsForm,org.apache.struts.util.ResponseUtils" %><%
	// Password rules and login lock: posts to SecurityOptionsAction (/securityOptions.do); the menu item reads the form from the registry
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	SecurityOptionsForm form = (SecurityOptionsForm) session.getAttribute(SecurityOptionsForm.NAME);
	if (form == null) {
		form = new SecurityOptionsForm();
		form.readFromRegistry();
		session.setAttribute(SecurityOptionsForm.NAME, form);
	}
	boolean unlocked = session.getAttribute(SecurityOptionsAction.UNLOCK_ACCOUNTS_BUTTON) != null;
	session.removeAttribute(SecurityOptionsAction.UNLOCK_ACCOUNTS_BUTTON);
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("securityOptions.title") %></title></head>
<body>
<h1><%= res.getString("securityOptions.title") %></h1>
<%@ include file="errors.jspf" %>
<% if (unlocked) { %><p><%= res.getString("securityOptions.msg.accountsUnlocked") %></p><% } %>
<form name="securityOptionsForm" method="post" action="<%= request.getContextPath() %>/securityOptions.do">
	<p><label><%= res.getString("securityOptions.label.minimumPasswordLength") %> <input type="text" name="mMinimumPasswordLength_String" value="<%= ResponseUtils.filter(form.getmMinimumPasswordLength_String()) %>"></label></p>
	<p><label><%= res.getString("securityOptions.label.maximumPasswordAge") %> <input type="text" name="mMaximumPasswordAge_String" value="<%= ResponseUtils.filter(form.getmMaximumPasswordAge_String()) %>"></label></p>
	<p><%= res.getString("securityOptions.label.passwordComplexityEnforced") %>
		<label><input type="radio" name="mPasswordComplexityEnforced" value="true"<%= form.ismPasswordComplexityEnforced() ? " checked" : "" %>> <%= res.getString("securityOptions.label.yes") %></label>
		<label><input type="radio" name="mPasswordComplexityEnforced" value="false"<%= form.ismPasswordComplexityEnforced() ? "" : " checked" %>> <%= res.getString("securityOptions.label.no") %></label></p>
	<p><label><%= res.getString("securityOptions.label.maxNumberOfUnsuccessfullLogins") %> <input type="text" name="mMaxNumberOfUnsuccessfullLogins_String" value="<%= ResponseUtils.filter(form.getmMaxNumberOfUnsuccessfullLogins_String()) %>"></label></p>
	<p><label><%= res.getString("securityOptions.label.loginLockTimeMinutes") %> <input type="text" name="mLoginLockTimeMinutes_String" value="<%= ResponseUtils.filter(form.getmLoginLockTimeMinutes_String()) %>"></label></p>
	<p><input type="submit" value="<%= res.getString("app.button.save") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString("app.button.cancel") %>"></p>
	<p><input type="submit" name="<%= SecurityOptionsAction.UNLOCK_ACCOUNTS_BUTTON %>" value="<%= res.getString("securityOptions.button.unlockAccounts") %>"></p>
</form>
</body>
</html>
