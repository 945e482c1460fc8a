<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.report.model.it012.*" %><%
	// L33 (rep): the result of the report on the selected jobs (result "reportResult" of JobReportAction): its data
	// sources, the figures of its details tab (reportResult_waitForReportDetailsResultToComplete with the report ID -1
	// of the report in the session), its CSV download once they are there, and saving it as a report of the user (saveReport)
	Report report = (Report) session.getAttribute(Report.SESSION_KEY_JOB_REPORT);
	String ctx = request.getContextPath();
	if (report == null) {
		response.sendRedirect(ctx + "/JSP/explorer/explorer.jsp");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "reports/rep.jobReport.";
%><!DOCTYPE html>
<html>
<head><title><%= Util.encodeHTMLString(report.getReportTitle()) %></title></head>
<body>
<h1><%= Util.encodeHTMLString(report.getReportTitle()) %></h1>
<p><%= res.getString("reports/reportDetails.label.dataSources") %></p>
<ul>
<% for (ReportEventDataSource ds : report.getEventDataSources()) { %><li><%= Util.encodeHTMLString(ds.getmName()) %></li>
<% } %></ul>
<div id="repResult"><%= res.getString(p + "computing") %></div>
<%-- the download writes the details result, so it is offered once that exists --%>
<p id="repDownload"<%= com.mitevik.lui.report.model.ReportResult.getResultForCurrentArea(session, ReportType.DETAILS) == null ? " hidden" : "" %>><%= res.getString("reports/reportDetails.label.download") %>
	<a href="<%= ctx %>/download?type=REPORT_RESULT&amp;downloadFormat=csv"><%= res.getString("reports/reportDetails.link.downloadCSV") %></a>
	| <a href="<%= ctx %>/download/<%= res.getString("download.trackingEventReport.pdf") %>?type=REPORT_RESULT&amp;downloadFormat=pdf">PDF</a></p>
<p><a href="<%= ctx %>/jobReport_saveReport.action"><%= res.getString(p + "save") %></a>
	| <a href="<%= ctx %>/jobReport_showInput.action"><%= res.getString(p + "change") %></a>
	| <a href="<%= ctx %>/jobReport_cancel.action"><%= res.getString(p + "cancel") %></a></p>
<script>
// the details tab (active tab 2) of the report in the session (ID -1), whose result the download then writes
fetch('<%= ctx %>/reports/reportResult_setActiveReportTabInPreferences.action?activeTab=2', {credentials: 'same-origin'}).then(function() {
	return fetch('<%= ctx %>/reports/reportResult_waitForReportDetailsResultToComplete.action?reportID=-1', {credentials: 'same-origin'});
}).then(function(r) { return r.text(); }).then(function(xml) {
	var doc = new DOMParser().parseFromString(xml, 'text/xml');
	var html = doc.querySelector('[name="reportDetailsResultInnerHTML"]'), div = document.getElementById('repResult');
	if (html) { div.innerHTML = html.textContent; document.getElementById('repDownload').hidden = false; }
	else if (doc.querySelector('[name="noDataSourcesDefined"]')) div.textContent = '<%= res.getString("reports/viewDetails.msg.noDataSources") %>';
	else if (doc.querySelector('[name="recipientDetailsTabErrorMessage"]')) div.textContent = doc.querySelector('[name="recipientDetailsTabErrorMessage"]').textContent;
	else div.textContent = '<%= res.getString("app.err.internalServerError") %>';
});
</script>
</body>
</html>
