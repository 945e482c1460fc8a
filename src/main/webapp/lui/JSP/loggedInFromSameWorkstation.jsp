<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.action.LoginAction,com.mitevik.lui.form.GroupLoginForm" %><%
	// forward "loggedInFromSameWorkstation" of LoginAction: the account is logged in already from this workstation
	// (where only one login at a time is allowed); OK posts to /login.do with LoginAction.OK and takes the login over
	// (the login form with the password waits in the session, so the post is only a prepared login), cancel drops the login
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	GroupLoginForm login = (GroupLoginForm) session.getAttribute(GroupLoginForm.SESSION_KEY);
	if (login == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	String p = "loggedInFromSameWorkstation.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<p><%= MessageFormat.format(res.getString(p + "msg"), Util.encodeHTMLString(login.getmUsername())) %></p>
<form method="post" action="<%= request.getContextPath() %>/login.do">
	<input type="hidden" name="mUsername" value="<%= Util.encodeHTMLString(login.getmUsername()) %>">
	<input type="hidden" name="mPrepareForLogin" value="true">
	<p><input type="submit" name="<%= LoginAction.OK %>" value="<%= res.getString(p + "button.ok") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
