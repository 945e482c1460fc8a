<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.User" %><%
	// result "list" of fontList_list.action (preferences menu, Fonts): the user's font list (fontList.jsp); set as default,
	// delete and reset call FontListAction's AJAX methods, which answer with the list anew; new and edit open the font dialog
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "fonts.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<div id="fonts"><jsp:include page="fontList.jsp"/></div>
<p><a href="<%= ctx %>/fontList_openFontDialog.action"><%= res.getString(p + "link.new") %></a> |
	<a href="#" data-call="reset" data-query="<%= com.mitevik.lib.util.Util.encodeHTMLString(res.getString(p + "query.reset")) %>"><%= res.getString(p + "link.reset") %></a> |
	<a href="<%= ctx %>/JSP/index.jsp"><%= res.getString("app.link.home") %></a></p>
<script>
// the AJAX methods of FontListAction: the answer carries the list anew (<cdata name="fontsList">)
document.body.addEventListener("click", function(event) {
	var link = event.target.closest("a[data-call]");
	if (!link) {
		return;
	}
	event.preventDefault();
	if (link.dataset.query && !confirm(link.dataset.query)) {
		return;
	}
	var body = new URLSearchParams();
	if (link.dataset.font) {
		body.append("fontName", link.dataset.font);
	}
	fetch("<%= ctx %>/fontList_" + link.dataset.call + ".action", {method: "POST", body: body})
		.then(function(r) { return r.text(); }).then(function(text) {
			var list = new DOMParser().parseFromString(text, "text/xml").querySelector("[name=fontsList]");
			if (list) {
				document.getElementById("fonts").innerHTML = list.textContent;
			}
		});
});
</script>
</body>
</html>
