<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.SingleFieldDemographicsReportViewData,com.mitevik.lui.hosted.model.it019.UserColumns,com.mitevik.lui.hosted.model.it019.UserColumnDefinition,com.mitevik.lui.report.action.DemographicsReportCreateType,com.mitevik.lib.util.Util" %><%
	// result "pieChart" of SingleFieldDemographicsReportAction (its entry "input" comes by it): the confirmed subscribers of
	// the session's dataset or list broken down by the values of one profile field (the view data's breakdown, the
	// values beyond the chart's colors in the other bucket); a choice of the field reloads the breakdown. The values
	// checked (selectedResultValueIndexes: the distribution's first, then those of the other bucket) become by the
	// view data's create type (execute) the condition edited in the recipients wizard, or the recipients of a new
	// mail job or A/B split job or a target group
	if (session.getAttribute("com.mitevik.lib.LoginForm$sessionKey") == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "reports.demographics.";
	SingleFieldDemographicsReportViewData vd = (SingleFieldDemographicsReportViewData) session.getAttribute(SingleFieldDemographicsReportViewData.SESSION_KEY);
	UserColumns cols = vd.getJoinedUserColumns();
	String ctx = request.getContextPath();
	boolean editing = vd.getmCreateType() == DemographicsReportCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS;
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= MessageFormat.format(res.getString(p + "titleOf"), Util.encodeHTMLString(vd.getHostedObject(session).getmName())) %></h1>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("explorer/explorer.label.home") %></a>
<%-- the demographics by several fields (in the recipients wizard, the switch opens its editor by several fields) --%><% if (!editing) { %>	| <a href="<%= request.getContextPath() %>/JSP/reports/subscriberDemographics.jsp"><%= res.getString("reports/demographics.severalFields") %></a><% } else { %>
	| <a href="<%= ctx %>/JSP/recipients/simpleHosted/sourceDetails.jsp"><%= res.getString(p + "backToRecipients") %></a><% } %></p>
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
<%-- the dataset or list menu's download (SubscriberStatisticsReportDownloadMenu: PDF for one field) --%>
<p><a href="<%= request.getContextPath() %>/download/<%= res.getString("download.subscriberDemographicsReport.pdf") %>?type=SINGLE_FIELD_DEMOGRAPHICS_REPORT"><%= res.getString("menu.report.downloadPDF") %></a></p>
<form id="values" method="post" action="<%= ctx %>/reports/singleFieldDemographicsReport_execute.action">
<table border="1">
<tr><th></th><th><%= res.getString(p + "value") %></th><th><%= res.getString(p + "count") %></th><th><%= res.getString(p + "percentage") %></th></tr>
<%	int index = 0;
	for (SingleFieldDemographicsReportViewData.ZDemographicGroup g : vd.getColumnValueDistribution()) { %>
<tr><td><input type="checkbox" name="selectedResultValueIndexes" value="<%= index %>"<%= vd.isIndexSelected(index++) ? " checked" : "" %>></td><td><%= Util.encodeHTMLString(g.mProfileValue == null ? res.getString(p + "empty") : g.mProfileValue) %></td><td><%= g.mGroupCount %></td><td><%= String.format("%.1f %%", g.mPercentageOfConfirmedSubscribers) %></td></tr>
<%	} %>
</table>
<%	if (!vd.getValuesInOtherBucket().isEmpty()) { %>
<p><%= MessageFormat.format(res.getString(p + "other"), vd.getOtherCount()) %></p>
<ul>
<%		for (SingleFieldDemographicsReportViewData.ZDemographicGroup g : vd.getValuesInOtherBucket()) { %>
	<li><label><input type="checkbox" name="selectedResultValueIndexes" value="<%= index %>"<%= vd.isIndexSelected(index++) ? " checked" : "" %>> <%= Util.encodeHTMLString(g.mProfileValue == null ? res.getString(p + "empty") : g.mProfileValue) %>: <%= g.mGroupCount %></label></li>
<%		} %>
</ul>
<%	}
	if (editing) { %>
<p><input type="submit" value="<%= res.getString(p + "apply") %>">
	<button formaction="<%= ctx %>/reports/singleFieldDemographicsReport_toggleBetweenAdvancedAndStandardDemographicsReport.action?<%= DemographicsReportCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS.toURLSuffix() %>"><%= res.getString("reports/demographics.severalFields") %></button></p>
<%	} else { %>
<p><%= res.getString(p + "create") %>
	<button name="createType" value="<%= DemographicsReportCreateType.MAIL_JOB %>"><%= res.getString("reports/demographics.mailJob") %></button>
	<button name="createType" value="<%= DemographicsReportCreateType.ABSPLIT_JOB %>"><%= res.getString("reports/demographics.abSplitJob") %></button>
	<button name="createType" value="<%= DemographicsReportCreateType.TARGET_GROUP %>"><%= res.getString("reports/demographics.targetGroup") %></button></p>
<%	} %>
<p class="error" id="valuesMessage"></p>
</form>
<script>
// the subscribers come from the values checked, so one at least is needed (not for the switch to several fields)
document.getElementById('values').onsubmit = function(e) {
	if ((e.submitter && e.submitter.hasAttribute('formaction')) || this.querySelector('input[name=selectedResultValueIndexes]:checked'))
		return true;
	document.getElementById('valuesMessage').textContent = '<%= Util.encodeStringForJavaScript(res.getString(p + "noneChosen")) %>';
	return false;
};
</script>
<% } %>
</body>
</html>
