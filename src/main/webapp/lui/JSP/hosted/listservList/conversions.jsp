<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.it030.ClassicListservListConversionSet" %><%
	// the overview of the conversions of classic lists of the mailing list server into hosted lists
	// (listConversion_showInput.action, the utility menu's item while a conversion set is in the session): each list and
	// the state of its conversion
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "hosted/listservList/listConversionsOverview.";
	ClassicListservListConversionSet set = (ClassicListservListConversionSet) session.getAttribute(ClassicListservListConversionSet.SESSION_KEY);
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (set == null) { %>
<p><%= res.getString(p + "msg.none") %></p>
<% } else { %>
<table>
<% for (ClassicListservListConversionSet.ConversionInfoPage info : set.getConversionInfo(res)) { %>	<tr><td><%= Util.encodeHTMLString(info.listName()) %></td><td><%= Util.encodeHTMLString(Objects.toString(info.listTitle(), "")) %></td><td><%= Util.encodeHTMLString(Objects.toString(info.statusMessage(), "")) %></td></tr>
<% } %></table>
<% } %>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("hosted/listservList/headerChangedExternally.link.cancel") %></a></p>
</body>
</html>
