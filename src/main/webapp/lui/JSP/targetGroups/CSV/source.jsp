<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.model.it019.CSVFile,com.mitevik.lui.targetGroups.action.CSV.SourcePage,com.mitevik.lui.targetGroups.form.TargetGroupCSVForm" %><%
	// source page of the CSV target group wizard (forward "source", also the cancel URL of the file choice):
	// the recipients file on the server that the group reads when a job uses it, the button that chooses it
	// (selectCSVFile_prepareForTargetGroup.action, which comes back with next), back, next and cancel
	TargetGroupCSVForm f = (TargetGroupCSVForm) session.getAttribute("targetGroupCSVForm");
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	CSVFile file = f.getmCSVFile();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("targetGroups/source.title") %></title></head>
<body>
<h1><%= res.getString("targetGroups/source.title") %></h1>
<%@ include file="../errors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/targetGroups/CSV/navigate.do">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="source">
	<input type="hidden" name="<%= WizardAction.LINK_TARGET %>" value="<%= WizardAction.NO_TARGET %>">
	<p><%= file == null || file.getmFilename() == null || file.getmFilename().isEmpty() ? res.getString("recipients/CSV/source.msg.noFile")
		: MessageFormat.format(res.getString("recipients/CSV/source.msg.file"), Util.encodeHTMLString(file.getmFilename())) %>
		<input type="submit" name="<%= SourcePage.SELECT_CSV_FILE %>" value="<%= res.getString("recipients/CSV/source.button.selectFile") %>"></p>
	<p><input type="submit" name="<%= WizardAction.BACK_BUTTON %>" value="<%= res.getString("targetGroups.button.back") %>">
		<input type="submit" name="<%= WizardAction.NEXT_BUTTON %>" value="<%= res.getString("targetGroups.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("targetGroups.button.cancel") %>"></p>
</form>
</body>
</html>
