<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lui.LUIMain,com.mitevik.lui.form.EditDropInTextForm,com.mitevik.lib.util.Util" %><%
	// forward "text" of SelectDropInAction: a new or the selected text drop-in (the session's
	// editDropInTextForm); posts to EditDropInAction (/dropIns/editDropIn.do, OK saves it), shows its errors;
	// the fields the drop-in pages share (with the type switch) are in dropInFields.jspf
	ResourceBundle res = LUIMain.getBundle(session);
	EditDropInTextForm dropIn = (EditDropInTextForm) session.getAttribute(EditDropInTextForm.NAME);
	String p = "dropIns/textDropIn.";
	if (dropIn == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/explorer/explorer.jsp");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<form method="post" action="<%= request.getContextPath() %>/dropIns/editDropIn.do">
<%@ include file="dropInFields.jspf" %>
	<p><label><%= res.getString(p + "text") %><br><textarea name="mText" rows="10" cols="70"><%= Util.encodeHTMLString(dropIn.getmText() == null ? "" : dropIn.getmText()) %></textarea></label></p>
	<p><input type="submit" name="OK" value="<%= res.getString(p + "save") %>">
		<a href="<%= request.getContextPath() %>/JSP/explorer/explorer.jsp"><%= res.getString(p + "cancel") %></a></p>
</form>
</body>
</html>
