<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,org.apache.struts.action.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.LUIMessagePageContent" %><%
	// L25, L27 (send): the message page (forward "message"): the title and text boxes of the LUIMessagePageContent that the
	// action put in the session, and a link on to its confirm forward (a global forward's name, or the forward itself)
	LUIMessagePageContent content = (LUIMessagePageContent) session.getAttribute(LUIMessagePageContent.SESSION_KEY);
	if (content == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String next = content.getConfirmForward() != null ? content.getConfirmForward().getPath() : null;
	ActionForwards forwards = (ActionForwards) application.getAttribute(Action.FORWARDS_KEY);
	if (next == null && forwards != null && forwards.findForward(content.getConfirmForwardName() != null ? content.getConfirmForwardName() : "home") != null) {
		next = forwards.findForward(content.getConfirmForwardName() != null ? content.getConfirmForwardName() : "home").getPath();
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(content.getTitleKey()) %></title></head>
<body>
<h1><%= res.getString(content.getTitleKey()) %></h1>
<% for (Vector<String> box : content.getMessageBoxes()) { if (box.isEmpty()) continue; %><div>
<% for (String message : box) { %>	<p><%= message %></p>
<% } %></div>
<% } %>
<p><a href="<%= request.getContextPath() + (next != null ? next : "/JSP/index.jsp") %>"><%= res.getString("errorEx.link.continue") %></a></p>
</body>
</html>
