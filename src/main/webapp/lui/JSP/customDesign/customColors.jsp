<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.CustomDesignColorsAction,com.mitevik.lui.actions2.CustomDesignColorsViewData" %><%
	// Custom colors of the corporate identity (CustomDesignColorsAction, result "input"): each color's ID and value,
	// marked ones deleted (deletedColors, indexes separated by ";"), one new color in the row after the last;
	// save and cancel return to the corporate identity
	CustomDesignColorsAction action = (CustomDesignColorsAction) ActionContext.getContext().getActionInvocation().getAction();
	CustomDesignColorsViewData data = action.getModel();
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "customDesign/customColors.";
	int i = 0;
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<form method="post" action="<%= ctx %>/customDesignColors_save.action" onsubmit="var d = ''; for (var i = 0; this['delete' + i]; i++) { if (this['delete' + i].checked) d += i + ';'; } this.deletedColors.value = d;">
	<input type="hidden" name="deletedColors" value="">
	<table>
	<tr><th><%= res.getString(p + "label.colorId") %></th><th><%= res.getString(p + "label.hexValue") %></th><th><%= res.getString(p + "label.delete") %></th></tr>
<% for (Iterator<CustomDesignColorsViewData.ColorEditBean> it = data.getColorsIterator(); it.hasNext(); i++) { CustomDesignColorsViewData.ColorEditBean c = it.next(); %>	<tr><td><input type="text" name="colorsForSubmit[<%= i %>].colorId" value="<%= Util.encodeHTMLString(c.getColorId()) %>"></td>
		<td><input type="text" name="colorsForSubmit[<%= i %>].hexValue" size="8" value="<%= Util.encodeHTMLString(c.getHexValue()) %>"></td>
		<td><input type="checkbox" name="delete<%= i %>"></td></tr>
<% } %>	<tr><td><%= res.getString(p + "label.new") %> <input type="text" name="colorsForSubmit[<%= i %>].colorId" value=""></td>
		<td><input type="text" name="colorsForSubmit[<%= i %>].hexValue" size="8" value="#000000"></td>
		<td><input type="checkbox" name="delete<%= i %>" checked> <%= res.getString(p + "label.notNew") %></td></tr>
	</table>
	<p><input type="submit" value="<%= res.getString(p + "button.save") %>">
	<a href="<%= ctx %>/customDesignColors_cancel.action"><%= res.getString(p + "button.cancel") %></a></p>
</form>
</body>
</html>
