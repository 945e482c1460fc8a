<%@ page contentType="text/html; charset=UTF-8" import="java.sql.Connection, java.util.ResourceBundle, java.text.MessageFormat, com.mitevik.lib.util.Util, com.mitevik.lui.LUIMain, com.mitevik.lui.hosted.model.HostedUtil, com.mitevik.lui.hosted.model.SubscriberInputErrors, com.mitevik.lui.hosted.model.SubscriberValuesType, com.mitevik.lui.hosted.model.it019.UserColumns, com.mitevik.lui.hosted.model.it030.HostedListBase, com.mitevik.lui.hosted.model.it030.ListContainer, com.mitevik.lui.hosted.model.it030.MembershipAreaMode, com.mitevik.lui.hosted.subs.action.DisplayPageAction, com.mitevik.lui.hosted.subs.action.ListContainerBaseAction, com.mitevik.lui.hosted.subs.form.ExternalProfileEditForm, com.mitevik.lui.model.it019.CacheScope" %><%
	// the profile fields that a mail's profile edit link names (/editProfileExternally.html, the link of the drop-in
	// ProfileEditPageURL: the list, the encoded fields and the member's seqNo), on the form that this page leaves in the session
	// with the member's values, posted to EditProfileExternallyAction (which mails a confirmation link)
	ListContainer container = (ListContainer) session.getAttribute(DisplayPageAction.CONTAINER_SESSION_KEY);
	ResourceBundle bundle = HostedUtil.getSubscriberPageBundle(container);
	SubscriberInputErrors errors = (SubscriberInputErrors) request.getAttribute(ListContainerBaseAction.SUBSCRIBER_INPUT_ERRORS_KEY);
	String listSeqNo = request.getParameter(ExternalProfileEditForm.LIST_PARAM);
	HostedListBase list = listSeqNo != null ? container.getHostedList(listSeqNo) : null;
	if (listSeqNo == null && container.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE) {
		try {
			list = container.getListForSingleListMode();
		} catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
			// the action answers for the missing list
		}
	}
	UserColumns columns = list != null ? HostedUtil.joinUserColumns(list) : container.getmUserColumns();
	String name = Util.encodeHTMLString(list != null ? list.getDisplayName() : container.getmName());
	ExternalProfileEditForm form = (ExternalProfileEditForm) session.getAttribute(ExternalProfileEditForm.NAME);
	if (errors == null) {
		// the fields of the link with the member's values (the dataset's, then the list's, as the confirmation joins them)
		form = new ExternalProfileEditForm();
		try {
			form.initFromRequest(request, columns);
			form.setmRequestTicket(String.valueOf(session.getAttribute(DisplayPageAction.TICKET_SESSION_KEY)));
			try (Connection connection = LUIMain.getMainDBConnection()) {
				Object[] values = container.getSubscriberValues(form.getmSubscriberSeqNo(), SubscriberValuesType.USER_ALL, connection);
				Object[] listValues = values == null || list == null ? null
						: list.getSubscriberValues(form.getmSubscriberSeqNo(), SubscriberValuesType.USER_ALL, container.getmUserColumns(), container.getmCharset(), container.getmOwner(), connection);
				if (listValues != null) {
					Object[] all = new Object[values.length + listValues.length];
					System.arraycopy(values, 0, all, 0, values.length);
					System.arraycopy(listValues, 0, all, values.length, listValues.length);
					values = all;
				}
				for (int i = 0; values != null && i < form.getmUserColumns().sizeOfAll(); i++) {
					int index = columns.indexOfAll(columns.getByName(form.getmUserColumns().getFromAll(i).getmName()));
					if (index >= 0 && index < values.length && values[index] instanceof String) {
						form.setmUserColumnValue(i, values[index]);
					}
				}
			}
			session.setAttribute(ExternalProfileEditForm.NAME, form);
		} catch (ExternalProfileEditForm.UnableToDecodeUserColumnsException | ExternalProfileEditForm.NotAllUserColumnsFoundException e) {
			// the action answers for fields that the link does not name right
			form = null;
		}
	}
	UserColumns fields = form == null || form.ismSessionWasInvalid() ? null : form.getmUserColumns();
%><%@ include file="pageBlock.jspf" %><% luiTemplatePart(pageContext, container, TemplatePart.HEADER); %>
<% if (!luiCustomizedBlock(pageContext, container, "editProfileExternally.jsp")) { %>
<h1><%= MessageFormat.format(bundle.getString("hosted/subs/editProfileExternally.title.page"), name) %></h1>
<p><%= bundle.getString("hosted/subs/editProfileExternally.msg.page") %></p>
<% } %><%= luiBlockEnd(request) %>
<% if (errors != null) { %><p><font color="red"><%= errors.getDisplayText() %></font></p><% } %>
<form method="post" action="<%= request.getContextPath() %>/action/editProfileExternally.do">
	<input type="hidden" name="mContainer" value="<%= container.getmSeqNo() %>">
	<input type="hidden" name="mOwner" value="<%= CacheScope.encodeCacheScope(container.getmOwner()) %>">
	<% for (String param : new String[] {ExternalProfileEditForm.LIST_PARAM, ExternalProfileEditForm.FIELD_DEFINITION_PARAM, ExternalProfileEditForm.SUBSCRIBER_SEQNO_PARAM}) {
		if (request.getParameter(param) != null) { %><input type="hidden" name="<%= param %>" value="<%= Util.encodeHTMLString(request.getParameter(param)) %>">
	<% } } %>
	<% if (form != null && form.getmRequestTicket() != null) { %><input type="hidden" name="<%= ExternalProfileEditForm.REQUEST_TICKET_PARAM %>" value="<%= Util.encodeHTMLString(form.getmRequestTicket()) %>"><% } %>
	<table>
		<% for (int i = 0; fields != null && i < fields.sizeOfAll(); i++) { %>
		<tr><td><%= Util.encodeHTMLString(fields.getFromAll(i).getmDisplayName()) %></td>
			<td><%= luiFieldInput(form, i, container, bundle) %></td></tr>
		<% } %>
	</table>
	<input type="submit" value="<%= bundle.getString("hosted/subs/page.button.ok") %>">
	<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= bundle.getString("hosted/subs/page.button.cancel") %>">
</form>
<% luiTemplatePart(pageContext, container, TemplatePart.FOOTER); %>
