<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.hub.adminui.UserAccount,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.User" %><%
	// forward "switchUser" (account menu, and LoginAction for an identity with several accounts): the accounts of the
	// user's identity; the chosen one is posted to /login.do as the peer account (LoginAction.handleSwitchUser), with the
	// window name of the login form that it replaces
	ResourceBundle res = LUIMain.getBundle(session);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	TreeSet<UserAccount> accounts = LUIMain.getAccountValidator().getPeerAccounts(user.getmRef());
	String p = "switchUser.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<form method="post" action="<%= request.getContextPath() %>/login.do">
<% String windowName = com.mitevik.lui.form.GroupLoginForm.getWindowName(session); if (windowName != null) { %>	<input type="hidden" name="mWindowName" value="<%= Util.encodeHTMLString(windowName) %>">
<% } %><% if (accounts != null) { for (UserAccount account : accounts) { String name = account.getmGroupName() != null ? account.getmUserName() + " (" + account.getmGroupName() + ")" : account.getmUserName(); %>
	<p><label><input type="radio" name="mPeerAccountSeqNo" value="<%= account.getmSeqNo() %>"<%= account.getmSeqNo() == user.getmRef().intValue() ? " checked" : "" %>> <%= Util.encodeHTMLString(name) %></label></p>
<% } } %>	<p><input type="submit" value="<%= res.getString(p + "button.switch") %>">
		<a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString(p + "link.cancel") %></a></p>
</form>
</body>
</html>
