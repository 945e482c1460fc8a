<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*,com.mitevik.lui.hosted.model.HostedUtil,com.mitevik.lui.hosted.model.it019.UserColumns" %><%
	// modify a field of the subscribers (ModifyColumnValuesAction, /hosted/modifyColumnValues_*.action): of those
	// selected on the subscribers page or of all in its list; the field is set to a value or copied from another field.
	// The value is posted as the chosen field's input control (subscriberValueInputControls[field]): its stringValue
	// (text; yes/no as T or F; a selection list's entry as its number) or multiValues (a multiple selection); the inputs of
	// the other fields are disabled on posting
	ResourceBundle res = LUIMain.getBundle(session);
	ModifyColumnValuesAction action = (ModifyColumnValuesAction) ActionContext.getContext().getActionInvocation().getAction();
	ModifyColumnValuesViewData vd = action.getModel();
	UserColumns columns = HostedUtil.joinUserColumns(vd.getHostedObject());
	String base = request.getContextPath() + "/hosted/modifyColumnValues_";
	String p = "hosted/modify.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %>: <%= Util.encodeHTMLString(vd.getHostedObject().getmName()) %></h1>
<p><%= res.getString(vd.isModifySelectedValues() ? p + "selected" : p + "all") %></p>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<form method="post" action="<%= base %>modify.action"
	onsubmit="for (var e of this.querySelectorAll('[data-profile-field]')) e.disabled = e.getAttribute('data-profile-field') != this.profileField.value; return true;">
	<p><%= res.getString(p + "field") %> <select name="profileField">
<% for (Map.Entry<Integer, String> f : vd.getAvailableProfileFields().entrySet()) { %>		<option value="<%= f.getKey() %>"<%= f.getKey() == vd.getProfileField() ? " selected" : "" %>><%= Util.encodeHTMLString(f.getValue()) %></option>
<% } %>	</select></p>
	<p><%= res.getString(p + "method") %> <select name="modificationMethod">
<% for (Map.Entry<Integer, String> m : vd.getModificationMethodOptions().entrySet()) { %>		<option value="<%= m.getKey() %>"<%= m.getKey() == vd.getModificationMethod() ? " selected" : "" %>><%= Util.encodeHTMLString(res.getString(m.getValue())) %></option>
<% } %>	</select></p>
	<p><%= res.getString(p + "value") %>
<% for (Integer f : vd.getAvailableProfileFields().keySet()) { SubscriberValueInputControl c = vd.getSubscriberValueInputControls().get(f);
	if (c == null) continue;
	String n = "subscriberValueInputControls[" + f + "]", d = " data-profile-field=\"" + f + "\" title=\"" + Util.encodeHTMLString(c.getColumnDisplayName()) + "\"";
	if (c.isBoolean()) { %>		<select name="<%= n %>.stringValue"<%= d %>><option value="T"><%= res.getString("hosted/subs.msg.yes") %></option><option value="F"><%= res.getString("hosted/subs.msg.no") %></option></select>
<%	} else if (c.isSingleSelect() || c.isMultipleSelect()) { %>		<select name="<%= n %><%= c.isMultipleSelect() ? ".multiValues\" multiple" : ".stringValue\"" %><%= d %>>
<%		for (Iterator<com.mitevik.lui.hosted.model.it019.DBSelectionList.SelectionListEntryForUpdate> it = c.getAvailableSelectionListEntries(); it.hasNext();) {
			com.mitevik.lui.hosted.model.it019.DBSelectionList.SelectionListEntryForUpdate e = it.next(); %>			<option value="<%= e.getmSeqNo() %>"><%= Util.encodeHTMLString(String.valueOf(e.getmDisplayText())) %></option>
<%		} %>		</select>
<%	} else { %>		<input type="text" name="<%= n %>.stringValue" value=""<%= d %>>
<%	}
} %>	</p>
	<p><%= res.getString(p + "copySource") %> <select name="copySourceField">
<% for (int i = 0; i < columns.sizeOfAll(); i++) { %>		<option value="<%= i %>"<%= i == vd.getCopySourceField() ? " selected" : "" %>><%= Util.encodeHTMLString(columns.getFromAll(i).getmDisplayName()) %></option>
<% } %>	</select></p>
	<p><input type="submit" value="<%= res.getString(p + "submit") %>"> <a href="<%= base %>cancel.action"><%= res.getString("hosted/button.cancel") %></a></p>
</form>
</body>
</html>
