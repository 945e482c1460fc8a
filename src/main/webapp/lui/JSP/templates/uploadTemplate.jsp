<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.LUIMain,org.apache.struts.action.*" %><%
	// the create template menu's upload page (forward "uploadTemplate"), also the input of
	// UploadTemplateAction (/templates/upload.do): a template file as downloaded (ZIP) becomes a new user template
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "templates/upload.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form method="post" enctype="multipart/form-data" action="<%= request.getContextPath() %>/templates/upload.do">
	<p><label><%= res.getString(p + "file") %> <input type="file" name="mUploadedFile"></label></p>
	<p><input type="submit" value="<%= res.getString(p + "submit") %>"> <input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString("templates/cancel") %>"></p>
</form>
</body>
</html>
