<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.report.actions2.*" %><%
	// a report on the delivered jobs selected in the job list (the create menu's report on the selected job or
	// jobs, result "input" of JobReportAction after prepareForQuickReport): the kinds of figures the jobs allow (opens,
	// clicks, tracked actions, forwards, share icon clicks, subscriptions, unsubscriptions), shown by showReport
	JobReportAction action = (JobReportAction) ActionContext.getContext().getActionInvocation().getAction();
	JobReportViewData data = action.getViewData();
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "reports/jobReport.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<p><%= res.getString(p + "jobs") %></p>
<ul>
<% for (String jobID : data.getSelectedJobs()) { MailJob job = LUIMain.getJobCache().getJob(jobID); %>
	<li><%= Util.encodeHTMLString(jobID) %> <%= job == null ? "" : Util.encodeHTMLString(job.getmTitle()) %></li>
<% } %>
</ul>
<form method="post" action="<%= ctx %>/jobReport_showReport.action">
	<p><label><%= res.getString(p + "dataSources") %> <select name="reportSettings.dataSources.variantCombination_String">
<% for (com.mitevik.lui.form.HTMLSelectOption o : data.getAvailableJobSeparationTypeChoices()) { %>		<option value="<%= Util.encodeHTMLString(o.getKey()) %>"<%= o.getKey().equals(String.valueOf(data.getReportSettings().getDataSources().getVariantCombination())) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option>
<% } %>	</select></label></p>
<% if (data.isOpenRateSupported()) { %>	<p><label><input type="hidden" name="__checkbox_openRateDataSourcesSelected_Page" value="true"><input type="checkbox" name="openRateDataSourcesSelected_Page" value="true"<%= data.isOpenRateDataSourcesSelected_Page() ? " checked" : "" %>> <%= res.getString(p + "openRate") %></label></p>
<% } if (data.isClickRateSupported()) { %>	<p><label><input type="hidden" name="__checkbox_clickRateDataSourcesSelected_Page" value="true"><input type="checkbox" name="clickRateDataSourcesSelected_Page" value="true"<%= data.isClickRateDataSourcesSelected_Page() ? " checked" : "" %>> <%= res.getString(p + "clickRate") %></label></p>
<% } if (data.isOpenUpsSupported()) { %>	<p><label><%= res.getString(p + "opens") %> <select name="openUpsDataSourcesSelected_Page"><option value=""><%= res.getString(p + "none") %></option>
		<option value="true"<%= "true".equals(data.getOpenUpsDataSourcesSelected_Page()) ? " selected" : "" %>><%= res.getString(p + "included") %></option></select></label></p>
<% } if (data.isClicksSupported()) { %>	<p><label><%= res.getString(p + "clicks") %> <select name="clicksDataSourcesBundling_Page"><option value=""><%= res.getString(p + "none") %></option>
<%	for (com.mitevik.lui.form.HTMLSelectOption o : data.getAvailableClicksTypeChoices()) { %><option value="<%= Util.encodeHTMLString(o.getKey()) %>"<%= o.getKey().equals(data.getClicksDataSourcesBundling_Page()) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option><% } %>
	</select></label></p>
<% } if (data.isActionTrackingSupported()) { %>	<p><label><%= res.getString(p + "actions") %> <select name="actionTrackingDataSourcesSelection_Page">
<%	for (com.mitevik.lui.form.HTMLSelectOption o : data.getAvailableActionTrackingTypeChoices()) { %><option value="<%= Util.encodeHTMLString(o.getKey()) %>"<%= o.getKey().equals(data.getActionTrackingDataSourcesSelection_Page()) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option><% } %>
	</select></label></p>
<% } if (data.isForwardToFriendSupported()) { %>	<p><label><input type="hidden" name="__checkbox_forwardToFriendDataSourcesSelected_Page" value="true"><input type="checkbox" name="forwardToFriendDataSourcesSelected_Page" value="true"<%= data.isForwardToFriendDataSourcesSelected_Page() ? " checked" : "" %>> <%= res.getString(p + "forwards") %></label></p>
<% } if (data.isShareIconClicksSupported()) { %>	<p><label><%= res.getString(p + "shareIconClicks") %> <select name="shareIconClicksDataSourcesBundling_Page">
<%	for (com.mitevik.lui.form.HTMLSelectOption o : data.getAvailableShareIconClicksTypeChoices()) { %><option value="<%= Util.encodeHTMLString(o.getKey()) %>"<%= o.getKey().equals(data.getShareIconClicksDataSourcesBundling_Page()) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option><% } %>
	</select></label></p>
<% } if (data.isSubscribesSupported()) { %>	<p><label><%= res.getString(p + "subscribes") %> <select name="subscribesDataSourcesSelection_Page">
<%	for (com.mitevik.lui.form.HTMLSelectOption o : data.getAvailableSubscribesTypeChoices()) { %><option value="<%= Util.encodeHTMLString(o.getKey()) %>"<%= o.getKey().equals(data.getSubscribesDataSourcesSelection_Page()) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option><% } %>
	</select></label></p>
<% } if (data.isUnsubscribesSupported()) { %>	<p><label><input type="hidden" name="__checkbox_unsubscribesDataSourcesSelected_Page" value="true"><input type="checkbox" name="unsubscribesDataSourcesSelected_Page" value="true"<%= data.isUnsubscribesDataSourcesSelected_Page() ? " checked" : "" %>> <%= res.getString(p + "unsubscribes") %></label></p>
<% } %>
	<p><input type="submit" value="<%= res.getString(p + "show") %>"> <a href="<%= ctx %>/jobReport_cancel.action"><%= res.getString(p + "cancel") %></a></p>
</form>
</body>
</html>
