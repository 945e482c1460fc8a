<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.hub.hubplugin.it004.action.TestExternalCommandAction" %><%@ include file="../pluginPage.jspf" %><%
	// Output of a tested after-backup command (forward "output" of /hub4TestExternalCommand.do); refreshes while it runs
	String id = request.getParameter(TestExternalCommandAction.ID);
	Hashtable<?, ?> processes = (Hashtable<?, ?>) session.getAttribute(TestExternalCommandAction.SESSION_KEY);
	TestExternalCommandAction.ExternalExecutor ee = id == null || processes == null ? null : (TestExternalCommandAction.ExternalExecutor) processes.get(id);
	String action = request.getContextPath() + "/hub4TestExternalCommand.do?" + TestExternalCommandAction.ID + "=" + h(id);
	boolean running = ee != null && !ee.ismFinished();
%><!DOCTYPE html>
<html>
<head><title><%= h(res.getString("plugin/HUB4/externalCommandOutput.title")) %></title>
<% if (running) { %><meta http-equiv="refresh" content="2; url=<%= action %>&amp;<%= TestExternalCommandAction.REFRESH %>=true"><% } %>
</head>
<body>
<h1><%= h(res.getString("plugin/HUB4/externalCommandOutput.title")) %></h1>
<% if (ee == null) { %>
<p><%= h(res.getString("plugin/HUB4/externalCommandOutput.msg.noCommand")) %></p>
<% } else { %>
<p><%= h(res.getString("plugin/HUB4/externalCommandOutput.label.command")) %> <code><%= h(ee.getmCommand()) %></code></p>
<p><%= h(res.getString("plugin/HUB4/externalCommandOutput.label.started")) %> <%= h(ee.getmStartDate()) %></p>
<p><%= h(running ? res.getString("plugin/HUB4/externalCommandOutput.msg.running")
	: ee.ismInterrupted() ? res.getString("plugin/HUB4/externalCommandOutput.msg.interrupted")
	: MessageFormat.format(res.getString("plugin/HUB4/externalCommandOutput.msg.finished"), String.valueOf(ee.getmExitCode()))) %></p>
<pre><%= h(ee.getmOutput()) %></pre>
<% if (running) { %><p><a href="<%= action %>&amp;<%= TestExternalCommandAction.KILL %>=true"><%= h(res.getString("plugin/HUB4/externalCommandOutput.button.kill")) %></a></p><% } %>
<% } %>
<p><a href="<%= request.getContextPath() %>/JSP/plugin/HUB4/applicationGeneral.jsp"><%= h(res.getString("plugin/HUB4/app.button.back")) %></a></p>
</body>
</html>
