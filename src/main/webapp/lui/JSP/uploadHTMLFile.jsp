<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.HTMLUploadUtil" %><%
	// an HTML file and its pictures (one field's files, that the script posts as mMultiFile[0], mMultiFile[1],
	// ...) posted to the parameter "uploadurl" (TemplateGalleryAction.getUploadHTMLFileUrl: /templateGallery/upload.do
	// with its success and cancel URLs), which answers with an ajax result naming the page to go to next (the success
	// URL, or the error page); Cancel goes to the parameter "cancelurl"
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "uploadHTMLFile.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<form id="uploadHTMLFile" method="post" enctype="multipart/form-data" action="<%= Util.encodeHTMLString(ctx + request.getParameter(HTMLUploadUtil.UPLOAD_URL_PARAM)) %>">
	<p><label><%= res.getString(p + "label.files") %> <input type="file" id="uploadHTMLFiles" multiple></label></p>
	<p><input type="submit" value="<%= res.getString(p + "button.upload") %>"> <a id="uploadHTMLCancel" href="<%= Util.encodeHTMLString(ctx + request.getParameter(HTMLUploadUtil.CANCEL_URL_PARAM)) %>"><%= res.getString(p + "button.cancel") %></a></p>
</form>
<script>
// the action answers with the page to go to next (the content, or the error page); another answer (the error page of
// an upload over the size limit) is shown as it is
document.getElementById("uploadHTMLFile").onsubmit = function(event) {
	event.preventDefault();
	var data = new FormData();
	Array.from(document.getElementById("uploadHTMLFiles").files).forEach((file, i) => data.append("mMultiFile[" + i + "]", file));
	fetch(this.action, {method: "POST", body: data}).then(r => r.text()).then(text => {
		var next = new DOMParser().parseFromString(text, "text/xml").querySelector("[name=<%= HTMLUploadUtil.SUCCESS_URL_PARAM %>]");
		if (next != null) {
			location.href = next.textContent;
		} else {
			document.open();
			document.write(text);
			document.close();
		}
	});
};
</script>
</body>
</html>
