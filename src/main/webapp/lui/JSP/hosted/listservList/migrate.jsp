<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.action.listservList.ListservListMigrationAction,com.mitevik.lui.hosted.form.ListservListMigrationForm,com.mitevik.lui.hosted.model.ListservListHeaderParser,com.mitevik.lui.model.it019.ZListservListNameAndTitle" %><%
	// the migration of a classic list of the mailing list server into a data set (forward "migrate" of
	// /hostedList/migrateListservList and of the list wizard): the classic list to take over, then (once its header and
	// subscribers are read: progress) what was found in it, its settings to refine in the list wizard, and the finish that
	// makes it a hosted list with its subscribers
	ListservListMigrationForm form = (ListservListMigrationForm) session.getAttribute("listservListMigrationForm");
	if (form == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "hosted/listservList/migrate.";
	Vector<ZListservListNameAndTitle> lists = form.getmListsAvailableForImport();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<%@ include file="../errors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/hostedList/migrateListservList.do">
<% if (form.getImportedSettings() == null) { %>
<% if (lists == null || lists.isEmpty()) { %>	<p><%= res.getString(p + "msg.noLists") %></p>
<% } else { %>	<p><label><%= res.getString(p + "label.list") %> <select name="mOriginalNameOfImportedList">
<% for (ZListservListNameAndTitle list : lists) { %>		<option value="<%= Util.encodeHTMLString(list.mName) %>"<%= list.mName.equals(form.getmOriginalNameOfImportedList()) ? " selected" : "" %>><%= Util.encodeHTMLString(list.mName + " - " + list.mTitle) %></option>
<% } %>	</select></label>
		<input type="submit" name="<%= ListservListMigrationAction.PARAM_IMPORT_LIST_AND_SUBSCRIPTIONS %>" value="<%= res.getString(p + "button.import") %>"></p>
<% } %>
<% } else { %>
	<p><%= MessageFormat.format(res.getString(p + "msg.read"), Util.encodeHTMLString(form.getmOriginalNameOfImportedList()), Util.encodeHTMLString(Objects.toString(form.getmPublicDescriptionOfImportedList(), ""))) %></p>
<% if (form.getmImportMessages() != null) { for (ListservListHeaderParser.ZImportMessage m : form.getmImportMessages()) { %>	<p><%= MessageFormat.format(res.containsKey(m.mResourceKey) ? res.getString(m.mResourceKey) : m.mResourceKey, (Object[]) m.mMergeValues) %></p>
<% } } %>	<p><input type="submit" name="<%= ListservListMigrationAction.PARAM_REFINE_SETTINGS %>" value="<%= res.getString(p + "button.refine") %>">
		<input type="submit" name="<%= ListservListMigrationAction.PARAM_FINISH_MIGRATION %>" value="<%= res.getString(p + "button.finish") %>"></p>
<% } %>
	<p><input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("hosted/wizard.button.cancel") %>"></p>
</form>
</body>
</html>
