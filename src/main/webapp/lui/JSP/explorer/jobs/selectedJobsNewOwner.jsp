<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lui.LUIMain,com.mitevik.lui.form.ChangeJobOwnerForm,com.mitevik.lui.model.UserCache,com.mitevik.lui.model.it019.User,com.mitevik.lib.util.Util" %><%
	// forward "selectedJobsNewOwner" (the admin job list's change-owner menu item, which puts the
	// ChangeJobOwnerForm of the selected jobs in the session): the current owner and the users to choose the new one
	// from; posts to ChangeJobOwnerAction (/changeJobOwner.do)
	ResourceBundle res = LUIMain.getBundle(session);
	ChangeJobOwnerForm form = (ChangeJobOwnerForm) session.getAttribute(ChangeJobOwnerForm.NAME);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "selectedJobsNewOwner.";
	if (form == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/explorer/explorer.jsp");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (errors != null) { for (Iterator<?> it = errors.get(); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } %>
<p><%= res.getString(p + "currentOwner") %> <%= Util.encodeHTMLString(form.getmUsername()) %></p>
<form method="post" action="<%= request.getContextPath() %>/changeJobOwner.do">
	<p><label><%= res.getString(p + "newOwner") %> <select name="mNewUserKey">
		<option value="-1"><%= res.getString(p + "choose") %></option>
<% for (UserCache.UserIterator it = LUIMain.getUserCache().getUsers(); it.hasNext(); ) {
	User u = it.next();
	if (u == null) continue;
	String key = ChangeJobOwnerForm.getUserKeyFromAccount(u.getmRef(), u.getmName(), u.getmGroup(), u.getmGroupName()); %>
		<option value="<%= Util.encodeHTMLString(key) %>"<%= key.equals(form.getmNewUserKey()) ? " selected" : "" %>><%= Util.encodeHTMLString(u.getmGroupName() != null ? u.getmGroupName() + " - " + u.getmName() : u.getmName()) %></option>
<% } %>	</select></label></p>
	<p><input type="submit" value="<%= res.getString(p + "ok") %>"> <input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "cancel") %>"></p>
</form>
</body>
</html>
