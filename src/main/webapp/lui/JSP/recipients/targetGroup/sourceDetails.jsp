<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.recipients.form.TargetGroupRecipientsForm,com.mitevik.lui.targetGroups.model.it019.TargetGroup,com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// Source details page of the recipients wizard for a target group (page "sourceDetails"): the target group chosen
	// and the count of its parameters; next goes on to the advanced settings or the summary
	User user = (User) session.getAttribute(User.SESSION_KEY);
	// also the recipients of the session's A/B split job
	com.mitevik.lui.model.it019.AbstractJob job = session.getAttribute(MailJob.SESSION_KEY) != null ? (MailJob) session.getAttribute(MailJob.SESSION_KEY) : (com.mitevik.lui.model.it019.AbstractJob) session.getAttribute(com.mitevik.lui.model.it019.ABSplitJob.SESSION_KEY);
	TargetGroupRecipientsForm form = (TargetGroupRecipientsForm) session.getAttribute(TargetGroupRecipientsForm.NAME);
	if (user == null || job == null || form == null || form.getmTargetGroupDetails().getmTargetGroup() == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "recipients/targetGroup/sourceDetails.";
	String title = MessageFormat.format(res.getString("recipients/targetGroup.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	TargetGroup group = form.getmTargetGroupDetails().getmTargetGroup();
	String name = Util.encodeHTMLString(group.getmGeneralInfo().getmName());
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= res.containsKey(e.getKey()) ? MessageFormat.format(res.getString(e.getKey()), e.getValues()) : "" %></p>
<% } } } %>
<form method="post" action="<%= request.getContextPath() %>/recipients/targetGroup/navigate.do">
	<input type="hidden" name="currentPage" value="sourceDetails">
	<input type="hidden" name="linkTarget" value="none">
	<p><%= MessageFormat.format(res.getString(p + "msg.parameters"), name,
		group instanceof TargetGroupWithParameters && ((TargetGroupWithParameters) group).getmParameterSettings() != null
			? ((TargetGroupWithParameters) group).getmParameterSettings().getParameterCount() : 0) %></p>
<% if (group instanceof TargetGroupWithParameters && ((TargetGroupWithParameters) group).getmParameterSettings() != null) {
	// the values of the target group's parameters that take typed input (as the page's populate names them)
	int index = 0;
	for (Iterator<?> it = ((TargetGroupWithParameters) group).getmParameterSettings().getUIElements(); it != null && it.hasNext(); index++) {
		Object ui = it.next();
		if (ui instanceof com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSingleEditField) {
			com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSingleEditField field = (com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSingleEditField) ui; %>
	<p><label><%= Util.encodeHTMLString(Objects.toString(field.getmLabel(), field.getmName())) %> <input type="text" name="mTargetGroupDetails.mTargetGroup.mParameterSettings.mUIElement[<%= index %>].mValue" value="<%= Util.encodeHTMLString(Objects.toString(field.getmValue(), "")) %>"></label></p>
<% } } } %>
	<p><input type="submit" name="back" value="<%= res.getString("recipients/targetGroup.button.back") %>">
		<input type="submit" name="next" value="<%= res.getString("recipients/targetGroup.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/targetGroup.button.cancel") %>"></p>
</form>
</body>
</html>
