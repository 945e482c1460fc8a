<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.gui.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.action.TreeViewer,com.mitevik.lui.targetGroups.form.TargetGroupHostedRecipientListForm" %><%!
	// Writes the nodes below a node of the datasets tree as nested lists; a link selects the node (TreeViewer)
	private static void writeChildren(TreeViewState pState, String pSeqNo, ResourceBundle pRes, String pUrl, JspWriter pOut) throws Exception {
		TreeViewTree tree = pState.getmTree();
		if (!tree.hasChildren(pSeqNo)) {
			return;
		}
		pOut.println("<ul>");
		for (Iterator<String> it = tree.getChildSeqNos(pSeqNo); it.hasNext(); ) {
			String seqNo = it.next();
			String label = Util.encodeHTMLString(tree.getNodeLabel(seqNo, pRes));
			pOut.print("<li><a href=\"" + pUrl + Util.encodeURLString(seqNo) + "\">" + (pState.isNodeSelected(seqNo) ? "<b>" + label + "</b>" : label) + "</a>");
			writeChildren(pState, seqNo, pRes, pUrl, pOut);
			pOut.println("</li>");
		}
		pOut.println("</ul>");
	}
%><%
	// Source page of the hosted recipient list target group wizard (forwards "source", "warehouseObjectSelectionTree"):
	// the datasets and their lists; the list selected here is the source
	TargetGroupHostedRecipientListForm f = (TargetGroupHostedRecipientListForm) session.getAttribute(TargetGroupHostedRecipientListForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String action = request.getContextPath() + "/targetGroups/hostedRecipientList/navigate.do";
	TreeViewState tree = f.getTreeViewState(TargetGroupHostedRecipientListForm.CONTAINER_TREE_VIEW);
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("targetGroups/source.title") %></title></head>
<body>
<h1><%= res.getString("targetGroups/source.title") %></h1>
<%@ include file="../errors.jspf" %>
<% if (tree == null) { %>
<p><%= res.getString("targetGroups/hostedRecipientList/source.msg.noDatasets") %></p>
<% } else {
	synchronized (tree) {
		writeChildren(tree, tree.getmTree().getmRootSeqNo(), res, response.encodeURL(action) + "?" + WizardAction.CURRENT_PAGE + "=source&amp;"
			+ TreeViewer.PARAM_ACTION + "=" + TreeViewer.ACTION_SELECT + "&amp;" + TreeViewer.PARAM_NODE_SEQNO + "=", out);
	}
} %>
<% if (f.isSourceComplete()) { %>
<p><%= java.text.MessageFormat.format(res.getString("targetGroups/hostedRecipientList/source.msg.selected"),
	Util.encodeHTMLString(f.getSubsetSelection().getViewedContainerName()), Util.encodeHTMLString(f.getSubsetSelection().getViewedObjectName())) %></p>
<% } %>
<% if (com.mitevik.lui.model.it019.CSVFile.isJustInTimeAllowed((com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY),
	com.mitevik.lui.model.it019.JustInTimeDataUsage.RECIPIENTS)) { // the switch to a target group of a recipients file on the server %>
<form method="post" action="<%= response.encodeURL(action) %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="source">
	<input type="hidden" name="oriTargetGroupType" value="<%= com.mitevik.lui.recipients.model.it019.RecipientsType.HOSTED_RECIPIENT_LIST %>">
	<p><button type="submit" name="switchToTargetGroupType" value="<%= com.mitevik.lui.recipients.model.it019.RecipientsType.CSV %>"><%= res.getString("targetGroups/CSV/source.button.switch") %></button></p>
</form>
<% } %>
<% if (com.mitevik.lui.recipients.model.it019.RecipientsType.LUI_DB.getRestrictionForTargetGroup((com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY)).mAllowedForTargetGroup) { // the switch to a target group of a database query %>
<form method="post" action="<%= response.encodeURL(action) %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="source">
	<input type="hidden" name="oriTargetGroupType" value="<%= com.mitevik.lui.recipients.model.it019.RecipientsType.HOSTED_RECIPIENT_LIST %>">
	<p><button type="submit" name="switchToTargetGroupType" value="<%= com.mitevik.lui.recipients.model.it019.RecipientsType.LUI_DB %>"><%= res.getString("targetGroups/DBList/source.button.switch") %></button></p>
</form>
<% } %>
<% for (com.mitevik.lui.recipients.model.it019.RecipientsType lsvType : new com.mitevik.lui.recipients.model.it019.RecipientsType[] {com.mitevik.lui.recipients.model.it019.RecipientsType.LISTSERV_LIST, com.mitevik.lui.recipients.model.it019.RecipientsType.LISTSERV_SELECT}) {
	if (lsvType.getRestrictionForTargetGroup((com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY)).mAllowedForTargetGroup) { // the switch to a target group over a list or a selection of the mailing list server %>
<form method="post" action="<%= response.encodeURL(action) %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="source">
	<input type="hidden" name="oriTargetGroupType" value="<%= com.mitevik.lui.recipients.model.it019.RecipientsType.HOSTED_RECIPIENT_LIST %>">
	<p><button type="submit" name="switchToTargetGroupType" value="<%= lsvType %>"><%= res.getString("targetGroups/" + lsvType + "/source.button.switch") %></button></p>
</form>
<% } } %>
<% if (com.mitevik.lui.recipients.model.it019.RecipientsType.DATASET.getRestrictionForTargetGroup((com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY)).mAllowedForTargetGroup) { // the switch to a target group of a dataset's members %>
<form method="post" action="<%= response.encodeURL(action) %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="source">
	<input type="hidden" name="oriTargetGroupType" value="<%= com.mitevik.lui.recipients.model.it019.RecipientsType.HOSTED_RECIPIENT_LIST %>">
	<p><button type="submit" name="switchToTargetGroupType" value="<%= com.mitevik.lui.recipients.model.it019.RecipientsType.DATASET %>"><%= res.getString("targetGroups/dataset/source.button.switch") %></button></p>
</form>
<% } %>
<form method="post" action="<%= response.encodeURL(action) %>">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="source">
	<p><input type="submit" name="<%= WizardAction.BACK_BUTTON %>" value="<%= res.getString("targetGroups.button.back") %>">
		<% if (f.isSourceComplete()) { %><input type="submit" name="<%= WizardAction.NEXT_BUTTON %>" value="<%= res.getString("targetGroups.button.next") %>"><% } %>
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("targetGroups.button.cancel") %>"></p>
</form>
</body>
</html>
