<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.ListservListConversionAction,com.mitevik.lui.actions2.ListservListConversionViewData,com.mitevik.lui.hosted.model.it030.HostedListBase,com.mitevik.lui.hosted.model.it030.ListContainer" %><%
	// the restore of a hosted list that was converted from a classic list of the mailing list server to its
	// classic form (result "undoConversionInput" of listConversion_showUndoInput.action, reached by the list's restore
	// item): the list and its data set; undoListConversion removes the hosted list, and the list server keeps the list
	ListservListConversionViewData data = ((ListservListConversionAction) ActionContext.getContext().getActionInvocation().getAction()).getModel();
	ListContainer container = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
	HostedListBase list = container == null || data.getSeqNoOfListForUndo() == null ? null : container.getHostedList(data.getSeqNoOfListForUndo());
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "hosted/listservList/undoConversion.";
	if (list == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<p><%= MessageFormat.format(res.getString(p + "msg.restore"), Util.encodeHTMLString(list.getDisplayName()), Util.encodeHTMLString(container.getmName())) %></p>
<form method="post" action="<%= request.getContextPath() %>/listConversion_undoListConversion.action">
	<input type="hidden" name="seqNoOfListForUndo" value="<%= Util.encodeHTMLString(list.getmSeqNo()) %>">
	<input type="hidden" name="seqNoOfListContainerForUndo" value="<%= Util.encodeHTMLString(container.getmSeqNo()) %>">
	<p><input type="submit" value="<%= res.getString(p + "button.restore") %>">
		<a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("hosted/listservList/headerChangedExternally.link.cancel") %></a></p>
</form>
</body>
</html>
