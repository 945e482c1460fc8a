<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.report.form.ReportTeamCollaborationForm,com.mitevik.lui.report.model.it012.Report" %><%
	// the team collaboration of the report selected in the explorer (input of
	// ReportTeamCollaborationAction, which the report menu calls with "prepare"): the executor and editor role of each
	// member of the user's group, posted to /assignReport.do
	ReportTeamCollaborationForm f = (ReportTeamCollaborationForm) session.getAttribute(ReportTeamCollaborationForm.NAME);
	Report report = (Report) session.getAttribute(Report.SESSION_KEY_REPORT);
	if (f == null || report == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/explorer/explorer.jsp");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "reports/collaboration.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= MessageFormat.format(res.getString(p + "titleOf"), Util.encodeHTMLString(report.getReportTitle())) %></h1>
<%@ include file="/JSP/reports/include/errors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/assignReport.do">
<% if (f.getCount() == 0) { %>	<p><%= res.getString(p + "noMembers") %></p>
<% } else { %>	<table>
		<tr><th></th><th><%= res.getString(p + "executor") %></th><th><%= res.getString(p + "editor") %></th></tr>
<% for (int i = 0; i < f.getCount(); i++) { %>		<tr><td><%= Util.encodeHTMLString(f.getName(i)) %></td>
			<td><input type="checkbox" name="executorRole[<%= i %>]" value="true"<%= f.getExecutorRole(i) ? " checked" : "" %>></td>
			<td><input type="checkbox" name="editorRole[<%= i %>]" value="true"<%= f.getEditorRole(i) ? " checked" : "" %>></td></tr>
<% } %>	</table>
<% } %>
	<p><input type="submit" value="<%= res.getString(p + "save") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "cancel") %>"></p>
</form>
</body>
</html>
