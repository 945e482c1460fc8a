<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.HostedUtil,com.mitevik.lui.hosted.model.it019.*,com.mitevik.lui.report.form.SelectDemographicsReportResultBarsForm,com.mitevik.lui.report.model.SubscriberDemographicsReportResult" %><%!
	// the display name of a profile field, its name where it has none
	private static String getDisplayName(UserColumns pCols, String pName) {
		UserColumnDefinition c = pCols == null ? null : pCols.getByName(pName);
		return c == null || c.getmDisplayName() == null ? pName : c.getmDisplayName();
	}
%><%
	// the page that DownloadServlet turns into the PDF of the demographics by several profile fields (the
	// dataset or list menu's download on subscriberDemographics.jsp): the most frequent combinations of the session's
	// result with their counts
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "reports/demographics.";
	SubscriberDemographicsReportResult result = (SubscriberDemographicsReportResult) session.getAttribute(SubscriberDemographicsReportResult.SESSION_KEY);
	// the dataset or list and its fields' display names, as the page's form has them
	SelectDemographicsReportResultBarsForm form = (SelectDemographicsReportResultBarsForm) session.getAttribute(SelectDemographicsReportResultBarsForm.NAME);
	UserColumns cols = form == null ? null : HostedUtil.joinUserColumns(form.getmHostedObject());
	String title = form == null ? res.getString(p + "title") : MessageFormat.format(res.getString(p + "titleOf"), Util.encodeHTMLString(form.getmHostedObject().getmName()));
%><html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (result.getmExecuteTimestamp() == 0) { %><p><%= res.getString(p + "notComputed") %></p>
<% } else {
	String[][] profiles = result.getmTop100Profiles();
	int[] counts = result.getmTop100Counts();
	int rows = 0;
	while (rows < 100 && profiles[rows] != null)
		rows++; %><table border="1">
<tr><th><%= res.getString(p + "count") %></th><% for (int i = 0; i < result.getmSelectedColumns().length - 1; i++) { %><th><%= Util.encodeHTMLString(getDisplayName(cols, result.getProfileValueColumnName(i))) %></th><% } %></tr>
<% for (int r = 0; r < rows; r++) { %><tr><td><%= counts[r] %></td><% for (String v : profiles[r]) { %><td><%= Util.encodeHTMLString(v) %></td><% } %></tr>
<% } %></table>
<% if (rows == 0) { %><p><%= res.getString(p + "noRows") %></p><% } %>
<% if (profiles[100] != null) { %><p><%= res.getString(p + "moreRows") %></p><% } %>
<% } %></body>
</html>
