<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.JobList,com.mitevik.lui.model.JobListRows,com.mitevik.lui.model.it019.User,com.mitevik.lib.util.Util" %><%!
	// L6, L28 (jobs): the URL through /mainMenu.do of an item of a menu in the session's main menu (MenuAction redirects to the
	// URL that the item works out when its link is made, so the link is made here)
	private static String getMenuItemURL(HttpSession pSession, PageContext pPageContext, String pMenuID, String pItemID) throws Exception {
		com.mitevik.lib.struts.PulldownMenu mainMenu = (com.mitevik.lib.struts.PulldownMenu) pSession.getAttribute(com.mitevik.lui.menu.MainMenu.SESSION_KEY);
		com.mitevik.lib.struts.PulldownMenu menu = mainMenu == null ? null : mainMenu.getMenuById(pMenuID);
		com.mitevik.lib.struts.PulldownMenuItemBase item = menu == null ? null : menu.getItem(pItemID);
		return item instanceof com.mitevik.lib.struts.PulldownMenuItem ? ((com.mitevik.lib.struts.PulldownMenuItem) item).getAction(pPageContext) : null;
	}
%><%
	// L6 (luih): the job list pane of the explorer (ExplorerPaneContents.JOB_LIST), included by explorer.jsp: the jobs of
	// the session's job list (JobList.loadJobListFromCacheAndUpdateCounts, as jobList_loadJobList does), each with a box to
	// select it. The buttons select the ticked jobs in the list (jobList_selectStandardMailJob) and then run the action on
	// the selection: delete (DeleteJobAction), archive (ArchiveJobAction), for admins change owner (ChangeJobOwnerAction)
	ResourceBundle res = LUIMain.getBundle(session);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	JobList jobList = (JobList) session.getAttribute(JobList.SESSION_KEY);
	String ctx = request.getContextPath();
	String p = "explorer/luih.jobList.";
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
<% if (user.isAdmin()) { /* L6 (jobs): the admin's switch between the jobs and the archived jobs */ %><p><a href="<%= ctx %>/jobList_toggleArchivedJobsShown.action"><%= res.getString(jobList.ismArchivedJobsShown() ? "explorer/jobs.jobList.showJobs" : "explorer/jobs.jobList.showArchivedJobs") %></a></p>
<% } %>
<% if (jobList.getRows().isEmpty()) { %>
<p><%= res.getString(p + "none") %></p>
<% } else { %>
<form id="luihJobList">
<table>
<%-- L6 (jobs): the archived jobs' header and rows while an admin has them shown (the pages JobList names) --%>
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
<% } else { %>	<%-- L6, L28 (jobs): copies of the selected jobs (the create menu's copy items); the team collaboration of the selected jobs (the job edit menu's item) --%>
	<button type="button" data-url="<%= ctx %>/jobList_copySelectedJobs.action"><%= res.getString("explorer/jobs.jobList.copy") %></button>
<% if (user.isGroupScope()) { %>	<button type="button" data-url="<%= Util.encodeHTMLString(getMenuItemURL(session, pageContext, com.mitevik.lui.menu.MailJobsEditMenu.ID, com.mitevik.lui.menu.MailJobsEditMenu.MULTI_JOB_TEAM_COLLABORATION)) %>"><%= res.getString("explorer/jobs.jobList.teamCollaboration") %></button>
<% } %>	<%-- L34 (rep): the selection becomes the list's, and the list is shown again with the comparison below --%>
	<button type="button" data-url="<%= ctx %>/JSP/explorer/explorer.jsp"><%= res.getString("explorer/rep.eventComparison.compare") %></button>
<% } %></p>
<% } %>
</form>
<%	// L34 (rep): the job menu's comparison of the jobs for more than one selected job (EventComparisonReportDownloadMenu): its
	// figures (trackingEventComparisonReport_refresh.action, whose result the downloads then write) and the menu's downloads
	com.mitevik.lib.struts.PulldownMenu repMainMenu = (com.mitevik.lib.struts.PulldownMenu) session.getAttribute(com.mitevik.lui.menu.MainMenu.SESSION_KEY);
	com.mitevik.lib.struts.PulldownMenu repCompare = repMainMenu == null || jobList.ismArchivedJobsShown() ? null : repMainMenu.getMenuById(com.mitevik.lui.menu.EventComparisonReportDownloadMenu.ID);
	if (repCompare != null) {
		repCompare.prepareForDisplay(pageContext);
	}
	if (repCompare != null && repCompare.isVisible()) { %>
<div id="repEventComparison"></div>
<p><%= res.getString("menu.mailJobs.downloadEventComparisonReport") %>:
<% for (String[] item : new String[][] {{com.mitevik.lui.menu.EventComparisonReportDownloadMenu.DOWNLOAD_CSV, "menu.report.downloadCSV"},
		{com.mitevik.lui.menu.EventComparisonReportDownloadMenu.DOWNLOAD_XLS, "menu.report.downloadXLS"}, {com.mitevik.lui.menu.EventComparisonReportDownloadMenu.DOWNLOAD_PDF, "menu.report.downloadPDF"}}) { %>
	<a href="<%= Util.encodeHTMLString(getMenuItemURL(session, pageContext, com.mitevik.lui.menu.EventComparisonReportDownloadMenu.ID, item[0])) %>"><%= res.getString(item[1]) %></a>
<% } %></p>
<script>
fetch("<%= ctx %>/trackingEventComparisonReport_refresh.action", {credentials: "same-origin"}).then(function(r) { return r.text(); }).then(function(text) {
	var e = new DOMParser().parseFromString(text, "text/xml").querySelector("[name=<%= com.mitevik.lui.report.action.TrackingEventComparisonReportAction.CDATA_EVENT_COMPARISON_DETAILS %>]");
	document.getElementById("repEventComparison").innerHTML = e ? e.textContent : "<%= res.getString("app.err.internalServerError") %>";
});
</script>
<%	} %>
<script>
// the ticked jobs become the job list's selection (the list's ajax call), then the chosen action runs on it
document.querySelectorAll("#luihJobList button").forEach(function(button) {
	button.onclick = function() {
		var ids = Array.from(document.querySelectorAll("#luihJobList input[name=job]:checked")).map(box => box.value);
		if (ids.length == 0 || (button.dataset.query && !confirm(button.dataset.query))) {
			return;
		}
		fetch("<%= ctx %>/jobList_selectStandardMailJob.action", {method: "POST", body: new URLSearchParams({selectedJobID: ids.join(";")})})
			.then(function() { location.href = button.dataset.url; });
	};
});
</script>
<% } %>
