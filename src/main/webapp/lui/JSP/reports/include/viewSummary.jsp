<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.DecimalFormat,com.mitevik.lui.LUIMain,com.mitevik.lui.report.model.*,com.mitevik.lui.report.model.it012.*,org.apache.struts.util.ResponseUtils" %><%
	// the summary (tab 1) of the report that parameter reportID names (ReportResultAction renders it for
	// its AJAX answer): per data source its events, recipients and active recipients (the sum result), a data source
	// hidden or shown again (reportResult_applyShowHideDataSource, through the page's showHideDataSource), and the
	// counts per interval of the visible data sources among the top 20 (the distribution result), as the downloads
	// write them
	ResourceBundle res = LUIMain.getBundle(session);
	ExplorerReportResultsManager manager = (ExplorerReportResultsManager) session.getAttribute(ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);
	Integer reportID = Integer.valueOf(request.getParameter("reportID"));
	SumReportResult sum = manager == null ? null : (SumReportResult) manager.getResultForReport(reportID, ReportType.SUM);
	DistributionReportResult distribution = manager == null ? null : (DistributionReportResult) manager.getResultForReport(reportID, ReportType.DISTRIBUTION);
	if (sum == null || distribution == null) { %><p><%= res.getString("reports/viewDetails.msg.noResult") %></p><%
	} else {
		String s = "reports/reportSum.label.";
		boolean unique = sum.isUniqueCountSupportedForAllDataSources();
%><h3><%= ResponseUtils.filter(sum.getmReportTitle()) %></h3>
<table>
<tr><th><%= res.getString(s + "dataSource") %></th><th><%= res.getString(s + "sumTotal") %></th>
<%		if (unique) { %><th><%= res.getString(s + "activeRecipientsCount") %></th><th><%= res.getString(s + "activeRecipientsPercentage") %></th><% } %>
<th><%= res.getString(s + "totalRecipientsCount") %></th><th></th></tr>
<%		for (Iterator<ReportDataSourceResults> it = sum.getDataSourceResultsIterator(); it != null && it.hasNext(); ) {
			String id = it.next().getDataSourceID();
			boolean visible = sum.isDataSourceVisible(id);
			ReportDataSourceResults r = sum.getEventDataSourceResults(id); %>
<tr><td><%= ResponseUtils.filter(r.getName()) %></td>
<%			if (visible) { %><td><%= sum.getTotalEventsCount(id) %></td>
<%				if (unique) { %><td><%= sum.getActiveRecipientsCount(id) %></td><td><%= sum.getActiveRecipientsPercentage(id) %> %</td><% } %>
<td><%= sum.getTotalRecipientsCount(id) %></td>
<%			} else { %><td colspan="<%= unique ? 4 : 2 %>"><%= res.getString("reports/reportSum.msg.hidden") %></td><% } %>
<td><a href="#" onclick="return showHideDataSource('<%= ResponseUtils.filter(id) %>', <%= !visible %>)"><%= res.getString(visible ? "reports/reportSum.link.hide" : "reports/reportSum.link.show") %></a></td></tr>
<%		} %>
</table>
<%		List<ReportDataSourceResults> columns = new ArrayList<>();
		for (Iterator<ReportDataSourceResults> it = distribution.getDataSourceResultsIterator(); it != null && it.hasNext(); ) {
			ReportDataSourceResults r = it.next();
			if (distribution.isDataSourceVisible(r.getDataSourceID()) && !r.isSuppressed()) {
				columns.add(r);
			}
		}
		if (!columns.isEmpty()) {
			// the values of the result are accumulated over the intervals: a count is the difference to the one before
			DecimalFormat number = new DecimalFormat("#.#"); %>
<table>
<tr><th><%= res.getString("reports/reportDistribution.xls.msg.headerToDate") %></th>
<%			for (ReportDataSourceResults r : columns) { %><th><%= ResponseUtils.filter(r.getName()) %></th><% } %></tr>
<%			for (int i = 0; i < distribution.getmIntervalCount(); i++) { %>
<tr><td><%= distribution.getRightIntervalBorderTimeStamp(i) %></td>
<%				for (ReportDataSourceResults r : columns) {
					double[] values = ((ReportResult.IntervalValuesDataSourceResults) r).mIntervalValues; %><td><%= values == null ? "" : number.format(values[i] - (i == 0 ? 0 : values[i - 1])) %></td><% } %></tr>
<%			} %>
</table>
<%		}
	} %>
