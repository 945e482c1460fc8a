<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.templates.actions2.TemplatePlaceholderValuesViewData,com.mitevik.lui.templates.actions2.TemplatePlaceholderValueEditBean,com.mitevik.lib.util.Util" %><%
	// the page that fills a template placeholder of a job's content (results "editValue" of
	// TemplatePlaceholderValuesAction): the values of the selected placeholder's group, one row per value of a repeated group;
	// a value's link selects it, the selected text value is posted as selectedValue.textValue to applyChanges, which puts the
	// values into the content form and saves them with the job's content; a repeated group adds, moves and deletes values
	// (navigationIndex); these answer with XML, then the page is shown anew (showInput)
	ResourceBundle res = LUIMain.getBundle(session);
	TemplatePlaceholderValuesViewData data = (TemplatePlaceholderValuesViewData) session.getAttribute(TemplatePlaceholderValuesViewData.SESSION_KEY);
	String p = "templates/placeholderValues.";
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
<% } else if (selected != null) {
	// a picture: an uploaded file (posted to templatePlaceholderValuesBinaryUpload_processBinaryFile first), the user's logo, a URL, or
	// none for an optional one; applyBinarySettings checks it, applyChanges puts it into the content %>
<% if (selected.isBinarySupplied() && !selected.isBinaryEmpty()) { %><p><img src="<%= Util.encodeHTMLString(selected.getBinaryPreviewURL()) %>" alt="" style="max-width:300px"></p><% } %>
<% if (selected.isBinaryValidationErrorFound()) { %><p class="error"><%= Util.encodeHTMLString(selected.getBinaryValidationError()) %></p><% } %>
<form id="binaryForm" onsubmit="applyPicture(this); return false;">
	<p><%= Util.encodeHTMLString(selected.getPlaceholderDisplayName()) %></p>
<% if (!selected.isRequired()) { %>	<p><label><input type="radio" name="selectedValue.binaryType_String" value="EMPTY"<%= selected.isBinaryEmpty() ? " checked" : "" %>> <%= res.getString(p + "pictureNone") %></label></p><% } %>
	<p><label><input type="radio" name="selectedValue.binaryType_String" value="IMPORTED"<%= selected.isBinaryImported() ? " checked" : "" %>> <%= res.getString(p + "pictureFile") %></label>
		<input type="file" name="selectedValue.binaryFile" accept="image/*"></p>
<% if (selected.isLogoBinarySupported()) { %>	<p><label><input type="radio" name="selectedValue.binaryType_String" value="LOGO"> <%= res.getString(p + "pictureLogo") %></label></p><% } %>
	<p><label><input type="radio" name="selectedValue.binaryType_String" value="EXTERNAL"<%= selected.isBinaryExternal() ? " checked" : "" %>> <%= res.getString(p + "pictureURL") %></label>
		<input type="text" name="selectedValue.binaryURL" size="60" value="<%= Util.encodeHTMLString(selected.isBinaryExternal() && selected.getBinaryURL() != null ? selected.getBinaryURL() : "") %>"></p>
<% if (selected.isTitleAttributeUsed()) { %>	<p><label><%= res.getString(p + "pictureTitle") %> <input type="text" name="selectedValue.binaryTitle" size="60" value="<%= Util.encodeHTMLString(selected.getBinaryTitle()) %>"></label></p><% } %>
	<p><input type="submit" value="<%= res.getString(p + "apply") %>">
		<button type="button" onclick="post('cancelBinarySettings', '')"><%= res.getString(p + "cancel") %></button></p>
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
// a picture: a chosen file (or none where no file is in place yet: the code's message) is uploaded first, then the settings are
// checked; those that pass go into the content
function applyPicture(form) {
	var type = form.querySelector('input[type=radio]:checked'), file = form.elements['selectedValue.binaryFile'], data = new FormData();
	var upload = Promise.resolve();
	if (type && type.value == 'IMPORTED' && (file.files.length > 0 || <%= selected == null || !selected.isBinaryImported() || !selected.isBinarySupplied() %>)) {
		if (file.files.length > 0) data.append(file.name, file.files[0]);
		upload = fetch("<%= cp %>/templatePlaceholderValuesBinaryUpload_processBinaryFile.action", {method: "POST", body: data});
	}
	var settings = new URLSearchParams();
	new FormData(form).forEach(function(value, name) { if (name != file.name) settings.append(name, value); });
	upload.then(() => fetch("<%= a %>applyBinarySettings.action", {method: "POST", headers: {"Content-Type": "application/x-www-form-urlencoded"}, body: settings.toString()}))
		.then(r => r.text()).then(t => {
			var failed = new DOMParser().parseFromString(t, "text/xml").querySelector('[name="<%= com.mitevik.lui.templates.actions2.TemplatePlaceholderValuesAction.BINARY_VALIDATION_FAILED %>"]');
			if (failed && failed.textContent == 'false') post('applyChanges', ''); else location.href = "<%= a %>showInput.action";
		});
}
</script>
</body>
</html>
