<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lui.LUIMain,com.mitevik.lib.util.Util" %><%
	// the upload of a file to an action that reads it from its form's FileUploadForm (mUploadForm), as
	// SelectionListAction opens it (uploadEntries): action (the action's path without .do), msg (the text key of the
	// page's message), encoding (the file's character set)
	ResourceBundle res = LUIMain.getBundle(session);
	String action = request.getParameter("action");
	// shown again with the action's errors: the parameters of the multipart post are not readable here, the action's path is
	String forwardedFrom = (String) request.getAttribute("javax.servlet.forward.servlet_path");
	if (action == null && forwardedFrom != null && forwardedFrom.endsWith(".do"))
		action = forwardedFrom.substring(0, forwardedFrom.length() - 3);
	String msg = request.getParameter("msg");
	String encoding = request.getParameter("encoding");
	if (action == null || !action.startsWith("/hosted/")) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	String p = "hosted/upload.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<%@ include file="hosted/errors.jspf" %>
<% if (msg != null && res.containsKey(msg)) { %><p><%= res.getString(msg) %></p><% } %>
<form method="post" enctype="multipart/form-data" action="<%= request.getContextPath() + Util.encodeHTMLString(action) %>.do">
<% if (encoding != null) { %>	<input type="hidden" name="mUploadForm.mEncoding" value="<%= Util.encodeHTMLString(encoding) %>">
<% } %>	<p><%= res.getString(p + "file") %> <input type="file" name="mUploadForm.mUploadedFile"></p>
	<p><input type="submit" value="<%= res.getString(p + "submit") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString("hosted/button.cancel") %>"></p>
</form>
</body>
</html>
