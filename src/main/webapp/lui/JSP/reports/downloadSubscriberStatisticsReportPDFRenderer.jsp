<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.net.NetUtil,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.SubscriberStatisticsReportResult,com.mitevik.lui.servlet.SvgUtil,org.apache.struts.util.ResponseUtils" %><%
	// the page that DownloadServlet turns into the PDF of the statistics over time of the session's dataset or list
	// (LIST_CONTAINER_STATISTICS, HOSTED_LIST_STATISTICS): its title and the figures as its bottom pane shows them
	String title = ResponseUtils.filter(SubscriberStatisticsReportResult.getFromSession(session, false).getReportTitle(LUIMain.getBundle(session)));
%><html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%= NetUtil.getResultFromJSP("/JSP/reports/include/subscriberStatisticsReportBottomPane.jsp", null, request, LUIMain.getContext(), SvgUtil.INLINE_SVG_WRITER) %>
</body>
</html>
