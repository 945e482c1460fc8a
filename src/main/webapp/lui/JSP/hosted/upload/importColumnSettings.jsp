<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.form.UploadSubscribersForm,com.mitevik.lui.hosted.model.ImportColumnMappingEditBuffer" %><%
	// L42 (luij): settings of one file column on the map columns page (MapColumnsPage renders it for the column selected for
	// editing, form "editImportColumnForm"); the fields are posted with applyColumnEdit into the form's edit buffer
	ResourceBundle res = LUIMain.getBundle(session);
	UploadSubscribersForm uf = (UploadSubscribersForm) session.getAttribute("editImportColumnForm");
	ImportColumnMappingEditBuffer b = uf.getImportColumnMappingEditBuffer();
	String p = "hosted/upload/importColumnSettings.";
	if (b == null || uf.getmUserColumnsCreateInfo() != null) { %>
<p><%= res.getString(p + "notEditable") %></p>
<%	return;
	} %>
<form name="luijColumnEdit">
	<p><%= Util.encodeHTMLString(String.valueOf(b.getmName())) %></p>
<% for (ImportColumnMappingEditBuffer.ImportColumnUsageType t : ImportColumnMappingEditBuffer.ImportColumnUsageType.values()) { %>
	<p><label><input type="radio" name="importColumnMappingEditBuffer.usageType_String" value="<%= t %>"<%= t == b.getUsageType() ? " checked" : "" %>> <%= res.getString(p + "usage." + t) %></label>
<%	if (t == ImportColumnMappingEditBuffer.ImportColumnUsageType.MAPPED_TO_FIELD) { %>
		<select name="importColumnMappingEditBuffer.userColumnIndex"><option value="-1"></option>
<%		for (int i = 1; i < uf.getUserColumnCount(); i++) { if (uf.isDerivedColumn(i)) continue; %>			<option value="<%= i %>"<%= i == b.getUserColumnIndex() ? " selected" : "" %>><%= Util.encodeHTMLString(uf.getUserColumnName(i)) %></option>
<%		} %>		</select>
<%	} else if (t == ImportColumnMappingEditBuffer.ImportColumnUsageType.ADDITIONAL_MERGE_FIELD) { %>
		<input type="text" name="importColumnMappingEditBuffer.mergeFieldName" value="<%= Util.encodeHTMLString(b.getMergeFieldName() == null ? "" : b.getMergeFieldName()) %>">
<%	} %></p>
<% } %>
	<p><input type="submit" value="<%= res.getString(p + "button.apply") %>"></p>
</form>
