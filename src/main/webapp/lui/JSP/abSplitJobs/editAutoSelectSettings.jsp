<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.AutoSelectBestSamplingVariantAction,com.mitevik.lui.actions2.AutoSelectBestSamplingVariantViewData,com.mitevik.lui.model.TrackingMetricAvailabilityInfo,com.mitevik.lui.model.it019.ABSplitJob,com.mitevik.lui.model.it019.StatisticsType" %><%
	// the metric by which the best variant of the session's A/B split job becomes its main job (result "input"
	// of autoSelectBestSamplingVariant_showInput.action, linked by the summary): the metrics that every variant's tracking
	// measures, posted to autoSelectBestSamplingVariant_save.action (back to the summary)
	AutoSelectBestSamplingVariantAction action = (AutoSelectBestSamplingVariantAction) ActionContext.getContext().getActionInvocation().getAction();
	AutoSelectBestSamplingVariantViewData data = action.getViewData();
	ABSplitJob job = (ABSplitJob) session.getAttribute(ABSplitJob.SESSION_KEY);
	if (job == null || data == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "abSplitJobs/editAutoSelectSettings.";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<p><%= res.getString(p + "msg.availability") %></p>
<table>
	<tr><th></th><% for (StatisticsType type : data.getStatisticsTypes()) { %><th><%= res.getString(data.getOptionKey(type)) %></th><% } %></tr>
<% for (Iterator<TrackingMetricAvailabilityInfo> it = data.getSourceJobs(); it.hasNext(); ) { TrackingMetricAvailabilityInfo variant = it.next(); %>
	<tr><td><%= Util.encodeHTMLString(variant.mFullID) %> <%= Util.encodeHTMLString(variant.mTitle) %></td>
<% for (StatisticsType type : data.getStatisticsTypes()) { %>		<td><%= res.getString(data.getOptionKey(variant.getState(type))) %></td>
<% } %>	</tr>
<% } %>
</table>
<% if (!data.isAutoSelectPossible()) { %><p><%= res.getString(p + "msg.noMetricPossible") %></p>
<% } %>
<form method="post" action="<%= ctx %>/autoSelectBestSamplingVariant_save.action">
	<p><%= res.getString(p + "msg.chooseMetric") %></p>
<% for (StatisticsType type : data.getStatisticsTypes()) { %>	<p><label><input type="radio" name="statisticsType" value="<%= type %>"<%= type.toString().equals(data.getStatisticsType()) ? " checked" : "" %><%= data.isStatisticsTypeAllowed(type) ? "" : " disabled" %>> <%= res.getString(data.getOptionKey(type)) %></label></p>
<% } %>	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
		<a href="<%= ctx %>/autoSelectBestSamplingVariant_cancel.action"><%= res.getString(p + "button.cancel") %></a></p>
</form>
</body>
</html>
