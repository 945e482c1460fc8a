<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.servlet.ViewInBrowserServlet" %><%
	// where the mail of a delivered job has conditional blocks on merge fields, PublicViewInBrowserURLAjaxAction
	// leads here (mediaRef, appName) before it switches the job's public view-in-browser address on: per condition that it
	// collected (ViewInBrowserServlet.SESSION_KEY_CONDITIONS) whether its merge field holds for the public view; the ticked
	// merge fields become the address's parameters (conditionParams, "A=true&B=true"), then the explorer shows the job again
	String ctx = request.getContextPath();
	ViewInBrowserServlet.ConditionCollector conditions = (ViewInBrowserServlet.ConditionCollector) session.getAttribute(ViewInBrowserServlet.SESSION_KEY_CONDITIONS);
	if (conditions == null) {
		response.sendRedirect(ctx + "/JSP/explorer/explorer.jsp");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "handledJobs/createConditionalShareUrl.";
	int ref = Integer.parseInt(request.getParameter("mediaRef"));
%><!DOCTYPE html>
<html>
<head><title><%= MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(String.valueOf(request.getParameter("appName")))) %></title></head>
<body>
<h1><%= MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(String.valueOf(request.getParameter("appName")))) %></h1>
<p><%= res.getString(p + "msg.conditions") %></p>
<form id="luiConditions" action="<%= ctx %>/publicViewInBrowserURL.do" method="get">
<table border="1">
<% for (ViewInBrowserServlet.ConditionCollector.Condition c : conditions) {
	if (c.mergeField() != null) { %><tr><td><%= Util.encodeHTMLString(c.comment()) %></td><td><label><input type="checkbox" value="<%= Util.encodeHTMLString(c.mergeField()) %>"<%= c.comment().startsWith("true:") ? " checked" : "" %>> <%= Util.encodeHTMLString(c.mergeField()) %></label></td></tr>
<%	}
} %></table>
<p><input type="submit" value="<%= res.getString(p + "button.ok") %>"> <a href="<%= ctx %>/JSP/explorer/explorer.jsp"><%= res.getString(p + "button.cancel") %></a></p>
</form>
<script>
document.getElementById('luiConditions').onsubmit = function() {
	var params = [];
	this.querySelectorAll('input[type=checkbox]:checked').forEach(function(c) { params.push(c.value + '=true'); });
	fetch(this.action + '?mediaRef=<%= ref %>&conditionParams=' + encodeURIComponent(params.join('&'))).then(function() {
		location.href = '<%= ctx %>/JSP/explorer/explorer.jsp';
	});
	return false;
};
</script>
</body>
</html>
