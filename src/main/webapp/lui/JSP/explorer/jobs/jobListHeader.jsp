<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain" %><%
	// the header of the job list (JobList.writeJobListHeader; the job list pane includes it)
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "explorer/jobList.";
%><tr><th></th><th><%= res.getString(p + "id") %></th><th><%= res.getString(p + "jobTitle") %></th><th><%= res.getString(p + "state") %></th><th><%= res.getString(p + "recipients") %></th><th><%= res.getString(p + "owner") %></th></tr>
