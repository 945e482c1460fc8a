<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lui.LUIMain,com.mitevik.lui.form.EditDropInFileForm,com.mitevik.lib.util.Util" %><%
	// forward "file" of SelectDropInAction and EditDropInAction: a file drop-in (the session's editDropInFileForm), whose
	// content is read from a file on the server (under a prefix that the HUB's content restrictions allow); posts to
	// /dropIns/editDropInFile.do (OK saves it)
	ResourceBundle res = LUIMain.getBundle(session);
	EditDropInFileForm dropIn = (EditDropInFileForm) session.getAttribute(EditDropInFileForm.NAME);
	if (dropIn == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/explorer/explorer.jsp");
		return;
	}
	String p = "dropIns/";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title.file") %></title></head>
<body>
<h1><%= res.getString(p + "title.file") %></h1>
<form method="post" action="<%= request.getContextPath() %>/dropIns/editDropInFile.do">
<%@ include file="dropInFields.jspf" %>
	<p><label><%= res.getString(p + "label.file") %> <input type="text" name="mFile" size="60" value="<%= Util.encodeHTMLString(dropIn.getmFile()) %>"></label></p>
	<p><label><%= res.getString(p + "label.encoding") %> <input type="text" name="mEncoding" value="<%= Util.encodeHTMLString(dropIn.getmEncoding()) %>"></label></p>
	<p><input type="submit" name="OK" value="<%= res.getString("dropIns/textDropIn.save") %>">
		<a href="<%= request.getContextPath() %>/JSP/explorer/explorer.jsp"><%= res.getString("dropIns/textDropIn.cancel") %></a></p>
</form>
</body>
</html>
