<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.RadioChoiceOption,com.mitevik.lui.model.ApplicationPageHistory,com.mitevik.lui.model.it019.User,com.mitevik.lui.preferences.form.ReportPreferencesForm" %><%
	// Report preferences (forward "reportPreferences" of the preferences menu): the form is read from the user's
	// registry at each display, kept in the session and posted to ChangeReportPreferencesAction
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	ReportPreferencesForm f = new ReportPreferencesForm();
	f.readFromRegistry(session);
	session.setAttribute(ReportPreferencesForm.NAME, f);
	ApplicationPageHistory.setPageWithoutReturnURL(pageContext);
	ApplicationPageHistory.maintain(pageContext);
	String p = "userSettings/preferences/report.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="<%= ReportPreferencesForm.NAME %>" method="post" action="<%= request.getContextPath() %>/changeReportPreferences.do">
	<p><%= res.getString(p + "label.mainMetric") %></p>
<% for (RadioChoiceOption o : f.getAvailableTrackingReportsMainMetricOptions()) { %>	<p><label><input type="radio" name="mTrackingReportsMainMetric_String" value="<%= o.getKey() %>"<%= o.getKey().equals(f.getmTrackingReportsMainMetric_String()) ? " checked" : "" %>> <%= o.getDisplayText() %></label> <%= o.getExplanationMessage() %></p>
<% } %>
	<p><label><%= res.getString(p + "label.automaticPeriod") %> <select name="mDefaultAutomaticPeriod">
<% for (String v : new String[] {"true", "false"}) { %>		<option value="<%= v %>"<%= v.equals(String.valueOf(f.ismDefaultAutomaticPeriod())) ? " selected" : "" %>><%= res.getString(p + "option." + v) %></option>
<% } %>	</select></label>
		<label><%= res.getString(p + "label.autoDefault") %> <select name="mAutomaticPeriodAutoDefault">
<% for (String v : new String[] {"true", "false"}) { %>			<option value="<%= v %>"<%= v.equals(String.valueOf(f.ismAutomaticPeriodAutoDefault())) ? " selected" : "" %>><%= res.getString(p + "option." + v) %></option>
<% } %>		</select></label></p>
	<p><label><%= res.getString(p + "label.timeZone") %> <input type="text" name="mDefaultTimeZone" value="<%= Util.encodeHTMLString(f.getmDefaultTimeZone()) %>"></label>
		<label><%= res.getString(p + "label.autoDefault") %> <select name="mTimeZoneAutoDefault">
<% for (String v : new String[] {"true", "false"}) { %>			<option value="<%= v %>"<%= v.equals(String.valueOf(f.ismTimeZoneAutoDefault())) ? " selected" : "" %>><%= res.getString(p + "option." + v) %></option>
<% } %>		</select></label></p>
	<p><label><%= res.getString(p + "label.downloadEncoding") %> <input type="text" name="mDefaultDownloadEncoding" value="<%= Util.encodeHTMLString(f.getmDefaultDownloadEncoding()) %>"></label>
		<label><%= res.getString(p + "label.autoDefault") %> <select name="mDownloadEncodingAutoDefault">
<% for (String v : new String[] {"true", "false"}) { %>			<option value="<%= v %>"<%= v.equals(String.valueOf(f.ismDownloadEncodingAutoDefault())) ? " selected" : "" %>><%= res.getString(p + "option." + v) %></option>
<% } %>		</select></label></p>
	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
