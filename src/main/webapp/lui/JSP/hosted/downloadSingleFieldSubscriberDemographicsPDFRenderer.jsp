<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.SingleFieldDemographicsReportViewData" %><%
	// the page that DownloadServlet turns into the PDF of the demographics by one profile field (the dataset
	// or list menu's download on its demographics page): the breakdown of the view data as
	// singleFieldDemographicsReport.jsp shows it, without the chart
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "reports.demographics.";
	SingleFieldDemographicsReportViewData vd = (SingleFieldDemographicsReportViewData) session.getAttribute(SingleFieldDemographicsReportViewData.SESSION_KEY);
%><html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<% if (vd == null || vd.getColumnValueDistribution() == null || vd.getSelectedColumnName() == null) { %><p><%= res.getString("reports/viewDetails.msg.noResult") %></p>
<% } else { %><h1><%= MessageFormat.format(res.getString(p + "titleOf"), Util.encodeHTMLString(vd.getHostedObject(session).getmName())) %></h1>
<%	com.mitevik.lui.hosted.model.it019.UserColumnDefinition c = vd.getJoinedUserColumns().getByName(vd.getSelectedColumnName()); %><p><%= res.getString(p + "field") %> <%= Util.encodeHTMLString(c == null || c.getmDisplayName() == null ? vd.getSelectedColumnName() : c.getmDisplayName()) %></p>
<p><%= MessageFormat.format(res.getString(p + "confirmed"), vd.getConfirmedSubscriberCount()) %></p>
<table border="1">
<tr><th><%= res.getString(p + "value") %></th><th><%= res.getString(p + "count") %></th><th><%= res.getString(p + "percentage") %></th></tr>
<%	for (SingleFieldDemographicsReportViewData.ZDemographicGroup g : vd.getColumnValueDistribution()) { %><tr><td><%= Util.encodeHTMLString(g.mProfileValue == null ? res.getString(p + "empty") : g.mProfileValue) %></td><td><%= g.mGroupCount %></td><td><%= String.format("%.1f %%", g.mPercentageOfConfirmedSubscribers) %></td></tr>
<%	} %></table>
<%	if (!vd.getValuesInOtherBucket().isEmpty()) { %><p><%= MessageFormat.format(res.getString(p + "other"), vd.getOtherCount()) %></p>
<ul>
<%		for (SingleFieldDemographicsReportViewData.ZDemographicGroup g : vd.getValuesInOtherBucket()) { %><li><%= Util.encodeHTMLString(g.mProfileValue == null ? res.getString(p + "empty") : g.mProfileValue) %>: <%= g.mGroupCount %></li>
<%		} %></ul>
<%	}
} %></body>
</html>
