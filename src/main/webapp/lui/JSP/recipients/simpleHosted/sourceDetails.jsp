<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.HostedObjectSubsetSelectionViewData,com.mitevik.lui.hosted.model.it030.HostedListBase,com.mitevik.lui.hosted.model.it030.HostedListFilteredSubsetType,com.mitevik.lui.hosted.model.it030.ListContainer,com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// source details page of the recipients wizard for a hosted list or dataset (forward "sourceDetails",
	// page "sourceDetails"), reached when the source page chose a subset: the lists of the dataset whose subscribers get the
	// job, or which subset of the subscribers (those of a condition and a list's segments, of demographic values, or those that each
	// on-demand delivery request names, whose further merge fields the recipient details page takes); next goes on through
	// SourceDetailsPage.leaveToRight
	User user = (User) session.getAttribute(User.SESSION_KEY);
	com.mitevik.lui.model.it019.AbstractJob job = session.getAttribute(MailJob.SESSION_KEY) != null ? (MailJob) session.getAttribute(MailJob.SESSION_KEY) : (com.mitevik.lui.model.it019.AbstractJob) session.getAttribute(com.mitevik.lui.model.it019.ABSplitJob.SESSION_KEY);
	SimpleHostedRecipientsForm form = (SimpleHostedRecipientsForm) session.getAttribute("simpleHostedRecipientsForm");
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "recipients/simpleHosted/sourceDetails.";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	HostedObjectSubsetSelectionViewData selection = form.getSubsetSelection();
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form method="post" action="<%= request.getContextPath() %>/recipients/simpleHosted/navigate.do">
	<input type="hidden" name="currentPage" value="sourceDetails">
	<input type="hidden" name="linkTarget" value="none">
	<p><%= MessageFormat.format(res.getString("recipients/simpleHosted/advancedSettings.msg.source"), Util.encodeHTMLString(selection.getViewedObjectName()), Util.encodeHTMLString(selection.getViewedContainerName())) %></p>
