<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.DesignStationeryViewData,com.mitevik.lib.util.Util" %><%
	// L32 (luio): result "input" of DesignStationeryAction (designStationeryContent_prepareForCreate,
	// _prepareForEditContent): the HTML code of the design stationery (new, or the one the explorer selected),
	// saved by designStationeryContent_saveContent
	ResourceBundle res = LUIMain.getBundle(session);
	DesignStationeryViewData data = (DesignStationeryViewData) session.getAttribute(DesignStationeryViewData.SESSION_KEY);
	String ctx = request.getContextPath() + "/templates/";
	String p = "templates/luio.stationery.";
	if (data == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/explorer/explorer.jsp");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<form method="post" action="<%= ctx %>designStationeryContent_saveContent.action">
	<p><label><%= res.getString(p + "code") %><br><textarea name="stationeryHTMLCode" rows="25" cols="100"><%= Util.encodeHTMLString(String.valueOf(data.getStationeryHTMLCode())) %></textarea></label></p>
	<p><input type="submit" value="<%= res.getString(p + "save") %>">
		<a href="<%= ctx %>designStationeryContent_cancel.action"><%= res.getString("templates/luio.cancel") %></a></p>
</form>
</body>
</html>
