<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle, java.text.MessageFormat, com.mitevik.lib.util.Util, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.model.SubscriberInputErrors, com.mitevik.lui.hosted.model.it019.UserColumns, com.mitevik.lui.hosted.model.it019.UserColumnDefinition, com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.ListContainerBaseAction, com.mitevik.lui.hosted.subs.form.SubscriberProfileForm, com.mitevik.lui.model.it019.CacheScope" %><%
	// the member's profile (of the dataset, or of the list mListId), on the form AreaAction left in the session,
	// posted to AddUpdateSubscriberAction
	ListContainer container = (ListContainer) session.getAttribute(DisplayPageAction.CONTAINER_SESSION_KEY);
	ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
	SubscriberInputErrors errors = (SubscriberInputErrors) request.getAttribute(ListContainerBaseAction.SUBSCRIBER_INPUT_ERRORS_KEY);
	SubscriberProfileForm form = (SubscriberProfileForm) session.getAttribute(SubscriberProfileForm.NAME);
	String listId = request.getParameter(DisplayPageAction.LIST_FULL_ID_PARAM);
	UserColumns columns = form == null ? null : form.getmUserColumns();
	String name = Util.encodeHTMLString(container.getListOrGroupNameForDisplay());
%><%@ include file="pageBlock.jspf" %><% luiTemplatePart(pageContext, container, TemplatePart.HEADER); %>
<% if (!luiCustomizedBlock(pageContext, container, "list.jsp")) { %>
<h1><%= MessageFormat.format(bundle.getString("hosted/subs/list.title.page"), name) %></h1>
<% } %><%= luiBlockEnd(request) %>
<% if (errors != null) { %><p><font color="red"><%= errors.getDisplayText() %></font></p><% } %>
<form method="post" action="<%= request.getContextPath() %>/action/addUpdateSubscriber.do">
	<input type="hidden" name="mContainer" value="<%= container.getmSeqNo() %>">
	<input type="hidden" name="mOwner" value="<%= CacheScope.encodeCacheScope(container.getmOwner()) %>">
	<% if (listId != null) { %><input type="hidden" name="mListId" value="<%= Util.encodeHTMLString(listId) %>"><% } %>
	<table>
		<% for (int i = 0; columns != null && i < columns.sizeOfAll(); i++) {
			UserColumnDefinition column = columns.getFromAll(i);
			if (column.isDerivedColumn() || !column.isEditableForSubscriber()) continue; %>
		<tr><td><%= Util.encodeHTMLString(column.getmDisplayName()) %></td>
			<td><%= luiFieldInput(form, i, container, bundle) %></td></tr>
		<% } %>
	</table>
	<input type="submit" value="<%= bundle.getString("hosted/subs/page.button.ok") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= bundle.getString("hosted/subs/page.button.cancel") %>">
</form>
<% luiTemplatePart(pageContext, container, TemplatePart.FOOTER); %>
