<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.preferences.PreferencesUser,com.mitevik.lui.preferences.form.ReportPreferencesForm,com.mitevik.lui.report.model.DataSourceSortOrder,com.mitevik.lui.report.model.it012.*,org.apache.struts.util.ResponseUtils" %><%
	// the pane of a user's report (ExplorerPaneContents.REPORT, included by explorer.jsp): its data
	// sources, a new data source (the explorer create menu's item), the run of its details result
	// (reportResult_waitForReportDetailsResultToComplete answers with the page viewDetails.jsp) and its downloads
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	Report report = (Report) session.getAttribute(Report.SESSION_KEY_REPORT);
	if (report != null) {
%><p><%= res.getString("reports/reportDetails.label.dataSources") %></p>
<%	if (report.getDataSourceCount() == 0) { %><p><%= res.getString("reports/reportDetails.msg.noDataSources") %></p>
<%	} else { %><ul>
<%		for (ReportEventDataSource ds : report.getEventDataSources()) { %><li><%= ResponseUtils.filter(ds.getmName()) %></li>
<%		} %></ul>
<%	} %><p><a href="<%= response.encodeURL(ctx + "/explorerTreeView.do?action=prepareForCreateReportDataSource") %>"><%= res.getString("reports/reportDetails.link.addDataSource") %></a></p>
<%-- the items of the report menu (ReportEditMenu: team collaboration) and the report's period (the edit of
	its node) --%><p><a href="<%= response.encodeURL(ctx + "/assignReport.do?prepare=true") %>"><%= res.getString("menu.report.teamCollaboration") %></a>
	| <a href="<%= response.encodeURL(ctx + "/reports/resultPeriod_prepareForEdit.action") %>"><%= res.getString("reports/period.title") %></a></p>
<%-- the order of the summary's data sources, sent with the summary and kept in the user's preferences --%><p><a id="runSummary" href="#"><%= res.getString("reports/reportDetails.link.summary") %></a>
	<label><%= res.getString("reports/reportSum.label.sortOrder") %> <select id="summarySortOrder">
<%	for (DataSourceSortOrder o : DataSourceSortOrder.values()) { %>		<option value="<%= o %>"<%= o == ReportPreferencesForm.getDisplaySortOrder(PreferencesUser.getFromSession(session)) ? " selected" : "" %>><%= res.getString("reports/reportSum.sortOrder." + o) %></option>
<%	} %>	</select></label>
	| <a id="runReport" href="#"><%= res.getString("reports/reportDetails.link.run") %></a></p>
<div id="reportResult"></div>
<%-- the downloads write the result of the tab shown (DownloadServlet.downloadModelReportResult), so they are offered once
	it exists --%>
<p id="reportDownload"<%= com.mitevik.lui.report.model.ReportResult.getResultForCurrentArea(session, ReportType.DETAILS) == null ? " hidden" : "" %>><%= res.getString("reports/reportDetails.label.download") %>
	<a href="<%= response.encodeURL(ctx + "/download?type=REPORT_RESULT&downloadFormat=csv") %>"><%= res.getString("reports/reportDetails.link.downloadCSV") %></a>
	| <a href="<%= response.encodeURL(ctx + "/download?type=REPORT_RESULT&downloadFormat=xls") %>"><%= res.getString("reports.spreadsheet") %></a>
	| <a href="<%= response.encodeURL(ctx + "/download/" + res.getString("download.trackingEventReport.pdf") + "?type=REPORT_RESULT&downloadFormat=pdf") %>">PDF</a></p>
<script>
// the pane shows the summary (active tab 1) or the details (active tab 2), whose result the downloads then write
function showReportResult(tab, method) {
	fetch('<%= ctx %>/reports/reportResult_setActiveReportTabInPreferences.action?activeTab=' + tab).then(function() {
		return fetch('<%= ctx %>/reports/reportResult_' + method + '.action?reportID=<%= report.getReportID() %>' + (tab == 1 ? '&dataSourcesDisplaySortOrder=' + document.getElementById('summarySortOrder').value : ''));
	}).then(function(r) { return r.text(); }).then(function(xml) {
			var doc = new DOMParser().parseFromString(xml, 'text/xml');
			var html = doc.querySelector('[name="reportDetailsResultInnerHTML"], [name="reportSummaryResultInnerHTML"]');
			var div = document.getElementById('reportResult');
			if (html) {
				div.innerHTML = html.textContent;
				document.getElementById('reportDownload').hidden = false;
			} else if (doc.querySelector('[name="noDataSourcesDefined"]')) {
				div.textContent = '<%= res.getString("reports/viewDetails.msg.noDataSources") %>';
			} else if (doc.querySelector('[name="recipientDetailsTabErrorMessage"]')) {
				div.textContent = doc.querySelector('[name="recipientDetailsTabErrorMessage"]').textContent;
			} else {
				div.textContent = xml;
			}
		});
	return false;
}
document.getElementById('runReport').onclick = function() { return showReportResult(2, 'waitForReportDetailsResultToComplete'); };
document.getElementById('runSummary').onclick = function() { return showReportResult(1, 'waitForReportSummaryResultToComplete'); };
document.getElementById('summarySortOrder').onchange = document.getElementById('runSummary').onclick;
// a data source of the summary hidden or shown again (viewSummary.jsp), then the summary anew
function showHideDataSource(id, show) {
	fetch('<%= ctx %>/reports/reportResult_applyShowHideDataSource.action?dataSourceID=' + encodeURIComponent(id) + '&showHide=' + show).then(function() {
		showReportResult(1, 'waitForReportSummaryResultToComplete');
	});
	return false;
}
</script>
<%	} %>
