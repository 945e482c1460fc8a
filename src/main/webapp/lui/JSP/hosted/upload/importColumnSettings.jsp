<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.form.UploadSubscribersForm,com.mitevik.lui.hosted.model.ImportColumnMappingEditBuffer" %><%
	// settings of one file column on the map columns page (MapColumnsPage renders it for the column selected for
	// editing, form "editImportColumnForm"); the fields are posted with applyColumnEdit into the form's edit buffer
	ResourceBundle res = LUIMain.getBundle(session);
	UploadSubscribersForm uf = (UploadSubscribersForm) session.getAttribute("editImportColumnForm");
	ImportColumnMappingEditBuffer b = uf.getImportColumnMappingEditBuffer();
	String p = "hosted/upload/importColumnSettings.";
	com.mitevik.lui.hosted.form.UploadColumn c = uf.isCreateNewUserColumnsByUpload() ? uf.getmUserColumnsCreateInfo().getmColumnEditBuffer() : null;
	if (c != null) { // a new dataset's field made from the column: imported or not, its name, label, type, required
		String q = "mUserColumnsCreateInfo.mColumnEditBuffer.", d = "hosted/upload."; %>
<form name="columnSettings">
	<p><%= Util.encodeHTMLString(String.valueOf(uf.getmFileColumns(uf.getFileColumnEditIndex()).getmName())) %></p>
	<p><select name="<%= q %>ignored"><option value="false"<%= c.isIgnored() ? "" : " selected" %>><%= res.getString(d + "import") %></option><option value="true"<%= c.isIgnored() ? " selected" : "" %>><%= res.getString(p + "usage.IGNORED") %></option></select></p>
	<p><label><%= res.getString(d + "label.fieldName") %> <input type="text" name="<%= q %>mName" value="<%= Util.encodeHTMLString(c.getmName() == null ? "" : c.getmName()) %>"></label></p>
	<p><label><%= res.getString(d + "label.displayName") %> <input type="text" name="<%= q %>mDisplayName" value="<%= Util.encodeHTMLString(c.getmDisplayName() == null ? "" : c.getmDisplayName()) %>"></label></p>
	<p><label><%= res.getString(d + "label.type") %> <select name="<%= q %>mType_Page">
<%		for (com.mitevik.lui.hosted.form.UploadColumnType t : c.getCompatibleTypes()) { %>		<option value="<%= t %>"<%= t == c.getmType() ? " selected" : "" %>><%= res.getString(t.mDisplayNameKey) %></option>
<%		} %>	</select></label></p>
	<p><label><%= res.getString(d + "label.required") %> <select name="<%= q %>mRequired"><option value="true"<%= c.ismRequired() ? " selected" : "" %>><%= res.getString("hosted/upload/yes") %></option><option value="false"<%= c.ismRequired() ? "" : " selected" %>><%= res.getString("hosted/upload/no") %></option></select></label></p>
	<p><input type="submit" value="<%= res.getString(p + "button.apply") %>"></p>
</form>
<%		return;
	}
	if (b == null) { %>
<p><%= res.getString(p + "notEditable") %></p>
<%	return;
	} %>
<form name="columnSettings">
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
