<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.User" %><%
	// forward "about" of the help menu: the application's name, version and instance, as /version shows them
	ResourceBundle res = LUIMain.getBundle(session);
	if (session.getAttribute(User.SESSION_KEY) == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	String p = "about.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<p><%= Util.encodeHTMLString(res.getString("app.title.appName")) %></p>
<p><%= MessageFormat.format(res.getString(p + "version"), Util.encodeHTMLString(res.getString("app.title.appFullVersion"))) %></p>
<p><%= MessageFormat.format(res.getString(p + "instance"), Util.encodeHTMLString(LUIMain.getInstanceID())) %></p>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("app.link.home") %></a></p>
</body>
</html>
