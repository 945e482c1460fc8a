<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.JobOverviewReportAction,com.mitevik.lui.model.ViewMailJobVariantInfo,com.mitevik.lui.model.it019.*" %><%
	// the overview of the job selected for its statistics (the job menu's statistics item, results of
	// explorerNavigation_viewStatisticsForJob and _viewOverviewReportForJob): the figures of a delivered job
	// (JobOverviewReportAction.getJobTrackingData) and, for jobs to a dataset or list, the subscribers behind them
	// (jobOverviewReport_showSubscribersWho*)
	String ctx = request.getContextPath();
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (job == null || user == null) {
		response.sendRedirect(ctx + "/JSP/index.jsp");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "reports/jobOverview.";
	String id = Util.encodeURLString(job.getmID());
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= MessageFormat.format(res.getString(p + "titleOf"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle())) %></h1>
<p><a href="<%= ctx %>/JSP/index.jsp"><%= res.getString("explorer/explorer.label.home") %></a></p>
<% if (job.getmState() != StateType.HANDLED_OK) { %>
<p><%= res.getString(p + "notDelivered") %></p>
<% } else {
	JobOverviewReportAction.ZJobTrackingData d = JobOverviewReportAction.getJobTrackingData(job.getmID(), ViewMailJobVariantInfo.getSelectedContentVariantRef(session, job), user);
	// a job to a list of the list server shows the addresses in its tracking events (showClassicListSubscribersWho*); the
	// share of opens and clicks on a mobile device for a job sent after the upgrade to mobile reporting, as the metrics say
	boolean links = d.isHosted() || d.isClassicListservListDelivery(), rate = links && d.isSubscriberDetailsForRateAvailable();
	String show = ctx + "/jobOverviewReport_show" + (d.isClassicListservListDelivery() ? "ClassicList" : "") + "SubscribersWho";
	boolean mobile = d.isUniqueCountingPossible() && com.mitevik.lui.DataConverter.isTimestampAfterUpgradeToMobileReportingSupport(d.getSendTimeStamp()); %>
<p><a href="<%= ctx %>/selectDetail.do?detail=viewContent"><%= res.getString("newJobs/viewJobDetail.link.content") %></a></p>
<table border="1">
<tr><td><%= res.getString(p + "recipients") %></td><td><%= d.getRecipientsCount() %></td><td><% if (links && d.isSubscriberDetailsForRecipientsAvailable()) { %><a href="<%= ctx %>/jobOverviewReport_showSubscribersWhoWereRecipient.action?jobID=<%= id %>"><%= res.getString(p + "subscribers") %></a><% } %></td></tr>
<tr><td><%= res.getString(p + "delivered") %></td><td><%= d.getUnbouncedCount() %> (<%= String.format("%.1f %%", d.getUnBounceRate()) %>)</td><td><% if (links && d.isSubscriberDetailsForBouncesAvailable()) { %><a href="<%= ctx %>/jobOverviewReport_showSubscribersWithoutBounce.action?jobID=<%= id %>"><%= res.getString(p + "subscribers") %></a><% } %></td></tr>
<tr><td><%= res.getString(p + "bounced") %></td><td><%= d.getBounceCount() %> (<%= String.format("%.1f %%", d.getBounceRate()) %>)</td><td><% if (links && d.isSubscriberDetailsForBouncesAvailable()) { %><a href="<%= ctx %>/jobOverviewReport_showSubscribersWhoBounced.action?jobID=<%= id %>"><%= res.getString(p + "subscribers") %></a><% } %></td></tr>
<% if (d.isOpenUpEventsPossible()) { %>
<tr><td><%= res.getString(p + "opened") %></td><td><%= d.getOpenUpCount() %> (<%= String.format("%.1f %%", d.getOpenRate()) %>)</td><td><% if (rate) { %><a href="<%= show %>Opened.action?jobID=<%= id %>"><%= res.getString(p + "subscribers") %></a><% } %>
	<% if (mobile) { %><%= Util.format(res, "reports/reportResult.msg.mobileOfThis", rate ? "<a href=\"" + show + "OpenedOnMobile.action?jobID=" + id + "\">" : "", rate ? "</a>" : "", String.format("%.1f %%", d.getPercentageOfMobileOpensVsOpened())) %><% } %></td></tr>
<tr><td><%= res.getString(p + "unopened") %></td><td><%= d.getUnopenedCount() %></td><td></td></tr>
<% } if (d.isClickTypeEventsPossible()) { %>
<tr><td><%= res.getString(p + "clicked") %></td><td><%= d.getClickCount() %> (<%= String.format("%.1f %%", d.getClickRate()) %>)</td><td><% if (rate) { %><a href="<%= show %>ClickedAnyLink.action?jobID=<%= id %>"><%= res.getString(p + "subscribers") %></a><% } %>
	<% if (mobile) { %><%= Util.format(res, "reports/reportResult.msg.mobileOfThis", rate ? "<a href=\"" + show + "ClickedAnyLinkOnMobile.action?jobID=" + id + "\">" : "", rate ? "</a>" : "", String.format("%.1f %%", d.getPercentageOfMobileClicksVsClicks())) %><% } %></td></tr>
<% } if (d.isUnsubscribeCountingPossible()) { %>
<tr><td><%= res.getString(p + "unsubscribed") %></td><td><%= d.getUnsubscribeCount() %> (<%= String.format("%.1f %%", d.getUnsubscribeRate()) %>)</td><td></td></tr>
<% } %>
<tr><td><%= res.getString(p + "events") %></td><td><%= d.getEventCount() %></td><td></td></tr>
</table>
<%-- the job menu's report download of the overview (TrackingStatisticsReportDownloadMenu: PDF) --%>
<p><a href="<%= ctx %>/download/<%= res.getString("download.trackingEventsOverview.pdf") %>?type=TRACKING_EVENTS_OVERVIEW"><%= res.getString("menu.report.downloadPDF") %></a></p>
<%-- its sharing report (SHARING_REPORT) where forward to a friend or sharing is possible --%>
<jsp:include page="/JSP/reports/jobSharingReport.jsp"/>
<% } %>
</body>
</html>
