<%@ page contentType="text/html; charset=UTF-8" %><%
	// the rows page of the job list (JobList.writeJobListRowsPage): a table of the page that parameter
	// listTablePage names (the job list or the archived jobs list)
	String page2 = request.getParameter("listTablePage");
%><table>
<% if (page2 != null && page2.startsWith("/JSP/")) { %><jsp:include page="<%= page2 %>"/><% } %>
</table>
