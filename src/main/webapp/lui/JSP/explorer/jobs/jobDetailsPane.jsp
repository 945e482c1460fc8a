<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.JobSummaryBaseForm,com.mitevik.lui.model.ViewMailJobVariantInfo,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.StateType,com.mitevik.lui.model.v06.ViewJobPageType,com.mitevik.lui.model.TrackedElementsInfo,com.mitevik.lui.model.it019.User,com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType" %><%
	// the pane of the session's job (ExplorerPaneContents.JOB, included by explorer.jsp) with
	// the tabs that apply to its state (ViewJobPageType): its summary, its content (the read-only view), for a delivered job
	// its overview, its clicks report (where click type events are possible), its public view-in-browser address with its
	// publishing report (while an address is on) and, where forward to a friend or sharing is possible, its sharing
	// report. A tab's link stores the tab as the notifications' links do (explorerNavigation_selectJob with jobTab) and
	// comes back to the explorer, which shows the stored tab while it applies (JobSummaryBaseForm.getViewJobPageType; else
	// the summary)
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	if (job == null) {
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	boolean delivered = job.getmState() == StateType.HANDLED_OK;
	Integer ref = ViewMailJobVariantInfo.getSelectedContentVariantRef(session, job);
	boolean sharing = delivered && (job.isForwardToFriendPossible(ref) || job.isSharingPossible(ref));
	// the clicks report where click type events are possible, the publishing report where a public view-in-browser
	// address is on (TrackedElementsInfo.getVisibleInfo)
	TrackedElementsInfo.ZDefaultReportsVisibleInfo visible = !delivered ? null : TrackedElementsInfo.getVisibleInfo((User) session.getAttribute(User.SESSION_KEY), job, new TrackedElementsInfo(job, ref));
	boolean clicks = delivered && visible.mClickActivityVisible;
	boolean publishing = delivered && visible.mPublishingReportVisible;
	ViewJobPageType selected = JobSummaryBaseForm.getViewJobPageType(false, delivered, clicks, publishing, sharing, false, session);
	String select = ctx + "/explorerNavigation_selectJob.action?job=" + Util.encodeURLString(job.getmID()) + "&amp;jobTab=";
	String p = "explorer/jobs/jobDetailsPane.tab.";
%><h3><%= MessageFormat.format(res.getString("explorer/jobs/jobSummary.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle())) %></h3>
<p><% for (ViewJobPageType tab : new ViewJobPageType[] {ViewJobPageType.SUMMARY, ViewJobPageType.PREVIEW, ViewJobPageType.REPORT, ViewJobPageType.DETAILS_REPORT, ViewJobPageType.PUBLISHING_REPORT, ViewJobPageType.SHARING_REPORT}) {
	if (tab == ViewJobPageType.REPORT && !delivered || tab == ViewJobPageType.DETAILS_REPORT && !clicks || tab == ViewJobPageType.PUBLISHING_REPORT && !publishing || tab == ViewJobPageType.SHARING_REPORT && !sharing) {
		continue;
	}
	String label = res.getString(p + tab); %><%= tab == ViewJobPageType.SUMMARY ? "" : " | " %><% if (tab == selected) { %><b><%= label %></b><% } else { %><a href="<%= tab == ViewJobPageType.PREVIEW ? ctx + "/selectDetail.do?detail=viewContent" : select + tab %>"><%= label %></a><% } } %></p>
<%-- a job with more than one content variant (the job menu's renameContentVariant item, MailJobsEditMenu): its
	variants to select (ViewMailJobVariantInfo, jobList_selectContentVariantForSelectedJob) and the selected variant's title,
	changed by jobList_applyChangedContentVariantTitle (the explorer's paneFormCall: its message or the explorer again) --%>
<% com.mitevik.lui.model.v06.MailJobVariant variant = job.getContentVariants().getVariant(ref);
	if (job.hasMoreThanOneContentVariant()) { %><form action="<%= ctx %>/jobList_selectContentVariantForSelectedJob.action"><p><%= res.getString("recipients/jobResponse/sourceDetails.label.variant") %> <select name="contentVariantRef" onchange="this.form.submit()">
<%	for (ViewMailJobVariantInfo.SelectionEntry entry : ViewMailJobVariantInfo.get(session).getSelectableContentVariants(job, session, res)) { %>	<option value="<%= entry.contentVariantRef() %>"<%= entry.selected() ? " selected" : "" %>><%= Util.encodeHTMLString(entry.displayText()) %></option>
<%	} %></select></p></form>
<% } if (job.hasMoreThanOneContentVariant() && variant != null) { %><form id="luiContentVariantTitle">
<p><input name="newTitleForContentVariant" value="<%= Util.encodeHTMLString(variant.getTitle(job.getmOwner(), res)) %>" size="40">
	<input type="submit" value="<%= res.getString("menu.mailJobs.renameContentVariant") %>"></p>
<p class="error" id="luiContentVariantTitleError"></p>
</form>
<script>
document.getElementById("luiContentVariantTitle").onsubmit = function(event) {
	event.preventDefault();
	paneFormCall("/jobList_applyChangedContentVariantTitle.action", new URLSearchParams(new FormData(this)), "luiContentVariantTitleError");
};
</script>
<% } %>
<%-- a delivered job's public view-in-browser address, switched on or off by /publicViewInBrowserURL.do, whose answer
	replaces it or leads to the page that asks for the merge fields of the mail's conditional blocks --%>
<% if (delivered && job.isPublicViewInBrowserSupported() && job.isPublishingPossible(ref)) { %><p id="luiPublicViewURL"><jsp:include page="/JSP/explorer/jobs/jobDetailsTabPublicViewURLPopupBody.jsp"><jsp:param name="publishingMediaRef" value="<%= SocialMediaApplicationType.PUBLIC_VIEW.mRef %>"/></jsp:include></p>
<script>
function luiPublicViewURL(a) {
	fetch(a.href).then(function(r) { return r.text(); }).then(function(xml) {
		var doc = new DOMParser().parseFromString(xml, 'text/xml');
		var redirect = doc.querySelector('[name="redirect"]');
		if (redirect) {
			location.href = redirect.textContent;
		} else {
			document.getElementById('luiPublicViewURL').innerHTML = doc.querySelector('[name="innerHTML"]').textContent;
		}
	});
	return false;
}
</script>
<% } %>
<% if (selected == ViewJobPageType.REPORT) { %><jsp:include page="/JSP/reports/jobOverviewReport.jsp"/>
<% } else if (selected == ViewJobPageType.DETAILS_REPORT) { %><jsp:include page="/JSP/explorer/jobs/jobClicksReport.jsp"/>
<% } else if (selected == ViewJobPageType.PUBLISHING_REPORT) { %><jsp:include page="/JSP/explorer/jobs/downloadSocialMediaPublishingReportPDFRenderer.jsp"/>
<p><a href="<%= ctx %>/download/<%= res.getString("download.socialMediaPublishingReport.pdf") %>?type=SOCIAL_MEDIA_PUBLISHING_REPORT"><%= res.getString("menu.report.downloadPDF") %></a></p>
<% } else if (selected == ViewJobPageType.SHARING_REPORT) { %><jsp:include page="/JSP/reports/jobSharingReport.jsp"/>
<% } else { %><jsp:include page="/JSP/explorer/jobs/jobSummaryTable.jsp"/>
<% } %>
