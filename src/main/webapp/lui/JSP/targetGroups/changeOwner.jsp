<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.hub.adminui.GroupInfoBase,com.mitevik.hub.adminui.UserAccount,com.mitevik.lui.LUIMain,com.mitevik.lui.form.CachedElementAdminBaseForm,com.mitevik.lui.model.it019.User,com.mitevik.lui.targetGroups.model.AdminTargetGroupList" %><%
	// the new owner of the target groups selected in the admins' target group list (the list's
	// showOwnerChangePage puts the form changeTargetGroupOwnerForm in the session): a single user ("N" and the account's
	// number) or a group ("G" and its id); posts to ChangeTargetGroupOwnerAction (/targetGroups/changeOwner.do)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	CachedElementAdminBaseForm form = (CachedElementAdminBaseForm) session.getAttribute(AdminTargetGroupList.FORM_NAME);
	if (user == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "targetGroups/changeOwner.";
	Map<String, String> owners = new LinkedHashMap<>();
	for (Iterator<UserAccount> it = LUIMain.getAccounts(); it.hasNext(); ) {
		UserAccount account = it.next();
		if (account.getmGroup() == null) {
			owners.put("N" + account.getmSeqNo(), account.getmUserName());
		}
	}
	for (Object group : LUIMain.getAccountValidator().getGroups()) {
		owners.put("G" + ((GroupInfoBase) group).mId, ((GroupInfoBase) group).getName());
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<%@ include file="errors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/targetGroups/changeOwner.do">
	<p><label><%= res.getString(p + "newOwner") %> <select name="mUserID">
<% for (Map.Entry<String, String> o : owners.entrySet()) { %>		<option value="<%= Util.encodeHTMLString(o.getKey()) %>"<%= o.getKey().equals(form.getmUserID()) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getValue()) %></option>
<% } %>	</select></label></p>
	<p><input type="submit" value="<%= res.getString(p + "ok") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("targetGroups.button.cancel") %>"></p>
</form>
</body>
</html>
