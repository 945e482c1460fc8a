<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.TrackingMode,com.mitevik.lui.model.it019.TrackingType,com.mitevik.lui.model.it019.User,com.mitevik.lui.tracking.form.TrackingInfoForm" %><%
	// Tracking step of the session's job (TrackingWizardAction, /tracking/navigate.do; SelectJobDetailAction's "trackingMode"):
	// one page per wizard page, named by the forward's parameter "page": trackingMode (tracking on or off), type (the
	// tracking types the restrictions allow, open-up tracking), typeDetails (the columns of anonymous tracking), summary
	// (next finishes: the tracking is stored in the job and the workflow shown)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	TrackingInfoForm form = (TrackingInfoForm) session.getAttribute("trackingInfoForm");
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String wizPage = request.getParameter("page");
	String p = "tracking/wizard.";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<h2><%= res.getString(p + "page." + wizPage) %></h2>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form method="post" action="<%= request.getContextPath() %>/tracking/navigate.do">
	<input type="hidden" name="currentPage" value="<%= Util.encodeHTMLString(wizPage) %>">
	<input type="hidden" name="linkTarget" value="none">
<% if ("trackingMode".equals(wizPage)) {
	for (TrackingMode mode : new TrackingMode[] {TrackingMode.ON_AUTOMATIC_LINKS, TrackingMode.OFF}) { %>
	<p><label><input type="radio" name="trackingMode_Page" value="<%= mode %>"<%= mode == form.getmTrackingMode_Page() ? " checked" : "" %>> <%= res.getString(p + "mode." + mode) %></label></p>
<% } } else if ("type".equals(wizPage)) {
	for (TrackingType type : new TrackingType[] {TrackingType.PERSONAL, TrackingType.ANONYMOUS, TrackingType.UNIQUE, TrackingType.BLIND}) {
		if (!form.isTrackingTypeEnabled(type)) continue; %>
	<p><label><input type="radio" name="mTypeText" value="<%= type %>"<%= type == form.getmType() ? " checked" : "" %>> <%= res.getString(p + "type." + type) %></label></p>
<% } %>
	<p><%= res.getString(p + "label.openUpTracking") %>
		<label><input type="radio" name="mOpenUpTracking" value="true"<%= form.ismOpenUpTracking() ? " checked" : "" %>> <%= res.getString(p + "yes") %></label>
		<label><input type="radio" name="mOpenUpTracking" value="false"<%= form.ismOpenUpTracking() ? "" : " checked" %>> <%= res.getString(p + "no") %></label></p>
<% } else if ("typeDetails".equals(wizPage)) { %>
	<p><label><%= res.getString(p + "label.anonymousColumns") %> <input type="text" name="mAnonymousColumnString" size="40" value="<%= Util.encodeHTMLString(form.getmAnonymousColumnString()) %>"></label></p>
<% } else { %>
	<p><%= res.getString(p + "mode." + form.getmTrackingMode_Page()) %></p>
<% if (form.getmTrackingMode_Page().mTrackingOn && form.getmType() != null) { %>	<p><%= res.getString(p + "type." + form.getmType()) %>; <%= res.getString(p + "label.openUpTracking") %> <%= res.getString(p + (form.ismOpenUpTracking() ? "yes" : "no")) %></p>
<% if (form.getmType() == TrackingType.ANONYMOUS) { %>	<p><%= res.getString(p + "label.anonymousColumns") %> <%= Util.encodeHTMLString(form.getmAnonymousColumnString()) %></p>
<% } %><% } } %>
	<p><% if (!"trackingMode".equals(wizPage)) { %><input type="submit" name="back" value="<%= res.getString(p + "button.back") %>">
		<% } %><input type="submit" name="next" value="<%= res.getString(p + ("summary".equals(wizPage) ? "button.finish" : "button.next")) %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
