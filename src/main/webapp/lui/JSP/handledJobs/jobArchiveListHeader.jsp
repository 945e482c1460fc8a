<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain" %><%
	// the header of the archived jobs list (JobList.writeJobListHeader while the archived jobs are shown; the job
	// list pane includes it)
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "explorer/jobList.";
%><tr><th></th><th><%= res.getString(p + "id") %></th><th><%= res.getString(p + "jobTitle") %></th><th><%= res.getString(p + "owner") %></th><th><%= res.getString("handledJobs/jobArchiveList.archiveDate") %></th></tr>
