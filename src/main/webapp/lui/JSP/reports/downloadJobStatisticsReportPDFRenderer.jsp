<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.net.NetUtil,com.mitevik.lui.LUIMain,com.mitevik.lui.report.model.*,com.mitevik.lui.servlet.SvgUtil,org.apache.struts.util.ResponseUtils" %><%
	// the page that DownloadServlet turns into the PDF of the tracking statistics (parameter
	// trackingStatistics "true") or of the delivery statistics ("false"): the period and the figures of the session's
	// result as the explorer's averages pane shows them
	ResourceBundle res = LUIMain.getBundle(session);
	boolean tracking = "true".equals(request.getParameter("trackingStatistics"));
	SystemReportResult result = (SystemReportResult) session.getAttribute(tracking ? TrackingStatisticsReportResult.SESSION_KEY : DeliveredRecipientsReportResult.SESSION_KEY);
	String title = res.getString("explorer/reports/jobStatisticsReportPane.title." + (tracking ? "trackingStatistics" : "deliveryStatistics"));
%><html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (result.getResultPeriod() != null) { %><p><%= ResponseUtils.filter(MessageFormat.format(res.getString("reports.period"), result.getPeriodFrom().toLocalDate(), result.getPeriodTo().toLocalDate())) %></p>
<% } %><%= NetUtil.getResultFromJSP(tracking ? "/JSP/explorer/reports/trackingStatisticsAveragesPane.jsp" : "/JSP/explorer/reports/deliveryStatisticsReportAveragesPane.jsp", null, request, LUIMain.getContext(), SvgUtil.INLINE_SVG_WRITER) %>
</body>
</html>
