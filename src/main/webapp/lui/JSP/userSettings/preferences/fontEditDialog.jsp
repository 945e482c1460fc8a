<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.HTMLSelectOption,com.mitevik.lui.preferences.actions2.FontListAction,com.mitevik.lui.preferences.actions2.FontListViewData" %><%
	// result "input" of fontList_openFontDialog.action and fontList_showInput.action: a new font or the chosen one
	// (name, standard or web font, fallback fonts, default fallback, the web font's URL); saved through fontList_setFont.action,
	// whose answer carries this page with the errors, else the list follows. A web font's URL is tried in the browser first.
	ResourceBundle res = LUIMain.getBundle(session);
	FontListAction action = (FontListAction) ActionContext.getContext().getActionInvocation().getAction();
	FontListViewData data = action.getViewData();
	String ctx = request.getContextPath();
	String p = "fonts.";
	String d = "userSettings/preferences/fonts.editDialog.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "dialogTitle") %></title></head>
<body>
<h1><%= res.getString(p + "dialogTitle") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %><form id="font">
	<input type="hidden" name="oriFontName" value="<%= Util.encodeHTMLString(Objects.toString(data.getOriFontName(), "")) %>">
	<input type="hidden" name="webFontURLValid" value="false">
	<p><label><%= res.getString(p + "label.name") %> <input type="text" name="fontName" value="<%= Util.encodeHTMLString(Objects.toString(data.getFontName(), "")) %>"></label></p>
	<p><label><%= res.getString(p + "label.type") %> <select name="webFont"><% for (HTMLSelectOption o : data.getAvailableFontTypes()) { %>
		<option value="<%= o.getKey() %>"<%= o.getKey().equals(String.valueOf(data.isWebFont())) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option><% } %>
	</select></label></p>
	<p><label><%= res.getString(p + "label.fontURL") %> <input type="text" name="fontURL" size="60" value="<%= Util.encodeHTMLString(Objects.toString(data.getFontURL(), "")) %>"></label></p>
	<p><label><%= res.getString(p + "label.fallbackList") %> <input type="text" name="fallbackList" size="40" value="<%= Util.encodeHTMLString(Objects.toString(data.getFallbackList(), "")) %>"></label></p>
	<p><label><%= res.getString(p + "label.defaultFallback") %> <select name="defaultFallback_String"><% for (HTMLSelectOption o : data.getAvailableDefaultFallbacks()) { %>
		<option value="<%= o.getKey() %>"<%= data.getDefaultFallback() != null && o.getKey().equals(data.getDefaultFallback_String()) ? " selected" : "" %>><%= Util.encodeHTMLString(o.getDisplayText()) %></option><% } %>
	</select></label></p>
	<p><button type="button" onclick="saveEditDialog(false)"><%= res.getString(p + "button.save") %></button>
		<a href="<%= ctx %>/fontList_list.action"><%= res.getString(p + "link.cancel") %></a></p>
</form>
<script>
// a web font's URL counts as valid once the browser has loaded a font from it; force saves it as it is
function saveEditDialog(force) {
	var form = document.getElementById("font");
	var check = Promise.resolve(force);
	if (!force && form.webFont.value == "true" && form.fontURL.value) {
		check = fetch(form.fontURL.value).then(function(r) { return r.ok; }, function() { return false; });
	}
	check.then(function(valid) {
		form.webFontURLValid.value = valid ? "true" : "false";
		return fetch("<%= ctx %>/fontList_setFont.action", {method: "POST", body: new URLSearchParams(new FormData(form))});
	}).then(function(r) { return r.text(); }).then(function(text) {
		var xml = new DOMParser().parseFromString(text, "text/xml");
		var page = xml.querySelector("[name=dialogBodyWithErrors]");
		if (page) { document.open(); document.write(page.textContent); document.close(); }
		else if (xml.querySelector("ok")) { location.href = "<%= ctx %>/fontList_list.action"; }
		else { alert(text); }
	});
}
</script>
</body>
</html>
