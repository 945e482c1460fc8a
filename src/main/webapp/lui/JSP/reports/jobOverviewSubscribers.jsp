<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.SubscribersFilterCreateType,com.mitevik.lui.hosted.actions2.SubscribersFilterViewData,com.mitevik.lui.hosted.model.SubscribersLeafThroughList,com.mitevik.lui.hosted.model.LUILeafThroughList.ZResultValueKey,com.mitevik.lui.model.EmailAddressEventReportLeafThroughList,com.mitevik.lui.model.it019.User" %><%
	// the subscribers behind a figure of a job's overview (result of viewSubscribersWithJobActivity_showList,
	// which JobOverviewReportAction's redirect reaches with the filter of that figure in the session); for jobs to a
	// classic list, the addresses of the tracking events (emailAddressesInTrackingEvents)
	ResourceBundle res = LUIMain.getBundle(session);
	SubscribersFilterViewData vd = (SubscribersFilterViewData) session.getAttribute(SubscribersFilterCreateType.VIEW_SUBSCRIBERS_WITH_JOB_ACTIVITY.getFilterViewDataSessionKey());
	SubscribersLeafThroughList leaf = vd == null ? null : vd.getmLeafList();
	EmailAddressEventReportLeafThroughList events = (EmailAddressEventReportLeafThroughList) session.getAttribute(EmailAddressEventReportLeafThroughList.SESSION_KEY);
	if (events != null) {
		events.populateResultSetMemoryBuffer((User) session.getAttribute(User.SESSION_KEY), LUIMain.getBundle(session), null);
	}
	String p = "reports/jobOverview.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "subscribersTitle") %></title></head>
<body>
<h1><%= res.getString(p + "subscribersTitle") %></h1>
<p><a href="<%= request.getContextPath() %>/explorerNavigation_viewOverviewReportForJob.action"><%= res.getString(p + "back") %></a></p>
<% if (events != null) { /* the classic list's addresses (JobOverviewReportAction.showClassicListSubscribersWho*) */ %>
<p><%= Util.encodeHTMLString(events.getTitle()) %></p>
<p><%= Util.encodeHTMLString(events.getDescription()) %></p>
<p><%= java.text.MessageFormat.format(res.getString(p + "count"), events.getmFilteredResultRowCount()) %></p>
<table>
<% for (int i = 0; i < Math.min(events.getmFilteredResultRowCount(), 1000); i++) { %><tr><td><%= Util.encodeHTMLString(events.getEntry(i, null)) %></td></tr>
<% } %></table>
<% } else if (leaf == null) { %>
<p><%= res.getString(p + "noSubscribers") %></p>
<% } else {
	for (int w = 0; w < 50 && !leaf.isServerSideBufferComplete(); w++) Thread.sleep(100);
	Vector<ZResultValueKey> keys = leaf.getResultValueKeys(res);
	HashMap<String, String>[] rows = leaf.getBufferBlock(); %>
<p><%= java.text.MessageFormat.format(res.getString(p + "count"), rows == null ? 0 : rows.length) %></p>
<table>
<tr><% for (ZResultValueKey k : keys) if (!k.mValueHidden && k.mName != null) { %><th><%= Util.encodeHTMLString(k.mName) %></th><% } %></tr>
<% if (rows != null) for (HashMap<String, String> r : rows) { %>
<tr><% for (ZResultValueKey k : keys) if (!k.mValueHidden && k.mName != null) { %><td><%= Util.encodeHTMLString(r.get(k.mUniqueKey)) %></td><% } %></tr>
<% } %>
</table>
<% } %>
</body>
</html>
