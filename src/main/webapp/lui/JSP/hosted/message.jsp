<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.LUIMessagePageContent" %><%
	// result "message" of SendWelcomeMailAction: the session's LUIMessagePageContent, its boxes of messages
	// (already HTML) and the link back
	ResourceBundle res = LUIMain.getBundle(session);
	LUIMessagePageContent content = (LUIMessagePageContent) session.getAttribute(LUIMessagePageContent.SESSION_KEY);
	if (content == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(content.getTitleKey()) %></title></head>
<body>
<h1><%= res.getString(content.getTitleKey()) %></h1>
<% for (Vector<String> box : content.getMessageBoxes()) { %><div>
<% for (String message : box) { %>	<p><%= message %></p>
<% } %></div>
<% } %>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("hosted/message.back") %></a></p>
</body>
</html>
