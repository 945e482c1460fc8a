<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.JobResponseConditionsSourceJobEventsViewData,com.mitevik.lui.recipients.form.JobResponseRecipientsForm,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User,com.mitevik.lui.recipients.action.RecipientsTypeSwitchPage,com.mitevik.lui.recipients.action.jobResponse.SourcePage,com.mitevik.lui.recipients.model.it019.RecipientsType" %><%
	// source page of the recipients wizard for the responders to an earlier job (forward "recipientsJobResponse",
	// page "source"): the recipients type (switchRecipientsType goes to the wizard of another type where one is mapped), the ID
	// of the earlier job; next loads the job's details (reloadSourcePage, the AJAX call the page makes) and goes on
	User user = (User) session.getAttribute(User.SESSION_KEY);
	// also the recipients of the session's A/B split job
	com.mitevik.lui.model.it019.AbstractJob job = session.getAttribute(MailJob.SESSION_KEY) != null ? (MailJob) session.getAttribute(MailJob.SESSION_KEY) : (com.mitevik.lui.model.it019.AbstractJob) session.getAttribute(com.mitevik.lui.model.it019.ABSplitJob.SESSION_KEY);
	JobResponseRecipientsForm form = (JobResponseRecipientsForm) session.getAttribute(JobResponseRecipientsForm.NAME);
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String action = request.getContextPath() + "/recipients/jobResponse/navigate.do";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	JobResponseConditionsSourceJobEventsViewData conditions = form.getSourceJobEventConditions();
	String p = "recipients/jobResponse/source.";
	ActionMapping navigate = ((ActionMappings) application.getAttribute(Action.MAPPINGS_KEY)).findMapping("/recipients/jobResponse/navigate");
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
		<label><input type="radio" name="mRecipientsType_Page" value="<%= type %>"<%= type == RecipientsType.JOB_RESPONSE ? " checked" : "" %>> <%= res.getString(type.mRecipientsResourceKeyForRecipients) %></label>
<% } %>
		<input type="submit" name="<%= RecipientsTypeSwitchPage.SWITCH_RECIPIENTS_TYPE %>" value="<%= res.getString("recipients/simpleHosted/source.button.switch") %>"></p>
</form>
<form id="source" method="post" action="<%= action %>" onsubmit="return loadJob(event)">
	<input type="hidden" name="currentPage" value="source">
	<input type="hidden" name="linkTarget" value="none">
	<p><label><%= res.getString(p + "label.jobID") %> <input type="text" name="sourceJobEventConditions.jobID" value="<%= Util.encodeHTMLString(conditions.isJobIDSupplied() ? conditions.getJobID() : "") %>"></label>
		<%= conditions.isJobIDSupplied() && conditions.getSourceJobTitleForDisplay() != null ? Util.encodeHTMLString(conditions.getSourceJobTitleForDisplay()) : "" %></p>
	<p><input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
<script>
// next: the job's details are loaded first (<%= SourcePage.RELOAD_SOURCE_PAGE %>), then the page goes on
function loadJob(event) {
	if (!event.submitter || event.submitter.name != "next") return true;
	var f = document.getElementById("source"), data = new URLSearchParams(new FormData(f));
	data.append("<%= SourcePage.RELOAD_SOURCE_PAGE %>", "");
	fetch(f.action, {method: "POST", body: data}).then(function () {
		var next = document.createElement("input");
		next.type = "hidden"; next.name = "next"; f.appendChild(next); f.submit();
	});
	return false;
}
</script>
</body>
</html>
