<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.JobOverviewReportAction,com.mitevik.lui.model.ViewMailJobVariantInfo,com.mitevik.lui.model.it019.*" %><%
	// the page that DownloadServlet turns into the PDF of a delivered job's overview (the job's report menu on
	// its overview page): the figures that jobOverviewReport.jsp shows (JobOverviewReportAction.getJobTrackingData)
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "reports/jobOverview.";
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	User user = (User) session.getAttribute(User.SESSION_KEY);
%><html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<% if (job == null || user == null) { %><p><%= res.getString("reports/viewDetails.msg.noResult") %></p>
<% } else { %><h1><%= MessageFormat.format(res.getString(p + "titleOf"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle())) %></h1>
<%	if (job.getmState() != StateType.HANDLED_OK) { %><p><%= res.getString(p + "notDelivered") %></p>
<%	} else {
		JobOverviewReportAction.ZJobTrackingData d = JobOverviewReportAction.getJobTrackingData(job.getmID(), ViewMailJobVariantInfo.getSelectedContentVariantRef(session, job), user); %>
<table border="1">
<tr><td><%= res.getString(p + "recipients") %></td><td><%= d.getRecipientsCount() %></td></tr>
<tr><td><%= res.getString(p + "delivered") %></td><td><%= d.getUnbouncedCount() %> (<%= String.format("%.1f %%", d.getUnBounceRate()) %>)</td></tr>
<tr><td><%= res.getString(p + "bounced") %></td><td><%= d.getBounceCount() %> (<%= String.format("%.1f %%", d.getBounceRate()) %>)</td></tr>
<%		if (d.isOpenUpEventsPossible()) { %><tr><td><%= res.getString(p + "opened") %></td><td><%= d.getOpenUpCount() %> (<%= String.format("%.1f %%", d.getOpenRate()) %>)</td></tr>
<tr><td><%= res.getString(p + "unopened") %></td><td><%= d.getUnopenedCount() %></td></tr>
<%		} if (d.isClickTypeEventsPossible()) { %><tr><td><%= res.getString(p + "clicked") %></td><td><%= d.getClickCount() %> (<%= String.format("%.1f %%", d.getClickRate()) %>)</td></tr>
<%		} if (d.isUnsubscribeCountingPossible()) { %><tr><td><%= res.getString(p + "unsubscribed") %></td><td><%= d.getUnsubscribeCount() %> (<%= String.format("%.1f %%", d.getUnsubscribeRate()) %>)</td></tr>
<%		} %><tr><td><%= res.getString(p + "events") %></td><td><%= d.getEventCount() %></td></tr>
</table>
<%	}
} %></body>
</html>
