<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lui.LUIMain,com.mitevik.lui.form.EditDropInDBForm,com.mitevik.lui.model.DatabaseConnectionSettingsCache,com.mitevik.lui.model.it019.DatabaseConnectionSettings,com.mitevik.lui.model.it019.DatabaseSourceLDAP,com.mitevik.lui.model.it019.User,com.mitevik.lib.util.Util" %><%
	// forward "database" of SelectDropInAction and EditDropInAction: a database drop-in (the session's editDropInDBForm),
	// whose content is the result of a query on one of the user's database connections; the connection is chosen first
	// (a post without OK or switch selects the connection of EditDropInAction's "selectConnection"), then the query; posts to
	// /dropIns/editDropInDB.do (OK saves it)
	ResourceBundle res = LUIMain.getBundle(session);
	EditDropInDBForm dropIn = (EditDropInDBForm) session.getAttribute(EditDropInDBForm.NAME);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (dropIn == null || user == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/explorer/explorer.jsp");
		return;
	}
	DatabaseConnectionSettingsCache cache = LUIMain.getDatabaseConnectionSettingsCache();
	String p = "dropIns/";
	String action = request.getContextPath() + "/dropIns/editDropInDB.do";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title.database") %></title></head>
<body>
<h1><%= res.getString(p + "title.database") %></h1>
<form method="post" action="<%= action %>">
<%@ include file="dropInFields.jspf" %>
	<p><label><%= res.getString(p + "label.connection") %> <select name="<%= com.mitevik.lui.action.EditDropInAction.SELECT_DATABASE_CONNECTION_PARAM %>">
<% for (Iterator<String> seqNos = cache.getEntrySeqNosOrdered(user); seqNos.hasNext(); ) { String seqNo = seqNos.next(); DatabaseConnectionSettings.Values values = cache.getConnectionValues(user, seqNo);
	if (values == null) continue; %>		<option value="<%= Util.encodeHTMLString(seqNo) %>"<%= seqNo.equals(dropIn.getDatabaseConnectionSeqNo()) ? " selected" : "" %>><%= Util.encodeHTMLString(values.getName()) %></option>
<% } %>	</select></label> <input type="submit" value="<%= res.getString(p + "button.connection") %>">
		<a href="<%= request.getContextPath() %>/JSP/databaseConnections/databaseConnections.jsp"><%= res.getString(p + "link.connections") %></a></p>
<% if (dropIn.getmDatabaseSource() instanceof DatabaseSourceLDAP) { %>	<p><label><%= res.getString(p + "label.baseEntry") %> <input type="text" name="mDatabaseSource.baseEntry" size="60" value="<%= Util.encodeHTMLString(Objects.toString(((DatabaseSourceLDAP) dropIn.getmDatabaseSource()).getBaseEntry(), "")) %>"></label></p>
<% } %>	<p><label><%= res.getString(p + "label.query") %><br><textarea name="mDatabaseSource.query" rows="6" cols="80"><%= Util.encodeHTMLString(Objects.toString(dropIn.getmDatabaseSource().getQuery(), "")) %></textarea></label></p>
	<p><input type="submit" name="OK" value="<%= res.getString("dropIns/textDropIn.save") %>">
		<a href="<%= request.getContextPath() %>/JSP/explorer/explorer.jsp"><%= res.getString("dropIns/textDropIn.cancel") %></a></p>
</form>
</body>
</html>
