<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.LUIMessagePageContent" %><%
	// forward "message": the message page that an action puts in the session (LUIMessagePageContent: title key,
	// message boxes, and the forward or forward name to continue with), e.g. the message after the login
	ResourceBundle res = LUIMain.getBundle(session);
	LUIMessagePageContent content = (LUIMessagePageContent) session.getAttribute(LUIMessagePageContent.SESSION_KEY);
	if (content == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	ActionForward next = content.getConfirmForward();
	if (next == null) {
		ActionForwards forwards = (ActionForwards) application.getAttribute(Action.FORWARDS_KEY);
		next = forwards.findForward(content.getConfirmForwardName() != null ? content.getConfirmForwardName() : "home");
	}
	String nextURL = next == null ? "/JSP/index.jsp" : next.getPath();
	if (!nextURL.startsWith("http")) {
		nextURL = request.getContextPath() + nextURL;
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(content.getTitleKey()) %></title></head>
<body>
<h1><%= res.getString(content.getTitleKey()) %></h1>
<% for (Vector<String> box : content.getMessageBoxes()) { if (box.isEmpty()) continue; %><div>
<% for (String message : box) { %>	<p><%= Util.encodeHTMLString(message) %></p>
<% } %></div>
<% } %><p><a href="<%= Util.encodeHTMLString(nextURL) %>"><%= res.getString("message.link.continue") %></a></p>
</body>
</html>
