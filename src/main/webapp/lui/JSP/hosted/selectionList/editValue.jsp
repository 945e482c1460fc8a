<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.form.SelectionListEditValueForm,com.mitevik.lib.util.Util" %><%
	// forward "editSingleValue" of SelectionListAction: a new entry of the selected selection list, or the
	// one chosen in its pane, with the values of its further columns; posts to SelectionListEditValueAction
	ResourceBundle res = LUIMain.getBundle(session);
	SelectionListEditValueForm f = (SelectionListEditValueForm) session.getAttribute(SelectionListEditValueForm.NAME);
	if (f == null || f.getmSelectedEntry() == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	String p = "hosted/selectionList.";
	String text = f.getmSelectedEntry().getmDisplayText();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + (f.getmEditIndex() < 0 ? "entry.newTitle" : "entry.title")) %></title></head>
<body>
<h1><%= res.getString(p + (f.getmEditIndex() < 0 ? "entry.newTitle" : "entry.title")) %></h1>
<%@ include file="../errors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/hosted/selectionListEditValue.do">
	<p><%= res.getString(p + "label.entry") %> <input type="text" name="mSelectedEntry.mDisplayText" value="<%= Util.encodeHTMLString(text == null ? "" : text) %>"></p>
<% for (int i = 0; i < f.getCountOfAdditionalColumns(); i++) { String v = f.getmValueForAdditionalColumn(i); %>	<p><%= Util.encodeHTMLString(f.getmDisplayNameOfAdditionalColumn(i)) %> <input type="text" name="mValueForAdditionalColumn[<%= i %>]" value="<%= Util.encodeHTMLString(v == null ? "" : v) %>"></p>
<% } %>	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
