<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.it019.DBSelectionList,com.mitevik.lib.util.Util" %><%
	// forward "selectionListReferences" of SelectionListAction (viewReferences): the datasets and lists whose
	// profile fields use the selected selection list, with those fields
	ResourceBundle res = LUIMain.getBundle(session);
	DBSelectionList list = (DBSelectionList) session.getAttribute(DBSelectionList.SESSION_KEY);
	if (list == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	String p = "hosted/references.";
	Iterator<DBSelectionList.ZObjectReferenceDescription> refs = list.getReferenceDescriptions();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= MessageFormat.format(res.getString(p + "title.of"), Util.encodeHTMLString(list.getmName())) %></h1>
<% if (refs == null || !refs.hasNext()) { %><p><%= res.getString(p + "none") %></p>
<% } else { %><table>
<tr><th><%= res.getString(p + "dataset") %></th><th><%= res.getString(p + "list") %></th><th><%= res.getString(p + "fields") %></th></tr>
<% while (refs.hasNext()) { DBSelectionList.ZObjectReferenceDescription r = refs.next(); StringBuilder fields = new StringBuilder();
	for (Iterator<String> c = r.getSortedColumnNames(); c != null && c.hasNext(); ) fields.append(fields.length() > 0 ? ", " : "").append(c.next()); %>
<tr><td><%= Util.encodeHTMLString(r.mContainerName) %></td><td><%= r.mListName == null ? "" : Util.encodeHTMLString(r.mListName) %></td><td><%= Util.encodeHTMLString(fields.toString()) %></td></tr>
<% } %></table>
<% } %>
<p><a href="<%= request.getContextPath() %>/JSP/explorer/explorer.jsp"><%= res.getString(p + "back") %></a></p>
</body>
</html>
