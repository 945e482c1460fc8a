<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.DropInElementBase,com.mitevik.lui.model.it019.DropInElementText,com.mitevik.lib.util.Util" %><%
	// the drop-in pane of the explorer (ExplorerPaneContents.DROP_IN), included by explorer.jsp: the drop-in
	// that the selected node put in the session, with a link to edit it (SelectDropInAction)
	ResourceBundle res = LUIMain.getBundle(session);
	DropInElementBase dropIn = (DropInElementBase) session.getAttribute(DropInElementBase.SESSION_KEY);
	String p = "explorer/dropInDetails.";
	if (dropIn == null) {
		return;
	}
%><h3><%= res.getString(p + "title") %> <%= Util.encodeHTMLString(dropIn.getmName()) %></h3>
<p><%= res.getString(p + "description") %> <%= Util.encodeHTMLString(String.valueOf(dropIn.getmDescription())) %></p>
<p><%= res.getString(p + "tag") %> <code><%= Util.encodeHTMLString(dropIn.getmOpeningTag() + dropIn.getmName() + dropIn.getmClosingTag()) %></code></p>
<% if (dropIn instanceof DropInElementText) { %>
<pre><%= Util.encodeHTMLString(String.valueOf(((DropInElementText) dropIn).getmText())) %></pre>
<% } %>
<p><a href="<%= request.getContextPath() %>/dropIns/selectDropIn.do?no=<%= Util.encodeURLString(dropIn.getmSeqNo()) %>"><%= res.getString(p + "edit") %></a>
	| <a href="<%= request.getContextPath() %>/dropIns/selectDropIn.do"><%= res.getString(p + "new") %></a></p>
