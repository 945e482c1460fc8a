<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.form.SelectionListSettingsForm,com.mitevik.lui.hosted.model.it019.DBSelectionList,com.mitevik.lib.util.Util" %><%
	// forward "editSelectionListSettings" of SelectionListAction: name, description, charset, ordering and the
	// further (secondary) columns (userAction, column: SelectionListSettingsAction.UserAction; the selected one's label) of a
	// new selection list (create menu) or of the one selected in the explorer; posts to SelectionListSettingsAction
	ResourceBundle res = LUIMain.getBundle(session);
	SelectionListSettingsForm f = (SelectionListSettingsForm) session.getAttribute(SelectionListSettingsForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	String p = "hosted/selectionList.";
	String charset = f.getmCharset() == null ? "UTF-8" : f.getmCharset();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "settings.title") %></title></head>
<body>
<h1><%= res.getString(p + "settings.title") %></h1>
<%@ include file="../errors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/hosted/selectionListSettings.do">
	<p><%= res.getString(p + "label.name") %> <input type="text" name="mName" value="<%= Util.encodeHTMLString(f.getmName() == null ? "" : f.getmName()) %>"></p>
	<p><%= res.getString(p + "label.description") %> <input type="text" size="60" name="mDescription" value="<%= Util.encodeHTMLString(f.getmDescription() == null ? "" : f.getmDescription()) %>"></p>
	<p><%= res.getString(p + "label.charset") %> <select name="mCharset">
<% for (String c : DBSelectionList.ALL_AVAILABLE_ENCODINGS) { %>		<option<%= c.equals(charset) ? " selected" : "" %>><%= c %></option>
<% } %>	</select></p>
	<p><%= res.getString(p + "label.ordering") %> <select name="orderingMode_String">
		<option value=""><%= res.getString(p + "ordering.none") %></option>
<% for (DBSelectionList.OrderingMode o : DBSelectionList.OrderingMode.values()) { %>		<option value="<%= o %>"<%= o.toString().equals(f.getOrderingMode_String()) ? " selected" : "" %>><%= res.getString(p + "ordering." + o) %></option>
<% } %>	</select></p>
<% if (!f.ismAdvancedSettingsEnabled()) { %>	<p><button type="submit" name="userAction" value="TOGGLE_ADVANCED"><%= res.getString(p + "button.columns") %></button></p>
<% } else { DBSelectionList.SecondaryColumns columns = f.getmSecondaryColumns(); String to = request.getContextPath() + "/hosted/selectionListSettings.do?column="; %>	<p><%= res.getString(p + "label.columns") %></p>
	<table>
<% for (int i = 0; columns != null && i < columns.size(); i++) { %>	<tr><td><% if (i == f.getmIndexOfSelectedSecondaryColumn()) { %><input type="text" name="mSelectedSecondaryColumnLabel_Page" value="<%= Util.encodeHTMLString(columns.elementAt(i).getmLabel()) %>"><% } else { %><%= Util.encodeHTMLString(columns.elementAt(i).getmLabel()) %>
		<button type="submit" name="userAction" value="SELECT" formaction="<%= to + i %>"><%= res.getString(p + "button.selectColumn") %></button><% } %>
<% if (i > 0) { %>		<button type="submit" name="userAction" value="UP" formaction="<%= to + i %>"><%= res.getString(p + "button.up") %></button>
<% } if (i < columns.size() - 1) { %>		<button type="submit" name="userAction" value="DOWN" formaction="<%= to + i %>"><%= res.getString(p + "button.down") %></button>
<% } %>		<button type="submit" name="userAction" value="REMOVE" formaction="<%= to + i %>"><%= res.getString(p + "button.remove") %></button></td></tr>
<% } %>	</table>
	<p><button type="submit" name="userAction" value="ADD"><%= res.getString(p + "button.addColumn") %></button></p>
<% } %>	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
