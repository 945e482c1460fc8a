<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*" %><%
	// Error page of the HUB: shows the errors an action saved in the request, then leads on to the forward
	// (errorConfirmForward) or the page (errorConfirmURL) the action named
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	String confirmURL = (String) request.getAttribute("errorConfirmURL");
	if (confirmURL == null) {
		String forwardName = (String) request.getAttribute("errorConfirmForward");
		ActionForwards forwards = (ActionForwards) application.getAttribute(Action.FORWARDS_KEY);
		ActionForward forward = forwards == null || forwardName == null ? null : forwards.findForward(forwardName);
		confirmURL = forward != null ? forward.getPath() : "/JSP/index.jsp";
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("error.title") %></title></head>
<body>
<h1><%= res.getString("error.title") %></h1>
<%@ include file="actionErrors.jspf" %>
<p><a href="<%= request.getContextPath() + confirmURL %>"><%= res.getString("error.continue") %></a></p>
</body>
</html>
