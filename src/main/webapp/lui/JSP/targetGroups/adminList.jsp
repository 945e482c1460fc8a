<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.AdminObjectListAction,com.mitevik.lui.model.AdminObjectListEntry,com.mitevik.lui.model.it019.User,com.mitevik.lui.targetGroups.model.AdminTargetGroupList" %><%
	// the admins' target group list (global forward "targetGroupsAdmin" of the go-to menu, which puts the
	// AdminTargetGroupList in the session): the target groups of all owners; the ticked ones become the list's selection
	// (adminTargetGroupList_changeObjectSelection), then the chosen item of the admin target group list menu runs on it:
	// change owner (showOwnerChangePage, then ChangeTargetGroupOwnerAction) or delete (deleteSelectedObjects)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	AdminTargetGroupList list = (AdminTargetGroupList) session.getAttribute(AdminTargetGroupList.SESSION_KEY);
	if (user == null || !user.isAdmin() || list == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	list.refresh(session);
	ResourceBundle res = LUIMain.getBundle(session);
	String cp = request.getContextPath();
	String p = "targetGroups/adminList.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<%@ include file="errors.jspf" %>
<% if (list.getObjectRows().isEmpty()) { %>
<p><%= res.getString(p + "none") %></p>
<% } else { %>
<form id="adminTargetGroupList">
<jsp:include page="/JSP/adminObjectListTable.jsp"><jsp:param name="listSessionKey" value="<%= AdminTargetGroupList.SESSION_KEY %>"/><jsp:param name="pageName" value="/targetGroups/adminTargetGroupList"/></jsp:include>
<p><button type="button" data-url="<%= cp %>/targetGroups/adminTargetGroupList_showOwnerChangePage.action"><%= res.getString(p + "changeOwner") %></button>
	<button type="button" data-url="<%= cp %>/targetGroups/adminTargetGroupList_deleteSelectedObjects.action" data-query="<%= Util.encodeHTMLString(res.getString("menu.adminTargetGroupList.query.deleteMultiple")) %>"><%= res.getString(p + "delete") %></button></p>
</form>
<script>
// the ticked groups become the list's selection (the list's ajax call), then the chosen item runs on it
document.querySelectorAll("#adminTargetGroupList button").forEach(function(button) {
	button.onclick = function() {
		var ids = Array.from(document.querySelectorAll("#adminTargetGroupList input[name=seqNo]:checked")).map(box => box.value);
		if (ids.length == 0 || (button.dataset.query && !confirm(button.dataset.query))) {
			return;
		}
		fetch("<%= cp %>/targetGroups/adminTargetGroupList_changeObjectSelection.action", {method: "POST",
			body: new URLSearchParams({<%= AdminObjectListAction.SELECTED_OBJECT_SEQNOS %>: ids.join("<%= AdminObjectListAction.SELECTED_OBJECT_SEQNO_SEPARATOR %>")})})
			.then(function() { location.href = button.dataset.url; });
	};
});
</script>
<% } %>
<p><a href="<%= cp %>/JSP/index.jsp"><%= res.getString(p + "home") %></a></p>
</body>
</html>
