<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.recipients.model.it019.SQLSourceListservSelect,com.mitevik.lui.targetGroups.form.TargetGroupListservSelectForm,com.mitevik.lui.targetGroups.model.it019.ExpressionParameterList" %><%
	// source page of the target group wizard over a selection of the mailing list server (forwards "source",
	// "sourceListservSelect"): the SQL query that the list server runs on one of its database servers (empty: its default
	// one), the markers of the parameters in it and how a quote in a parameter's value is written
	TargetGroupListservSelectForm f = (TargetGroupListservSelectForm) session.getAttribute(TargetGroupListservSelectForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "recipients/listservSelect/source.";
	SQLSourceListservSelect source = f.getmSQLSource();
	ExpressionParameterList params = (ExpressionParameterList) f.getmParameterSettings();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("targetGroups/source.title") %></title></head>
<body>
<h1><%= res.getString("targetGroups/source.title") %></h1>
<%@ include file="../errors.jspf" %>
<form method="post" action="<%= response.encodeURL(request.getContextPath() + "/targetGroups/listservSelect/navigate.do") %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="source">
	<input type="hidden" name="<%= WizardAction.LINK_TARGET %>" value="<%= WizardAction.NO_TARGET %>">
	<p><label><%= res.getString(p + "label.server") %> <input type="text" name="mSQLSource.mDatabaseServerName" value="<%= Util.encodeHTMLString(source.getmDatabaseServerName()) %>"></label></p>
	<p><label><%= res.getString(p + "label.query") %><br><textarea name="mSQLSource.mSQLStatement" rows="6" cols="80"><%= Util.encodeHTMLString(source.getmSQLStatement()) %></textarea></label></p>
	<p><label><%= res.getString("targetGroups/DBList/source.label.placeholders") %> <input type="text" name="mParameterSettings.mPlaceholderOpeningTag" size="4" value="<%= Util.encodeHTMLString(params.getmPlaceholderOpeningTag()) %>"></label>
		<input type="text" name="mParameterSettings.mPlaceholderClosingTag" size="4" value="<%= Util.encodeHTMLString(params.getmPlaceholderClosingTag()) %>"></p>
	<p><label><%= res.getString("targetGroups/listservSelect/source.label.quote") %> <input type="text" name="mParameterSettings.mQuote_String" size="2" value="<%= Util.encodeHTMLString(params.getmQuote_String()) %>"></label>
		<label><%= res.getString("targetGroups/listservSelect/source.label.escapedQuote") %> <input type="text" name="mParameterSettings.mEscapedQuote" size="4" value="<%= Util.encodeHTMLString(params.getmEscapedQuote()) %>"></label></p>
	<p><input type="submit" name="<%= WizardAction.BACK_BUTTON %>" value="<%= res.getString("targetGroups.button.back") %>">
		<input type="submit" name="<%= WizardAction.NEXT_BUTTON %>" value="<%= res.getString("targetGroups.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("targetGroups.button.cancel") %>"></p>
</form>
</body>
</html>
