<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.ApplicationPageHistory,com.mitevik.lui.model.it019.TrackingMode,com.mitevik.lui.model.it019.TrackingType,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.v06.ScheduleType,com.mitevik.lui.preferences.form.JobPreferencesForm,com.mitevik.lui.recipients.model.it019.RecipientsType" %><%
	// Job preferences (forward "jobPreferences" of the preferences menu): the form is read from the user's registry
	// at each display (kept with the input after an input error), kept in the session and posted to
	// ChangeJobPreferencesAction
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	JobPreferencesForm f = (JobPreferencesForm) session.getAttribute(JobPreferencesForm.NAME);
	if (errors == null || f == null) {
		f = new JobPreferencesForm();
		f.readFromRegistry(session);
		session.setAttribute(JobPreferencesForm.NAME, f);
		ApplicationPageHistory.setPageWithoutReturnURL(pageContext);
		ApplicationPageHistory.maintain(pageContext);
	}
	String p = "userSettings/preferences/job.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="<%= JobPreferencesForm.NAME %>" method="post" action="<%= request.getContextPath() %>/changeJobPreferences.do">
	<p><label><%= res.getString(p + "label.jobIDPrefix") %> <input type="text" name="mDefaultJobIDPrefix" value="<%= Util.encodeHTMLString(f.getmDefaultJobIDPrefix()) %>"></label>
		<label><%= res.getString(p + "label.autoDefault") %> <select name="mJobIDPrefixAutoDefault">
<% for (String v : new String[] {"true", "false"}) { %>			<option value="<%= v %>"<%= v.equals(String.valueOf(f.ismJobIDPrefixAutoDefault())) ? " selected" : "" %>><%= res.getString(p + "option." + v) %></option>
<% } %>		</select></label></p>
	<p><label><%= res.getString(p + "label.recipientsType") %> <select name="mDefaultRecipientsType">
<% for (RecipientsType t : RecipientsType.PRIORITY_LIST_FOR_JOB_RECIPIENTS) { %>		<option value="<%= t %>"<%= t.toString().equals(f.getmDefaultRecipientsType()) ? " selected" : "" %>><%= res.getString(t.mRecipientsResourceKeyForRecipients) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(p + "label.targetGroupType") %> <select name="mDefaultTargetGroupType">
<% for (RecipientsType t : RecipientsType.PRIORITY_LIST_FOR_TARGET_GROUPS) { %>		<option value="<%= t %>"<%= t.toString().equals(f.getmDefaultTargetGroupType()) ? " selected" : "" %>><%= res.getString(t.mRecipientsResourceKeyForTargetGroup) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(p + "label.textAlternativeRecommended") %> <select name="mTextAlternativeRecommended">
<% for (String v : new String[] {"true", "false"}) { %>		<option value="<%= v %>"<%= v.equals(String.valueOf(f.ismTextAlternativeRecommended())) ? " selected" : "" %>><%= res.getString(p + "option." + v) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(p + "label.allImagesInline") %> <select name="mAllImagesInline">
<% for (String v : new String[] {"true", "false"}) { %>		<option value="<%= v %>"<%= v.equals(String.valueOf(f.ismAllImagesInline())) ? " selected" : "" %>><%= res.getString(p + "option." + v) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(p + "label.charset") %> <input type="text" name="mDefaultCharset" value="<%= Util.encodeHTMLString(f.getmDefaultCharset()) %>"></label></p>
	<p><label><%= res.getString(p + "label.dropInOpeningTag") %> <input type="text" name="mDefaultDropInOpeningTag" value="<%= Util.encodeHTMLString(f.getmDefaultDropInOpeningTag()) %>"></label>
		<label><%= res.getString(p + "label.dropInClosingTag") %> <input type="text" name="mDefaultDropInClosingTag" value="<%= Util.encodeHTMLString(f.getmDefaultDropInClosingTag()) %>"></label></p>
	<p><label><%= res.getString(p + "label.trackingMode") %> <select name="defaultTrackingMode_Page">
<% for (TrackingMode m : new TrackingMode[] {TrackingMode.ON_AUTOMATIC_LINKS, TrackingMode.OFF}) { %>		<option value="<%= m %>"<%= m.toString().equals(f.getDefaultTrackingMode_Page()) ? " selected" : "" %>><%= res.getString(p + "option.trackingMode." + m) %></option>
<% } %>	</select></label>
		<label><%= res.getString(p + "label.trackingType") %> <select name="defaultTrackingType_Page">
<% for (TrackingType t : TrackingType.values()) { %>			<option<%= t.toString().equals(f.getDefaultTrackingType_Page()) ? " selected" : "" %>><%= t %></option>
<% } %>		</select></label></p>
	<p><label><%= res.getString(p + "label.testline") %> <input type="text" name="mDefaultTestline" value="<%= Util.encodeHTMLString(f.getmDefaultTestline()) %>"></label></p>
	<p><label><%= res.getString(p + "label.keepTestDeliveryState") %> <select name="mKeepTestDeliveryState">
<% for (String v : new String[] {"true", "false"}) { %>		<option value="<%= v %>"<%= v.equals(String.valueOf(f.ismKeepTestDeliveryState())) ? " selected" : "" %>><%= res.getString(p + "option." + v) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(p + "label.scheduleType") %> <select name="mDefaultScheduleType_Page">
<% for (ScheduleType t : new ScheduleType[] {ScheduleType.IMMEDIATELY, ScheduleType.TRIGGERED, ScheduleType.TIMED}) { %>		<option value="<%= t %>"<%= t.toString().equals(f.getmDefaultScheduleType_Page()) ? " selected" : "" %>><%= res.getString(p + "option.scheduleType." + t) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(p + "label.timeZone") %> <input type="text" name="mDefaultTimeZone" value="<%= Util.encodeHTMLString(f.getmDefaultTimeZone()) %>"></label></p>
	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
