<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.CachedElementAdminBaseForm,com.mitevik.lui.form.ChangeJobOwnerForm,com.mitevik.lui.model.UserCache,com.mitevik.lui.model.it019.User" %><%
	// the new owner of the reports selected in the admin report list (result redirectToChangeOwnerPage of
	// adminReportList_showOwnerChangePage.action, which puts the form changeReportOwnerForm in the session): the users,
	// keyed as ChangeReportOwnerAction reads them; posts to /reports/changeOwner.do
	ResourceBundle res = LUIMain.getBundle(session);
	CachedElementAdminBaseForm form = (CachedElementAdminBaseForm) session.getAttribute("changeReportOwnerForm");
	String p = "reports/changeOwner.";
	if (form == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/reports/adminReportList.jsp");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<%@ include file="/JSP/reports/include/errors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/reports/changeOwner.do">
	<p><label><%= res.getString(p + "newOwner") %> <select name="mUserID">
		<option value="-1"><%= res.getString(p + "choose") %></option>
<% for (UserCache.UserIterator it = LUIMain.getUserCache().getUsers(); it.hasNext(); ) {
	User u = it.next();
	if (u == null || u.isAdmin()) continue;
	String key = ChangeJobOwnerForm.getUserKeyFromAccount(u.getmRef(), u.getmName(), u.getmGroup(), u.getmGroupName()); %>
		<option value="<%= Util.encodeHTMLString(key) %>"<%= key.equals(form.getmUserID()) ? " selected" : "" %>><%= Util.encodeHTMLString(u.getmGroupName() != null ? u.getmGroupName() + " - " + u.getmName() : u.getmName()) %></option>
<% } %>	</select></label></p>
	<p><input type="submit" value="<%= res.getString(p + "ok") %>"> <input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "cancel") %>"></p>
</form>
</body>
</html>
