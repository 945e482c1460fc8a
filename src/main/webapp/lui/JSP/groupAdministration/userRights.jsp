<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.actions2.*,com.mitevik.lui.form.HTMLSelectOption" %><%
	// the rights of all users of the group admin's group in one form (GroupRightsAdministrationAction,
	// /groupAdministration/userRights_*.action); a right per column, the owner of each user's new jobs
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	GroupRightsAdministrationAction action = (GroupRightsAdministrationAction) ActionContext.getContext().getActionInvocation().getAction();
	GroupRightsAdministrationViewData data = action.getViewData();
	String context = request.getContextPath();
	Vector<GroupRightsAdministrationViewData.RightsBean> rows = data.getUsersInGroup();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("groupAdministration/userRights.title") %></title></head>
<body>
<h1><%= res.getString("groupAdministration/userRights.title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<form method="post" action="<%= context %>/groupAdministration/userRights_save.action">
<table>
	<tr><th><%= res.getString("groupAdministration/userRights.label.userName") %></th><% for (GroupRightsAdministrationViewData.RightOption option : data.getRightOptions()) { %><th><%= res.getString(option.mLabelKey) %></th><% } %><th><%= res.getString("groupAdministration/userRights.label.jobOwner") %></th></tr>
<% for (int i = 0; i < rows.size(); i++) { GroupRightsAdministrationViewData.RightsBean row = rows.get(i); String name = "usersInGroup[" + i + "].userRights."; %>	<tr><td><%= Util.encodeHTMLString(row.getUserName()) %></td>
<% for (GroupRightsAdministrationViewData.RightOption option : data.getRightOptions()) { boolean checked = row.getUserRights().hasRight(option.mValue); %>		<td><% if (data.isOwnGroupAdminRight(i, option)) { %><input type="checkbox" checked disabled><% } else { %><input type="checkbox" name="<%= name + option.mProperty %>" value="true"<%= checked ? " checked" : "" %>><input type="hidden" name="__checkbox_<%= name + option.mProperty %>" value="true"><% } %></td>
<% } %>		<td><select name="<%= name %>mJobOwnerSeqNo"><% for (HTMLSelectOption o : data.getPotentialOwners(row.getUserRights().getUserSeqNo())) { %>
			<option value="<%= o.getKey() %>"<%= o.getKey().equals(String.valueOf(row.getUserRights().getmJobOwnerSeqNo())) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option><% } %>
		</select></td></tr>
<% } %></table>
<p><input type="submit" value="<%= res.getString("groupAdministration/userRights.button.save") %>">
	<a href="<%= context %>/JSP/groupAdministration/userList.jsp"><%= res.getString("groupAdministration/userRights.link.userList") %></a></p>
</form>
</body>
</html>
