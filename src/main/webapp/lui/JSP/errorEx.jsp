<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util" %><%
	// The error page (forward/result "error" of ExceptionAwareAction and the Struts 2 actions; /JSP/error.jsp and
	// /JSP/errorJSP.jsp include it): the errors, the reason key that the login or a web-archive menu item put in the
	// session (shown once), and a link on to the path "errorConfirmUrl" or else the named forward "errorConfirmForward"
	// that the action set as attributes or a link gave as parameters. A message key given as parameter "errorMessageKey"
	// (or one ActionError, LUIMain.dispatchToErrorPage) is shown between the header and footer of the prefix
	// "errorHeaderFooterKeyPrefix" (default app.err)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	Object error = request.getAttribute(Action.ERROR_KEY);
	ActionErrors errors = error instanceof ActionErrors ? (ActionErrors) error : null;
	if (errors == null && (error instanceof ActionError || request.getParameter("errorMessageKey") != null)) {
		String prefix = request.getParameter("errorHeaderFooterKeyPrefix") != null ? request.getParameter("errorHeaderFooterKeyPrefix") : "app.err";
		errors = new ActionErrors();
		errors.add("header", new ActionError(prefix + ".header"));
		errors.add("errors", error instanceof ActionError ? (ActionError) error : new ActionError(request.getParameter("errorMessageKey")));
		errors.add("footer", new ActionError(prefix + ".footer"));
	}
	String reason = (String) session.getAttribute(com.mitevik.lui.action.LoginAction.SESSION_KEY_ERROR_EX_MESSAGE);
	session.removeAttribute(com.mitevik.lui.action.LoginAction.SESSION_KEY_ERROR_EX_MESSAGE);
	String next = request.getAttribute("errorConfirmUrl") != null ? (String) request.getAttribute("errorConfirmUrl") : request.getParameter("errorConfirmUrl");
	String forwardName = request.getAttribute("errorConfirmForward") != null ? (String) request.getAttribute("errorConfirmForward") : request.getParameter("errorConfirmForward");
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
<p><a href="<%= Util.encodeHTMLString(request.getContextPath() + (next != null ? next : "/JSP/index.jsp")) %>"><%= res.getString("errorEx.link.continue") %></a></p>
</body>
</html>
