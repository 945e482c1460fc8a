<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.AutoSelectMainJobDeliverySettingsAction,com.mitevik.lui.actions2.AutoSelectMainJobDeliverySettingsViewData,com.mitevik.lui.form.HTMLSelectOption,com.mitevik.lui.model.it019.ABSplitJob,com.mitevik.lui.model.it019.AutoSelectSettings" %><%
	// when the best variant of the session's A/B split job is chosen and when its main job is sent then
	// (result "input" of autoSelectMainJobDeliverySettings_showInput.action, the summary's link in place of the main job's
	// schedule): the period after the sampling delivery and the kind of delivery, posted to
	// autoSelectMainJobDeliverySettings_save.action (back to the summary)
	AutoSelectMainJobDeliverySettingsAction action = (AutoSelectMainJobDeliverySettingsAction) ActionContext.getContext().getActionInvocation().getAction();
	AutoSelectMainJobDeliverySettingsViewData data = action.getViewData();
	ABSplitJob job = (ABSplitJob) session.getAttribute(ABSplitJob.SESSION_KEY);
	if (job == null || data == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "abSplitJobs/editAutoSelectSettings.";
	String title = MessageFormat.format(res.getString(p + "deliveryTitle"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<p><%= res.getString(p + "label.samplingDelivery") %> <%= Util.encodeHTMLString(data.getSamplingDeliveryInfo()) %></p>
<form method="post" action="<%= ctx %>/autoSelectMainJobDeliverySettings_save.action">
	<p><label><%= res.getString(p + "label.periodLength") %> <input type="text" name="periodLength_Page" size="4" value="<%= Util.encodeHTMLString(data.getPeriodLength_Page()) %>"></label>
		<select name="timeUnit_Page">
<% for (Map.Entry<String, String> unit : data.getTimeUnits().entrySet()) { %>			<option value="<%= unit.getKey() %>"<%= unit.getKey().equals(data.getTimeUnit_Page()) ? " selected" : "" %>><%= Util.encodeHTMLString(unit.getValue()) %></option>
<% } %>		</select></p>
<% for (AutoSelectSettings.DeliveryType type : data.getDeliveryTypes()) { %>	<p><label><input type="radio" name="deliveryType_Page" value="<%= type %>"<%= data.isDeliveryTypeSelected(type) ? " checked" : "" %>> <%= res.getString(data.getOptionKey(type)) %></label>
		- <%= res.getString(data.getOptionDescriptionKey(type)) %></p>
<% } %>	<p><label><%= res.getString(p + "label.deliveryTime") %> <input type="text" name="deliveryTime_Page" size="5" value="<%= Util.encodeHTMLString(data.getDeliveryTime_Page()) %>"></label>
		<label><%= res.getString(p + "label.deliveryZone") %> <select name="deliveryZone_Page">
<% for (HTMLSelectOption zone : data.getAvailableTimeZones()) { %>			<option value="<%= Util.encodeHTMLString(zone.getKey()) %>"<%= zone.getKey().equals(data.getDeliveryZone_Page()) ? " selected" : "" %>><%= Util.encodeHTMLString(zone.getDisplayText()) %></option>
<% } %>		</select></label></p>
	<p><%= res.getString(p + "label.winnerSelection") %> <%= Util.encodeHTMLString(data.getWinnerSelectionTimeForDisplay()) %></p>
	<p><%= res.getString(p + "label.winnerDelivery") %> <%= Util.encodeHTMLString(data.getWinnerSendTime()) %></p>
	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
		<a href="<%= ctx %>/autoSelectMainJobDeliverySettings_cancel.action"><%= res.getString(p + "button.cancel") %></a></p>
</form>
</body>
</html>
