<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.DatabaseConnectionSettingsCache,com.mitevik.lui.model.it019.DatabaseConnectionSettings,com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC,com.mitevik.lui.recipients.action.RecipientsTypeSwitchPage,com.mitevik.lui.recipients.action.DBList.SourcePage,com.mitevik.lui.recipients.form.DBListRecipientsForm,com.mitevik.lui.recipients.model.it019.RecipientsType,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// source page of the recipients wizard for a database query (forward "recipientsDBList", page "source"):
	// the recipients type (switchRecipientsType goes to the wizard of another type where one is mapped), the database
	// connection of the user's scope (selectDatabaseConnection), the SQL query, next (/recipients/DBList/navigate.do)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	// also the recipients of the session's A/B split job
	com.mitevik.lui.model.it019.AbstractJob job = session.getAttribute(MailJob.SESSION_KEY) != null ? (MailJob) session.getAttribute(MailJob.SESSION_KEY) : (com.mitevik.lui.model.it019.AbstractJob) session.getAttribute(com.mitevik.lui.model.it019.ABSplitJob.SESSION_KEY);
	DBListRecipientsForm form = (DBListRecipientsForm) session.getAttribute(DBListRecipientsForm.NAME);
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "recipients/DBList/source.";
	String action = request.getContextPath() + "/recipients/DBList/navigate.do";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	ActionMapping navigate = ((ActionMappings) application.getAttribute(Action.MAPPINGS_KEY)).findMapping("/recipients/DBList/navigate");
	DatabaseConnectionSettingsCache cache = LUIMain.getDatabaseConnectionSettingsCache();
	String selected = form.getmDatabaseSource().getDatabaseConnectionSeqNo();
	String query = form.getmDatabaseSource().getQuery();
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= res.containsKey(e.getKey()) ? MessageFormat.format(res.getString(e.getKey()), e.getValues()) : e.getKey() %></p>
<% } } } %>
<form method="post" action="<%= action %>">
	<input type="hidden" name="currentPage" value="source">
	<p><%= res.getString("recipients/simpleHosted/source.label.type") %>
<% for (RecipientsType type : RecipientsType.PRIORITY_LIST_FOR_JOB_RECIPIENTS) {
	// a type is offered where it is allowed and the wizard of its recipients is mapped
	String forward = type == RecipientsType.CSV ? "recipientsCSV" : type == RecipientsType.LUI_DB ? "recipientsDBList"
		: "recipients" + Character.toUpperCase(type.toString().charAt(0)) + type.toString().substring(1);
	if (form.getmRecipientsRestrictions() != null && !form.getmRecipientsRestrictions().isAllowedForMailJob(type) || navigate.findForward(forward) == null) continue; %>
		<label><input type="radio" name="mRecipientsType_Page" value="<%= type %>"<%= type == RecipientsType.LUI_DB ? " checked" : "" %>> <%= res.getString(type.mRecipientsResourceKeyForRecipients) %></label>
<% } %>
		<input type="submit" name="<%= RecipientsTypeSwitchPage.SWITCH_RECIPIENTS_TYPE %>" value="<%= res.getString("recipients/simpleHosted/source.button.switch") %>"></p>
</form>
<form method="post" action="<%= action %>">
	<input type="hidden" name="currentPage" value="source">
	<p><label><%= res.getString(p + "label.connection") %> <select name="<%= SourcePage.SELECT_DATABASE_CONNECTION %>">
		<option value=""><%= res.getString(p + "option.none") %></option>
<% for (Iterator<String> seqNos = cache.getEntrySeqNosOrdered(user); seqNos.hasNext(); ) { String seqNo = seqNos.next(); DatabaseConnectionSettings.Values values = cache.getConnectionValues(user, seqNo);
	if (!(values instanceof DatabaseConnectionValuesJDBC)) continue; %>		<option value="<%= Util.encodeHTMLString(seqNo) %>"<%= seqNo.equals(selected) ? " selected" : "" %>><%= Util.encodeHTMLString(values.getName()) %></option>
<% } %>	</select></label>
		<input type="submit" value="<%= res.getString(p + "button.connection") %>">
		<a href="<%= request.getContextPath() %>/JSP/databaseConnections/databaseConnections.jsp"><%= res.getString(p + "link.connections") %></a></p>
</form>
<form method="post" action="<%= action %>">
	<input type="hidden" name="currentPage" value="source">
	<input type="hidden" name="linkTarget" value="none">
	<p><label><%= res.getString(p + "label.query") %><br><textarea name="mDatabaseSource.query" rows="6" cols="80"><%= Util.encodeHTMLString(query == null ? "" : query) %></textarea></label></p>
	<p><input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
