<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.struts.ProgressReporter,com.mitevik.lui.action.ProgressControllerAction,com.mitevik.lui.LUIMain" %><%
	// forward "progress" of the hosted wizards and deletions: shows the session's ProgressReporter,
	// reloads itself until the work is complete, then goes on to the reporter's success forward
	ResourceBundle res = LUIMain.getBundle(session);
	ProgressReporter reporter = (ProgressReporter) session.getAttribute(ProgressReporter.SESSION_KEY);
	// the action's own errors (its forward "error" is this page) are shown in place of the work's progress
	boolean actionFailed = request.getAttribute(Action.ERROR_KEY) != null;
	if (reporter != null && reporter.isComplete() && !reporter.isFailed() && !actionFailed) {
		ActionForward f = reporter.getCompletionForward();
		response.sendRedirect(request.getContextPath() + (f != null && f.getPath() != null ? f.getPath() : "/JSP/index.jsp"));
		return;
	}
	String p = "hosted/progress.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title><% if (reporter != null && !reporter.isComplete() && !actionFailed) { %><meta http-equiv="refresh" content="2; url=<%= request.getContextPath() %>/JSP/hosted/progress.jsp"><% } %></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (actionFailed) { %>
<%@ include file="errors.jspf" %>
<% } else if (reporter == null) { %>
<p><%= res.getString(p + "none") %></p>
<% } else { %>
<p><%= reporter.getDescription(res) %></p>
<p><%= res.getString(reporter.isFailed() ? p + "failed" : p + "running") %></p>
<% if (reporter.isFailed()) {
	ActionErrors errs = null;
	ActionForward back = null;
	try {
		com.mitevik.lib.util.Pair<ActionErrors, ActionForward> failure = ProgressControllerAction.handleErrorsOrFailures(reporter);
		errs = failure.mFirst;
		back = failure.mSecond;
	} catch (Exception e) {
		out.println("<p class=\"error\">" + com.mitevik.lib.util.Util.encodeHTMLString(String.valueOf(e.getMessage())) + "</p>");
	}
	if (errs != null) { for (Iterator<?> it = errs.get(); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= res.containsKey(e.getKey()) ? MessageFormat.format(res.getString(e.getKey()), e.getValues()) : e.getKey() %></p>
<% } }
	// the page that the failed work goes back to (such as the wizard's page before a file's analysis), where the input is mended
	if (back != null && back.getPath() != null && !back.getPath().equals(request.getServletPath())) { %>
<p><a href="<%= request.getContextPath() + back.getPath() %>"><%= res.getString("hosted/progress.back") %></a></p>
<% } } %>
<% } %>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString(p + "home") %></a></p>
</body>
</html>
