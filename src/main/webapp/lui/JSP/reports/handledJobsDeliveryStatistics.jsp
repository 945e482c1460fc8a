<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain" %><%
	// the delivery statistics of an administrator (forward "handledJobsDeliveryStatistics" of the Go to menu
	// and of the start page setting): the delivery statistics pane of the explorer (period presets, refresh, downloads)
	// on a page of its own
	if (session.getAttribute("com.mitevik.lib.LoginForm$sessionKey") == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("reports/deliveryStatistics.title") %></title></head>
<body>
<h1><%= res.getString("reports/deliveryStatistics.title") %></h1>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("explorer/explorer.label.home") %></a></p>
<jsp:include page="/JSP/explorer/reports/deliveryStatisticsReportPane.jsp"/>
</body>
</html>
