<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.targetGroups.form.TargetGroupForm" %><%
	// A further page of the target group wizards (sourceDetails, parameters, inputLayout, inputPreview, summary)
	// in its plainest form: the group's name and description, on the summary whether jobs may use it, and the wizard's buttons. The forward names
	// the wizard (type: the folder of its navigate.do, form: the session name of its form) and the page
	String type = request.getParameter("type");
	String wizPage = request.getParameter("page");
	TargetGroupForm f = (TargetGroupForm) session.getAttribute(request.getParameter("form"));
	if (f == null || type == null || !type.matches("\\w+") || wizPage == null || !wizPage.matches("\\w+")) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String title = res.getString("targetGroups/" + wizPage + ".title");
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="errors.jspf" %>
<p><%= res.getString("targetGroups/general.label.name") %> <%= Util.encodeHTMLString(Objects.toString(f.getmGeneralInfo().getmName(), "")) %></p>
<p><%= res.getString("targetGroups/general.label.description") %> <%= Util.encodeHTMLString(Objects.toString(f.getmGeneralInfo().getmDescription(), "")) %></p>
<form method="post" action="<%= response.encodeURL(request.getContextPath() + "/targetGroups/" + type + "/navigate.do") %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="<%= wizPage %>">
<% if ("inputPreview".equals(wizPage) && f instanceof com.mitevik.lui.targetGroups.form.TargetGroupWithParameterSettingsForm) {
	// L30 (tgr): sample values of the parameters that take typed input, for the preview of the group's recipients
	int index = 0;
	for (Iterator<?> it = ((com.mitevik.lui.targetGroups.form.TargetGroupWithParameterSettingsForm) f).getmParameterSettings().getUIElements(); it != null && it.hasNext(); index++) {
		Object ui = it.next();
		if (ui instanceof com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSingleEditField) {
			com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSingleEditField field = (com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSingleEditField) ui; %>
	<p><label><%= Util.encodeHTMLString(Objects.toString(field.getmLabel(), field.getmName())) %> <input type="text" name="mParameterSettings.mUIElement[<%= index %>].mValue" value="<%= Util.encodeHTMLString(Objects.toString(field.getmValue(), "")) %>"></label></p>
<% } } } %>
<% if ("summary".equals(wizPage)) { %>
	<p><label><input type="checkbox" name="mTargetGroup.mAllowedForRecipients" value="true"<%= f.getmTargetGroup().ismAllowedForRecipients() ? " checked" : "" %>>
		<%= res.getString("targetGroups/summary.label.allowedForRecipients") %></label></p>
<% } %>
	<p><input type="submit" name="<%= WizardAction.BACK_BUTTON %>" value="<%= res.getString("targetGroups.button.back") %>">
		<input type="submit" name="<%= WizardAction.NEXT_BUTTON %>" value="<%= res.getString("summary".equals(wizPage) ? "targetGroups.button.finish" : "targetGroups.button.next") %>">
		<input type="submit" name="<%= WizardAction.SAVE_AND_EXIT_BUTTON %>" value="<%= res.getString("targetGroups.button.saveAndExit") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("targetGroups.button.cancel") %>"></p>
</form>
</body>
</html>
