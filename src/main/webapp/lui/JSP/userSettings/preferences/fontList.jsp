<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.v06.FontDefinition,com.mitevik.lui.model.v06.FontDefinitionWeb,com.mitevik.lui.model.v06.FontList" %><%
	// the table of the user's font list, included by fonts.jsp and rendered anew by FontListAction after each change;
	// each font with its links (edit, set as default, delete: fontList_* of fonts.jsp's script)
	ResourceBundle res = LUIMain.getBundle(session);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		return;
	}
	FontList fonts = FontList.get(user);
	FontDefinition defaultFont = fonts.getDefaultFont();
	String p = "fonts.";
%><table id="fontList">
	<tr><th><%= res.getString(p + "column.name") %></th><th><%= res.getString(p + "column.family") %></th><th><%= res.getString(p + "column.type") %></th><th></th></tr>
<% for (FontDefinition font : fonts) { String name = Util.encodeHTMLString(font.getFontName()); %>
	<tr><td><%= name %><%= font == defaultFont ? " " + res.getString(p + "msg.default") : "" %></td>
		<td style="font-family: <%= Util.encodeHTMLString(font.getCssFontFamily()) %>"><%= Util.encodeHTMLString(font.getCssFontFamily()) %></td>
		<td><%= res.getString("userSettings/preferences/fonts.editDialog.msg." + (font instanceof FontDefinitionWeb ? "webFont" : "standardFont")) %></td>
		<td><a href="<%= request.getContextPath() %>/fontList_openFontDialog.action?fontName=<%= Util.encodeURLString(font.getFontName()) %>"><%= res.getString(p + "link.edit") %></a>
			<a href="#" data-call="setDefaultFont" data-font="<%= name %>"><%= res.getString(p + "link.setDefault") %></a>
			<a href="#" data-call="deleteFont" data-font="<%= name %>"><%= res.getString(p + "link.delete") %></a></td></tr>
<% } %></table>
