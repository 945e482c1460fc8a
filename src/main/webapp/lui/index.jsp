<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*" %><%
	// Login page of LUI: posts to LoginAction (/login.do), shows its errors; hideGroup comes from the start page (ROOT)
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	// the login as posted, or as prepared (mPrepareForLogin): the account named, and the administrator who logs into it with
	// his own password (mAdminName, the HUB's user page)
	com.mitevik.lui.form.GroupLoginForm form = (com.mitevik.lui.form.GroupLoginForm) request.getAttribute("loginForm");
	boolean hideGroup = Boolean.TRUE.equals(request.getAttribute("hideGroup")) || form != null && form.ismHideGroup();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("login.title") %></title></head>
<body>
<h1><%= res.getString("login.title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="loginForm" method="post" action="<%= request.getContextPath() %>/login.do">
<%-- the name of this window (LoginAction keeps it in the login form; the hand-over to the list server's web interface
	names it beside the ticket): the one the logout passes on, else a new one --%>
	<input type="hidden" name="mWindowName" value="<%= request.getParameter("mWindowName") != null ? org.apache.struts.util.ResponseUtils.filter(request.getParameter("mWindowName")) : "LUI" + System.currentTimeMillis() %>">
<% if (request.getParameter("targetAfterLogin") != null) { /* the page that a notification mail's link names (ExplorerShortCut), opened after the login */ %>	<input type="hidden" name="targetAfterLogin" value="<%= org.apache.struts.util.ResponseUtils.filter(request.getParameter("targetAfterLogin")) %>">
<% } if (form != null && form.getmAdminName() != null && !form.getmAdminName().isEmpty()) { %>	<input type="hidden" name="mAdminName" value="<%= org.apache.struts.util.ResponseUtils.filter(form.getmAdminName()) %>">
<% } if (form != null && form.ismHideGroup()) { %>	<input type="hidden" name="mHideGroup" value="true">
<% } %>	<p><label><%= res.getString("login.label.userName") %> <input type="text" name="mUsername" value="<%= form != null && form.getmUsername() != null ? org.apache.struts.util.ResponseUtils.filter(form.getmUsername()) : "" %>"></label></p>
<% if (!hideGroup) { %>
	<p><label><%= res.getString("login.label.groupName") %> <input type="text" name="mGroupName" value="<%= form != null && form.getmGroupName() != null ? org.apache.struts.util.ResponseUtils.filter(form.getmGroupName()) : "" %>"></label></p>
<% } %>
	<p><label><%= res.getString("login.label.password") %> <input type="password" name="mPassword"></label></p>
	<p><input type="submit" value="<%= res.getString("login.button.login") %>"></p>
</form>
<p><a href="<%= request.getContextPath() %>/forgotUserNames_showInput.action"><%= res.getString("login.link.forgotUserNames") %></a>
	<a href="<%= request.getContextPath() %>/defineNewPassword_<%= hideGroup ? "showInputNoGroup" : "showInput" %>.action"><%= res.getString("login.link.defineNewPassword") %></a></p>
</body>
</html>
