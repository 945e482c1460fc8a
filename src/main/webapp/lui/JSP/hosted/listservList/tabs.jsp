<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.hosted.form.HostedListservListForm,com.mitevik.lui.hosted.model.it019.ListservListType" %><%
	// the pages listType, listOptions, postingRestrictions and topics of the wizard of a hosted list of the
	// mailing list server (forwards of /hosted/listservList/navigate, page=<name>) in their plainest form: on listType the
	// kind of list (switchToAdvanced) or back to a plain recipient list (switchToStandard); on listOptions the title and the
	// owners, on postingRestrictions the moderators or the editors; the other settings keep the values of the kind of list
	HostedListservListForm wf = (HostedListservListForm) session.getAttribute(HostedListservListForm.NAME);
	String wizPage = request.getParameter("page");
	if (wf == null || wizPage == null || !wizPage.matches("\\w+")) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "hosted/wizard.";
	String title = res.getString(p + "title." + HostedListservListForm.NAME) + ": " + res.getString("hosted/listservList/" + wizPage + ".link.wizardBar");
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="../errors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/hosted/listservList/navigate.do">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="<%= wizPage %>">
	<input type="hidden" name="<%= WizardAction.LINK_TARGET %>" value="<%= WizardAction.NO_TARGET %>">
	<p><%= MessageFormat.format(res.getString("hosted/listservList.msg.listName"), Util.encodeHTMLString(wf.getmName().toUpperCase() + Objects.toString(wf.getmListnameSuffix(), ""))) %></p>
<% if (wizPage.equals("listType")) { %>
	<p><%= res.getString("hosted/listservList/listType.label.type") %>
<% for (ListservListType type : new ListservListType[] {ListservListType.ANNOUNCEMENT, ListservListType.FREE_DISCUSSION, ListservListType.MODERATED_DISCUSSION}) { %>
		<label><input type="radio" name="switchToAdvanced" value="<%= type %>"<%= type == wf.getmListservListHeader().getmListType() ? " checked" : "" %>> <%= res.getString("hosted/listservList/listType.type." + type) %></label>
<% } %>
		<input type="submit" name="switchToStandard" value="<%= res.getString("hosted/listservList/listType.button.switchToStandard") %>"></p>
<% } else if (wizPage.equals("listOptions")) { %>
	<p><label><%= res.getString("hosted/listservList/listOptions.label.title") %> <input type="text" name="mListservListHeader.mTitle" size="40" value="<%= Util.encodeHTMLString(Objects.toString(wf.getmListservListHeader().getmTitle(), "")) %>"></label></p>
	<p><label><%= res.getString("hosted/listservList/listOptions.label.owners") %> <input type="text" name="mListservListHeader.mOwnerAddresses" size="60" value="<%= Util.encodeHTMLString(Objects.toString(wf.getmListservListHeader().getmOwnerAddresses(), "")) %>"></label></p>
<% } else if (wizPage.equals("postingRestrictions") && wf.getmListservListHeader().getmListType() == ListservListType.MODERATED_DISCUSSION) { %>
	<p><label><%= res.getString("hosted/listservList/postingRestrictions.label.moderators") %> <input type="text" name="mListservListHeader.mModeratorAddresses" size="60" value="<%= Util.encodeHTMLString(Objects.toString(wf.getmListservListHeader().getmModeratorAddresses(), "")) %>"></label></p>
<% } else if (wizPage.equals("postingRestrictions")) { %>
	<p><label><%= res.getString("hosted/listservList/postingRestrictions.label.editors") %> <input type="text" name="mListservListHeader.mEditorAddresses" size="60" value="<%= Util.encodeHTMLString(Objects.toString(wf.getmListservListHeader().getmEditorAddresses(), "")) %>"></label></p>
<% } %>
	<p><input type="submit" name="<%= WizardAction.BACK_BUTTON %>" value="<%= res.getString(p + "button.back") %>">
		<input type="submit" name="<%= WizardAction.NEXT_BUTTON %>" value="<%= res.getString(p + "button.next") %>">
		<input type="submit" name="<%= WizardAction.SAVE_AND_EXIT_BUTTON %>" value="<%= res.getString(p + "button.finish") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
