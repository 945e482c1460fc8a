<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.recipients.form.DuplicateHandlingForm,com.mitevik.lui.recipients.model.it019.Headers,com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails" %><%
	// duplicate elimination of a job's recipients from a file or a database query (forward "eliminateDuplicates"
	// of the wizard's advanced settings page, which puts the form duplicateHandlingForm in the session): none, the same
	// e-mail address, or the same values in the chosen columns; posts to EliminateDuplicatesAction
	// (/recipients/eliminateDuplicates.do), which returns to the advanced settings page
	DuplicateHandlingForm form = (DuplicateHandlingForm) session.getAttribute(DuplicateHandlingForm.NAME);
	if (form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "recipients/eliminateDuplicates.";
	DuplicateEliminationDetails details = form.getmDuplicateEliminationDetails();
	int[] unique = details.getmUniqueColumns() == null ? new int[0] : details.getmUniqueColumns();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<form method="post" action="<%= request.getContextPath() %>/recipients/eliminateDuplicates.do">
<% for (String type : new String[] {"none", "email", "userDefined"}) { %>
	<p><label><input type="radio" name="mDuplicateEliminationDetails.mDuplicateHandling_String" value="<%= type %>"<%= type.equals(details.getmDuplicateHandling_String()) ? " checked" : "" %>> <%= res.getString(p + "label." + type) %></label></p>
<% } %>
	<p><%= res.getString(p + "label.columns") %></p>
<% int index = 0;
	for (Iterator<Headers.HeaderField> it = form.getmListHeaders().getHeaderFieldsIterator(); it != null && it.hasNext(); index++) {
		Headers.HeaderField field = it.next();
		boolean checked = false;
		for (int u : unique) checked |= u == index; %>
	<p><label><input type="checkbox" name="mDuplicateEliminationDetails.mUniqueColumns" value="<%= index %>"<%= checked ? " checked" : "" %>> <%= Util.encodeHTMLString(Objects.toString(field.originalFieldName(), field.mergeFieldName())) %></label></p>
<% } %>
	<p><input type="submit" value="<%= res.getString(p + "button.ok") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
