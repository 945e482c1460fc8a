<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.actions2.UserNotifyMessagesArchiveViewData,com.mitevik.lui.model.it019.User" %><%
	// Archive of the user's notification messages (ApplicationPage.USER_NOTIFY_MESSAGES_ARCHIVE); "next" shows the next block,
	// as userNotifyMessagesArchive_loadNextEntries.action does
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.lui.res.LUIResources", request.getLocale());
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	UserNotifyMessagesArchiveViewData data = (UserNotifyMessagesArchiveViewData) session.getAttribute(UserNotifyMessagesArchiveViewData.SESSION_KEY);
	if (data == null || request.getParameter("next") == null) {
		data = new UserNotifyMessagesArchiveViewData(user);
		session.setAttribute(UserNotifyMessagesArchiveViewData.SESSION_KEY, data);
	}
	else {
		data.loadNextEntries();
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("userSettings/pushService/userNotifyMessagesArchive.title") %></title></head>
<body>
<h1><%= res.getString("userSettings/pushService/userNotifyMessagesArchive.title") %></h1>
<% if (data.isEmpty()) { %><p><%= res.getString("userSettings/pushService/userNotifyMessagesArchive.msg.empty") %></p>
<% } else { %><jsp:include page="userNotifyMessagesArchiveEntries.jsp"/>
<% } if (data.hasMoreEntries()) { %><p><a href="<%= request.getContextPath() %>/JSP/userSettings/pushService/userNotifyMessagesArchive.jsp?next=true"><%= res.getString("userSettings/pushService/userNotifyMessagesArchive.link.more") %></a></p>
<% } %>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("app.link.home") %></a></p>
</body>
</html>
