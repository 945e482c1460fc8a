<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.model.CustomizationId, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.MessageDetails" %><%
	// L48-L50: the message page; the action leaves its MessageDetails in the session
	ListContainer container = (ListContainer) session.getAttribute(DisplayPageAction.CONTAINER_SESSION_KEY);
	MessageDetails details = (MessageDetails) session.getAttribute(MessageDetails.SESSION_KEY);
	if (details == null) {
		details = MessageDetails.PAGE_NOT_FOUND_DETAILS;
	}
	CustomizationId listId = DisplayPageAction.getListCustomizationId(request);
	java.util.ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
	String title = details.getTitleText(container, listId);
	// the actions give their links relative to the context
	String context = request.getContextPath();
	String yesURL = details.getmYesURL() != null && details.getmYesURL().startsWith("/") ? context + details.getmYesURL() : details.getmYesURL();
	String noURL = details.getmNoURL() != null && details.getmNoURL().startsWith("/") ? context + details.getmNoURL() : details.getmNoURL();
	String backURL = details.getmBackURL() != null && details.getmBackURL().startsWith("/") ? context + details.getmBackURL() : details.getmBackURL();
%><html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<p><%= details.getMessageText(container, listId) %></p>
<% if (details.getmYesURL() != null) { %>
<p><a href="<%= yesURL %>"><%= bundle.getString("hosted/subs/page.button.yes") %></a>
	<a href="<%= noURL %>"><%= bundle.getString("hosted/subs/page.button.no") %></a></p>
<% } else if (details.getmBackURL() != null && !"<NO_BACK>".equals(details.getmBackURL())) { %>
<p><a href="<%= backURL %>"><%= bundle.getString("hosted/subs/page.link.back") %></a></p>
<% } %>
</body>
</html>
