<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.ChangeABSplitJobForm,com.mitevik.lui.model.it019.ABSplitJob,com.mitevik.lui.model.it019.JobIDPrefixType,com.mitevik.lui.model.it019.User" %><%
	// Properties and split settings of the session's A/B split job (forward "changeABSplitJob" of
	// SelectABSplitJobDetailAction, detail JOB_INFO): the session's ChangeABSplitJobForm, posted to
	// ChangeABSplitJobAction (OK stores it and returns to the summary)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	ABSplitJob job = (ABSplitJob) session.getAttribute(ABSplitJob.SESSION_KEY);
	ChangeABSplitJobForm f = (ChangeABSplitJobForm) session.getAttribute(ChangeABSplitJobForm.NAME);
	if (user == null || job == null || f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "abSplitJobs/changeJob.";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="<%= ChangeABSplitJobForm.NAME %>" method="post" action="<%= request.getContextPath() %>/abSplitJobs/changeJob.do">
	<p><label><%= res.getString(p + "label.title") %> <input type="text" name="mTitle" value="<%= Util.encodeHTMLString(f.getmTitle()) %>"></label></p>
<% if (f.ismAllNewJobs()) { %>
<% if (f.getmPrefixType() == JobIDPrefixType.LIST) { %>
	<p><label><%= res.getString(p + "label.prefix") %> <select name="mPrefix">
<% for (String s : f.getmAllowedPrefixes()) { %>		<option<%= s.equals(f.getmPrefix()) ? " selected" : "" %>><%= Util.encodeHTMLString(s) %></option>
<% } %>	</select></label></p>
<% } else if (f.getmPrefixType() == JobIDPrefixType.FREE) { %>
	<p><label><%= res.getString(p + "label.prefix") %> <input type="text" name="mPrefix" value="<%= Util.encodeHTMLString(f.getmPrefix()) %>"></label></p>
<% } %>
	<p><label><%= res.getString(p + "label.samplingEnabled") %> <select name="mSamplingEnabled">
<% for (String v : new String[] {"true", "false"}) { %>		<option value="<%= v %>"<%= v.equals(String.valueOf(f.ismSamplingEnabled())) ? " selected" : "" %>><%= res.getString(p + "option." + v) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(p + "label.minimumMainJobRecipientsPercentage") %> <input type="text" name="mMinimumMainJobRecipientsPercentage" value="<%= f.getmMinimumMainJobRecipientsPercentage() %>"></label></p>
	<p><label><%= res.getString(p + "label.maximumSamplingJobRecipientsCount") %> <input type="text" name="mMaximumSamplingJobRecipientsCount" value="<%= f.getmMaximumSamplingJobRecipientsCount() %>"></label></p>
	<p><label><%= res.getString(p + "label.individualVariantDelivery") %> <select name="mIndividualVariantDelivery">
<% for (String v : new String[] {"true", "false"}) { %>		<option value="<%= v %>"<%= v.equals(String.valueOf(f.ismIndividualVariantDelivery())) ? " selected" : "" %>><%= res.getString(p + "option." + v) %></option>
<% } %>	</select></label></p>
	<p><%= res.getString(p + "label.variantJobsDueDate") %> <input type="text" name="mVariantJobsDate_Page" value="<%= Util.encodeHTMLString(f.getmVariantJobsDate_Page()) %>">
		<input type="text" name="mVariantJobsTime_Page" value="<%= Util.encodeHTMLString(f.getmVariantJobsTime_Page()) %>"></p>
	<p><%= res.getString(p + "label.mainJobDueDate") %> <input type="text" name="mMainJobDate_Page" value="<%= Util.encodeHTMLString(f.getmMainJobDate_Page()) %>">
		<input type="text" name="mMainJobTime_Page" value="<%= Util.encodeHTMLString(f.getmMainJobTime_Page()) %>"></p>
	<input type="hidden" name="mTimeZone_Page" value="<%= Util.encodeHTMLString(f.getmTimeZone_Page()) %>">
<% } %>
	<p><label><%= res.getString(p + "label.keepTestDeliveryState") %> <select name="mKeepTestDeliveryState">
<% for (String v : new String[] {"true", "false"}) { %>		<option value="<%= v %>"<%= v.equals(String.valueOf(f.ismKeepTestDeliveryState())) ? " selected" : "" %>><%= res.getString(p + "option." + v) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(p + "label.autoArchive") %> <select name="mAutoArchiveType_Page">
<% for (ChangeABSplitJobForm.AutoArchiveType t : ChangeABSplitJobForm.AutoArchiveType.values()) { %>		<option value="<%= t %>"<%= t.toString().equals(f.getmAutoArchiveType_Page()) ? " selected" : "" %>><%= res.getString(p + "option.autoArchive." + t) %></option>
<% } %>	</select></label>
		<label><%= res.getString(p + "label.autoArchiveThreshold") %> <input type="text" name="mAutoArchiveThreshold_Page" value="<%= Util.encodeHTMLString(f.getmAutoArchiveThreshold_Page()) %>"></label></p>
	<p><input type="submit" name="<%= com.mitevik.lui.action.ChangeABSplitJobAction.OK_BUTTON %>" value="<%= res.getString(p + "button.ok") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
