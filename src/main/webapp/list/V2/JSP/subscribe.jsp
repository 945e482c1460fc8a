<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle, java.text.MessageFormat, com.mitevik.lib.util.Util, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.model.SubscriberInputErrors, com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.ListContainerBaseAction, com.mitevik.lui.model.it019.CacheScope" %><%
	// the subscribe page of a dataset (and of one of its lists with mListId), posted to OutsideSubscribeStep1Action
	ListContainer container = (ListContainer) session.getAttribute(DisplayPageAction.CONTAINER_SESSION_KEY);
	ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
	SubscriberInputErrors errors = (SubscriberInputErrors) request.getAttribute(ListContainerBaseAction.SUBSCRIBER_INPUT_ERRORS_KEY);
	String listId = request.getParameter(DisplayPageAction.LIST_FULL_ID_PARAM);
	String address = request.getParameter("mAddress");
	pageContext.setAttribute("address", address == null ? "" : Util.encodeHTMLString(address));
	pageContext.setAttribute("listIdField", listId == null ? "" : "<input type=\"hidden\" name=\"mListId\" value=\"" + Util.encodeHTMLString(listId) + "\">");
	pageContext.setAttribute("sessionId", session.getId());
%><%@ include file="pageBlock.jspf" %><% luiTemplatePart(pageContext, container, TemplatePart.HEADER); %>
<% if (errors != null) { %><p><font color="red"><%= errors.getDisplayText() %></font></p><% } %>
<% if (!luiCustomizedBlock(pageContext, container, "subscribe.jsp")) { %>
<h1><%= MessageFormat.format(bundle.getString("hosted/subs/subscribe.title.page"), Util.encodeHTMLString(container.getmName())) %></h1>
<p><%= bundle.getString("hosted/subs/subscribe.msg.page") %></p>
<form method="post" action="<%= request.getContextPath() %>/action/subscribeStep1.do">
	<input type="hidden" name="mContainer" value="<%= luiPart(pageContext, "container") %>">
	<input type="hidden" name="mOwner" value="<%= luiPart(pageContext, "owner") %>">
	<%= luiPart(pageContext, "listIdField") %>
	<input type="hidden" name="sessionId" value="<%= luiPart(pageContext, "sessionId") %>">
	<table>
		<tr><td><%= bundle.getString("hosted/subs/page.label.address") %></td>
			<td><input type="text" name="mAddress" size="40" value="<%= luiPart(pageContext, "address") %>"></td></tr>
		<% if (!container.ismPasswordDefinedBySystem()) { %>
		<tr><td><%= bundle.getString("hosted/subs/page.label.password") %></td><td><input type="password" name="mPassword" size="20"></td></tr>
		<tr><td><%= bundle.getString("hosted/subs/page.label.passwordConfirm") %></td><td><input type="password" name="mPasswordConfirm" size="20"></td></tr>
		<% } %>
	</table>
	<input type="submit" value="<%= bundle.getString("hosted/subs/page.button.ok") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= bundle.getString("hosted/subs/page.button.cancel") %>">
</form>
<% } %><%= luiBlockEnd(request) %>
<% luiTemplatePart(pageContext, container, TemplatePart.FOOTER); %>
