<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.JobList,com.mitevik.lui.model.JobListGroupByEntry,com.mitevik.lui.model.JobListRows,com.mitevik.lib.util.Util" %><%
	// the rows of the session's job list, by group (jobs in preparation, in the outbox, delivered, or by folder),
	// each with a box to select it and a link that opens the job (JobList.writeJobListRowsPage, the job list pane)
	ResourceBundle res = LUIMain.getBundle(session);
	JobList jobList = (JobList) session.getAttribute(JobList.SESSION_KEY);
	if (jobList == null) {
		return;
	}
	Collection<String> selected = jobList.getSelectedJobs();
	String ctx = request.getContextPath();
	// an administrator's list only selects rows (JobActionBase.doSelectMailJob opens no job for admins): its IDs are no links
	boolean admin = ((com.mitevik.lui.model.it019.User) session.getAttribute(com.mitevik.lui.model.it019.User.SESSION_KEY)).isAdmin();
	JobListGroupByEntry group = null;
	for (JobListRows.Row row : jobList.getRows()) {
		String id = Util.encodeHTMLString(row.mID);
		if (row.mGroupByEntry != null && (group == null || row.mGroupByEntry.compareTo(group) != 0)) {
			group = row.mGroupByEntry; %>
<tr><th colspan="6"><%= Util.encodeHTMLString(group.getLabel(res, String.valueOf(jobList.getJobCount(group)), false)) %></th></tr>
<%		}
		if (jobList.isJobGroupClosed(row.mGroupByEntry)) {
			continue;
		} %>
<tr><td><input type="checkbox" name="job" value="<%= id %>"<%= selected != null && selected.contains(row.mID) ? " checked" : "" %>></td>
	<%-- a job that is no longer new opens as a double click opens it (DoubleClickJobAction: a delivered job's overview, else its summary), once the list has selected it --%>
	<td><% if (admin) { %><%= row.mIDForDisplay %><% } else { %><a href="<%= ctx %>/jobList_selectMailJobAndRedirectToWorkflow.action?selectedJobID=<%= Util.encodeURLString(row.mID) %>"<%= row.mJobState == com.mitevik.lui.model.it019.StateType.NEW ? "" : " onclick=\"fetch('" + ctx + "/jobList_selectStandardMailJob.action', {method: 'POST', body: new URLSearchParams({selectedJobID: '" + id + "'})}).then(function() { location.href = '" + ctx + "/doubleClickJob.do'; }); return false;\"" %>><%= row.mIDForDisplay %></a><% } %></td>
	<%-- a variant's A/B split job (the row's parent ID): its summary, for an administrator the owner change of the whole A/B split job (JobListAction.selectABSplitParentJob takes the variant's ID) --%>
	<td><%= row.mTitle %><% com.mitevik.lui.model.it019.ABSplitJob parent = row.mABSplitParentID == null ? null : LUIMain.getJobCache().getABSplitJob(row.mABSplitParentID);
		if (parent != null) { %><br><a href="<%= ctx + com.mitevik.lui.actions2.JobListAction.SELECT_AB_SPLIT_JOB_PARENT_ACTION + Util.encodeURLString(row.mID) %>"><%= java.text.MessageFormat.format(res.getString("abSplitJobs/summary.link.backToABSplitJob"), Util.encodeHTMLString(parent.getmID()), Util.encodeHTMLString(parent.getmTitle())) %></a><% } %></td><td><%= row.mJobState %></td><td><%= row.mRecipientsCount == null ? "" : row.mRecipientsCount %></td><td><%= row.mOwnerInfo == null ? "" : row.mOwnerInfo %></td></tr>
<%	} %>
