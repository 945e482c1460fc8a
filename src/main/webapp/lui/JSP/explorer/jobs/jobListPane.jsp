<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.JobList,com.mitevik.lui.model.JobListRows,com.mitevik.lui.model.it019.User,com.mitevik.lib.util.Util" %><%!
	// the URL through /mainMenu.do of an item of a menu in the session's main menu (MenuAction redirects to the
	// URL that the item works out when its link is made, so the link is made here)
	private static String getMenuItemURL(HttpSession pSession, PageContext pPageContext, String pMenuID, String pItemID) throws Exception {
		com.mitevik.lib.struts.PulldownMenu mainMenu = (com.mitevik.lib.struts.PulldownMenu) pSession.getAttribute(com.mitevik.lui.menu.MainMenu.SESSION_KEY);
		com.mitevik.lib.struts.PulldownMenu menu = mainMenu == null ? null : mainMenu.getMenuById(pMenuID);
		com.mitevik.lib.struts.PulldownMenuItemBase item = menu == null ? null : menu.getItem(pItemID);
		return item instanceof com.mitevik.lib.struts.PulldownMenuItem ? ((com.mitevik.lib.struts.PulldownMenuItem) item).getAction(pPageContext) : null;
	}
%><%
	// the job list pane of the explorer (ExplorerPaneContents.JOB_LIST), included by explorer.jsp: the jobs of
	// the session's job list (JobList.loadJobListFromCacheAndUpdateCounts, as jobList_loadJobList does), each with a box to
	// select it. The buttons select the ticked jobs in the list (jobList_selectStandardMailJob) and then run the action on
	// the selection: delete (DeleteJobAction), archive (ArchiveJobAction), for admins change owner (ChangeJobOwnerAction)
	ResourceBundle res = LUIMain.getBundle(session);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	JobList jobList = (JobList) session.getAttribute(JobList.SESSION_KEY);
	String ctx = request.getContextPath();
	String p = "explorer/jobList.";
	if (jobList == null || user == null) {
		return;
	}
	try {
		jobList.loadJobListFromCacheAndUpdateCounts();
	} catch (Exception e) {
		throw new ServletException(e);
	}
	String copyError = (String) session.getAttribute(com.mitevik.lui.actions2.JobListAction.COPY_ERROR_MESSAGE_SESSION_KEY);
