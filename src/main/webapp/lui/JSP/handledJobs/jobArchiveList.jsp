<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.JobList,com.mitevik.lui.model.JobListGroupByEntry,com.mitevik.lui.model.JobListRows,com.mitevik.lib.util.Util" %><%
	// the rows of the archived jobs (JobList.writeJobListRowsPage while the archived jobs are shown; the job list pane
	// includes it), by archive date, each with a box to select it; a row's ID is its archive file (as the list's script
	// strings hold it)
	ResourceBundle res = LUIMain.getBundle(session);
	JobList jobList = (JobList) session.getAttribute(JobList.SESSION_KEY);
	if (jobList == null) {
		return;
	}
	Collection<String> selected = jobList.getSelectedJobs();
	JobListGroupByEntry group = null;
	for (JobListRows.Row row : jobList.getRows()) {
		if (row.mGroupByEntry != null && (group == null || row.mGroupByEntry.compareTo(group) != 0)) {
			group = row.mGroupByEntry; %>
<tr><th colspan="5"><%= Util.encodeHTMLString(group.getLabel(res, String.valueOf(jobList.getJobCount(group)), true)) %></th></tr>
<%		}
		if (jobList.isJobGroupClosed(row.mGroupByEntry)) {
			continue;
		} %>
<tr><td><input type="checkbox" name="job" value="<%= Util.encodeHTMLString(row.mID) %>"<%= selected != null && selected.contains(row.mID) ? " checked" : "" %>></td>
	<td><%= row.mIDForDisplay %></td><td><%= row.mTitle %></td><td><%= row.mOwnerInfo %></td><td><%= Util.encodeHTMLString(row.mArchiveDate) %></td></tr>
<%	} %>
