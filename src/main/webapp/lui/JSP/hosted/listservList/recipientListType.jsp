<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.hosted.action.recipientList.ListTypePage,com.mitevik.lui.hosted.form.HostedRecipientListForm,com.mitevik.lui.hosted.model.it019.ListservListType" %><%
	// page "listType" of the recipient list wizard (shown where the user may switch lists to the advanced
	// kinds): next keeps a plain recipient list; a kind of list of the mailing list server (switchToAdvanced) goes on in the
	// wizard of a hosted list of the list server, once LUI has checked that the list server can host its lists
	HostedRecipientListForm wf = (HostedRecipientListForm) session.getAttribute("hostedRecipientListForm");
	if (wf == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "hosted/wizard.";
	String action = request.getContextPath() + "/hosted/recipientList/navigate.do";
	String title = res.getString(p + "title.hostedRecipientListForm") + ": " + res.getString("hosted/listservList/listType.link.wizardBar");
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="../errors.jspf" %>
<form method="post" action="<%= action %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="listType">
	<p><label><%= res.getString("hosted/listservList/listType.label.type") %> <select name="<%= ListTypePage.ADVANCED_LIST_TYPE %>">
<% for (ListservListType type : new ListservListType[] {ListservListType.ANNOUNCEMENT, ListservListType.FREE_DISCUSSION, ListservListType.MODERATED_DISCUSSION}) { %>		<option value="<%= type %>"><%= res.getString("hosted/listservList/listType.type." + type) %></option>
<% } %>	</select></label>
		<input type="submit" value="<%= res.getString("hosted/listservList/listType.button.switchToAdvanced") %>"></p>
</form>
<form method="post" action="<%= action %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="listType">
	<input type="hidden" name="<%= WizardAction.LINK_TARGET %>" value="<%= WizardAction.NO_TARGET %>">
	<p><%= res.getString("hosted/listservList/listType.msg.standard") %></p>
	<p><input type="submit" name="<%= WizardAction.BACK_BUTTON %>" value="<%= res.getString(p + "button.back") %>">
		<input type="submit" name="<%= WizardAction.NEXT_BUTTON %>" value="<%= res.getString(p + "button.next") %>">
		<input type="submit" name="<%= WizardAction.SAVE_AND_EXIT_BUTTON %>" value="<%= res.getString(p + "button.finish") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
