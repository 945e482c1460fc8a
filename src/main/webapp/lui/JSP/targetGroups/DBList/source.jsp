<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.model.DatabaseConnectionSettingsCache,com.mitevik.lui.model.it019.DatabaseConnectionSettings,com.mitevik.lui.model.it019.DatabaseSource,com.mitevik.lui.model.it019.DatabaseSourceLDAP,com.mitevik.lui.model.it019.User,com.mitevik.lui.targetGroups.action.DBList.SourcePage,com.mitevik.lui.targetGroups.form.TargetGroupDBListForm,com.mitevik.lui.targetGroups.model.it019.ParameterList" %><%
	// source page of the database target group wizard (forwards "source", "sourceDBList"): a database connection
	// of the user's scope (selectDatabaseConnection), the query (with LDAP the base entry), the placeholder tags of its
	// parameters; back, next, cancel (/targetGroups/DBList/navigate.do)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	TargetGroupDBListForm f = (TargetGroupDBListForm) session.getAttribute(TargetGroupDBListForm.NAME);
	if (user == null || f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "targetGroups/DBList/source.";
	String action = response.encodeURL(request.getContextPath() + "/targetGroups/DBList/navigate.do");
	DatabaseConnectionSettingsCache cache = LUIMain.getDatabaseConnectionSettingsCache();
	DatabaseSource source = f.getmDatabaseSource();
	ParameterList params = (ParameterList) f.getmParameterSettings();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("targetGroups/source.title") %></title></head>
<body>
<h1><%= res.getString("targetGroups/source.title") %></h1>
<%@ include file="../errors.jspf" %>
<form method="post" action="<%= action %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="source">
	<p><label><%= res.getString(p + "label.connection") %> <select name="<%= SourcePage.SELECT_DATABASE_CONNECTION %>">
		<option value=""><%= res.getString(p + "option.none") %></option>
<% for (Iterator<String> seqNos = cache.getEntrySeqNosOrdered(user); seqNos.hasNext(); ) { String seqNo = seqNos.next(); DatabaseConnectionSettings.Values values = cache.getConnectionValues(user, seqNo);
	if (values == null) continue; %>		<option value="<%= Util.encodeHTMLString(seqNo) %>"<%= seqNo.equals(source.getDatabaseConnectionSeqNo()) ? " selected" : "" %>><%= Util.encodeHTMLString(values.getName()) %></option>
<% } %>	</select></label>
		<input type="submit" value="<%= res.getString(p + "button.connection") %>">
		<a href="<%= request.getContextPath() %>/JSP/databaseConnections/databaseConnections.jsp"><%= res.getString(p + "link.connections") %></a></p>
</form>
<form method="post" action="<%= action %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="source">
	<input type="hidden" name="<%= WizardAction.LINK_TARGET %>" value="<%= WizardAction.NO_TARGET %>">
<% if (source instanceof DatabaseSourceLDAP) { %>	<p><label><%= res.getString(p + "label.baseEntry") %> <input type="text" name="mDatabaseSource.baseEntry" size="60" value="<%= Util.encodeHTMLString(Objects.toString(((DatabaseSourceLDAP) source).getBaseEntry(), "")) %>"></label></p>
<% } %>	<p><label><%= res.getString(p + "label.query") %><br><textarea name="mDatabaseSource.query" rows="6" cols="80"><%= Util.encodeHTMLString(Objects.toString(source.getQuery(), "")) %></textarea></label></p>
	<p><label><%= res.getString(p + "label.placeholders") %> <input type="text" name="mParameterSettings.mPlaceholderOpeningTag" size="4" value="<%= Util.encodeHTMLString(params.getmPlaceholderOpeningTag()) %>"></label>
		<input type="text" name="mParameterSettings.mPlaceholderClosingTag" size="4" value="<%= Util.encodeHTMLString(params.getmPlaceholderClosingTag()) %>"></p>
	<p><input type="submit" name="<%= WizardAction.BACK_BUTTON %>" value="<%= res.getString("targetGroups.button.back") %>">
		<input type="submit" name="<%= WizardAction.NEXT_BUTTON %>" value="<%= res.getString("targetGroups.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("targetGroups.button.cancel") %>"></p>
</form>
</body>
</html>
