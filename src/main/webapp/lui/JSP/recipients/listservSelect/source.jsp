<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.recipients.action.RecipientsTypeSwitchPage,com.mitevik.lui.recipients.form.ListservSelectRecipientsForm,com.mitevik.lui.recipients.model.it019.RecipientsType,com.mitevik.lui.recipients.model.it019.SQLSourceListservSelect,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// source page of the recipients wizard for a selection of the list server (forward "recipientsListservSelect",
	// page "source"): the recipients type (switchRecipientsType), the SQL query that the list server runs on one of its
	// database servers (empty: its default one)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	ListservSelectRecipientsForm form = (ListservSelectRecipientsForm) session.getAttribute(ListservSelectRecipientsForm.NAME);
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String action = request.getContextPath() + "/recipients/listservSelect/navigate.do";
	String p = "recipients/listservSelect/source.";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	ActionMapping navigate = ((ActionMappings) application.getAttribute(Action.MAPPINGS_KEY)).findMapping("/recipients/listservSelect/navigate");
	SQLSourceListservSelect source = form.getmSQLSourceListservSelect();
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="../../hosted/errors.jspf" %>
<form method="post" action="<%= action %>">
	<input type="hidden" name="currentPage" value="source">
	<p><%= res.getString("recipients/simpleHosted/source.label.type") %>
<% for (RecipientsType type : RecipientsType.PRIORITY_LIST_FOR_JOB_RECIPIENTS) {
	String forward = type == RecipientsType.CSV ? "recipientsCSV" : type == RecipientsType.LUI_DB ? "recipientsDBList"
		: "recipients" + Character.toUpperCase(type.toString().charAt(0)) + type.toString().substring(1);
	if (form.getmRecipientsRestrictions() != null && !form.getmRecipientsRestrictions().isAllowedForMailJob(type) || navigate.findForward(forward) == null) continue; %>
		<label><input type="radio" name="mRecipientsType_Page" value="<%= type %>"<%= type == RecipientsType.LISTSERV_SELECT ? " checked" : "" %>> <%= res.getString(type.mRecipientsResourceKeyForRecipients) %></label>
<% } %>
		<input type="submit" name="<%= RecipientsTypeSwitchPage.SWITCH_RECIPIENTS_TYPE %>" value="<%= res.getString("recipients/simpleHosted/source.button.switch") %>"></p>
</form>
<form method="post" action="<%= action %>">
	<input type="hidden" name="currentPage" value="source">
	<input type="hidden" name="linkTarget" value="none">
	<p><label><%= res.getString(p + "label.server") %> <input type="text" name="mSQLSourceListservSelect.mDatabaseServerName" value="<%= Util.encodeHTMLString(source.getmDatabaseServerName()) %>"></label></p>
	<p><label><%= res.getString(p + "label.query") %><br><textarea name="mSQLSourceListservSelect.mSQLStatement" rows="6" cols="80"><%= Util.encodeHTMLString(source.getmSQLStatement()) %></textarea></label></p>
	<p><input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
