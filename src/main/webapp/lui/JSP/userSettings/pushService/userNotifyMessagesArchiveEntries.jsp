<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.DateFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.UserNotifyMessagesArchiveViewData,com.mitevik.lui.model.v06.NotifyMessageListEntry" %><%
	// The current block of the notification archive (UserNotifyMessagesArchiveViewData in the session): the archive page and
	// UserNotifyMessagesArchiveAction.loadNextEntries show it
	ResourceBundle res = LUIMain.getBundle(session);
	UserNotifyMessagesArchiveViewData data = (UserNotifyMessagesArchiveViewData) session.getAttribute(UserNotifyMessagesArchiveViewData.SESSION_KEY);
	DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, request.getLocale());
%><ol start="<%= data.getEntryCountOfPreviousBlocks() + 1 %>">
<% for (Iterator<NotifyMessageListEntry> it = data.getEntries(); it.hasNext(); ) { NotifyMessageListEntry entry = it.next(); %>
	<li><%= format.format(new Date(entry.mAddedAtTimeStamp)) %> <%= Util.encodeHTMLString(entry.mNotifyMessageContentData.getNotificationTitle(res)) %>
		<br><%= Util.encodeHTMLString(entry.mNotifyMessageContentData.getNotifyEmailMessage(false, res)) %>
		<a href="<%= Util.encodeHTMLString(entry.mNotifyMessageContentData.getViewDetailsURL(request)) %>"><%= res.getString("userSettings/pushService/userNotifyMessagesArchive.link.details") %></a></li>
<% } %>
</ol>
