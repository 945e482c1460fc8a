<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.DateFormat,com.mitevik.lui.LUIMain,com.mitevik.lui.report.model.*,com.mitevik.lui.report.model.it012.*,org.apache.struts.util.ResponseUtils" %><%
	// the details result of the report that parameter reportID names (ReportResultAction renders it
	// for its AJAX answer): the report, its period, its data sources and the count of recipients found
	ResourceBundle res = LUIMain.getBundle(session);
	ExplorerReportResultsManager manager = (ExplorerReportResultsManager) session.getAttribute(ExplorerReportResultsManager.REPORT_RESULTS_SESSION_KEY);
	DetailsReportResult result = manager == null ? null
		: (DetailsReportResult) manager.getResultForReport(Integer.valueOf(request.getParameter("reportID")), ReportType.DETAILS);
	if (result == null) { %><p><%= res.getString("reports/viewDetails.msg.noResult") %></p><%
	} else {
		DateFormat format = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT);
		// a negative ID is the unsaved report on selected jobs in the session (as ExplorerReportResultsManager takes it)
		int reportID = Integer.parseInt(request.getParameter("reportID"));
		Report report = reportID > -1 ? LUIMain.getReportCache().getReport(reportID) : (Report) session.getAttribute(Report.SESSION_KEY_JOB_REPORT);
%><h3><%= ResponseUtils.filter(result.getmReportTitle()) %></h3>
<p><%= format.format(new Date(result.getFromMillis())) %> - <%= format.format(new Date(result.getToMillis())) %></p>
<ul>
<%		for (Iterator<String> it = result.getDataSourceIdsInReportSequence(); it.hasNext(); ) {
			ReportEventDataSource ds = report == null ? null : report.getDataSourceByID(it.next()); %>
<li><%= ds == null ? "" : ResponseUtils.filter(ds.getmName()) %></li>
<%		} %>
</ul>
<p><%= res.getString("reports/viewDetails.label.rows") %> <%= result.getRowCount() %></p>
<%		if (result.getRowCount() == 0) { %><p><%= res.getString("reports/viewDetails.msg.empty") %></p><% }
	} %>
