<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.CachedElementAdminBaseForm,com.mitevik.lui.model.UserCache,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.it019.CacheScope,com.mitevik.hub.adminui.GroupInfoBase" %><%
	// the new owner of the templates selected in the admin template list (result redirectToChangeOwnerPage of
	// adminTemplateList_showOwnerChangePage.action, which puts the form changeTemplateOwnerForm in the session): the
	// groups and the users without a group; posts to ChangeTemplateOwnerAction (/templates/changeOwner.do)
	ResourceBundle res = LUIMain.getBundle(session);
	CachedElementAdminBaseForm form = (CachedElementAdminBaseForm) session.getAttribute("changeTemplateOwnerForm");
	String p = "templates/changeOwner.";
	if (form == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/templates/adminTemplateList.jsp");
		return;
	}
	// the owners to choose from: every group and every user without a group (CacheBase.getCacheScopeByID)
	Map<String, String> owners = new LinkedHashMap<>();
	for (Object g : LUIMain.getAccountValidator().getGroups())
		owners.put("G" + ((GroupInfoBase) g).getUniqueGroupId(), ((GroupInfoBase) g).getName());
	for (UserCache.UserIterator it = LUIMain.getUserCache().getUsers(); it.hasNext(); ) {
		User u = it.next();
		if (u != null && !u.isGroupScope() && !u.isAdmin())
			owners.put("N" + u.getmRef(), u.getmName());
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<%@ include file="/JSP/reports/include/errors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/templates/changeOwner.do">
	<p><label><%= res.getString(p + "newOwner") %> <select name="mUserID">
<% for (Map.Entry<String, String> o : owners.entrySet()) { %>		<option value="<%= Util.encodeHTMLString(o.getKey()) %>"<%= o.getKey().equals(form.getmUserID()) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getValue()) %></option>
<% } %>	</select></label></p>
	<p><input type="submit" value="<%= res.getString(p + "ok") %>"> <input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "cancel") %>"></p>
</form>
</body>
</html>
