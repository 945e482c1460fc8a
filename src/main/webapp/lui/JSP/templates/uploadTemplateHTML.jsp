<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.HTMLUploadUtil" %><%
	// forward "uploadHTML" of EditTemplateAction: an HTML file and its pictures (one field's files, that
	// the script posts as mMultiFile[0], mMultiFile[1], ...) become the HTML of the template under edit
	// (UploadTemplateHTMLAction, /templates/uploadHTML.do); that action answers with an ajax result naming the page to
	// go to next
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "templates/uploadHTML.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<form id="uploadHTML" method="post" enctype="multipart/form-data" action="<%= request.getContextPath() %>/templates/uploadHTML.do">
	<input type="hidden" name="<%= HTMLUploadUtil.SUCCESS_URL_PARAM %>" value="/JSP/templates/editUserTemplate.jsp">
	<input type="hidden" name="<%= HTMLUploadUtil.CANCEL_URL_PARAM %>" value="/JSP/templates/editUserTemplate.jsp">
	<p><label><%= res.getString(p + "file") %> <input type="file" id="htmlFiles" multiple></label></p>
	<p><input type="submit" value="<%= res.getString("templates/upload.submit") %>"> <a href="<%= request.getContextPath() %>/JSP/templates/editUserTemplate.jsp"><%= res.getString("templates/cancel") %></a></p>
</form>
<script>
// the action answers with the page to go to next (the editor, or the error page)
document.getElementById("uploadHTML").onsubmit = function(event) {
	event.preventDefault();
	var data = new FormData(this);
	Array.from(document.getElementById("htmlFiles").files).forEach((file, i) => data.append("mMultiFile[" + i + "]", file));
	fetch(this.action, {method: "POST", body: data}).then(r => r.text()).then(text => {
		var next = new DOMParser().parseFromString(text, "text/xml").querySelector("[name=<%= HTMLUploadUtil.SUCCESS_URL_PARAM %>]");
		location.href = next != null ? next.textContent : "<%= request.getContextPath() %>/JSP/templates/editUserTemplate.jsp";
	});
};
</script>
</body>
</html>
