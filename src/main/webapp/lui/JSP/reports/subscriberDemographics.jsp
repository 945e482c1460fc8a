<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.SingleFieldDemographicsReportViewData,com.mitevik.lui.hosted.model.HostedUtil,com.mitevik.lui.hosted.model.it019.*,com.mitevik.lui.report.action.*,com.mitevik.lui.report.form.SelectDemographicsReportResultBarsForm,com.mitevik.lui.report.model.SubscriberDemographicsReportResult" %><%
	// the demographics of the session's dataset or list by several profile fields, shown maximized (forwards
	// of SubscriberDemographicsReportAction and of the switch from the demographics by one field): the fields chosen
	// (/reports/subscriberDemographics/edit.do computes the most frequent value combinations with their counts), the
	// combinations chosen become the recipients of a new mail job or A/B split job or a target group
	// (/reports/subscriberDemographics/createJobOrTargetGroup.do). With createType EDIT_SIMPLE_HOSTED_RECIPIENTS the
	// condition of the recipients wizard (its source details page), computed by editDemographicsCondition.do; the
	// combinations checked are applied to the recipients; by one field, its page, or the switch back to the wizard
	String ctx = request.getContextPath();
	String wizard = DemographicsReportCreateType.getFromRequest(request) == DemographicsReportCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS
		? DemographicsReportCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS.toURLSuffix() : null;
	if (session.getAttribute("com.mitevik.lib.LoginForm$sessionKey") == null) {
		response.sendRedirect(ctx + "/");
		return;
	}
	SelectDemographicsReportResultBarsForm form = (SelectDemographicsReportResultBarsForm) session.getAttribute(SelectDemographicsReportResultBarsForm.NAME);
	if (!SingleFieldDemographicsReportViewData.isAdvancedDemographicsReportShown(session) || form == null) {
		// the switch to the demographics by several fields prepares the report and its form (where it is shown already
		// but the session has no form yet, the switch goes off and comes back on); the wizard's condition by one field
		response.sendRedirect(ctx + (wizard != null ? "/reports/singleFieldDemographicsReport_dispatchToInput.action?" + wizard
			: "/reports/singleFieldDemographicsReport_toggleBetweenAdvancedAndStandardDemographicsReport.action?maximizedPage=true"));
		return;
	}
	// this page shows the report maximized, so the report action comes back here after a new computation
	session.setAttribute(SubscriberDemographicsReportAction.MAXIMIZED_COMPACT_REPORT_SHOWN, Boolean.TRUE);
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "reports/demographics.";
	SubscriberDemographicsReportResult result = form.getReportResult();
	UserColumns cols = HostedUtil.joinUserColumns(form.getmHostedObject());
	List<String> chosen = Arrays.asList(result.getmSelectedColumns());
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= MessageFormat.format(res.getString(p + "titleOf"), Util.encodeHTMLString(form.getmHostedObject().getmName())) %></h1>
<p><a href="<%= ctx %>/JSP/index.jsp"><%= res.getString("explorer/explorer.label.home") %></a>
<% if (wizard == null) { %>	| <a href="<%= ctx %>/reports/singleFieldDemographicsReport_dispatchToInput.action"><%= res.getString(p + "oneField") %></a></p>
<% } else { %>	| <a href="<%= ctx %>/reports/singleFieldDemographicsReport_toggleBetweenAdvancedAndStandardDemographicsReport.action?<%= wizard %>"><%= res.getString(p + "oneField") %></a>
	| <a href="<%= ctx %>/JSP/recipients/simpleHosted/sourceDetails.jsp"><%= res.getString("reports.demographics.backToRecipients") %></a></p>
<% } %>
<%@ include file="/JSP/reports/include/errors.jspf" %>
<form id="demographicsColumns" method="post" action="<%= ctx %>/reports/subscriberDemographics/<%= wizard == null ? "edit" : "editDemographicsCondition" %>.do">
	<p><%= res.getString(p + "fields") %>
<%	for (int i = 1; i < cols.sizeOfSingle(); i++) { UserColumnDefinition c = cols.getFromSingle(i); %>
		<label><input type="checkbox" class="demographicsColumn" value="<%= Util.encodeHTMLString(c.getmName()) %>"<%= chosen.contains(c.getmName()) ? " checked" : "" %>> <%= Util.encodeHTMLString(c.getmDisplayName() == null ? c.getmName() : c.getmDisplayName()) %></label>
<%	} %></p>
	<p><label><input type="checkbox" name="sort" value="true"<%= result.ismReverseSorting() ? " checked" : "" %>> <%= res.getString(p + "reverse") %></label>
		<input type="hidden" name="cols" value="">
		<input type="submit" value="<%= res.getString(p + "show") %>"></p>
