<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*" %><%
	// the mailing list server cannot be used (forward "listservConnectionError"; also DownloadServlet):
	// the run mode's errors (User.determineRunMode), and a link on to the named forward "errorConfirmForward"
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String forwardName = (String) request.getAttribute("errorConfirmForward");
	ActionForwards forwards = (ActionForwards) application.getAttribute(Action.FORWARDS_KEY);
	String next = forwards != null && forwards.findForward(forwardName != null ? forwardName : "home") != null
		? forwards.findForward(forwardName != null ? forwardName : "home").getPath() : null;
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("listservConnectionError.title") %></title></head>
<body>
<h1><%= res.getString("listservConnectionError.title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "titleStandardServer", "messageStandardServer", "titleBounceServer", "messageBounceServer", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<p><a href="<%= request.getContextPath() + (next != null ? next : "/JSP/index.jsp") %>"><%= res.getString("errorEx.link.continue") %></a></p>
</body>
</html>
