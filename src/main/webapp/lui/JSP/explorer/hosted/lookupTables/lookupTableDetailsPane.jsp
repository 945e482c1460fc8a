<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.it019.DBSelectionList,com.mitevik.lib.util.Util" %><%
	// the selection list pane of the explorer (ExplorerPaneContents.LOOKUP_TABLE), included by explorer.jsp:
	// the list that the selected node put in the session, its entries, and links to SelectionListAction
	ResourceBundle res = LUIMain.getBundle(session);
	DBSelectionList list = (DBSelectionList) session.getAttribute(DBSelectionList.SESSION_KEY);
	if (list == null) {
		return;
	}
	String p = "hosted/selectionList.";
	String action = request.getContextPath() + "/hosted/selectionList.do?";
	Vector<DBSelectionList.SelectionListEntryForUpdate> values = list.getmValues();
	DBSelectionList.SecondaryColumns columns = list.getmSecondaryColumns();
%><h3><%= res.getString(p + "pane.title") %> <%= Util.encodeHTMLString(list.getmName()) %></h3>
<p><%= Util.encodeHTMLString(String.valueOf(list.getmDescription())) %></p>
<p><a href="<%= action %>editSettings"><%= res.getString(p + "pane.editSettings") %></a>
	| <a href="<%= action %>addEntry"><%= res.getString(p + "pane.addEntry") %></a></p>
<table border="1">
<tr><th><%= res.getString(p + "label.entry") %></th><% if (columns != null) { for (DBSelectionList.SecondaryColumn c : columns) { %><th><%= Util.encodeHTMLString(c.getmLabel()) %></th><% } } %><th></th></tr>
<% for (int i = 0; i < values.size(); i++) { DBSelectionList.SelectionListEntryForUpdate e = values.get(i); %><tr><td><%= Util.encodeHTMLString(String.valueOf(e.getmDisplayText())) %></td><% if (columns != null) { for (DBSelectionList.SecondaryColumn c : columns) { String v = e.getSecondaryColumnValue(c.getmName()); %><td><%= Util.encodeHTMLString(v == null ? "" : v) %></td><% } } %>
	<td><a href="<%= action %>editEntry&amp;rowIndex=<%= i %>"><%= res.getString(p + "pane.editEntry") %></a><% if (e.getmSeqNo() != DBSelectionList.NO_CHOICE_SEQ_NO) { %>
	<a href="<%= action %>removeEntry&amp;rowIndex=<%= i %>"><%= res.getString(p + "pane.removeEntry") %></a><% } %></td></tr>
<% } %></table>
<%-- the list's upload of entries, its references and its subsets (SelectionListEditMenu's items): a subset is
	highlighted first (highlightSubset), then edited or deleted --%><%
	java.util.Map<?, ?> highlightedSubsets = (java.util.Map<?, ?>) session.getAttribute(com.mitevik.lui.hosted.action.SelectionListAction.HIGHLIGHTED_SUBSET_SESSION_KEY);
	Object highlightedSubset = highlightedSubsets == null ? null : highlightedSubsets.get(list.getmSeqNo()); %>
<p><a href="<%= action %>uploadEntries"><%= res.getString("hosted/selectionList.uploadEntries") %></a>
	| <a href="<%= action %>viewReferences"><%= res.getString("hosted/selectionList.references") %></a>
	| <a href="<%= action %>defineSubset"><%= res.getString("hosted/selectionList.newSubset") %></a></p>
<% if (list.hasSubsets()) { %><ul>
<% for (java.util.Iterator<DBSelectionList.Subset> it = list.getSubsets(); it.hasNext(); ) { DBSelectionList.Subset s = it.next(); boolean on = Integer.valueOf(s.getmSeqNo()).equals(highlightedSubset); %>	<li><%= on ? "<b>" : "" %><%= Util.encodeHTMLString(s.getmName()) %> (<%= s.getmEntries().size() %>)<%= on ? "</b>" : "" %>
<% if (on) { %>		<a href="<%= action %>editSubset"><%= res.getString("hosted/selectionList.editSubset") %></a>
		<a href="<%= action %>deleteSubset"><%= res.getString("hosted/selectionList.deleteSubset") %></a>
<% } else { %>		<a href="<%= action %>highlightSubset=<%= s.getmSeqNo() %>"><%= res.getString("hosted/selectionList.selectSubset") %></a>
<% } %></li>
<% } %></ul>
<% } %>
