<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.JobOverviewReportAction,com.mitevik.lui.model.DateUtil,com.mitevik.lui.model.JobList,com.mitevik.lui.report.model.TrackingEventComparisonReportResult" %><%
	// the comparison of the jobs selected in the job list, which TrackingEventComparisonReportAction.refresh renders
	// into its AJAX answer: per job (in the list's order) its recipients, bounces, opens and clicks with their rates
	ResourceBundle res = LUIMain.getBundle(session);
	TrackingEventComparisonReportResult result = (TrackingEventComparisonReportResult) session.getAttribute(TrackingEventComparisonReportResult.SESSION_KEY);
	JobList jobList = (JobList) session.getAttribute(JobList.SESSION_KEY);
	String p = "explorer/eventComparisonStatistics.xls.msg.header";
	Vector<JobOverviewReportAction.ZJobTrackingData> infos = result == null || jobList == null ? new Vector<>() : result.getSortedJobInfos(jobList);
%><h3><%= res.getString("explorer/eventComparisonStatistics.xls.title.report") %></h3>
<% if (infos.isEmpty()) { %><p><%= res.getString("explorer/eventComparison.none") %></p>
<% } else { %><table>
<tr><th><%= res.getString(p + "JobId") %></th><th><%= res.getString(p + "JobTitle") %></th><th><%= res.getString(p + "SendTime") %></th>
	<th><%= res.getString(p + "RecipientCount") %></th><th><%= res.getString(p + "BounceCount") %></th><th><%= res.getString(p + "BounceRate") %></th>
	<th><%= res.getString(p + "ViewCount") %></th><th><%= res.getString(p + "ViewRate") %></th><th><%= res.getString(p + "ClickCount") %></th><th><%= res.getString(p + "ClickRate") %></th></tr>
<% for (JobOverviewReportAction.ZJobTrackingData d : infos) { boolean opens = d.isOpenUpEventsPossible(), clicks = d.isClickTypeEventsPossible(); %><tr><td><%= Util.encodeHTMLString(d.getJobID()) %></td>
	<td><%= Util.encodeHTMLString(d.getTitle()) %></td><td><%= DateUtil.getDateTimeString(d.getSendTimeStamp(), session) %></td>
	<td><%= d.getRecipientsCount() %></td><td><%= d.getBounceCount() %></td><td><%= String.format("%.1f %%", d.getBounceRate()) %></td>
	<td><%= opens ? String.valueOf(d.getOpenUpCount()) : "" %></td><td><%= opens ? String.format("%.1f %%", d.getOpenRate()) : "" %></td>
	<td><%= clicks ? String.valueOf(d.getClickCount()) : "" %></td><td><%= clicks ? String.format("%.1f %%", d.getClickRate()) : "" %></td></tr>
<% } %></table>
<% } %>
