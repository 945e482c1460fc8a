<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.ListservPasswordAction,com.mitevik.lui.form.ListservPasswordForm" %><%
	// forward "listservPassword" of the menu items into the web archive interface of the mailing list server
	// (ListservMenuItem) when the list server refused the password of the account the ticket is made for: the password
	// (for an administrator: of the host's mapped account), kept by /listservPassword.do, which goes back to the item
	ListservPasswordForm form = (ListservPasswordForm) session.getAttribute(ListservPasswordForm.NAME);
	if (form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "listservPassword.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<p><%= res.getString(request.getParameter(ListservPasswordAction.PASSWORD_IS_USER_INPUT_PARAM) != null ? p + "msg.refused" : p + "msg.needed") %></p>
<form method="post" action="<%= request.getContextPath() %>/listservPassword.do">
	<p><label><%= res.getString(p + "label.password") %> <input type="password" name="mPassword"></label></p>
	<p><input type="submit" value="<%= res.getString(p + "button.ok") %>">
		<a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString(p + "link.cancel") %></a></p>
</form>
</body>
</html>