<% if (form.isSelectionByListSubset()) {
	ListContainer container = LUIMain.getListContainerCache().getEntry(user, selection.getViewedContainerSeqNo());
	Vector<String> lists = selection.getAllListSeqNos(); %>
	<p><%= res.getString(p + "label.lists") %></p>
<% if (lists == null || lists.isEmpty() || container == null) { %>
	<p><%= res.getString(p + "msg.noLists") %></p>
<% } else { %>
	<ul>
<% for (int i = 0; i < lists.size(); i++) { HostedListBase list = container.getHostedList(lists.get(i)); %>
		<li><label><input type="checkbox" name="subsetSelection.listSelected[<%= i %>]" value="true"<%= selection.isListSelected(i) ? " checked" : "" %>> <%= Util.encodeHTMLString(list == null ? lists.get(i) : list.getmName()) %></label></li>
<% } %>
	</ul>
<% } } else if (form.isSelectionByListImport()) {
	// the recipients imported into the list at delivery: an import defined now on the import pages (the upload
	// wizard of /hostedList/prepareForUpload.do?importType=SUBSCRIBERS_RECIPIENTS, which comes back here), or an importer of
	// the list (its choice refreshes the settings by /recipients/simpleHosted/refreshListImportSettingsInfo.do) with its file
	boolean now = form.isHostedDataImportDefinedNow() || form.getAvailableListImporters().isEmpty();
	com.mitevik.lui.hosted.model.it030.HostedDataImportSettingsBase settings = now ? form.getListImportSettings() : form.getReusableListImporterSettings(); %>
	<p><label><input type="radio" name="hostedDataImportDefinedNow" value="true"<%= now ? " checked" : "" %>> <%= res.getString(p + "label.importDefinedNow") %></label>
<% if (!form.getAvailableListImporters().isEmpty()) { %>
		<label><input type="radio" name="hostedDataImportDefinedNow" value="false"<%= now ? "" : " checked" %>> <%= res.getString(p + "label.importer") %></label>
		<select name="listImporterSeqNo" onchange="luiImporter(this.value)"><option value=""></option>
<%	for (com.mitevik.lui.form.HTMLSelectOption o : form.getAvailableListImporters()) { %>			<option value="<%= o.getKey() %>"<%= o.getKey().equals(form.getListImporterSeqNo()) ? " selected" : "" %>><%= o.getDisplayText() %></option>
<%	} %>		</select>
<% } %></p>
	<p><%= settings == null || settings.getmCSVFile() == null || settings.getmCSVFile().getmFilename() == null ? res.getString(p + "msg.noImportFile")
		: MessageFormat.format(res.getString(p + "msg.importFile"), Util.encodeHTMLString(settings.getmCSVFile().getmFilename())) %>
<% if (now) { %>		<input type="submit" name="<%= com.mitevik.lui.recipients.action.simpleHosted.SourceDetailsPage.PREPARE_SUBSCRIBER_SUBSET_POPUP %>" value="<%= res.getString(p + "button.defineImport") %>">
<% } else if (settings != null && settings.getmImportSourceType() == com.mitevik.lui.hosted.model.it030.ImportSourceType.CSV) { %>		<a href="<%= request.getContextPath() %>/selectCSVFile_prepareImporterSourceFile.action"><%= res.getString(p + "button.importerFile") %></a>
<% } %></p>
<script>
function luiImporter(seqNo) {
	fetch("<%= request.getContextPath() %>/recipients/simpleHosted/refreshListImportSettingsInfo.do?changingImporterSelection=true&hostedDataImportDefinedNow=false&listImporterSeqNo=" + seqNo)
		.then(function() { location.reload(); });
}
</script>
<% } else {
	// the subscribers matching a condition (of a list: and its segments), those of the demographic values checked, or
	// those chosen at delivery; the submit prepareSubscriberSubsetPopup opens the editor of the kind checked
	// (SourceDetailsPage.processRequest: the filter page, the demographics), whose apply comes back here
	com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup segments = selection.getSelectedSegmentsFilteringCondition();
	boolean segmentsDefined = selection.getViewedListSeqNo() != null && segments != null && !segments.isEmpty(); %>
	<p><%= res.getString(p + "label.subsetType") %>
<% for (HostedListFilteredSubsetType type : new HostedListFilteredSubsetType[] {HostedListFilteredSubsetType.SUBSCRIBERS_FILTER_SUBSET, HostedListFilteredSubsetType.CUSTOM, HostedListFilteredSubsetType.ON_DEMAND}) { %>
		<label><input type="radio" name="mSelectedSubscriberSubsetKey" value="<%= type %>"<%= type == form.getSubsetType() ? " checked" : "" %>> <%= res.getString(p + "msg.subsetType." + type) %></label>
<% } %></p>
	<p><%= MessageFormat.format(res.getString(p + "msg.chosen"), form.getSubsetType() == HostedListFilteredSubsetType.SUBSCRIBERS_FILTER_SUBSET && form.isSendToAll() && !segmentsDefined ? res.getString(p + "msg.activelySubscribed")
		: form.getAdditionalSubsetDescription(form.getSubsetType(), true, segmentsDefined, "hosted/subscribersList.msg.noSegmentsSelected")) %>
		<input type="submit" name="<%= com.mitevik.lui.recipients.action.simpleHosted.SourceDetailsPage.PREPARE_SUBSCRIBER_SUBSET_POPUP %>" value="<%= res.getString(p + "button.defineSubset") %>"></p>
	<p><%= res.getString(p + "msg.onDemand") %></p>
<% } %>
	<p><input type="submit" name="back" value="<%= res.getString("recipients/simpleHosted.button.back") %>">
		<input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
<% if (form.isAdvancedRecipientSelection() && selection.getViewedListSeqNo() != null) { %>
<form method="post" action="<%= request.getContextPath() %>/recipients/simpleHosted/navigate.do">
	<input type="hidden" name="currentPage" value="sourceDetails">
	<input type="hidden" name="linkTarget" value="none">
	<input type="hidden" name="mSelectedSubscriberSubsetKey" value="<%= HostedListFilteredSubsetType.SUBSCRIBERS_FILTER_SUBSET %>">
	<input type="hidden" name="<%= com.mitevik.lui.recipients.action.simpleHosted.SourceDetailsPage.PREPARE_SUBSCRIBER_SUBSET_POPUP %>" value="">
	<p><input type="submit" name="<%= com.mitevik.lui.recipients.action.simpleHosted.SourceDetailsPage.PREPARE_ADVANCED_SEGMENTS_SELECTION %>" value="<%= res.getString(p + "button.segments") %>"></p>
</form>
<% } %>
</body>
</html>
