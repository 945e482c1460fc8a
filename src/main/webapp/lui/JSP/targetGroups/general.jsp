<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.targetGroups.form.TargetGroupForm" %><%
	// General page of the target group wizards (forwards "edit<Type>" and "general"): name and description.
	// The forward names the wizard: type = the folder of its navigate.do, form = the session name of its form
	String type = request.getParameter("type");
	TargetGroupForm f = (TargetGroupForm) session.getAttribute(request.getParameter("form"));
	if (f == null || type == null || !type.matches("\\w+")) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("targetGroups/general.title") %></title></head>
<body>
<h1><%= res.getString("targetGroups/general.title") %></h1>
<%@ include file="errors.jspf" %>
<% if ("general".equals(request.getParameter(WizardAction.CURRENT_PAGE)) && request.getParameter(WizardAction.NEXT_BUTTON) != null && !f.getmGeneralInfo().isComplete()) { // next refused, the page is shown again %>
<p class="error"><%= res.getString("targetGroups/general.err.incomplete") %></p>
<% } %>
<form method="post" action="<%= request.getContextPath() %>/targetGroups/<%= type %>/navigate.do">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="general">
	<p><label><%= res.getString("targetGroups/general.label.name") %> <input type="text" name="mGeneralInfo.mName" value="<%= Util.encodeHTMLString(Objects.toString(f.getmGeneralInfo().getmName(), "")) %>"></label></p>
	<p><label><%= res.getString("targetGroups/general.label.description") %> <input type="text" name="mGeneralInfo.mDescription" value="<%= Util.encodeHTMLString(Objects.toString(f.getmGeneralInfo().getmDescription(), "")) %>"></label></p>
	<p><input type="submit" name="<%= WizardAction.NEXT_BUTTON %>" value="<%= res.getString("targetGroups.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("targetGroups.button.cancel") %>"></p>
</form>
</body>
</html>
