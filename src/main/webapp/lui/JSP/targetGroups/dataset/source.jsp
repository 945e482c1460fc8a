<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Gatekeeper,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.hosted.model.it030.ListContainer,com.mitevik.lui.model.it019.User,com.mitevik.lui.recipients.model.it019.RecipientsType,com.mitevik.lui.targetGroups.form.TargetGroupDatasetMembersForm" %><%
	// source page of the dataset members target group wizard (forwards "source", "sourceDataset"): the datasets
	// of the user, the one chosen (subsetSelection.viewedContainerSeqNo) is the source; the switch back to a recipient list
	TargetGroupDatasetMembersForm f = (TargetGroupDatasetMembersForm) session.getAttribute(TargetGroupDatasetMembersForm.NAME);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (f == null || user == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String action = response.encodeURL(request.getContextPath() + "/targetGroups/dataset/navigate.do");
	String viewed = f.getSubsetSelection().getViewedContainerSeqNo();
	Map<String, String> datasets = new LinkedHashMap<>();
	try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
		for (Iterator<String> it = LUIMain.getListContainerCache().getEntrySeqNosOrdered(user); it.hasNext(); ) {
			ListContainer container = LUIMain.getListContainerCache().getEntry(user, it.next());
			if (container != null) {
				datasets.put(container.getSeqNo(), container.getmName());
			}
		}
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("targetGroups/source.title") %></title></head>
<body>
<h1><%= res.getString("targetGroups/source.title") %></h1>
<%@ include file="../errors.jspf" %>
<% if ("source".equals(request.getParameter(WizardAction.CURRENT_PAGE)) && request.getParameter(WizardAction.NEXT_BUTTON) != null && !f.isSourceComplete()) { // next refused, the page is shown again %>
<p class="error"><%= res.getString("targetGroups/dataset/source.err.noDataset") %></p>
<% } %>
<form method="post" action="<%= action %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="source">
	<input type="hidden" name="<%= WizardAction.LINK_TARGET %>" value="<%= WizardAction.NO_TARGET %>">
<% if (datasets.isEmpty()) { %>
	<p><%= res.getString("targetGroups/hostedRecipientList/source.msg.noDatasets") %></p>
<% } else { %>
	<p><label><%= res.getString("targetGroups/dataset/source.label.dataset") %> <select name="subsetSelection.viewedContainerSeqNo">
		<option value=""></option>
<% for (Map.Entry<String, String> d : datasets.entrySet()) { %>
		<option value="<%= Util.encodeHTMLString(d.getKey()) %>"<%= d.getKey().equals(viewed) ? " selected" : "" %>><%= Util.encodeHTMLString(d.getValue()) %></option>
<% } %>
	</select></label></p>
<% } %>
	<p><input type="submit" name="<%= WizardAction.BACK_BUTTON %>" value="<%= res.getString("targetGroups.button.back") %>">
		<input type="submit" name="<%= WizardAction.NEXT_BUTTON %>" value="<%= res.getString("targetGroups.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("targetGroups.button.cancel") %>"></p>
</form>
<% if (RecipientsType.HOSTED_RECIPIENT_LIST.getRestrictionForTargetGroup(user).mAllowedForTargetGroup) { %>
<form method="post" action="<%= action %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="source">
	<input type="hidden" name="oriTargetGroupType" value="<%= RecipientsType.DATASET %>">
	<p><button type="submit" name="switchToTargetGroupType" value="<%= RecipientsType.HOSTED_RECIPIENT_LIST %>"><%= res.getString("targetGroups/hostedRecipientList/source.button.switch") %></button></p>
</form>
<% } %>
</body>
</html>
