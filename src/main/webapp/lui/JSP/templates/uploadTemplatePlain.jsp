<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.LUIMain,org.apache.struts.action.*" %><%
	// upload a text file as the plain text of the template under edit (UploadTemplatePlainAction,
	// /templates/uploadPlain.do, which goes back to the template editor)
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "templates/uploadPlain.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form method="post" enctype="multipart/form-data" action="<%= request.getContextPath() %>/templates/uploadPlain.do">
	<p><label><%= res.getString(p + "file") %> <input type="file" name="mUploadedFile"></label></p>
	<p><label><%= res.getString(p + "encoding") %> <select name="mEncoding"><option>iso-8859-1</option><option>UTF-8</option><option>windows-1252</option></select></label></p>
	<p><input type="submit" value="<%= res.getString("templates/upload.submit") %>"> <input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString("templates/cancel") %>"></p>
</form>
</body>
</html>
