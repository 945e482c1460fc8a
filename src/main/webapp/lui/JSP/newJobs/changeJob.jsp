<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.ChangeJobForm,com.mitevik.lui.model.it019.JobIDPrefixType,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.StateType,com.mitevik.lui.model.it019.User" %><%
	// the info of the session's job (forward "changeJob" of SelectJobDetailAction, detail editJobInfo, the job
	// edit menu's "Job info"): the session's ChangeJobForm, posted to ChangeJobAction (/changeJob.do; OK stores it and returns
	// to the page the job was opened from). Prefix and due date only while the job is new.
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	ChangeJobForm f = (ChangeJobForm) session.getAttribute(ChangeJobForm.NAME);
	if (user == null || job == null || f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "newJobs/changeJob.";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	boolean isNew = f.getmJobState() == StateType.NEW;
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="<%= ChangeJobForm.NAME %>" method="post" action="<%= request.getContextPath() %>/changeJob.do">
	<p><label><%= res.getString(p + "label.title") %> <input type="text" name="mTitle" value="<%= Util.encodeHTMLString(Objects.toString(f.getmTitle(), "")) %>"></label></p>
<% if (isNew) { %>
<% if (f.getmPrefixType() == JobIDPrefixType.LIST) { %>
	<p><label><%= res.getString(p + "label.prefix") %> <select name="mPrefix">
<% for (String s : f.getmAllowedPrefixes()) { %>		<option<%= s.equals(f.getmPrefix()) ? " selected" : "" %>><%= Util.encodeHTMLString(s) %></option>
<% } %>	</select></label></p>
<% } else if (f.getmPrefixType() == JobIDPrefixType.FREE) { %>
	<p><label><%= res.getString(p + "label.prefix") %> <input type="text" name="mPrefix" value="<%= Util.encodeHTMLString(Objects.toString(f.getmPrefix(), "")) %>"></label></p>
<% } %>
	<p><%= res.getString(p + "label.dueDate") %> <input type="text" name="mDate_Page" value="<%= Util.encodeHTMLString(Objects.toString(f.getmDate_Page(), "")) %>">
		<input type="text" name="mTime_Page" value="<%= Util.encodeHTMLString(Objects.toString(f.getmTime_Page(), "")) %>"></p>
	<input type="hidden" name="mTimeZone_Page" value="<%= Util.encodeHTMLString(Objects.toString(f.getmTimeZone_Page(), "")) %>">
	<p><label><%= res.getString(p + "label.keepTestDeliveryState") %> <select name="mKeepTestDeliveryState">
<% for (String v : new String[] {"true", "false"}) { %>		<option value="<%= v %>"<%= v.equals(String.valueOf(f.ismKeepTestDeliveryState())) ? " selected" : "" %>><%= res.getString("abSplitJobs/changeJob.option." + v) %></option>
<% } %>	</select></label></p>
<% } %>
	<p><label><%= res.getString(p + "label.autoArchive") %> <select name="mAutoArchiveType_Page">
<% for (ChangeJobForm.AutoArchiveType t : ChangeJobForm.AutoArchiveType.values()) { %>		<option value="<%= t %>"<%= t.toString().equals(f.getmAutoArchiveType_Page()) ? " selected" : "" %>><%= res.getString("abSplitJobs/changeJob.option.autoArchive." + t) %></option>
<% } %>	</select></label>
		<label><%= res.getString("abSplitJobs/changeJob.label.autoArchiveThreshold") %> <input type="text" name="mAutoArchiveThreshold_Page" value="<%= Util.encodeHTMLString(Objects.toString(f.getmAutoArchiveThreshold_Page(), "")) %>"></label></p>
	<p><label><%= res.getString(p + "label.expectedOpenRate") %> <input type="text" name="expectedOpenRate_Page" value="<%= Util.encodeHTMLString(Objects.toString(f.getExpectedOpenRate_Page(), "")) %>"></label>
		<label><%= res.getString(p + "label.expectedClickRate") %> <input type="text" name="expectedClickRate_Page" value="<%= Util.encodeHTMLString(Objects.toString(f.getExpectedClickRate_Page(), "")) %>"></label>
		<label><%= res.getString(p + "label.expectedBounceRate") %> <input type="text" name="expectedBounceRate_Page" value="<%= Util.encodeHTMLString(Objects.toString(f.getExpectedBounceRate_Page(), "")) %>"></label></p>
	<%-- the notification recipients as the editors hold them (JSON), parsed again by the form's validation --%>
	<input type="hidden" name="deliveryNotifyRecipientsEditor.selected" value="<%= Util.encodeHTMLString(Objects.toString(f.getDeliveryNotifyRecipientsEditor().getSelected(), "")) %>">
	<input type="hidden" name="statisticsNotifyRecipientsEditor.selected" value="<%= Util.encodeHTMLString(Objects.toString(f.getStatisticsNotifyRecipientsEditor().getSelected(), "")) %>">
	<p><input type="submit" name="<%= com.mitevik.lui.action.ChangeJobAction.OK_BUTTON %>" value="<%= res.getString("abSplitJobs/changeJob.button.ok") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("abSplitJobs/changeJob.button.cancel") %>"></p>
</form>
</body>
</html>
