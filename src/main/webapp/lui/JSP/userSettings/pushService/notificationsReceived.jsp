<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.DateFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.v06.NotifyMessageListEntry,com.mitevik.lui.model.v06.NotifyMessagesInbox" %><%
	// forward "pushServiceNotificationsReceived" (notifications menu) and the login's shortcut to the received
	// notifications: the notifications in the user's inbox, newest last; "archive" moves them all to the archive
	ResourceBundle res = LUIMain.getBundle(session);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	NotifyMessagesInbox inbox = NotifyMessagesInbox.getFromCache(user.getmRef(), true);
	if (request.getParameter("archive") != null) {
		inbox.moveAllToArchive(session);
	}
	DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, request.getLocale());
	String p = "userSettings/pushService/notificationsReceived.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% synchronized (inbox) { if (inbox.isEmpty()) { %><p><%= res.getString(p + "msg.empty") %></p>
<% } else { %><ol>
<% for (NotifyMessageListEntry entry : inbox) { %>	<li><%= format.format(new Date(entry.mAddedAtTimeStamp)) %> <%= Util.encodeHTMLString(entry.mNotifyMessageContentData.getNotificationTitle(res)) %>
		<br><%= Util.encodeHTMLString(entry.mNotifyMessageContentData.getNotifyEmailMessage(false, res)) %>
		<a href="<%= Util.encodeHTMLString(entry.mNotifyMessageContentData.getViewDetailsURL(request)) %>"><%= res.getString("userSettings/pushService/userNotifyMessagesArchive.link.details") %></a></li>
<% } %></ol>
<p><a href="<%= request.getContextPath() %>/JSP/userSettings/pushService/notificationsReceived.jsp?archive=true"><%= res.getString(p + "link.archive") %></a></p>
<% } } %><p><a href="<%= request.getContextPath() %>/JSP/userSettings/pushService/userNotifyMessagesArchive.jsp"><%= res.getString("menu.pushService.notifyMessagesArchive") %></a> |
	<a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("app.link.home") %></a></p>
</body>
</html>
