<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lui.LUIMain,com.mitevik.lui.form.EditDropInTextForm,com.mitevik.lib.util.Util" %><%
	// L13 (luih): forward "text" of SelectDropInAction: a new or the selected text drop-in (the session's
	// editDropInTextForm); posts to EditDropInAction (/dropIns/editDropIn.do, OK saves it), shows its errors
	ResourceBundle res = LUIMain.getBundle(session);
	EditDropInTextForm form = (EditDropInTextForm) session.getAttribute(EditDropInTextForm.NAME);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "dropIns/luih.textDropIn.";
	if (form == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/explorer/explorer.jsp");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); String m = MessageFormat.format(res.getString(e.getKey()), e.getValues()); if (!m.isEmpty()) { %>
<p class="error"><%= m %></p>
<% } } } } %>
<form method="post" action="<%= request.getContextPath() %>/dropIns/editDropIn.do">
	<p><label><%= res.getString(p + "name") %> <input type="text" name="mName" value="<%= Util.encodeHTMLString(form.getmName() == null ? "" : form.getmName()) %>"></label></p>
	<p><label><%= res.getString(p + "description") %> <input type="text" name="mDescription" value="<%= Util.encodeHTMLString(form.getmDescription() == null ? "" : form.getmDescription()) %>"></label></p>
	<p><label><%= res.getString(p + "openingTag") %> <input type="text" name="mOpeningTag" value="<%= Util.encodeHTMLString(form.getmOpeningTag() == null ? "" : form.getmOpeningTag()) %>"></label>
		<label><%= res.getString(p + "closingTag") %> <input type="text" name="mClosingTag" value="<%= Util.encodeHTMLString(form.getmClosingTag() == null ? "" : form.getmClosingTag()) %>"></label></p>
	<p><label><input type="checkbox" name="mContainsHTML" value="true"<%= form.ismContainsHTML() ? " checked" : "" %>> <%= res.getString(p + "containsHTML") %></label></p>
	<p><label><%= res.getString(p + "text") %><br><textarea name="mText" rows="10" cols="70"><%= Util.encodeHTMLString(form.getmText() == null ? "" : form.getmText()) %></textarea></label></p>
	<p><input type="submit" name="OK" value="<%= res.getString(p + "save") %>">
		<a href="<%= request.getContextPath() %>/JSP/explorer/explorer.jsp"><%= res.getString(p + "cancel") %></a></p>
</form>
</body>
</html>
