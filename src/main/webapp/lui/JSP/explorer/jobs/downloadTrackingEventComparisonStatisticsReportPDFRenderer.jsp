<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lib.net.NetUtil,com.mitevik.lui.LUIMain,com.mitevik.lui.servlet.SvgUtil" %><%
	// the page that DownloadServlet turns into the PDF of the job comparison: the comparison of the selected
	// jobs as eventComparisonStatistics.jsp shows it
%><html>
<head><title><%= LUIMain.getBundle(session).getString("explorer/eventComparisonStatistics.xls.title.report") %></title></head>
<body>
<%= NetUtil.getResultFromJSP("/JSP/explorer/jobs/eventComparisonStatistics.jsp", null, request, LUIMain.getContext(), SvgUtil.INLINE_SVG_WRITER) %>
</body>
</html>
