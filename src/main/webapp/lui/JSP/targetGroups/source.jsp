<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.targetGroups.form.TargetGroupForm" %><%
	// Source page of the target group wizards (forward "source"): back to the general page, or cancel
	String type = request.getParameter("type");
	TargetGroupForm f = (TargetGroupForm) session.getAttribute(request.getParameter("form"));
	if (f == null || type == null || !type.matches("\\w+")) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("targetGroups/source.title") %></title></head>
<body>
<h1><%= res.getString("targetGroups/source.title") %></h1>
<%@ include file="errors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/targetGroups/<%= type %>/navigate.do">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="source">
	<p><input type="submit" name="<%= WizardAction.BACK_BUTTON %>" value="<%= res.getString("targetGroups.button.back") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("targetGroups.button.cancel") %>"></p>
</form>
</body>
</html>