%><h3><%= res.getString(p + "title") %></h3>
<% if (copyError != null) { session.removeAttribute(com.mitevik.lui.actions2.JobListAction.COPY_ERROR_MESSAGE_SESSION_KEY); %><p class="error"><%= Util.encodeHTMLString(copyError) %></p><% } %>
<% if (user.isAdmin()) { /* the admin's switch between the jobs and the archived jobs */ %><p><a href="<%= ctx %>/jobList_toggleArchivedJobsShown.action"><%= res.getString(jobList.ismArchivedJobsShown() ? "explorer/jobs.jobList.showJobs" : "explorer/jobs.jobList.showArchivedJobs") %></a></p>
<% } %>
<% if (jobList.getJobViewType() == JobList.JobViewType.MESSAGE_SEQUENCE) {
	/* the message-sequence view (JobList.addMessageSequenceLinks switches to it): the jobs of the sequence of the
	selected jobs in their order, each with the jobs it comes after and the removal of that link (jobList_removeSequenceLink);
	the list's load with jobListViewType FOLDER shows the folder's jobs again (both through the explorer's menuCall) */
	String sequenceMessage = jobList.getMessageKeyToShowInsteadOfJobsInSequence(); %>
<% if (sequenceMessage != null) { %><p><%= res.getString(sequenceMessage) %></p>
<% } else { %><table>
<tr><th><%= res.getString(p + "id") %></th><th><%= res.getString(p + "jobTitle") %></th><th><%= res.getString(p + "state") %></th><th><%= res.getString("explorer/jobs.jobList.sequence.comesAfter") %></th></tr>
<%	for (JobListRows.Row row : jobList.getRows()) {
		com.mitevik.lui.model.it019.MailJob job = LUIMain.getJobCache().getJob(row.mID); %>
<tr><td><%= row.mIDForDisplay %></td><td><%= row.mTitle %></td><td><%= row.mJobState %></td><td><% for (JobListRows.Row before : jobList.getRows()) { if (job != null && job.isPredecessorJobID(before.mID)) { %><%= before.mIDForDisplay %>
	(<a href="#" onclick="menuCall('/jobList_removeSequenceLink.action?sequenceLinkPredecessorId=<%= Util.encodeURLString(before.mID) %>&amp;sequenceLinkSuccessorId=<%= Util.encodeURLString(row.mID) %>'); return false"><%= res.getString("explorer/jobs.jobList.sequence.removeLink") %></a>)<br><% } } %></td></tr>
<%	} %></table>
<% } %><p><a href="#" onclick="menuCall('/jobList_loadJobList.action?jobListViewType=FOLDER'); return false"><%= res.getString("explorer/jobs.jobList.showJobs") %></a></p>
<% } else if (jobList.getRows().isEmpty()) { %>
<p><%= res.getString(p + "none") %></p>
<% } else { %>
<form id="jobList">
<table>
<%-- the archived jobs' header and rows while an admin has them shown (the pages JobList names) --%>
<% String header = jobList.ismArchivedJobsShown() ? "/JSP/handledJobs/jobArchiveListHeader.jsp" : "/JSP/explorer/jobs/jobListHeader.jsp";
	String rows = jobList.ismArchivedJobsShown() ? "/JSP/handledJobs/jobArchiveList.jsp" : "/JSP/explorer/jobs/jobList.jsp"; %>
<jsp:include page="<%= header %>"/>
<jsp:include page="<%= rows %>"/>
</table>
<%-- the ticked jobs become the list's selection, on which the job menu's items act --%>
<p><button type="button" data-url="<%= ctx %>/JSP/explorer/explorer.jsp"><%= res.getString("explorer/jobs.jobList.select") %></button></p>
<% if (jobList.ismArchivedJobsShown()) { %>
<p><button type="button" data-url="<%= ctx %>/importArchivedJob.do" data-query="<%= Util.encodeHTMLString(res.getString("menu.adminJobList.query.restoreMultiple")) %>"><%= res.getString("explorer/jobs.jobList.restore") %></button></p>
<% } else { %>
<p><button type="button" data-url="<%= ctx %>/newJobs/delete.do?DeleteType=ALL_SELECTED_IN_JOBLIST" data-query="<%= Util.encodeHTMLString(res.getString("menu.adminJobList.query.deleteMultiple")) %>"><%= res.getString(p + "delete") %></button>
	<button type="button" data-url="<%= ctx %>/archiveJob.do" data-query="<%= Util.encodeHTMLString(res.getString("menu.adminJobList.query.archiveMultiple")) %>"><%= res.getString(p + "archive") %></button>
<% if (user.isAdmin()) { %>	<button type="button" data-url="<%= Util.encodeHTMLString(getMenuItemURL(session, pageContext, com.mitevik.lui.menu.AdminJobListEditMenu.ID, com.mitevik.lui.menu.AdminJobListEditMenu.CHANGE_OWNER)) %>"><%= res.getString(p + "changeOwner") %></button>
<% } else { %>	<%-- copies of the selected jobs (the create menu's copy items); the team collaboration of the selected jobs (the job edit menu's item) --%>
	<button type="button" data-url="<%= ctx %>/jobList_copySelectedJobs.action"><%= res.getString("explorer/jobs.jobList.copy") %></button>
<% if (user.isGroupScope()) { %>	<button type="button" data-url="<%= Util.encodeHTMLString(getMenuItemURL(session, pageContext, com.mitevik.lui.menu.MailJobsEditMenu.ID, com.mitevik.lui.menu.MailJobsEditMenu.MULTI_JOB_TEAM_COLLABORATION)) %>"><%= res.getString("explorer/jobs.jobList.teamCollaboration") %></button>
<% } %>	<%-- the selection becomes the list's, and the list is shown again with the comparison below --%>
	<button type="button" data-url="<%= ctx %>/JSP/explorer/explorer.jsp"><%= res.getString("explorer/eventComparison.compare") %></button>
<% } %></p>
<% } %>
</form>
<% if (!user.isAdmin() && !jobList.ismArchivedJobsShown() && jobList.getSelectedJobsCount() >= 2) {
	/* the create menu's message-sequence links for two or more selected jobs (CreateMenu): the selected jobs in
	list order (jobList_prepareAddSequenceLinksPopupDialog), each given its place in the sequence, linked in that order
	(jobList_applyAddSequenceLinksPopupDialog, the explorer's paneFormCall), after which the list shows the sequence; a loop or
	a schedule conflict answers with its message */ %>
<p><a href="#" onclick="return openAddSequenceLinksPopupDialog()"><%= res.getString(jobList.getSelectedJobsCount() == 2 ? "menu.create.addMessageSequenceLink" : "menu.create.addMessageSequenceLinks") %></a></p>
<form id="luiSequenceLinks" hidden><table id="luiSequenceLinksJobs"></table>
<p><input type="submit" value="<%= res.getString(jobList.getSelectedJobsCount() == 2 ? "menu.create.addMessageSequenceLink" : "menu.create.addMessageSequenceLinks") %>"></p>
<p class="error" id="luiSequenceLinksError"></p></form>
<script>
function openAddSequenceLinksPopupDialog() {
	fetch("<%= ctx %>/jobList_prepareAddSequenceLinksPopupDialog.action").then(r => r.text()).then(function(text) {
		var xml = new DOMParser().parseFromString(text, "text/xml");
		var ids = Array.from(xml.querySelectorAll("[name=<%= com.mitevik.lui.actions2.JobListAction.ADD_SEQUENCE_LINKS_JOB_IDS %>]")).map(e => e.textContent);
		var titles = Array.from(xml.querySelectorAll("[name=<%= com.mitevik.lui.actions2.JobListAction.ADD_SEQUENCE_LINKS_JOB_TITLES %>]")).map(e => e.textContent);
		var table = document.getElementById("luiSequenceLinksJobs");
		table.innerHTML = "";
		ids.forEach(function(id, i) {
			var select = document.createElement("select");
			select.name = id;
			ids.forEach(function(other, place) {
				select.add(new Option(place + 1, place, false, place == i));
			});
			var tr = table.insertRow();
			tr.insertCell().appendChild(select);
			tr.insertCell().textContent = id;
			tr.insertCell().textContent = titles[i];
		});
		document.getElementById("luiSequenceLinks").hidden = false;
	});
	return false;
}
// the jobs in the places chosen (a place given twice keeps the list order) make the sequence, joined by ';'
document.getElementById("luiSequenceLinks").onsubmit = function(event) {
	event.preventDefault();
	var selects = Array.from(this.querySelectorAll("select"));
	var order = selects.map((s, i) => [Number(s.value), i, s.name]).sort((a, b) => a[0] - b[0] || a[1] - b[1]).map(a => a[2]);
	paneFormCall("/jobList_applyAddSequenceLinksPopupDialog.action", new URLSearchParams({<%= com.mitevik.lui.actions2.JobListAction.ADD_SEQUENCE_LINKS_JOBS_PARAM %>: order.join(";")}), "luiSequenceLinksError");
};
</script>
<% } %>
<%	// the job menu's comparison of the jobs for more than one selected job (EventComparisonReportDownloadMenu): its
	// figures (trackingEventComparisonReport_refresh.action, whose result the downloads then write) and the menu's downloads
	com.mitevik.lib.struts.PulldownMenu mainMenu = (com.mitevik.lib.struts.PulldownMenu) session.getAttribute(com.mitevik.lui.menu.MainMenu.SESSION_KEY);
	com.mitevik.lib.struts.PulldownMenu comparisonMenu = mainMenu == null || jobList.ismArchivedJobsShown() ? null : mainMenu.getMenuById(com.mitevik.lui.menu.EventComparisonReportDownloadMenu.ID);
	if (comparisonMenu != null) {
		comparisonMenu.prepareForDisplay(pageContext);
	}
	if (comparisonMenu != null && comparisonMenu.isVisible()) { %>
<div id="eventComparison"></div>
<p><%= res.getString("menu.mailJobs.downloadEventComparisonReport") %>:
<% for (String[] item : new String[][] {{com.mitevik.lui.menu.EventComparisonReportDownloadMenu.DOWNLOAD_CSV, "menu.report.downloadCSV"},
		{com.mitevik.lui.menu.EventComparisonReportDownloadMenu.DOWNLOAD_XLS, "menu.report.downloadXLS"}, {com.mitevik.lui.menu.EventComparisonReportDownloadMenu.DOWNLOAD_PDF, "menu.report.downloadPDF"}}) { %>
	<a href="<%= Util.encodeHTMLString(getMenuItemURL(session, pageContext, com.mitevik.lui.menu.EventComparisonReportDownloadMenu.ID, item[0])) %>"><%= res.getString(item[1]) %></a>
<% } %></p>
<script>
fetch("<%= ctx %>/trackingEventComparisonReport_refresh.action", {credentials: "same-origin"}).then(function(r) { return r.text(); }).then(function(text) {
	var e = new DOMParser().parseFromString(text, "text/xml").querySelector("[name=<%= com.mitevik.lui.report.action.TrackingEventComparisonReportAction.CDATA_EVENT_COMPARISON_DETAILS %>]");
	document.getElementById("eventComparison").innerHTML = e ? e.textContent : "<%= res.getString("app.err.internalServerError") %>";
});
</script>
<%	} %>
<script>
// the ticked jobs become the job list's selection (the list's ajax call), then the chosen action runs on it
document.querySelectorAll("#jobList button").forEach(function(button) {
	button.onclick = function() {
		var ids = Array.from(document.querySelectorAll("#jobList input[name=job]:checked")).map(box => box.value);
		if (ids.length == 0 || (button.dataset.query && !confirm(button.dataset.query))) {
			return;
		}
		fetch("<%= ctx %>/jobList_selectStandardMailJob.action", {method: "POST", body: new URLSearchParams({selectedJobID: ids.join(";")})})
			.then(function() { location.href = button.dataset.url; });
	};
});
</script>
<% } %>
