<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle, java.text.MessageFormat, com.mitevik.lib.util.Util, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.model.SubscriberInputErrors, com.mitevik.lui.hosted.model.it030.HostedListBase, com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.ListContainerBaseAction, com.mitevik.lui.hosted.subs.form.OutsideUnsubscribeListForm, com.mitevik.lui.model.it019.CacheScope" %><%
	// unsubscribe one list (mListId) by address and password, posted to OutsideUnsubscribeListAction; the page
	// puts the action's session form of the list in place, as it has no form of its own to start from
	ListContainer container = (ListContainer) session.getAttribute(DisplayPageAction.CONTAINER_SESSION_KEY);
	ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
	SubscriberInputErrors errors = (SubscriberInputErrors) request.getAttribute(ListContainerBaseAction.SUBSCRIBER_INPUT_ERRORS_KEY);
	HostedListBase list = container.getList(DisplayPageAction.getListCustomizationId(request));
	if (list == null) {
		response.sendError(HttpServletResponse.SC_NOT_FOUND);
		return;
	}
	OutsideUnsubscribeListForm form = (OutsideUnsubscribeListForm) session.getAttribute(OutsideUnsubscribeListForm.NAME);
	if (errors == null || form == null) {
		session.setAttribute(OutsideUnsubscribeListForm.NAME, form = new OutsideUnsubscribeListForm(list));
	}
	String name = Util.encodeHTMLString(list.getDisplayName());
	pageContext.setAttribute("listName", name);
	pageContext.setAttribute("listId", Util.encodeHTMLString(list.getCustomizationId().getFullListId()));
	pageContext.setAttribute("address", form.getmAddress() == null ? "" : Util.encodeHTMLString(form.getmAddress()));
%><%@ include file="pageBlock.jspf" %><% luiTemplatePart(pageContext, container, TemplatePart.HEADER); %>
<% if (errors != null) { %><p><font color="red"><%= errors.getDisplayText() %></font></p><% } %>
<% if (!luiCustomizedBlock(pageContext, container, "unsubscribeList.jsp")) { %>
<h1><%= MessageFormat.format(bundle.getString("hosted/subs/unsubscribe.title.page"), luiPart(pageContext, "listName")) %></h1>
<p><%= bundle.getString("hosted/subs/unsubscribeList.msg.page") %></p>
<form method="post" action="<%= request.getContextPath() %>/action/unsubscribeList.do">
	<input type="hidden" name="mContainer" value="<%= luiPart(pageContext, "container") %>">
	<input type="hidden" name="mOwner" value="<%= luiPart(pageContext, "owner") %>">
	<input type="hidden" name="mListId" value="<%= luiPart(pageContext, "listId") %>">
	<table>
		<tr><td><%= bundle.getString("hosted/subs/page.label.address") %></td>
			<td><input type="text" name="mAddress" size="40" value="<%= luiPart(pageContext, "address") %>"></td></tr>
		<tr><td><%= bundle.getString("hosted/subs/page.label.password") %></td><td><input type="password" name="mPassword" size="20"></td></tr>
	</table>
	<input type="submit" value="<%= bundle.getString("hosted/subs/unsubscribe.button.unsubscribe") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= bundle.getString("hosted/subs/page.button.cancel") %>">
</form>
<% } %><%= luiBlockEnd(request) %>
<% luiTemplatePart(pageContext, container, TemplatePart.FOOTER); %>
