<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.NumberFormat,com.mitevik.lib.gui.*,com.mitevik.lui.LUIMain,com.mitevik.lui.action.LoginAction,com.mitevik.lui.preferences.PreferencesUser,com.mitevik.lui.report.model.*,com.mitevik.lui.res.LUIResources,org.apache.struts.util.ResponseUtils" %><%
	// the averages pane of the delivery statistics, which DeliveryStatisticsReportResultAction renders after a
	// refresh (and the explorer pane includes): the figures of the session's result
	LUIResources res = LUIMain.getBundle(session);
	JobStatisticsReportResult result = (JobStatisticsReportResult) session.getAttribute(DeliveredRecipientsReportResult.SESSION_KEY);
	if (result == null || !result.isDataAvailable()) {
		return;
	}
%><%@ include file="/JSP/reports/include/statisticsAverages.jspf" %>
