<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.recipients.action.RecipientsTypeSwitchPage,com.mitevik.lui.recipients.action.CSV.SourcePage,com.mitevik.lui.recipients.form.CSVListRecipientsForm,com.mitevik.lui.recipients.model.it019.RecipientsType,com.mitevik.lui.model.it019.CSVFile,com.mitevik.lui.model.it019.JustInTimeDataUsage,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// source page of the recipients wizard for a CSV file (forward "recipientsCSV", page "source"):
	// the recipients type (switchRecipientsType goes to the wizard of another type where one is mapped), an
	// uploaded file or (where the HUB setting allows server files) a file read on the server at sending time,
	// the button that chooses the file (selectCSVFile_prepareForRecipients.action), next (/recipients/CSV/navigate.do)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	// also the recipients of the session's A/B split job
	com.mitevik.lui.model.it019.AbstractJob job = session.getAttribute(MailJob.SESSION_KEY) != null ? (MailJob) session.getAttribute(MailJob.SESSION_KEY) : (com.mitevik.lui.model.it019.AbstractJob) session.getAttribute(com.mitevik.lui.model.it019.ABSplitJob.SESSION_KEY);
	CSVListRecipientsForm form = (CSVListRecipientsForm) session.getAttribute(CSVListRecipientsForm.NAME);
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "recipients/CSV/source.";
	String action = request.getContextPath() + "/recipients/CSV/navigate.do";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	ActionMapping navigate = ((ActionMappings) application.getAttribute(Action.MAPPINGS_KEY)).findMapping("/recipients/CSV/navigate");
	CSVFile file = form.getmCSVFile();
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form method="post" action="<%= action %>">
	<input type="hidden" name="currentPage" value="source">
	<p><%= res.getString("recipients/simpleHosted/source.label.type") %>
<% for (RecipientsType type : RecipientsType.PRIORITY_LIST_FOR_JOB_RECIPIENTS) {
	// a type is offered where it is allowed and the wizard of its recipients is mapped
	String forward = type == RecipientsType.CSV ? "recipientsCSV" : type == RecipientsType.LUI_DB ? "recipientsDBList"
		: "recipients" + Character.toUpperCase(type.toString().charAt(0)) + type.toString().substring(1);
	if (form.getmRecipientsRestrictions() != null && !form.getmRecipientsRestrictions().isAllowedForMailJob(type) || type != RecipientsType.CSV && navigate.findForward(forward) == null) continue; %>
		<label><input type="radio" name="mRecipientsType_Page" value="<%= type %>"<%= type == RecipientsType.CSV ? " checked" : "" %>> <%= res.getString(type.mRecipientsResourceKeyForRecipients) %></label>
<% } %>
		<input type="submit" name="<%= RecipientsTypeSwitchPage.SWITCH_RECIPIENTS_TYPE %>" value="<%= res.getString("recipients/simpleHosted/source.button.switch") %>"></p>
</form>
<form method="post" action="<%= action %>">
	<input type="hidden" name="currentPage" value="source">
	<input type="hidden" name="linkTarget" value="none">
<% if (CSVFile.isJustInTimeAllowed(user, JustInTimeDataUsage.RECIPIENTS)) { %>
	<p><label><input type="radio" name="mJustInTime" value="false"<%= form.ismJustInTime() ? "" : " checked" %>> <%= res.getString(p + "label.upload") %></label>
		<label><input type="radio" name="mJustInTime" value="true"<%= form.ismJustInTime() ? " checked" : "" %>> <%= res.getString(p + "label.serverFile") %></label></p>
<% } %>
	<p><%= file.getmFilename() == null || file.getmFilename().isEmpty() || form.ismJustInTime() != file.isJustInTime() ? res.getString(p + "msg.noFile")
		: MessageFormat.format(res.getString(p + "msg.file"), Util.encodeHTMLString(file.getmFilename())) %>
		<input type="submit" name="<%= SourcePage.SELECT_CSV_FILE %>" value="<%= res.getString(p + "button.selectFile") %>"></p>
	<p><input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
