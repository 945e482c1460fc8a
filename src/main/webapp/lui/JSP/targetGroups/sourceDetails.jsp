<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.model.it019.User,com.mitevik.lui.targetGroups.action.HostedObjectTargetGroupSourceDetailsPage,com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm" %><%
	// source details page of the hosted list and dataset target group wizards (forward "sourceDetails", and the
	// return of the filter condition pages): the chosen source and the condition its subscribers or members must meet;
	// the condition is edited on the filter page (editSubscriberSubset), a list's segments on the segments page. The
	// forward names the wizard (type: the folder of its navigate.do, form: the session name of its form)
	String type = request.getParameter("type");
	TargetGroupHostedObjectForm f = (TargetGroupHostedObjectForm) session.getAttribute(request.getParameter("form"));
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (f == null || user == null || type == null || !type.matches("\\w+")) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String action = response.encodeURL(request.getContextPath() + "/targetGroups/" + type + "/navigate.do");
	String condition;
	try {
		// a group made from the demographics keeps its condition in the condition tree
		condition = f.getConditionType() == TargetGroupHostedObjectForm.ConditionType.CONDITION_TREE
			? f.getHostedObjectRecipientsSource().getSubscriberSubsetDescription(user, res) : f.getSubscribersFilterDescription(res, user);
	} catch (Exception e) {
		condition = res.getString("targetGroups/sourceDetails.msg.sourceMissing");
	}
	boolean list = "hostedRecipientList".equals(type);
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("targetGroups/sourceDetails.title") %></title></head>
<body>
<h1><%= res.getString("targetGroups/sourceDetails.title") %></h1>
<%@ include file="errors.jspf" %>
<p><%= res.getString("targetGroups/general.label.name") %> <%= Util.encodeHTMLString(Objects.toString(f.getmGeneralInfo().getmName(), "")) %></p>
<p><%= res.getString("targetGroups/sourceDetails.label.source") %> <%= Util.encodeHTMLString(Objects.toString(f.getSubsetSelection().getViewedObjectName(), "")) %></p>
<p><%= res.getString("targetGroups/sourceDetails.label.condition") %> <%= Util.encodeHTMLString(condition) %></p>
<form method="post" action="<%= action %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="sourceDetails">
	<input type="hidden" name="<%= WizardAction.LINK_TARGET %>" value="<%= WizardAction.NO_TARGET %>">
	<p><input type="submit" name="<%= HostedObjectTargetGroupSourceDetailsPage.EDIT_SUBSCRIBER_SUBSET %>" value="<%= res.getString("targetGroups/sourceDetails.button.editCondition") %>">
</p>
</form>
<% if (list) { %>
<form method="post" action="<%= action %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="sourceDetails">
	<input type="hidden" name="<%= WizardAction.LINK_TARGET %>" value="<%= WizardAction.NO_TARGET %>">
	<input type="hidden" name="<%= HostedObjectTargetGroupSourceDetailsPage.EDIT_SUBSCRIBER_SUBSET %>" value="">
	<input type="hidden" name="<%= HostedObjectTargetGroupSourceDetailsPage.PREPARE_SEGMENTS_SELECTION %>" value="">
	<p><input type="submit" value="<%= res.getString("targetGroups/sourceDetails.button.segments") %>"></p>
</form>
<% } %>
<form method="post" action="<%= action %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="sourceDetails">
	<input type="hidden" name="<%= WizardAction.LINK_TARGET %>" value="<%= WizardAction.NO_TARGET %>">
	<p><input type="submit" name="<%= WizardAction.BACK_BUTTON %>" value="<%= res.getString("targetGroups.button.back") %>">
		<input type="submit" name="<%= WizardAction.NEXT_BUTTON %>" value="<%= res.getString("targetGroups.button.next") %>">
		<input type="submit" name="<%= WizardAction.SAVE_AND_EXIT_BUTTON %>" value="<%= res.getString("targetGroups.button.saveAndExit") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("targetGroups.button.cancel") %>"></p>
</form>
</body>
</html>
