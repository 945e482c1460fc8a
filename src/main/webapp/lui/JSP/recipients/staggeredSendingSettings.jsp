<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.StaggeredSendingSettingsAction,com.mitevik.lui.actions2.StaggeredSendingSettingsViewData" %><%
	// Staggered sending of the recipients that a recipients wizard edits (StaggeredSendingSettingsAction, result "input" of
	// staggeredSendingSettings_edit.action): off, or blocks of a size sent with a waiting time between them; save and
	// cancel return to the wizard's page
	StaggeredSendingSettingsAction action = (StaggeredSendingSettingsAction) ActionContext.getContext().getActionInvocation().getAction();
	StaggeredSendingSettingsViewData data = action.getViewData();
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "recipients/staggeredSendingSettings.";
	Map<String, List<String>> fieldErrors = action.getFieldErrors();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<form method="post" action="<%= ctx %>/staggeredSendingSettings_save.action">
	<p><label><input type="radio" name="staggeringEnabled" value="false"<%= data.isStaggeringEnabled() ? "" : " checked" %>> <%= res.getString(p + "label.off") %></label></p>
	<p><label><input type="radio" name="staggeringEnabled" value="true"<%= data.isStaggeringEnabled() ? " checked" : "" %>> <%= res.getString(p + "label.on") %></label></p>
	<p><label><%= MessageFormat.format(res.getString(p + "label.blockSize"), action.getMinBlockSizeForDisplay(), action.getMaxBlockSizeForDisplay()) %>
		<input type="text" name="blockSize" size="8" value="<%= Util.encodeHTMLString(data.getBlockSize()) %>"></label><%= fieldErrors.containsKey("blockSize") ? fieldErrors.get("blockSize").get(0) : "" %></p>
	<p><label><%= MessageFormat.format(res.getString(p + "label.waitingTime"), action.getMinWaitingTimeForDisplay(), action.getMaxWaitingTimeForDisplay()) %>
		<input type="text" name="waitingTime" size="4" value="<%= Util.encodeHTMLString(data.getWaitingTime()) %>"></label><%= fieldErrors.containsKey("waitingTime") ? fieldErrors.get("waitingTime").get(0) : "" %></p>
	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
	<a href="<%= ctx %>/staggeredSendingSettings_cancel.action"><%= res.getString(p + "button.cancel") %></a></p>
</form>
</body>
</html>
