<%@ page contentType="text/html; charset=UTF-8" import="com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.model.CustomizationId, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.MessageDetails" %><%
	// the message page; the action leaves its MessageDetails in the session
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
	pageContext.setAttribute("messageTitle", title);
	pageContext.setAttribute("messageText", details.getMessageText(container, listId));
	pageContext.setAttribute("messageLinks", details.getmYesURL() != null
		? "<p><a href=\"" + yesURL + "\">" + bundle.getString("hosted/subs/page.button.yes") + "</a>\n\t<a href=\"" + noURL + "\">" + bundle.getString("hosted/subs/page.button.no") + "</a></p>"
		: details.getmBackURL() != null && !"<NO_BACK>".equals(details.getmBackURL()) ? "<p><a href=\"" + backURL + "\">" + bundle.getString("hosted/subs/page.link.back") + "</a></p>" : "");
%><%@ include file="pageBlock.jspf" %><% luiTemplatePart(pageContext, container, TemplatePart.HEADER); %>
<% if (!luiCustomizedBlock(pageContext, container, "message.jsp")) { %>
<h1><%= luiPart(pageContext, "messageTitle") %></h1>
<p><%= luiPart(pageContext, "messageText") %></p>
<%= luiPart(pageContext, "messageLinks") %>
<% } %><%= luiBlockEnd(request) %>
<% luiTemplatePart(pageContext, container, TemplatePart.FOOTER); %><%	// the message of an internal error is shown: the guard against an error page that fails in turn
	// (DisplayPageAction answers 500 while it is set) ends here, so the visitor's next page shows again
	session.removeAttribute(com.mitevik.lui.hosted.subs.action.ListContainerBaseAction.BREAK_INFINITE_ERROR_REDIRECT); %>
