<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.*,com.mitevik.lui.report.actions2.JobReportResultAction,com.mitevik.lui.report.model.SumReportResult,com.mitevik.lui.report.model.it012.*" %><%
	// the clicks report of the session's delivered job (the DETAILS_REPORT tab of its pane): QuickReport's data
	// sources (one per tracked link, plus forwards and shares) run into the SUM and the DISTRIBUTION result of the session's
	// ExplorerJobReportResultsManager (JobReportResultAction.prepareAndExecuteReportResult); per source its clicks, clickers
	// and their rate, the subscribers behind it (jobOverviewReport_showSubscribersForClicksReportDataSource) and the
	// downloads of both results (TrackingStatisticsReportDownloadMenu: DownloadServlet REPORT_RESULT)
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	if (job == null || job.getmState() != StateType.HANDLED_OK) {
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "reports/reportSum.label.";
	SumReportResult sum = (SumReportResult) JobReportResultAction.prepareAndExecuteReportResult(job.getmID(), session, ReportType.SUM, null);
	if (sum == null || JobReportResultAction.prepareAndExecuteReportResult(job.getmID(), session, ReportType.DISTRIBUTION, null) == null) { %><p><%= res.getString("reports/viewDetails.msg.noDataSources") %></p>
<%		return;
	}
%><table border="1">
<tr><th><%= res.getString(p + "dataSource") %></th><th><%= res.getString(p + "sumTotal") %></th><th><%= res.getString(p + "activeRecipientsCount") %></th><th><%= res.getString(p + "activeRecipientsPercentage") %></th><th></th></tr>
<%	for (int i = 0; i < sum.getEventDataSourceCount(); i++) {
		String id = sum.getEventDataSource(i).getmID(); %>
<tr><td><%= Util.encodeHTMLString(sum.getEventDataSource(i).getmName()) %></td><td><%= sum.getTotalEventsCount(id) %></td><td><%= sum.getActiveRecipientsCount(id) %></td><td><%= String.format("%.1f %%", sum.getActiveRecipientsPercentage(id)) %></td><td><% if (sum.isSubscriberDetailsForRateAvailable()) { %><a href="<%= ctx %>/jobOverviewReport_showSubscribersForClicksReportDataSource.action?dataSourceId=<%= Util.encodeURLString(id) %>"><%= res.getString("reports/jobOverview.subscribers") %></a><% } %></td></tr>
<%	} %></table>
<p><a href="<%= ctx %>/download/<%= res.getString("download.trackingEventReport.csv") %>?type=REPORT_RESULT&amp;downloadFormat=csv"><%= res.getString("menu.report.downloadCSV") %></a>
	| <a href="<%= ctx %>/download/<%= res.getString("download.trackingEventReport.xlsx") %>?type=REPORT_RESULT&amp;downloadFormat=xls"><%= res.getString("menu.report.downloadXLS") %></a></p>
