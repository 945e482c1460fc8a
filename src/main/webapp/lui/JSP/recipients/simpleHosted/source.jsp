<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,org.apache.struts.util.ResponseUtils,com.mitevik.lib.gui.TreeViewState,com.mitevik.lib.gui.TreeViewTree,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.HostedObjectSubsetSelectionViewData,com.mitevik.lui.recipients.action.RecipientsTypeSwitchPage,com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm,com.mitevik.lui.recipients.model.it019.RecipientsType,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%!
	// Writes the nodes below a node of the datasets tree as nested lists; each node a link that selects it
	private static void writeChildren(TreeViewState pState, String pSeqNo, ResourceBundle pRes, String pURL, JspWriter pOut) throws Exception {
		TreeViewTree tree = pState.getmTree();
		if (!tree.hasChildren(pSeqNo)) {
			return;
		}
		pOut.println("<ul>");
		for (Iterator<String> it = tree.getChildSeqNos(pSeqNo); it.hasNext(); ) {
			String seqNo = it.next();
			String label = ResponseUtils.filter(tree.getNodeLabel(seqNo, pRes));
			pOut.print("<li><a href=\"" + pURL + Util.encodeURLString(seqNo) + "\">" + (pState.isNodeSelected(seqNo) ? "<b>" + label + "</b>" : label) + "</a>");
			writeChildren(pState, seqNo, pRes, pURL, pOut);
			pOut.println("</li>");
		}
		pOut.println("</ul>");
	}
%><%
	// Source page of the recipients wizard for a hosted list or dataset (forward "recipientsSimpleHosted" of
	// SelectJobDetailAction, page "source"): the recipients type (switchRecipientsType goes to the wizard of
	// another type where one is mapped), the datasets tree whose node selected is the source, next to the
	// following pages of the wizard (/recipients/simpleHosted/navigate.do)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	// also the recipients of the session's A/B split job
	com.mitevik.lui.model.it019.AbstractJob job = session.getAttribute(MailJob.SESSION_KEY) != null ? (MailJob) session.getAttribute(MailJob.SESSION_KEY) : (com.mitevik.lui.model.it019.AbstractJob) session.getAttribute(com.mitevik.lui.model.it019.ABSplitJob.SESSION_KEY);
	SimpleHostedRecipientsForm form = (SimpleHostedRecipientsForm) session.getAttribute("simpleHostedRecipientsForm");
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "recipients/simpleHosted/source.";
	String action = request.getContextPath() + "/recipients/simpleHosted/navigate.do";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	HostedObjectSubsetSelectionViewData selection = form.getSubsetSelection();
	TreeViewState tree = form.getTreeViewState(null);
	ActionMapping navigate = ((ActionMappings) application.getAttribute(Action.MAPPINGS_KEY)).findMapping("/recipients/simpleHosted/navigate");
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form method="post" action="<%= action %>">
	<input type="hidden" name="currentPage" value="source">
	<p><%= res.getString(p + "label.type") %>
<% for (RecipientsType type : RecipientsType.PRIORITY_LIST_FOR_JOB_RECIPIENTS) {
	// a type is offered where it is allowed and the wizard of its recipients is mapped
	String forward = type == RecipientsType.CSV ? "recipientsCSV" : type == RecipientsType.LUI_DB ? "recipientsDBList"
		: "recipients" + Character.toUpperCase(type.toString().charAt(0)) + type.toString().substring(1);
	if (form.getmRecipientsRestrictions() != null && !form.getmRecipientsRestrictions().isAllowedForMailJob(type) || navigate.findForward(forward) == null) continue; %>
		<label><input type="radio" name="mRecipientsType_Page" value="<%= type %>"<%= type == RecipientsType.SIMPLE_HOSTED ? " checked" : "" %>> <%= res.getString(type.mRecipientsResourceKeyForRecipients) %></label>
<% } %>
		<input type="submit" name="<%= RecipientsTypeSwitchPage.SWITCH_RECIPIENTS_TYPE %>" value="<%= res.getString(p + "button.switch") %>"></p>
