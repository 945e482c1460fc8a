<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lib.net.InternalJSPRequest,com.mitevik.lib.net.NetUtil,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.report.model.it012.Report,com.mitevik.lui.servlet.DownloadServlet,com.mitevik.lui.servlet.SvgUtil" %><%
	// the page that DownloadServlet turns into the PDF of a report (the report menus' PDF item): the result
	// of the tab shown of the report of the current area (the user's report in the explorer, or the report on the
	// selected jobs), as the CSV takes it (DownloadServlet.isSummaryReportResult): the summary as viewSummary.jsp shows it,
	// else the details as viewDetails.jsp shows them
	Report report = Report.getReportForCurrentArea(session);
	String title = report == null ? LUIMain.getBundle(session).getString("reports/viewDetails.msg.noResult") : Util.encodeHTMLString(report.getReportTitle());
%><html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (report != null) { %><%= NetUtil.getResultFromJSP(DownloadServlet.isSummaryReportResult(session) ? "/JSP/reports/include/viewSummary.jsp" : "/JSP/reports/include/viewDetails.jsp", new InternalJSPRequest.Parameters("reportID", String.valueOf(report.getReportID())), request, LUIMain.getContext(), SvgUtil.INLINE_SVG_WRITER) %>
<% } %></body>
</html>
