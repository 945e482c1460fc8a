<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.LUIMain,com.mitevik.lui.report.model.*,com.mitevik.lui.report.model.it012.ReportResultPeriodSettings,org.apache.struts.util.ResponseUtils" %><%
	// the tracking statistics pane of the explorer (ExplorerPaneContents, included by explorer.jsp); its
	// figures are those of the session's result, shown by its averages pane once a refresh has read them
	ResourceBundle res = LUIMain.getBundle(session);
	SystemReportResult result = (SystemReportResult) session.getAttribute(TrackingStatisticsReportResult.SESSION_KEY);
	String action = request.getContextPath() + "/reports/trackingStatisticsReportResult_";
	String download = request.getContextPath() + "/download?type=TRACKING_STATISTICS&downloadFormat=";
	com.mitevik.lui.report.model.it012.ReportResultPeriod.AggregationType[] aggregations = com.mitevik.lui.report.model.it012.ReportResultPeriod.AggregationType.values();
	JobStatisticsReportResultSettings jobSettings = TrackingStatisticsReportResultSettings.get(session).getPeriodSettings();
%><%@ include file="/JSP/reports/include/statisticsReportPane.jspf" %><%
	if (result != null && result.getmExecuteTimestamp() > 0) { %><jsp:include page="/JSP/explorer/reports/trackingStatisticsAveragesPane.jsp"/><% } %>
