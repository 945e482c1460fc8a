<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.it019.UserColumns,com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource,com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// recipient details page of the recipients wizard for a hosted list or dataset (forward
	// "recipientDetails"), reached for recipients chosen at delivery: the merge fields that each on-demand delivery request
	// gives beside the profile fields (mOnDemandMergeFields_String, one name a line); next checks them
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	SimpleHostedRecipientsForm form = (SimpleHostedRecipientsForm) session.getAttribute("simpleHostedRecipientsForm");
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	UserColumns columns = ((SimpleHostedRecipientsSource) form.getHostedObjectRecipientsSource()).getUserColumnsInfo().mUserColumns;
	StringBuilder fields = new StringBuilder();
	for (int i = 0; i < columns.sizeOfSingle(); i++) {
		fields.append(i == 0 ? "" : ", ").append(columns.getFromSingle(i).getmName());
	}
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form method="post" action="<%= request.getContextPath() %>/recipients/simpleHosted/navigate.do">
	<input type="hidden" name="currentPage" value="recipientDetails">
	<input type="hidden" name="linkTarget" value="none">
	<p><label><%= MessageFormat.format(res.getString("recipients/simpleHosted/recipientDetails.label.onDemandMergeFields"), Util.encodeHTMLString(fields.toString())) %><br>
		<textarea name="mOnDemandMergeFields_String" rows="5" cols="40"><%= Util.encodeHTMLString(form.getmOnDemandMergeFields_String()) %></textarea></label></p>
	<p><input type="submit" name="back" value="<%= res.getString("recipients/simpleHosted.button.back") %>">
		<input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
