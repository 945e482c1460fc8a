<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.targetGroups.form.TargetGroupListservSelectForm" %><%
	// recipients details page of the target group wizard over a selection of the mailing list server (forward
	// "recipientsDetails"): the column of the query's result that holds the e-mail address, the one with the name, and
	// further columns the content may use as merge fields (one a line)
	TargetGroupListservSelectForm f = (TargetGroupListservSelectForm) session.getAttribute(TargetGroupListservSelectForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "recipients/listservSelect/recipientsDetails.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("targetGroups/recipientsDetails.title") %></title></head>
<body>
<h1><%= res.getString("targetGroups/recipientsDetails.title") %></h1>
<%@ include file="../errors.jspf" %>
<form method="post" action="<%= response.encodeURL(request.getContextPath() + "/targetGroups/listservSelect/navigate.do") %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="recipientsDetails">
	<input type="hidden" name="<%= WizardAction.LINK_TARGET %>" value="<%= WizardAction.NO_TARGET %>">
	<p><label><%= res.getString(p + "label.email") %> <input type="text" name="mListservSelectHeaders.mEMailHeader" value="<%= Util.encodeHTMLString(f.getmListservSelectHeaders().getmEMailHeader()) %>"></label></p>
	<p><label><%= res.getString(p + "label.name") %> <input type="text" name="mListservSelectHeaders.mNameHeader" value="<%= Util.encodeHTMLString(f.getmListservSelectHeaders().getmNameHeader()) %>"></label></p>
	<p><label><%= res.getString("recipients/listservList/recipientsDetails.label.mergeFields") %><br><textarea name="mListservSelectHeaders.mMergeHeaderNames" rows="4" cols="40"><%= Util.encodeHTMLString(f.getmListservSelectHeaders().getmMergeHeaderNames()) %></textarea></label></p>
	<p><input type="submit" name="<%= WizardAction.BACK_BUTTON %>" value="<%= res.getString("targetGroups.button.back") %>">
		<input type="submit" name="<%= WizardAction.NEXT_BUTTON %>" value="<%= res.getString("targetGroups.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("targetGroups.button.cancel") %>"></p>
</form>
</body>
</html>
