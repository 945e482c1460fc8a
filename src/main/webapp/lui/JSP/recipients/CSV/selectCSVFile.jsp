<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.SelectCSVFileAction,com.mitevik.lui.actions2.SelectCSVFileViewData" %><%
	// choice of the recipients file (SelectCSVFileAction, result "input" of selectCSVFile_prepareFor*.action,
	// also "selectSheet"): a file uploaded by the user, or for a file read at sending time its name on the server; its
	// encoding; a spreadsheet of several sheets then asks for the sheet. Success goes on to the wizard's next page.
	SelectCSVFileAction action = (SelectCSVFileAction) ActionContext.getContext().getActionInvocation().getAction();
	SelectCSVFileViewData data = (SelectCSVFileViewData) session.getAttribute(SelectCSVFileViewData.SESSION_KEY);
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "selectCSVFile.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<% if (data == null) { %>
<p><a href="<%= ctx %>/JSP/index.jsp"><%= res.getString(p + "button.cancel") %></a></p>
<% } else if (data.isMultiSheetDocument()) { %>
<form method="post" action="<%= ctx %>/selectCSVFile_selectSheet.action">
	<p><label><%= res.getString(p + "label.sheet") %> <select name="selectedSheet">
<% for (String sheet : data.getSheetNames()) { %>		<option<%= sheet.equals(data.getSelectedSheet()) ? " selected" : "" %>><%= Util.encodeHTMLString(sheet) %></option>
<% } %>	</select></label></p>
	<p><input type="submit" value="<%= res.getString(p + "button.select") %>">
	<a href="<%= ctx %>/selectCSVFile_cancel.action"><%= res.getString(p + "button.cancel") %></a></p>
</form>
<% } else { %>
<form method="post" action="<%= ctx %>/selectCSVFile_selectFile.action"<%= data.isJustInTime() ? "" : " enctype=\"multipart/form-data\"" %>>
<% if (data.isJustInTime()) { %>
	<p><label><%= res.getString(p + "label.serverFile") %> <input type="text" name="serverFileName" size="60" value="<%= Util.encodeHTMLString(data.getServerFileName()) %>"></label></p>
<% } else { %>
	<p><label><%= res.getString(p + "label.uploadedFile") %> <input type="file" name="uploadedFile"></label></p>
<% } %>
	<p><label><%= res.getString(p + "label.encoding") %> <select name="fileEncoding">
<% for (SelectCSVFileViewData.Encoding e : data.getAvailableEncodings()) { %>		<option value="<%= e.mName %>"<%= e.mName.equals(data.getFileEncoding()) ? " selected" : "" %>><%= res.getString(e.mKey) %></option>
<% } %>	</select></label></p>
	<p><input type="submit" value="<%= res.getString(p + "button.select") %>">
	<a href="<%= ctx %>/selectCSVFile_cancel.action"><%= res.getString(p + "button.cancel") %></a></p>
</form>
<% } %>
</body>
</html>
