<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.AutoRepeatSettingsViewData,com.mitevik.lui.form.HTMLSelectOption,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.v06.RepeatedDeliveryDuplicateHandling" %><%
	// the repeated delivery of the session's job while it repeats (result "input" of autoRepeat_loadSettings, the
	// job menu's auto repeat item): the next delivery, the interval and the end, posted to autoRepeat_save
	// (AutoRepeatSettingsAction), which stores them in the job's schedule; the duplicates of all variants only for an A/B split's variant
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	AutoRepeatSettingsViewData data = (AutoRepeatSettingsViewData) session.getAttribute(AutoRepeatSettingsViewData.SESSION_KEY);
	if (job == null || data == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "newJobs/autoRepeat.";
	String s = "newJobs/schedule.";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	Collection<String> errors = new ArrayList<>();
	com.opensymphony.xwork2.util.ValueStack stack = (com.opensymphony.xwork2.util.ValueStack) request.getAttribute("struts.valueStack");
	if (stack != null) {
		for (Object o : stack.getRoot()) {
			if (o instanceof com.opensymphony.xwork2.ActionSupport) {
				errors.addAll(((com.opensymphony.xwork2.ActionSupport) o).getActionErrors());
			}
		}
	}
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% for (String error : errors) { %><p class="error"><%= error %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/autoRepeat_save.action">
<% if (data.isTriggeredDeliveryVisible()) { %>	<p><label><input type="radio" name="triggeredDelivery" value="false"<%= data.isTriggeredDelivery() ? "" : " checked" %>> <%= res.getString(s + "option.TIMED") %></label>
		<label><input type="radio" name="triggeredDelivery" value="true"<%= data.isTriggeredDelivery() ? " checked" : "" %>> <%= res.getString(s + "option.TRIGGERED") %></label></p>
<% } %>	<p><label><%= res.getString(p + "label.next") %> <input type="text" name="nextDeliveryDate" value="<%= Util.encodeHTMLString(String.valueOf(data.getNextDeliveryDate())) %>"></label>
		<input type="text" name="nextDeliveryTime" value="<%= Util.encodeHTMLString(String.valueOf(data.getNextDeliveryTime())) %>">
		(<%= Util.encodeHTMLString(data.getDateInputFormat() + " " + data.getTimeInputFormat()) %>)</p>
	<p><label><%= res.getString(s + "label.timeZone") %> <select name="timeZone">
<% for (HTMLSelectOption o : data.getAvailableTimeZones()) { %>		<option value="<%= Util.encodeHTMLString(o.getKey()) %>"<%= o.getKey().equals(data.getTimeZone()) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(s + "label.interval") %> <input type="text" name="repeatIntervalSize" size="4" value="<%= data.getRepeatIntervalSize() %>"></label>
		<select name="repeatIntervalUnit">
<% for (HTMLSelectOption o : data.getAvailableRepeatIntervalUnits()) { %>			<option value="<%= Util.encodeHTMLString(o.getKey()) %>"<%= o.getKey().equals(data.getRepeatIntervalUnit()) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option>
<% } %>		</select></p>
	<p><label><input type="radio" name="repeatForever" value="true"<%= data.isRepeatForever() ? " checked" : "" %>> <%= res.getString(s + "option.forever") %></label>
		<label><input type="radio" name="repeatForever" value="false"<%= data.isRepeatForever() ? "" : " checked" %>> <%= res.getString(s + "option.until") %></label>
		<input type="text" name="repeatUntilDate" value="<%= Util.encodeHTMLString(data.getRepeatUntilDate() == null ? "" : data.getRepeatUntilDate()) %>">
		<input type="text" name="repeatUntilTime" value="<%= Util.encodeHTMLString(data.getRepeatUntilTime() == null ? "" : data.getRepeatUntilTime()) %>"></p>
<% if (data.isDuplicateEliminationSupported()) { %>	<p><%= res.getString(s + "label.duplicates") %>
<% for (RepeatedDeliveryDuplicateHandling handling : RepeatedDeliveryDuplicateHandling.values()) { if (handling == RepeatedDeliveryDuplicateHandling.SUPPRESS_FOR_VARIANTS && !job.isABSplitVariantJob()) continue; %>		<label><input type="radio" name="repeatedDeliveryDuplicateHandling" value="<%= handling %>"<%= handling.toString().equals(data.getRepeatedDeliveryDuplicateHandling()) ? " checked" : "" %>> <%= res.getString(s + "option." + handling) %></label>
<% } %>	</p>
<% } %>	<p><input type="submit" value="<%= res.getString(s + "button.ok") %>">
		<a href="<%= request.getContextPath() %>/JSP/explorer/explorer.jsp"><%= res.getString(s + "button.cancel") %></a></p>
</form>
</body>
</html>
