<%@ page contentType="text/html; charset=UTF-8" import="java.util.ResourceBundle, java.text.MessageFormat, com.mitevik.lib.util.Util, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.model.SubscriberInputErrors, com.mitevik.lui.hosted.model.it019.UserColumns, com.mitevik.lui.hosted.model.it019.UserColumnDefinition, com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.ListContainerBaseAction, com.mitevik.lui.hosted.subs.action.LoginAction, com.mitevik.lui.hosted.subs.form.OutsideSubscribeCompleteSubscriptionForm, com.mitevik.lui.hosted.subs.form.OutsideSubscribeStep2Form, com.mitevik.lui.hosted.subs.form.SubscriberProfileForm, com.mitevik.lui.model.it019.CacheScope" %><%
	// the second subscribe step (profile fields), on the form OutsideSubscribeStep1Action left in the session, or on the
	// one of the address-first subscribe (OutsideSubscribeEmailAddressAction, which takes the other out of the session),
	// posted to OutsideSubscribeCompleteSubscriptionAction (which knows Back but no Cancel)
	ListContainer container = (ListContainer) session.getAttribute(DisplayPageAction.CONTAINER_SESSION_KEY);
	ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
	SubscriberInputErrors errors = (SubscriberInputErrors) request.getAttribute(ListContainerBaseAction.SUBSCRIBER_INPUT_ERRORS_KEY);
	SubscriberProfileForm step2 = (SubscriberProfileForm) session.getAttribute("subscribeStep2Form");
	OutsideSubscribeCompleteSubscriptionForm complete = step2 == null ? (OutsideSubscribeCompleteSubscriptionForm) session.getAttribute(OutsideSubscribeCompleteSubscriptionForm.NAME) : null;
	SubscriberProfileForm form = complete != null ? complete : step2;
	String listId = request.getParameter(DisplayPageAction.LIST_FULL_ID_PARAM);
	UserColumns columns = form == null ? null : form.getmUserColumns();
%><%@ include file="pageBlock.jspf" %><% luiTemplatePart(pageContext, container, TemplatePart.HEADER); %>
<% if (!luiCustomizedBlock(pageContext, container, "subscribeStep2.jsp")) { %>
<h1><%= MessageFormat.format(bundle.getString("hosted/subs/subscribe.title.page"), Util.encodeHTMLString(container.getmName())) %></h1>
<% } %><%= luiBlockEnd(request) %>
<% if (errors != null) { %><p><font color="red"><%= errors.getDisplayText() %></font></p><% } %>
<form method="post" action="<%= request.getContextPath() %>/action/<%= complete != null ? "completeSubscription" : "subscribeStep2" %>.do">
	<input type="hidden" name="mContainer" value="<%= container.getmSeqNo() %>">
	<input type="hidden" name="mOwner" value="<%= CacheScope.encodeCacheScope(container.getmOwner()) %>">
	<% if (listId != null) { %><input type="hidden" name="mListId" value="<%= Util.encodeHTMLString(listId) %>"><% } %>
	<input type="hidden" name="mPasswordDefinedBySystemInStep2" value="<%= container.ismPasswordDefinedBySystem() %>">
	<table>
		<% if (complete != null) { %>
		<tr><td><%= bundle.getString("hosted/subs/page.label.address") %></td><td><%= Util.encodeHTMLString(complete.getmSubscriberAddress()) %></td></tr>
		<% if (complete.isAddressRegistered() && !LoginAction.isLoggedInForContainer(request, container)) { %>
		<tr><td><%= bundle.getString("hosted/subs/page.label.password") %></td><td><input type="password" name="loginPassword" size="20"></td></tr>
		<% } if (complete.isSubscribePasswordFieldsShown()) { %>
		<tr><td><%= bundle.getString("hosted/subs/page.label.password") %></td><td><input type="password" name="subscribePassword" size="20"></td></tr>
		<tr><td><%= bundle.getString("hosted/subs/page.label.passwordConfirm") %></td><td><input type="password" name="subscribePasswordConfirmation" size="20"></td></tr>
		<% } } else if (form != null && form.getmSubscriberSeqNo() == -1 && !container.ismPasswordDefinedBySystem()) { %>
		<tr><td><%= bundle.getString("hosted/subs/page.label.password") %></td><td><%= ((OutsideSubscribeStep2Form) form).getmPasswordPlaceholder() %></td></tr>
		<tr><td><%= bundle.getString("hosted/subs/page.label.passwordConfirm") %></td><td><input type="password" name="mPasswordConfirm" size="20"></td></tr>
		<% } %>
		<% for (int i = 1; columns != null && i < columns.sizeOfAll(); i++) {
			UserColumnDefinition column = columns.getFromAll(i);
			if (column.isDerivedColumn() || !column.isEditableForSubscriber()) continue; %>
		<tr><td><%= Util.encodeHTMLString(column.getmDisplayName()) %></td>
			<td><%= luiFieldInput(form, i, container, bundle) %></td></tr>
		<% } %>
	</table>
	<input type="submit" name="back" value="<%= bundle.getString("hosted/subs/page.link.back") %>">
	<input type="submit" value="<%= bundle.getString("hosted/subs/page.button.ok") %>">
	<% if (complete == null) { %><input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= bundle.getString("hosted/subs/page.button.cancel") %>"><% } %>
</form>
<% luiTemplatePart(pageContext, container, TemplatePart.FOOTER); %>
