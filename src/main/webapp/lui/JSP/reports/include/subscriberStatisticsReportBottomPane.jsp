<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,java.text.NumberFormat,com.mitevik.lib.util.CalendarUtil,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.SubscriberStatisticsReportResult,com.mitevik.lui.preferences.PreferencesUser,com.mitevik.lui.report.model.SystemReportResult,com.mitevik.lui.servlet.TimeZoneUtil,org.apache.struts.util.ResponseUtils" %><%
	// the bottom pane of the statistics over time of the session's dataset or list (SubscriberStatisticsReportResultAction
	// renders it, the dataset's pane and the PDF include it): the period, and per interval of the diagram's window the size
	// after it and the counts of subscribers added and removed in it (the data sources of the result)
	com.mitevik.lui.res.LUIResources res = LUIMain.getBundle(session);
	SubscriberStatisticsReportResult r = SubscriberStatisticsReportResult.getFromSession(session, false);
	SystemReportResult.IntervalResultDetails[] results = r.getResults();
	NumberFormat numberFormat = LUIMain.getNumberFormatter(session);
	TimeZone zone = TimeZoneUtil.getTimeZone(PreferencesUser.getFromSession(session));
	String p = r.getBundleKeyPrefix();
%><p><%= ResponseUtils.filter(MessageFormat.format(res.getString("reports.period"), r.getPeriodFrom().toLocalDate(), r.getPeriodTo().toLocalDate())) %></p>
<table border="1">
<tr><th><%= res.getString(p + ".msg.downloadFrom") %></th><th><%= res.getString(p + ".msg.downloadTo") %></th><% for (int i = 0; i < r.getDataSourceCount(); i++) { %><th><%= ResponseUtils.filter(r.getDataSourceLabel(i, res)) %></th><% } %></tr>
<% for (int j = Math.max(0, r.getFromIndex()); results != null && j < Math.min(results.length, r.getFromIndex() + r.getVisibleIntervalCount()); j++) {
	if (results[j] == null) {
		continue;
	} %><tr><td><%= CalendarUtil.createZonedDateTime(results[j].getLeftBorder(), zone).toLocalDate() %></td><td><%= CalendarUtil.createZonedDateTime(results[j].getRightBorder(), zone).toLocalDate() %></td><% for (int i = 0; i < r.getDataSourceCount(); i++) { %><td><%= numberFormat.format(results[j].getValue(i)) %></td><% } %></tr>
<% } %></table>
