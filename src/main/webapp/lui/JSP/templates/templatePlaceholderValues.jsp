<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.templates.actions2.TemplatePlaceholderValuesViewData,com.mitevik.lui.templates.actions2.TemplatePlaceholderValueEditBean,com.mitevik.lib.util.Util" %><%
	// L32 (luiz): the page that fills a template placeholder of a job's content (results "editValue" of
	// TemplatePlaceholderValuesAction): the values of the selected placeholder's group, one row per value of a repeated group;
	// a value's link selects it, the selected text value is posted as selectedValue.textValue to applyChanges, which puts the
	// values into the content form and saves them with the job's content; a repeated group adds, moves and deletes values
	// (navigationIndex); these answer with XML, then the page is shown anew (showInput)
	ResourceBundle res = LUIMain.getBundle(session);
	TemplatePlaceholderValuesViewData data = (TemplatePlaceholderValuesViewData) session.getAttribute(TemplatePlaceholderValuesViewData.SESSION_KEY);
	String p = "templates/luiz.placeholderValues.";
	if (data == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	String cp = request.getContextPath();
	String a = cp + "/templatePlaceholderValues_";
	TemplatePlaceholderValueEditBean selected = data.getSelectedValue();
	boolean multi = data.isMultiValuesSupported();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<ol>
<% int i = 0; for (Collection<TemplatePlaceholderValueEditBean> row : data.getMultiPlaceholderValues()) { %>
	<li><% for (TemplatePlaceholderValueEditBean bean : row) { %>
		<p><a href="<%= a %>prepareForEditPlaceholderValue.action?prepareType=<%= data.getPrepareType() %>&amp;placeholderName=<%= Util.encodeURLString(bean.getPlaceholderName()) %>&amp;multiValueIndex=<%= i %>"><%= Util.encodeHTMLString(bean.getPlaceholderDisplayName()) %></a><%= bean.isRequired() ? " *" : "" %>:
		<%= bean.isBinaryPlaceholder() ? Util.encodeHTMLString(bean.getBinaryURL() != null ? bean.getBinaryURL() : "") : Util.encodeHTMLString(bean.getTextValue() != null ? bean.getTextValue() : "") %></p>
	<% } if (multi) { %>
		<button type="button" onclick="post('moveMultiValueUp', 'navigationIndex=<%= i %>')"><%= res.getString(p + "up") %></button>
		<button type="button" onclick="post('moveMultiValueDown', 'navigationIndex=<%= i %>')"><%= res.getString(p + "down") %></button>
		<button type="button" onclick="post('deleteMultiValue', 'navigationIndex=<%= i %>')"><%= res.getString(p + "deleteValue") %></button>
	<% } %></li>
<% i++; } %>
</ol>
<% if (selected != null && !selected.isBinaryPlaceholder()) { %>
<form id="valueForm" onsubmit="post('applyChanges', new URLSearchParams(new FormData(this)).toString()); return false;">
	<p><label><%= Util.encodeHTMLString(selected.getPlaceholderDisplayName()) %><br>
		<textarea name="selectedValue.textValue" rows="<%= Math.min(selected.getEditBoxRows(), 12) %>" cols="80" placeholder="<%= Util.encodeHTMLString(selected.getPlaceholderPreviewText()) %>"><%= Util.encodeHTMLString(selected.getTextValue() != null ? selected.getTextValue() : "") %></textarea></label></p>
	<p><input type="submit" value="<%= res.getString(p + "apply") %>"></p>
</form>
<% } %>
<% if (multi) { %><p><button type="button" onclick="post('addMultiValue', '')"><%= res.getString(p + "addValue") %></button></p><% } %>
<p><a href="<%= cp %>/JSP/content/editContent.jsp"><%= res.getString(p + "back") %></a></p>
<script>
// the changes answer with XML; then the page is shown anew
function post(method, body) {
	fetch("<%= a %>" + method + ".action", {method: "POST", headers: {"Content-Type": "application/x-www-form-urlencoded"}, body: body}).then(r => r.text()).then(t => {
		location.href = "<%= a %>showInput.action";
	});
}
</script>
</body>
</html>
