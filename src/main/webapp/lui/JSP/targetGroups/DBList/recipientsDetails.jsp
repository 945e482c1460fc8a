<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.recipients.form.HeaderFieldBean,com.mitevik.lui.recipients.form.HeaderFieldType,com.mitevik.lui.targetGroups.form.TargetGroupDBListForm" %><%
	// recipients details page of the database target group wizard (forward "recipientsDetails"): the first rows
	// the query gave, what each column is (the e-mail address, the name, a merge field or ignored) and its merge field name;
	// updateData runs the query again; back, next (checks the e-mail column over the whole result: progress), cancel
	TargetGroupDBListForm f = (TargetGroupDBListForm) session.getAttribute(TargetGroupDBListForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "recipients/CSV/recipientsDetails.";
	HeaderFieldBean[] fields = f.getHeaderFields();
	Vector<Vector<String>> preview = f.getmListHeaders().getmPreviewRecipients();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("targetGroups/recipientsDetails.title") %></title></head>
<body>
<h1><%= res.getString("targetGroups/recipientsDetails.title") %></h1>
<%@ include file="../errors.jspf" %>
<form method="post" action="<%= response.encodeURL(request.getContextPath() + "/targetGroups/DBList/navigate.do") %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="recipientsDetails">
	<input type="hidden" name="<%= WizardAction.LINK_TARGET %>" value="<%= WizardAction.NO_TARGET %>">
<% if (preview != null && !preview.isEmpty()) { %>	<p><%= res.getString("recipients/DBList/recipientsDetails.label.preview") %></p>
	<table border="1">
<% for (Vector<String> row : preview) { %>	<tr><% for (String value : row) { %><td><%= Util.encodeHTMLString(value) %></td><% } %></tr>
<% } %>	</table>
<% } %>	<table>
	<tr><th><%= res.getString(p + "label.column") %></th><th><%= res.getString(p + "label.type") %></th><th><%= res.getString(p + "label.mergeField") %></th></tr>
<% for (int i = 0; fields != null && i < fields.length; i++) { %>
	<tr><td><%= Util.encodeHTMLString(fields[i].getOriginalFieldName()) %></td>
		<td><select name="headerFields[<%= i %>].fieldType_String">
<% for (HeaderFieldType type : HeaderFieldType.values()) { %>			<option value="<%= type %>"<%= type == fields[i].getFieldType() ? " selected" : "" %>><%= res.getString(p + "type." + type) %></option>
<% } %>		</select></td>
		<td><input type="text" name="headerFields[<%= i %>].mergeFieldName" value="<%= Util.encodeHTMLString(fields[i].getMergeFieldName()) %>"></td></tr>
<% } %>
	</table>
	<p><input type="submit" name="<%= com.mitevik.lui.targetGroups.action.DBList.RecipientsDetailsPage.UPDATE_DATA %>" value="<%= res.getString("targetGroups/DBList/recipientsDetails.button.updateData") %>"></p>
	<p><input type="submit" name="<%= WizardAction.BACK_BUTTON %>" value="<%= res.getString("targetGroups.button.back") %>">
		<input type="submit" name="<%= WizardAction.NEXT_BUTTON %>" value="<%= res.getString("targetGroups.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("targetGroups.button.cancel") %>"></p>
</form>
</body>
</html>
