<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*" %><%
	// The error page (forward/result "error" of ExceptionAwareAction and the Struts 2 actions): the errors, the reason
	// key that the login or a web-archive menu item put in the session (shown once), and a link on
	// to the named forward "errorConfirmForward" or to the path "errorConfirmURL" that the action set
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String reason = (String) session.getAttribute(com.mitevik.lui.action.LoginAction.SESSION_KEY_ERROR_EX_MESSAGE);
	session.removeAttribute(com.mitevik.lui.action.LoginAction.SESSION_KEY_ERROR_EX_MESSAGE);
	String next = (String) request.getAttribute("errorConfirmURL");
	String forwardName = (String) request.getAttribute("errorConfirmForward");
	ActionForwards forwards = (ActionForwards) application.getAttribute(Action.FORWARDS_KEY);
	if (next == null && forwards != null && forwards.findForward(forwardName != null ? forwardName : "home") != null) {
		next = forwards.findForward(forwardName != null ? forwardName : "home").getPath();
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("errorEx.title") %></title></head>
<body>
<h1><%= res.getString("errorEx.title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } if (reason != null) { %>
<p class="error"><%= res.getString(reason) %></p>
<% } %>
<p><a href="<%= request.getContextPath() + (next != null ? next : "/JSP/index.jsp") %>"><%= res.getString("errorEx.link.continue") %></a></p>
</body>
</html>
