<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.*,com.mitevik.lui.model.it019.User,com.mitevik.lui.templates.model.AdminTemplateList" %><%
	// the administrator's list of all user templates and design stationeries (forward templatesAdmin of the
	// Go to menu, which makes the list the current admin object list): the selection is handed to
	// adminTemplateList_changeObjectSelection.action, then the owner of the selected ones is changed or they are deleted
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null || !user.isAdmin()) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "templates/adminList.";
	AdminTemplateList list = (AdminTemplateList) session.getAttribute(AdminTemplateList.SESSION_KEY);
	if (list == null) {
		list = new AdminTemplateList();
		session.setAttribute(AdminTemplateList.SESSION_KEY, list);
		session.setAttribute(AdminObjectList.CURRENT_ADMIN_OBJECT_LIST_SESSION_KEY, AdminTemplateList.SESSION_KEY);
	}
	list.refresh(session);
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<p><a href="<%= ctx %>/JSP/index.jsp"><%= res.getString(p + "home") %></a></p>
<% if (list.getObjectRows().isEmpty()) { %><p><%= res.getString(p + "empty") %></p>
<% } else { %>
<form id="adminTemplateList">
<jsp:include page="/JSP/adminObjectListTable.jsp"><jsp:param name="listSessionKey" value="<%= AdminTemplateList.SESSION_KEY %>"/><jsp:param name="pageName" value="/templates/adminTemplateList"/></jsp:include>
<p><a class="adminAction" href="<%= ctx %>/templates/adminTemplateList_showOwnerChangePage.action"><%= res.getString(p + "changeOwner") %></a>
	| <a class="adminAction" href="<%= ctx %>/templates/adminTemplateList_deleteSelectedObjects.action" data-confirm="<%= Util.encodeHTMLString(res.getString("menu.adminTemplateList.query.deleteMultiple")) %>"><%= res.getString(p + "delete") %></a></p>
<p id="adminMessage"></p>
</form>
<script>
// the checked rows become the list's selection (changeObjectSelection, by AJAX) before the owner change or the deletion
document.querySelectorAll('a.adminAction').forEach(function(a) {
	a.onclick = function() {
		var seqNos = [];
		document.querySelectorAll('#adminTemplateList input[name=seqNo]:checked').forEach(function(c) { seqNos.push(c.value); });
		if (seqNos.length == 0) {
			document.getElementById('adminMessage').textContent = '<%= Util.encodeStringForJavaScript(res.getString(p + "noSelection")) %>';
			return false;
		}
		if (a.dataset.confirm && !confirm(a.dataset.confirm))
			return false;
		fetch('<%= ctx %>/templates/adminTemplateList_changeObjectSelection.action?selectedObjectSeqNos=' + encodeURIComponent(seqNos.join(';')), {credentials: 'same-origin'})
			.then(function() { location.href = a.href; });
		return false;
	};
});
</script>
<% } %>
</body>
</html>
