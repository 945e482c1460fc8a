<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.recipients.form.CSVListRecipientsForm,com.mitevik.lui.recipients.form.HeaderFieldBean,com.mitevik.lui.recipients.form.HeaderFieldType,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// recipients details page of the recipients wizard for a CSV file (page "recipientDetails"): what each
	// column of the file is (the e-mail address, the name, a merge field or ignored) and its merge field name; next
	// reads the recipients of the whole file (progress) and goes on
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
	String p = "recipients/CSV/recipientsDetails.";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	HeaderFieldBean[] fields = form.getHeaderFields();
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= res.containsKey(e.getKey()) ? MessageFormat.format(res.getString(e.getKey()), e.getValues()) : e.getKey() %></p>
<% } } } %>
<form method="post" action="<%= request.getContextPath() %>/recipients/CSV/navigate.do">
	<input type="hidden" name="currentPage" value="recipientDetails">
	<input type="hidden" name="linkTarget" value="none">
	<table>
	<tr><th><%= res.getString(p + "label.column") %></th><th><%= res.getString(p + "label.type") %></th><th><%= res.getString(p + "label.mergeField") %></th></tr>
<% for (int i = 0; fields != null && i < fields.length; i++) { %>
	<tr><td><%= Util.encodeHTMLString(fields[i].getOriginalFieldName()) %></td>
		<td><select name="headerFields[<%= i %>].fieldType_String">
<% for (HeaderFieldType type : HeaderFieldType.values()) { %>			<option value="<%= type %>"<%= type == fields[i].getFieldType() ? " selected" : "" %>><%= res.getString(p + "type." + type) %></option>
<% } %>		</select></td>
		<td><input type="text" name="headerFields[<%= i %>].mergeFieldName" value="<%= Util.encodeHTMLString(fields[i].getMergeFieldName()) %>"></td></tr>
<% } %>
	</table>
	<p><input type="submit" name="back" value="<%= res.getString("recipients/simpleHosted.button.back") %>">
		<input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
