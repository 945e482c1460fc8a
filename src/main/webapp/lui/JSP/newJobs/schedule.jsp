<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.ScheduleInfoForm,com.mitevik.lui.form.ScheduleInfoBaseForm,com.mitevik.lui.model.it019.AutoRepeatIntervalUnitType,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.v06.RepeatedDeliveryDuplicateHandling,com.mitevik.lui.model.v06.ScheduleType" %><%
	// the schedule of the session's job (forward "schedule" of SelectJobDetailAction): now, at a date and time,
	// or when triggered; with the advanced options a repeated delivery. Posted to /scheduleSending.do (ScheduleSendingAction):
	// OK saves it after the form's checks (ScheduleInfoBaseForm.validate), the other button shows or hides the advanced options;
	// a repeated delivery of this single job offers the two duplicate handlings of a job (SUPPRESS_FOR_VARIANTS is the A/B split's)
	// and the interval units from the smallest the ini allows (EXTENDED_DELIVERY_MIN_DELAY_UNIT, hours if not set)
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	ScheduleInfoForm form = (ScheduleInfoForm) session.getAttribute(ScheduleInfoForm.NAME);
	if (job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "newJobs/schedule.";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	String format = LUIMain.getDateWithTimeInputFormat(session, false);
	boolean advanced = form.ismAdvancedOptionsEnabled_Page();
	boolean repeated = form.getRepeatType() == ScheduleInfoBaseForm.RepeatTypePage.REPEATED;
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="../testSend/errors.jspf" %>
<form name="scheduleInfoForm" method="post" action="<%= request.getContextPath() %>/scheduleSending.do">
<% for (ScheduleType type : new ScheduleType[] {ScheduleType.IMMEDIATELY, ScheduleType.TIMED, ScheduleType.TRIGGERED}) { %>	<p><label><input type="radio" name="mScheduleType_Page" value="<%= type %>"<%= type == form.getmScheduleType() ? " checked" : "" %>> <%= res.getString(p + "option." + type) %></label></p>
<% } %>	<p><label><%= res.getString(p + "label.date") %> <input type="text" name="mDate_Page" value="<%= Util.encodeHTMLString(form.getmDate_Page()) %>"></label>
		<label><%= res.getString(p + "label.time") %> <input type="text" name="mTime_Page" value="<%= Util.encodeHTMLString(form.getmTime_Page()) %>"></label>
		<label><%= res.getString(p + "label.timeZone") %> <select name="mTimeZone_Page">
<% for (com.mitevik.lui.form.HTMLSelectOption zone : com.mitevik.lui.servlet.TimeZoneUtil.getTimeZoneSelectionOptions(session, false)) { %>			<option value="<%= Util.encodeHTMLString(zone.getKey()) %>"<%= zone.getKey().equals(form.getmTimeZone_Page()) ? " selected" : "" %>><%= Util.encodeHTMLString(zone.getDisplayText()) %></option>
<% } %>		</select></label>
		(<%= Util.encodeHTMLString(format) %>)</p>
<% if (advanced) { %>	<h2><%= res.getString(p + "label.advanced") %></h2>
<% if (form.isRepeatedDeliveryPossible()) { %>	<p><label><input type="radio" name="mRepeatType_Page" value="NORMAL"<%= repeated ? "" : " checked" %>> <%= res.getString(p + "option.NORMAL") %></label>
		<label><input type="radio" name="mRepeatType_Page" value="REPEATED"<%= repeated ? " checked" : "" %>> <%= res.getString(p + "option.REPEATED") %></label></p>
	<p><label><%= res.getString(p + "label.interval") %> <input type="text" name="mAutoRepeatIntervalSize" size="4" value="<%= form.getmAutoRepeatIntervalSize() %>"></label>
		<select name="mAutoRepeatIntervalUnit_Page">
<% for (AutoRepeatIntervalUnitType unit : AutoRepeatIntervalUnitType.values(ScheduleInfoBaseForm.getMinIntervalUnit())) { %>			<option value="<%= unit %>"<%= unit.toString().equals(form.getmAutoRepeatIntervalUnit_Page()) ? " selected" : "" %>><%= res.getString(unit.mBundleKey) %></option>
<% } %>		</select></p>
	<p><label><input type="radio" name="mRepeatForever_Page" value="true"<%= form.ismRepeatForever_Page() ? " checked" : "" %>> <%= res.getString(p + "option.forever") %></label>
		<label><input type="radio" name="mRepeatForever_Page" value="false"<%= form.ismRepeatForever_Page() ? "" : " checked" %>> <%= res.getString(p + "option.until") %></label>
		<input type="text" name="mRepeatUntilDate_Page" value="<%= Util.encodeHTMLString(String.valueOf(form.getmRepeatUntilDate_Page() == null ? "" : form.getmRepeatUntilDate_Page())) %>">
		<input type="text" name="mRepeatUntilTime_Page" value="<%= Util.encodeHTMLString(String.valueOf(form.getmRepeatUntilTime_Page() == null ? "" : form.getmRepeatUntilTime_Page())) %>"></p>
<% if (form.isDuplicateEliminationForExtendedDeliverySupported()) { %>	<p><%= res.getString(p + "label.duplicates") %>
<% for (RepeatedDeliveryDuplicateHandling handling : new RepeatedDeliveryDuplicateHandling[] {RepeatedDeliveryDuplicateHandling.ALLOW_ALL, RepeatedDeliveryDuplicateHandling.SUPPRESS_FOR_JOB}) { %>		<label><input type="radio" name="mRepeatedDeliveryDuplicateHandling_String" value="<%= handling %>"<%= handling.toString().equals(form.getmRepeatedDeliveryDuplicateHandling_String()) ? " checked" : "" %>> <%= res.getString(p + "option." + handling) %></label>
<% } %>	</p>
<% } } else { %>	<p><%= res.getString(p + "msg.noRepeat") %></p>
<% } } %>	<p><input type="submit" name="OK" value="<%= res.getString(p + "button.ok") %>">
		<input type="submit" name="advanced" value="<%= res.getString(advanced ? p + "button.hideAdvanced" : p + "button.showAdvanced") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
