<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.form.SelectionListSubsetForm,com.mitevik.lui.hosted.model.it019.DBSelectionList,com.mitevik.lib.util.Util" %><%
	// forward "selectionListSubset" of SelectionListAction (defineSubset, editSubset): the name of a subset of the
	// selected selection list and its entries (their seq nos, comma-separated in mSelectedEntries_Page), posted to
	// SelectionListSubsetAction (/hosted/selectionListSubset.do)
	ResourceBundle res = LUIMain.getBundle(session);
	SelectionListSubsetForm f = (SelectionListSubsetForm) session.getAttribute(SelectionListSubsetForm.NAME);
	DBSelectionList list = (DBSelectionList) session.getAttribute(DBSelectionList.SESSION_KEY);
	if (f == null || list == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	String p = "hosted/subset.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= MessageFormat.format(res.getString(p + "title.of"), Util.encodeHTMLString(list.getmName())) %></h1>
<%@ include file="../errors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/hosted/selectionListSubset.do"
	onsubmit="var e = []; for (var c of document.querySelectorAll('input[name=selectedEntry]:checked')) e.push(c.value); this.mSelectedEntries_Page.value = e.join(','); return true;">
	<input type="hidden" name="mSeqNo" value="<%= f.getmSeqNo() %>">
	<input type="hidden" name="mSelectedEntries_Page" value="">
	<p><%= res.getString(p + "name") %> <input type="text" name="mName" value="<%= Util.encodeHTMLString(f.getmName()) %>"></p>
	<p><%= res.getString(p + "entries") %></p>
<% for (DBSelectionList.SelectionListEntryForUpdate e : list.getmValues()) { if (e.getmSeqNo() == DBSelectionList.NO_CHOICE_SEQ_NO) continue; %>	<p><label><input type="checkbox" name="selectedEntry" value="<%= e.getmSeqNo() %>"<%= f.getmEntries().contains(e.getmSeqNo()) ? " checked" : "" %>> <%= Util.encodeHTMLString(String.valueOf(e.getmDisplayText())) %></label></p>
<% } %>	<p><input type="submit" value="<%= res.getString("hosted/button.save") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString("hosted/button.cancel") %>"></p>
</form>
</body>
</html>
