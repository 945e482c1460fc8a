<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.JobList,com.mitevik.lui.model.JobListRows,com.mitevik.lui.model.it019.User,com.mitevik.lib.util.Util" %><%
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
<% if (jobList.getRows().isEmpty()) { %>
<p><%= res.getString(p + "none") %></p>
<% } else { %>
<form id="luihJobList">
<table>
<jsp:include page="/JSP/explorer/jobs/jobListHeader.jsp"/>
<jsp:include page="/JSP/explorer/jobs/jobList.jsp"/>
</table>
<p><button type="button" data-url="<%= ctx %>/newJobs/delete.do?DeleteType=ALL_SELECTED_IN_JOBLIST" data-query="<%= Util.encodeHTMLString(res.getString("menu.adminJobList.query.deleteMultiple")) %>"><%= res.getString(p + "delete") %></button>
	<button type="button" data-url="<%= ctx %>/archiveJob.do" data-query="<%= Util.encodeHTMLString(res.getString("menu.adminJobList.query.archiveMultiple")) %>"><%= res.getString(p + "archive") %></button>
<% if (user.isAdmin()) { %>	<button type="button" data-url="<%= ctx %>/mainMenu.do?id=<%= com.mitevik.lui.menu.AdminJobListEditMenu.ID + "_" + com.mitevik.lui.menu.AdminJobListEditMenu.CHANGE_OWNER %>"><%= res.getString(p + "changeOwner") %></button>
<% } %></p>
</form>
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
