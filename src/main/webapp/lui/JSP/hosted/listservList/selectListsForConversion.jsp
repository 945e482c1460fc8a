<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.SelectListservListsForConversionAction,com.mitevik.lui.actions2.SelectListservListsForConversionViewData,com.mitevik.lui.model.it019.ZListservListNameAndTitle" %><%
	// the classic lists of the mailing list server that the user may convert into hosted lists (result "input"
	// of selectListservListsForConversion_showInput.action, every list chosen at first); startImport goes on to the
	// conversions overview (listConversion_showInput.action), which converts the chosen lists
	SelectListservListsForConversionViewData data = ((SelectListservListsForConversionAction) ActionContext.getContext().getActionInvocation().getAction()).getModel();
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "hosted/listservList/selectListsForConversion.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<form method="post" action="<%= request.getContextPath() %>/selectListservListsForConversion_startImport.action">
<% if (data.getListsAvailableForImport() == null || data.getListsAvailableForImport().isEmpty()) { %>
	<p><%= res.getString(p + "msg.none") %></p>
<% } else { %>
	<p><%= res.getString(p + "msg.lists") %></p>
	<input type="hidden" name="selectedLists" value="">
<%	for (ZListservListNameAndTitle list : data.getListsAvailableForImport()) { %>
	<p><label><input type="checkbox" name="selectedLists" value="<%= Util.encodeHTMLString(list.mName) %>"<%= data.isListSelected(list) ? " checked" : "" %>> <%= Util.encodeHTMLString(list.mName + " - " + list.mTitle) %></label></p>
<%	} %>
	<p><input type="submit" value="<%= res.getString(p + "button.convert") %>"></p>
<% } %>
	<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("hosted/listservList/headerChangedExternally.link.cancel") %></a></p>
</form>
</body>
</html>
