<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.net.NetUtil,com.mitevik.lui.LUIMain,com.mitevik.lui.report.model.*,com.mitevik.lui.servlet.SvgUtil,org.apache.struts.util.ResponseUtils" %><%
	// the page that DownloadServlet turns into the PDF of the system metrics: the period and the metrics of the
	// chosen report type as systemMetrics.jsp shows them (its bottom pane)
	ResourceBundle res = LUIMain.getBundle(session);
	SystemReportResult result = (SystemReportResult) session.getAttribute(SystemMetricsReportResult.SESSION_KEY);
%><html>
<head><title><%= res.getString("reports/systemMetrics.title.page") %></title></head>
<body>
<h1><%= res.getString("reports/systemMetrics.title.page") %></h1>
<% if (result.getResultPeriod() != null) { %><p><%= ResponseUtils.filter(MessageFormat.format(res.getString("reports.period"), result.getPeriodFrom().toLocalDate(), result.getPeriodTo().toLocalDate())) %></p>
<% } %><%= NetUtil.getResultFromJSP("/JSP/explorer/reports/systemMetricsReportBottomPane.jsp", null, request, LUIMain.getContext(), SvgUtil.INLINE_SVG_WRITER) %>
</body>
</html>