</form>
<h2><%= res.getString(p + "label.source") %></h2>
<% if (tree == null) { %>
<p><%= res.getString(p + "msg.noDatasets") %></p>
<% } else {
	writeChildren(tree, tree.getmTree().getmRootSeqNo(), res, action + "?currentPage=source&amp;linkTarget=none&amp;action=select&amp;node=", out);
} %>
<p><%= selection.getViewedContainerSeqNo() == null ? res.getString(p + "msg.nothingSelected")
	: MessageFormat.format(res.getString(selection.getViewedListSeqNo() == null ? p + "msg.datasetSelected" : p + "msg.listSelected"),
		Util.encodeHTMLString(selection.getViewedObjectName()), Util.encodeHTMLString(selection.getViewedContainerName())) %></p>
<form method="post" action="<%= action %>">
	<input type="hidden" name="currentPage" value="source">
	<input type="hidden" name="linkTarget" value="none">
<% if (selection.getViewedContainerSeqNo() != null) { /* all of the selection's subscribers, or a subset that the
	source details page defines (the lists of a dataset, or a subset of the subscribers such as those named on demand) */ %>
	<p><%= res.getString(p + "label.subsetSelectionType") %>
<% for (HostedObjectSubsetSelectionViewData.SubsetSelectionType type : new HostedObjectSubsetSelectionViewData.SubsetSelectionType[] {
		HostedObjectSubsetSelectionViewData.SubsetSelectionType.ALL, HostedObjectSubsetSelectionViewData.SubsetSelectionType.SUBSET_OF_LISTS,
		HostedObjectSubsetSelectionViewData.SubsetSelectionType.ADVANCED_SEARCH, HostedObjectSubsetSelectionViewData.SubsetSelectionType.LIST_IMPORT,
		HostedObjectSubsetSelectionViewData.SubsetSelectionType.STANDARD_LISTSERV_LIST_POSTING}) {
	if (type == HostedObjectSubsetSelectionViewData.SubsetSelectionType.SUBSET_OF_LISTS && selection.getViewedListSeqNo() != null) continue;
	// the recipients imported into a list at delivery (SourceDetailsPage: into a list only), and the standard posting
	// of a list of the mailing list server (HostedObjectSubsetSelectionViewData.applySelectedList: its lists only)
	if (type == HostedObjectSubsetSelectionViewData.SubsetSelectionType.LIST_IMPORT && selection.getViewedListSeqNo() == null) continue;
	if (type == HostedObjectSubsetSelectionViewData.SubsetSelectionType.STANDARD_LISTSERV_LIST_POSTING && !selection.isViewedListIsHLL()) continue; %>
		<label><input type="radio" name="subsetSelection.subsetSelectionType_Page" value="<%= type %>"<%= type.toString().equals(selection.getSubsetSelectionType_Page()) ? " checked" : "" %>> <%= res.getString(p + "label.subsetSelectionType." + type) %></label>
<% } %></p>
<%	// a standard posting merges the mails as the list of the mailing list server does (the recipients must match its
	// header's mail merge, HostedRecipientListSource.verify)
	if (selection.isViewedListIsHLL()) {
		com.mitevik.lui.hosted.model.it030.ListContainer hllContainer = LUIMain.getListContainerCache().getEntry(user, selection.getViewedContainerSeqNo());
		Object hll = hllContainer == null ? null : hllContainer.getHostedList(selection.getViewedListSeqNo());
		if (hll instanceof com.mitevik.lui.hosted.model.it030.HostedListservList) { %>
	<input type="hidden" name="subsetSelection.mailMergeSupported" value="<%= ((com.mitevik.lui.hosted.model.it030.HostedListservList) hll).getmListservListHeader().ismMailMerge() %>">
<%	} } %>
<% } %>
	<p><input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
