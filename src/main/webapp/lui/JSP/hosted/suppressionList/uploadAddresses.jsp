<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lui.LUIMain" %><%
	// result "showUploadPage" of SuppressionListImportEntriesAction: a text file of addresses, posted to
	// UploadSuppressionListAddressesAction (/hosted/suppressionList/uploadAddresses.do, the session's
	// uploadSuppressionListAddressesForm), which hands it to the import settings and returns to the import page
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "hosted/importEntries.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "uploadTitle") %></title></head>
<body>
<h1><%= res.getString(p + "uploadTitle") %></h1>
<%@ include file="../errors.jspf" %>
<form method="post" enctype="multipart/form-data" action="<%= request.getContextPath() %>/hosted/suppressionList/uploadAddresses.do">
	<p><input type="file" name="mUploadedFile"></p>
	<p><input type="submit" value="<%= res.getString(p + "upload") %>">
		<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString("hosted/button.cancel") %>"></p>
</form>
</body>
</html>
