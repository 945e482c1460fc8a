<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.targetGroups.form.TargetGroupForm" %><%
	// A further page of the target group wizards (sourceDetails, parameters, inputLayout, inputPreview, recipientsDetails, summary)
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
	// sample values of the parameters that take typed input, for the preview of the group's recipients
	int index = 0;
	for (Iterator<?> it = ((com.mitevik.lui.targetGroups.form.TargetGroupWithParameterSettingsForm) f).getmParameterSettings().getUIElements(); it != null && it.hasNext(); index++) {
		Object ui = it.next();
		if (ui instanceof com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSingleEditField) {
			com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSingleEditField field = (com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSingleEditField) ui; %>
	<p><label><%= Util.encodeHTMLString(Objects.toString(field.getmLabel(), field.getmName())) %> <input type="text" name="mParameterSettings.mUIElement[<%= index %>].mValue" value="<%= Util.encodeHTMLString(Objects.toString(field.getmValue(), "")) %>"></label></p>
<% } } } %>
<% if ("recipientsDetails".equals(wizPage) && f.getmHeaders() instanceof com.mitevik.lui.recipients.model.it019.ListHeaders) {
	// the CSV wizard's columns: what each is (the e-mail address, the name, a merge field or ignored) and its merge field name
	String p = "recipients/CSV/recipientsDetails."; com.mitevik.lui.recipients.form.HeaderFieldBean[] fields = f.getHeaderFields(); %>
	<table>
	<tr><th><%= res.getString(p + "label.column") %></th><th><%= res.getString(p + "label.type") %></th><th><%= res.getString(p + "label.mergeField") %></th></tr>
<% for (int i = 0; fields != null && i < fields.length; i++) { %>
	<tr><td><%= Util.encodeHTMLString(fields[i].getOriginalFieldName()) %></td>
		<td><select name="headerFields[<%= i %>].fieldType_String">
<% for (com.mitevik.lui.recipients.form.HeaderFieldType t : com.mitevik.lui.recipients.form.HeaderFieldType.values()) { %>			<option value="<%= t %>"<%= t == fields[i].getFieldType() ? " selected" : "" %>><%= res.getString(p + "type." + t) %></option>
<% } %>		</select></td>
		<td><input type="text" name="headerFields[<%= i %>].mergeFieldName" value="<%= Util.encodeHTMLString(fields[i].getMergeFieldName()) %>"></td></tr>
<% } %>
	</table>
<% } else if ("recipientsDetails".equals(wizPage) && f instanceof com.mitevik.lui.targetGroups.form.TargetGroupListservListForm) {
	// a list server list's address and name fields, and the further merge fields the content may use (one a line)
	com.mitevik.lui.recipients.model.it019.ListservHeaders h = ((com.mitevik.lui.targetGroups.form.TargetGroupListservListForm) f).getmListservHeaders(); %>
	<p><%= java.text.MessageFormat.format(res.getString("recipients/listservList/recipientsDetails.msg.fields"), Util.encodeHTMLString(h.getmEMailHeader()), Util.encodeHTMLString(h.getmNameHeader())) %></p>
	<p><label><%= res.getString("recipients/listservList/recipientsDetails.label.mergeFields") %><br><textarea name="mListservHeaders.mMergeHeaderNames" rows="4" cols="40"><%= Util.encodeHTMLString(h.getmMergeHeaderNames()) %></textarea></label></p>
<% } %>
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
