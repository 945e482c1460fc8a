<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.preferences.PreferencesUser,com.mitevik.lui.preferences.form.ReportPreferencesForm,com.mitevik.lui.report.model.DataSourceSortOrder,com.mitevik.lui.report.model.it012.*" %><%
	// the result of the report on the selected jobs (result "reportResult" of JobReportAction): its data
	// sources, the figures of its details tab (reportResult_waitForReportDetailsResultToComplete with the report ID -1
	// of the report in the session) or of its summary (reportResult_waitForReportSummaryResultToComplete), its
	// downloads once they are there, and saving it as a report of the user (saveReport)
	Report report = (Report) session.getAttribute(Report.SESSION_KEY_JOB_REPORT);
	String ctx = request.getContextPath();
	if (report == null) {
		response.sendRedirect(ctx + "/JSP/explorer/explorer.jsp");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "reports/jobReport.";
%><!DOCTYPE html>
<html>
<head><title><%= Util.encodeHTMLString(report.getReportTitle()) %></title></head>
<body>
<h1><%= Util.encodeHTMLString(report.getReportTitle()) %></h1>
<p><%= res.getString("reports/reportDetails.label.dataSources") %></p>
<ul>
<% for (ReportEventDataSource ds : report.getEventDataSources()) { %><li><%= Util.encodeHTMLString(ds.getmName()) %></li>
<% } %></ul>
<%-- the order of the summary's data sources, sent with the summary and kept in the user's preferences --%><p><a href="#" onclick="return showReportResult(1, 'waitForReportSummaryResultToComplete')"><%= res.getString("reports/reportDetails.link.summary") %></a>
	<label><%= res.getString("reports/reportSum.label.sortOrder") %> <select id="summarySortOrder" onchange="showReportResult(1, 'waitForReportSummaryResultToComplete')">
<% for (DataSourceSortOrder o : DataSourceSortOrder.values()) { %>		<option value="<%= o %>"<%= o == ReportPreferencesForm.getDisplaySortOrder(PreferencesUser.getFromSession(session)) ? " selected" : "" %>><%= res.getString("reports/reportSum.sortOrder." + o) %></option>
<% } %>	</select></label>
	| <a href="#" onclick="return showReportResult(2, 'waitForReportDetailsResultToComplete')"><%= res.getString("reports/reportDetails.link.run") %></a></p>
<div id="reportResult"><%= res.getString(p + "computing") %></div>
<%-- the download writes the result of the tab shown, so it is offered once that exists --%>
<p id="reportDownload"<%= com.mitevik.lui.report.model.ReportResult.getResultForCurrentArea(session, ReportType.DETAILS) == null ? " hidden" : "" %>><%= res.getString("reports/reportDetails.label.download") %>
	<a href="<%= ctx %>/download?type=REPORT_RESULT&amp;downloadFormat=csv"><%= res.getString("reports/reportDetails.link.downloadCSV") %></a>
	| <a href="<%= ctx %>/download?type=REPORT_RESULT&amp;downloadFormat=xls"><%= res.getString("reports.spreadsheet") %></a>
	| <a href="<%= ctx %>/download/<%= res.getString("download.trackingEventReport.pdf") %>?type=REPORT_RESULT&amp;downloadFormat=pdf">PDF</a></p>
<p><a href="<%= ctx %>/jobReport_saveReport.action"><%= res.getString(p + "save") %></a>
	| <a href="<%= ctx %>/jobReport_showInput.action"><%= res.getString(p + "change") %></a>
	| <a href="<%= ctx %>/jobReport_cancel.action"><%= res.getString(p + "cancel") %></a></p>
<script>
// the summary (active tab 1) or the details tab (active tab 2, shown first) of the report in the session (ID -1), whose
// result the download then writes
function showReportResult(tab, method) {
	fetch('<%= ctx %>/reports/reportResult_setActiveReportTabInPreferences.action?activeTab=' + tab, {credentials: 'same-origin'}).then(function() {
		return fetch('<%= ctx %>/reports/reportResult_' + method + '.action?reportID=-1' + (tab == 1 ? '&dataSourcesDisplaySortOrder=' + document.getElementById('summarySortOrder').value : ''), {credentials: 'same-origin'});
	}).then(function(r) { return r.text(); }).then(function(xml) {
		var doc = new DOMParser().parseFromString(xml, 'text/xml');
		var html = doc.querySelector('[name="reportDetailsResultInnerHTML"], [name="reportSummaryResultInnerHTML"]'), div = document.getElementById('reportResult');
		if (html) { div.innerHTML = html.textContent; document.getElementById('reportDownload').hidden = false; }
		else if (doc.querySelector('[name="noDataSourcesDefined"]')) div.textContent = '<%= res.getString("reports/viewDetails.msg.noDataSources") %>';
		else if (doc.querySelector('[name="recipientDetailsTabErrorMessage"]')) div.textContent = doc.querySelector('[name="recipientDetailsTabErrorMessage"]').textContent;
		else div.textContent = '<%= res.getString("app.err.internalServerError") %>';
	});
	return false;
}
showReportResult(2, 'waitForReportDetailsResultToComplete');
// a data source of the summary hidden or shown again (viewSummary.jsp), then the summary anew
function showHideDataSource(id, show) {
	fetch('<%= ctx %>/reports/reportResult_applyShowHideDataSource.action?dataSourceID=' + encodeURIComponent(id) + '&showHide=' + show, {credentials: 'same-origin'}).then(function() {
		showReportResult(1, 'waitForReportSummaryResultToComplete');
	});
	return false;
}
</script>
</body>
</html>
