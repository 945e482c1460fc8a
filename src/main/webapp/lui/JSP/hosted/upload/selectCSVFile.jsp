<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.*" %><%
	// L42 (luij): the CSV or spreadsheet file of a subscriber import (SelectCSVFileAction, results input and selectSheet);
	// the file is posted as uploadedFile, a sheet of a spreadsheet with several sheets is chosen as selectedSheet
	ResourceBundle res = LUIMain.getBundle(session);
	SelectCSVFileAction action = (SelectCSVFileAction) ActionContext.getContext().getActionInvocation().getAction();
	SelectCSVFileViewData data = action.getModel();
	String p = "hosted/upload/luij.";
	String cp = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "selectFile.title") %></title></head>
<body>
<h1><%= res.getString(p + "selectFile.title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<p><%= res.getString(data.getContentKey()) %></p>
<% if (data.isMultiSheetDocument()) { %>
<form method="post" action="<%= cp %>/selectCSVFile_selectSheet.action">
	<p><label><%= res.getString(p + "selectFile.sheet") %> <select name="selectedSheet">
<%	for (String sheet : data.getSheetNames()) { %>		<option<%= sheet.equals(data.getSelectedSheet()) ? " selected" : "" %>><%= Util.encodeHTMLString(sheet) %></option>
<%	} %>	</select></label>
	<input type="submit" value="<%= res.getString(p + "button.next") %>"></p>
</form>
<% } else { %>
<form method="post" enctype="multipart/form-data" action="<%= cp %>/selectCSVFile_selectFile.action">
	<p><label><%= res.getString(p + "selectFile.file") %> <input type="file" name="uploadedFile"></label></p>
	<p><label><%= res.getString(p + "selectFile.encoding") %> <select name="fileEncoding">
<%	for (SelectCSVFileViewData.Encoding e : data.getAvailableEncodings()) { %>		<option value="<%= e.mName %>"<%= e.mName.equals(data.getFileEncoding()) ? " selected" : "" %>><%= res.containsKey(e.mKey) ? res.getString(e.mKey) : e.mName %></option>
<%	} %>	</select></label></p>
	<p><input type="submit" value="<%= res.getString(p + "button.upload") %>"></p>
</form>
<% } %>
<p><a href="<%= cp %>/selectCSVFile_cancel.action"><%= res.getString(p + "button.cancel") %></a></p>
</body>
</html>
