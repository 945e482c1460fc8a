<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.hub.adminui.*,com.mitevik.lib.util.Util" %><%
	// Confirm the reset of the selected user's preferences for a new owner (result "confirm" of
	// actions2.PrepareAccountForNewOwnerAction): on to /user/prepareForNewOwner_save.action or _cancel.action
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	if (session.getAttribute(AdminLoginForm.SESSION_KEY) == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/userList.jsp");
		return;
	}
	String ctx = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("prepareForNewOwner.title") %></title></head>
<body>
<h1><%= res.getString("prepareForNewOwner.title") %></h1>
<p><%= Util.encodeHTMLString(MessageFormat.format(res.getString("prepareForNewOwner.msg.query"), user.getmUserName())) %></p>
<form method="post" action="<%= ctx %>/user/prepareForNewOwner_save.action">
	<p><input type="submit" value="<%= res.getString("prepareForNewOwner.button.reset") %>">
		<a href="<%= ctx %>/user/prepareForNewOwner_cancel.action"><%= res.getString("user.button.cancel") %></a></p>
</form>
</body>
</html>
