<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.LUIMain,com.mitevik.lui.report.model.*,com.mitevik.lui.report.model.it012.ReportResultPeriodSettings,org.apache.struts.util.ResponseUtils" %><%
	// the system metrics of an administrator (forward "systemMetrics" of the Go to menu and of the start
	// page setting); a link chooses the metrics shown (refresh with reportType), the figures are those of the
	// session's result, shown by the bottom pane that SystemMetricsReportResultAction renders
	if (session.getAttribute("com.mitevik.lib.LoginForm$sessionKey") == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	SystemReportResult result = (SystemReportResult) session.getAttribute(SystemMetricsReportResult.SESSION_KEY);
	String action = request.getContextPath() + "/reports/systemMetricsReportResult_";
	String download = request.getContextPath() + "/download?type=SYSTEM_METRICS_ALL&downloadFormat=";
	// the groupings by period that the metrics are read in (SystemMetricsReportResult.refreshPeriod)
	com.mitevik.lui.report.model.it012.ReportResultPeriod.AggregationType[] aggregations = com.mitevik.lui.report.model.it012.ReportResultPeriod.AGGREGATION_TYPE_GROUPS.get(1).toArray(new com.mitevik.lui.report.model.it012.ReportResultPeriod.AggregationType[0]);
	JobStatisticsReportResultSettings jobSettings = null;
	// a refresh keeps the report type shown
	request.setAttribute("statisticsRefreshQuery", "reportType=" + SystemMetricsReportResultSettings.get(session).getPeriodSettings().getReportType());
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("reports.systemMetrics.title") %></title></head>
<body>
<h1><%= res.getString("reports.systemMetrics.title") %></h1>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("explorer/explorer.label.home") %></a></p>
<p><%= res.getString("reports.systemMetrics.types") %>
<%	for (SystemMetricsReportType type : SystemMetricsReportType.values()) { %>
	<a class="reportCall" href="<%= ResponseUtils.filter(response.encodeURL(action + "refreshReportResult.action?reportType=" + type)) %>"><%= res.getString("reports.systemMetrics.type." + type) %></a>
<%	} %>
</p>
<%@ include file="/JSP/reports/include/statisticsReportPane.jspf" %><%
	if (result != null && result.getmExecuteTimestamp() > 0) { %><jsp:include page="/JSP/explorer/reports/systemMetricsReportBottomPane.jsp"/><% } %>
</body>
</html>
