<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lui.LUIMain,com.mitevik.lui.form.EditDropInURLForm,com.mitevik.lib.util.Util" %><%
	// forward "url" of SelectDropInAction and EditDropInAction: a URL drop-in (the session's editDropInURLForm), whose
	// content is fetched from a web address (under a prefix that the HUB's content restrictions allow); posts to
	// /dropIns/editDropInURL.do (OK saves it)
	ResourceBundle res = LUIMain.getBundle(session);
	EditDropInURLForm dropIn = (EditDropInURLForm) session.getAttribute(EditDropInURLForm.NAME);
	if (dropIn == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/explorer/explorer.jsp");
		return;
	}
	String p = "dropIns/";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title.url") %></title></head>
<body>
<h1><%= res.getString(p + "title.url") %></h1>
<form method="post" action="<%= request.getContextPath() %>/dropIns/editDropInURL.do">
<%@ include file="dropInFields.jspf" %>
	<p><label><%= res.getString(p + "label.url") %> <input type="text" name="mURL" size="60" value="<%= Util.encodeHTMLString(dropIn.getmURL()) %>"></label></p>
	<p><label><%= res.getString(p + "label.encoding") %> <input type="text" name="mEncoding" value="<%= Util.encodeHTMLString(dropIn.getmEncoding()) %>"></label></p>
	<p><input type="submit" name="OK" value="<%= res.getString("dropIns/textDropIn.save") %>">
		<a href="<%= request.getContextPath() %>/JSP/explorer/explorer.jsp"><%= res.getString("dropIns/textDropIn.cancel") %></a></p>
</form>
</body>
</html>
