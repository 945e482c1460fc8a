<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.SingleFieldDemographicsReportViewData,com.mitevik.lui.hosted.model.it019.UserColumns,com.mitevik.lui.hosted.model.it019.UserColumnDefinition,com.mitevik.lib.util.Util" %><%
	// L36 (luiu): results "pieChart" and "input" of SingleFieldDemographicsReportAction: the confirmed subscribers of
	// the session's dataset or list broken down by the values of one profile field (the view data's breakdown, the
	// values beyond the chart's colors in the other bucket); a choice of the field reloads the breakdown
	if (session.getAttribute("com.mitevik.lib.LoginForm$sessionKey") == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "reports.luiu.demographics.";
	SingleFieldDemographicsReportViewData vd = (SingleFieldDemographicsReportViewData) session.getAttribute(SingleFieldDemographicsReportViewData.SESSION_KEY);
	UserColumns cols = vd.getJoinedUserColumns();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= MessageFormat.format(res.getString(p + "titleOf"), Util.encodeHTMLString(vd.getHostedObject(session).getmName())) %></h1>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("explorer/explorer.label.home") %></a>
<%-- L36 (rep): the demographics by several fields --%>	| <a href="<%= request.getContextPath() %>/JSP/reports/subscriberDemographics.jsp"><%= res.getString("reports/rep.demographics.severalFields") %></a></p>
<form method="post" action="<%= request.getContextPath() %>/reports/singleFieldDemographicsReport_reloadPieChart.action">
	<%= res.getString(p + "field") %> <select name="selectedColumnName">
<%	for (int i = 1; i < cols.sizeOfSingle(); i++) { UserColumnDefinition c = cols.getFromSingle(i); %>
		<option value="<%= Util.encodeHTMLString(c.getmName()) %>"<%= c.getmName().equals(vd.getSelectedColumnName()) ? " selected" : "" %>><%= Util.encodeHTMLString(c.getmDisplayName() == null ? c.getmName() : c.getmDisplayName()) %></option>
<%	} %>
	</select>
	<input type="submit" value="<%= res.getString(p + "show") %>">
</form>
<% if (vd.getColumnValueDistribution() == null || vd.getSelectedColumnName() == null) { %>
<% if (cols.sizeOfSingle() <= 1) { %><p><%= res.getString(p + "noField") %></p><% } %>
<% } else { %>
<p><%= MessageFormat.format(res.getString(p + "confirmed"), vd.getConfirmedSubscriberCount()) %></p>
<%-- L36 (rep): the dataset or list menu's download (SubscriberStatisticsReportDownloadMenu: PDF for one field) --%>
<p><a href="<%= request.getContextPath() %>/download/<%= res.getString("download.subscriberDemographicsReport.pdf") %>?type=SINGLE_FIELD_DEMOGRAPHICS_REPORT"><%= res.getString("menu.report.downloadPDF") %></a></p>
<table border="1">
<tr><th><%= res.getString(p + "value") %></th><th><%= res.getString(p + "count") %></th><th><%= res.getString(p + "percentage") %></th></tr>
<%	for (SingleFieldDemographicsReportViewData.ZDemographicGroup g : vd.getColumnValueDistribution()) { %>
<tr><td><%= Util.encodeHTMLString(g.mProfileValue == null ? res.getString(p + "empty") : g.mProfileValue) %></td><td><%= g.mGroupCount %></td><td><%= String.format("%.1f %%", g.mPercentageOfConfirmedSubscribers) %></td></tr>
<%	} %>
</table>
<%	if (!vd.getValuesInOtherBucket().isEmpty()) { %>
<p><%= MessageFormat.format(res.getString(p + "other"), vd.getOtherCount()) %></p>
<ul>
<%		for (SingleFieldDemographicsReportViewData.ZDemographicGroup g : vd.getValuesInOtherBucket()) { %>
	<li><%= Util.encodeHTMLString(g.mProfileValue == null ? res.getString(p + "empty") : g.mProfileValue) %>: <%= g.mGroupCount %></li>
<%		} %>
</ul>
<%	} %>
<% } %>
</body>
</html>