</form>
<script>
// the count comes first, then the fields checked, as the report takes them (cols, separated by ";")
document.getElementById('demographicsColumns').onsubmit = function() {
	var cols = ['<%= SubscriberDemographicsReportResult.COUNT_COLUMN_PLACEHOLDER %>'];
	this.querySelectorAll('input.demographicsColumn:checked').forEach(function(c) { cols.push(c.value); });
	this.elements['cols'].value = cols.join(';');
	if (!this.elements['sort'].checked) {
		var off = document.createElement('input');
		off.type = 'hidden'; off.name = 'sort'; off.value = 'false';
		this.appendChild(off);
	}
	return true;
};
</script>
<% if (result.getmExecuteTimestamp() == 0) { %>
<p><%= res.getString(p + "notComputed") %></p>
<% } else {
	String[][] profiles = result.getmTop100Profiles();
	int[] counts = result.getmTop100Counts();
	int rows = 0;
	while (rows < 100 && profiles[rows] != null)
		rows++; %>
<form id="createJobOrTargetGroup" method="post" action="<%= ctx %>/reports/subscriberDemographics/createJobOrTargetGroup.do">
<table border="1">
<tr><th></th><th><%= res.getString(p + "count") %></th>
<%	for (int i = 0; i < chosen.size() - 1; i++) { String name = result.getProfileValueColumnName(i); UserColumnDefinition c = cols.getByName(name); %><th><%= Util.encodeHTMLString(c == null || c.getmDisplayName() == null ? name : c.getmDisplayName()) %></th><% } %></tr>
<%	for (int r = 0; r < rows; r++) { %>
<tr><td><input type="checkbox" name="mSelectedIndexes" value="<%= r %>"></td><td><%= counts[r] %></td>
<%		for (String v : profiles[r]) { %><td><%= Util.encodeHTMLString(v) %></td><% } %></tr>
<%	} %>
</table>
<% if (rows == 0) { %><p><%= res.getString(p + "noRows") %></p><% } %>
<%-- the dataset or list menu's download (SubscriberStatisticsReportDownloadMenu) --%>
<p><a href="<%= ctx %>/download/<%= res.getString("download.subscriberDemographicsReport.csv") %>?type=SUBSCRIBER_DEMOGRAPHICS_REPORT&amp;downloadFormat=csv"><%= res.getString("menu.report.downloadCSV") %></a>
	| <a href="<%= ctx %>/download?type=SUBSCRIBER_DEMOGRAPHICS_REPORT&amp;downloadFormat=xls"><%= res.getString("menu.report.downloadXLS") %></a>
	| <a href="<%= ctx %>/download/<%= res.getString("download.subscriberDemographicsReport.pdf") %>?type=SUBSCRIBER_DEMOGRAPHICS_REPORT&amp;downloadFormat=pdf"><%= res.getString("menu.report.downloadPDF") %></a></p>
<% if (profiles[100] != null) { %><p><%= res.getString(p + "moreRows") %></p><% } %>
<% if (wizard != null) { %>
<p><button name="createType" value="<%= DemographicsReportCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS %>"><%= res.getString(p + "apply") %></button></p>
<% } else { %>
<p><%= res.getString(p + "create") %>
	<button name="createType" value="<%= DemographicsReportCreateType.MAIL_JOB %>"><%= res.getString(p + "mailJob") %></button>
	<button name="createType" value="<%= DemographicsReportCreateType.ABSPLIT_JOB %>"><%= res.getString(p + "abSplitJob") %></button>
	<button name="createType" value="<%= DemographicsReportCreateType.TARGET_GROUP %>"><%= res.getString(p + "targetGroup") %></button></p>
<% } %>
<p class="error" id="createMessage"></p>
</form>
<script>
// the subscribers come from the combinations checked, so one at least is needed
document.getElementById('createJobOrTargetGroup').onsubmit = function() {
	if (this.querySelector('input[name=mSelectedIndexes]:checked'))
		return true;
	document.getElementById('createMessage').textContent = '<%= Util.encodeStringForJavaScript(res.getString(p + "noneChosen")) %>';
	return false;
};
</script>
<% } %>
</body>
</html>
