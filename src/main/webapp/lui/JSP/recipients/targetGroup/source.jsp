<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,org.apache.struts.util.ResponseUtils,com.mitevik.lib.gui.TreeViewState,com.mitevik.lib.gui.TreeViewTree,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.recipients.action.RecipientsTypeSwitchPage,com.mitevik.lui.recipients.form.TargetGroupRecipientsForm,com.mitevik.lui.recipients.model.it019.RecipientsType,com.mitevik.lui.targetGroups.model.it019.TargetGroup,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%!
	// Writes the nodes below a node of the target groups tree as nested lists; each node a link that selects it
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
	// Source page of the recipients wizard for a target group (forward "recipientsTargetGroup" of SelectJobDetailAction
	// and of the recipients type switch, page "source"): the recipients type (switchRecipientsType goes to the wizard of
	// another type where one is mapped), the tree of the target groups enabled for jobs whose node selected is the
	// source, next to the following pages of the wizard (/recipients/targetGroup/navigate.do)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	// also the recipients of the session's A/B split job
	com.mitevik.lui.model.it019.AbstractJob job = session.getAttribute(MailJob.SESSION_KEY) != null ? (MailJob) session.getAttribute(MailJob.SESSION_KEY) : (com.mitevik.lui.model.it019.AbstractJob) session.getAttribute(com.mitevik.lui.model.it019.ABSplitJob.SESSION_KEY);
	TargetGroupRecipientsForm form = (TargetGroupRecipientsForm) session.getAttribute(TargetGroupRecipientsForm.NAME);
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "recipients/targetGroup/source.";
	String action = request.getContextPath() + "/recipients/targetGroup/navigate.do";
	String title = MessageFormat.format(res.getString("recipients/targetGroup.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	TreeViewState tree = form.getTreeViewState(null);
	TargetGroup group = form.getmTargetGroupSeqNo() == null ? null : form.getmTargetGroupDetails().getmTargetGroup();
	ActionMapping navigate = ((ActionMappings) application.getAttribute(Action.MAPPINGS_KEY)).findMapping("/recipients/targetGroup/navigate");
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
		<label><input type="radio" name="mRecipientsType_Page" value="<%= type %>"<%= type == RecipientsType.TARGET_GROUP ? " checked" : "" %>> <%= res.getString(type.mRecipientsResourceKeyForRecipients) %></label>
<% } %>
		<input type="submit" name="<%= RecipientsTypeSwitchPage.SWITCH_RECIPIENTS_TYPE %>" value="<%= res.getString(p + "button.switch") %>"></p>
</form>
<h2><%= res.getString(p + "label.source") %></h2>
<% if (tree == null) { %>
<p><%= res.getString(p + "msg.noTargetGroups") %></p>
<% } else {
	writeChildren(tree, tree.getmTree().getmRootSeqNo(), res, action + "?currentPage=source&amp;linkTarget=none&amp;action=select&amp;node=", out);
} %>
<p><%= form.isTargetGroupIncompatible() ? res.getString(p + "msg.incompatible") : group == null ? res.getString(p + "msg.nothingSelected")
	: MessageFormat.format(res.getString(p + "msg.selected"), Util.encodeHTMLString(group.getmGeneralInfo().getmName())) %></p>
<form method="post" action="<%= action %>">
	<input type="hidden" name="currentPage" value="source">
	<input type="hidden" name="linkTarget" value="none">
	<p><input type="submit" name="next" value="<%= res.getString("recipients/targetGroup.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/targetGroup.button.cancel") %>"></p>
</form>
</body>
</html>
