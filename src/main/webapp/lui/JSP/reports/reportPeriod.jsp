<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.AjaxSettingsValidator,com.mitevik.lui.report.actions2.*,com.mitevik.lui.report.model.it012.*" %><%
	// the period of the report selected in the explorer (results "input" and customPeriodSettingsInputControls
	// of UserReportResultPeriodSettingsAction; the explorer's edit of a report node asks for
	// resultPeriod_prepareForEdit): a preset (applyTimePeriodPresetChange) or dates of its own
	// (prepareCustomPeriodSettingsDialog, applyCustomPeriod, which checks them)
	UserReportResultPeriodSettingsAction action = (UserReportResultPeriodSettingsAction) ActionContext.getContext().getActionInvocation().getAction();
	UserReportResultPeriodSettingsViewData data = action.getViewData();
	Report report = Report.getReportForCurrentArea(session);
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath() + "/reports/resultPeriod_";
	String p = "reports/period.";
	UserReportPeriodSettings.UserReportPresetType preset = report.getPeriodSettings().getPresetType();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= java.text.MessageFormat.format(res.getString(p + "titleOf"), Util.encodeHTMLString(report.getReportTitle())) %></h1>
<p><%= res.getString(p + "current") %> <%= res.getString(p + "preset." + preset) %></p>
<ul>
<% for (UserReportPeriodSettings.UserReportPresetType type : UserReportPeriodSettings.UserReportPresetType.values()) {
	if (type == UserReportPeriodSettings.UserReportPresetType.FIXED_FROM_TO) continue; %>
	<li><a class="periodPreset" href="<%= ctx %>applyTimePeriodPresetChange.action?periodPresetType_String=<%= type %>"><%= res.getString(p + "preset." + type) %></a></li>
<% } %>
	<li><a href="<%= ctx %>prepareCustomPeriodSettingsDialog.action"><%= res.getString(p + "preset.FIXED_FROM_TO") %></a></li>
</ul>
<% if (data.isUseCustomPeriod()) { %>
<form id="customPeriod" method="post" action="<%= ctx %>applyCustomPeriod.action">
	<p><label><%= res.getString(p + "from") %> <input type="text" name="periodFrom_String" value="<%= Util.encodeHTMLString(data.getPeriodFrom_String()) %>"></label>
		<label><%= res.getString(p + "to") %> <input type="text" name="periodTo_String" value="<%= Util.encodeHTMLString(data.getPeriodTo_String()) %>"></label>
		(<%= Util.encodeHTMLString(data.getDateFormat().toPattern()) %>)
		<input type="submit" value="<%= res.getString(p + "apply") %>"></p>
	<p class="error" id="customPeriodErrors"></p>
</form>
<% } %>
<p><a href="<%= request.getContextPath() %>/JSP/explorer/explorer.jsp"><%= res.getString(p + "back") %></a></p>
<script>
// a preset or the dates are applied by AJAX; the page is shown again with the report's new period
document.querySelectorAll('a.periodPreset').forEach(function(a) {
	a.onclick = function() {
		fetch(a.href, {credentials: 'same-origin'}).then(function() { location.href = '<%= ctx %>showInput.action'; });
		return false;
	};
});
var custom = document.getElementById('customPeriod');
if (custom) custom.onsubmit = function() {
	fetch(custom.action, {method: 'POST', credentials: 'same-origin', body: new URLSearchParams(new FormData(custom))})
		.then(function(r) { return r.text(); }).then(function(xml) {
			var e = new DOMParser().parseFromString(xml, 'text/xml').querySelector('[name="<%= AjaxSettingsValidator.VALIDATION_ERROR_MESSAGES %>"]');
			if (e) document.getElementById('customPeriodErrors').innerHTML = e.textContent;
			else location.href = '<%= ctx %>showInput.action';
		});
	return false;
};
</script>
</body>
</html>
