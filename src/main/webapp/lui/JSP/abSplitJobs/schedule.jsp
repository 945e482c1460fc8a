<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.ABSplitJobScheduleInfoForm,com.mitevik.lui.model.it019.ABSplitJob,com.mitevik.lui.model.v06.ScheduleType" %><%
	// the schedule of the session's A/B split job (forward "schedule" of SelectABSplitJobDetailAction, details
	// SCHEDULE_ALL_VARIANT_JOBS, SCHEDULE_SINGLE_VARIANT_JOB, SCHEDULE_MAIN): its variants', one variant's or its main job's
	// schedule in the session's ABSplitJobScheduleInfoForm, posted to /abSplitJobs/scheduleSending.do
	// (ABSplitJobScheduleSendingAction): OK stores it and returns to the summary
	ABSplitJob job = (ABSplitJob) session.getAttribute(ABSplitJob.SESSION_KEY);
	ABSplitJobScheduleInfoForm form = (ABSplitJobScheduleInfoForm) session.getAttribute(ABSplitJobScheduleInfoForm.NAME);
	if (job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "newJobs/schedule.";
	String part = form.isMainJobBeingHandled() ? res.getString("abSplitJobs/schedule.msg.mainJob")
		: form.isVariantJobBeingHandled() ? MessageFormat.format(res.getString("abSplitJobs/schedule.msg.variant"), Util.encodeHTMLString(form.getmVariantJobID()))
		: res.getString("abSplitJobs/schedule.msg.variants");
	String title = MessageFormat.format(res.getString("abSplitJobs/schedule.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()), part);
	String format = LUIMain.getDateWithTimeInputFormat(session, false);
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="../testSend/errors.jspf" %>
<form name="<%= ABSplitJobScheduleInfoForm.NAME %>" method="post" action="<%= request.getContextPath() %>/abSplitJobs/scheduleSending.do">
<% for (ScheduleType type : new ScheduleType[] {ScheduleType.IMMEDIATELY, ScheduleType.TIMED, ScheduleType.TRIGGERED}) { %>	<p><label><input type="radio" name="mScheduleType_Page" value="<%= type %>"<%= type == form.getmScheduleType() ? " checked" : "" %>> <%= res.getString(p + "option." + type) %></label></p>
<% } %>	<p><label><%= res.getString(p + "label.date") %> <input type="text" name="mDate_Page" value="<%= Util.encodeHTMLString(form.getmDate_Page()) %>"></label>
		<label><%= res.getString(p + "label.time") %> <input type="text" name="mTime_Page" value="<%= Util.encodeHTMLString(form.getmTime_Page()) %>"></label>
		<label><%= res.getString(p + "label.timeZone") %> <select name="mTimeZone_Page">
<% for (com.mitevik.lui.form.HTMLSelectOption zone : com.mitevik.lui.servlet.TimeZoneUtil.getTimeZoneSelectionOptions(session, false)) { %>			<option value="<%= Util.encodeHTMLString(zone.getKey()) %>"<%= zone.getKey().equals(form.getmTimeZone_Page()) ? " selected" : "" %>><%= Util.encodeHTMLString(zone.getDisplayText()) %></option>
<% } %>		</select></label>
		(<%= Util.encodeHTMLString(format) %>)</p>
	<p><input type="submit" name="<%= com.mitevik.lui.action.ABSplitJobScheduleSendingAction.OK_BUTTON %>" value="<%= res.getString(p + "button.ok") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
