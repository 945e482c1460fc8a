<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*,com.mitevik.lui.hosted.actions2.DeployCustomizedLayoutViewData.DeployElementType,com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup,com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType,com.mitevik.lui.hosted.model.it030.ListContainer,com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType,com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization,com.mitevik.lui.hosted.model.it030.PageKey" %><%
	// the deploy decision (DeployCustomizedLayoutAction, /hosted/customization/deployCustomizedLayout_*.action):
	// deploy all drafts of the selected dataset's subscriber pages, or the draft of one message page; toDeploy names
	// the elements, separated by ';', as DeployCustomizedLayoutViewData.setToDeploy reads them
	ResourceBundle res = LUIMain.getBundle(session);
	DeployCustomizedLayoutAction action = (DeployCustomizedLayoutAction) ActionContext.getContext().getActionInvocation().getAction();
	ListContainer container = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
	MemberAreaLayoutCustomization customization = container.getmMemberAreaCustomization();
	StringBuilder all = new StringBuilder(DeployElementType.OUTER_PAGE_TEMPLATE.mToken).append(';').append(DeployElementType.MAIL_TEMPLATE.mToken)
			.append(';').append(DeployElementType.ERROR_DISPLAY_TEMPLATE.mToken);
	for (SubscriberInputErrorGroup group : Util.nonDeprecatedConstants(SubscriberInputErrorGroup.class))
		all.append(';').append(DeployElementType.ERROR_GROUP.mToken).append(':').append(group);
	for (SubscriberMessagePageType type : Util.nonDeprecatedConstants(SubscriberMessagePageType.class))
		all.append(';').append(DeployElementType.MESSAGE_PAGE.mToken).append(':').append(type);
	for (PageKey key : Util.nonDeprecatedConstants(PageKey.class))
		all.append(';').append(DeployElementType.DATASET_PAGE.mToken).append(':').append(key);
	for (ListContainerNotificationMailType type : Util.nonDeprecatedConstants(ListContainerNotificationMailType.class))
		all.append(';').append(DeployElementType.DATASET_MAIL.mToken).append(':').append(type);
	String url = request.getContextPath() + "/hosted/customization/deployCustomizedLayout_applyDeployDecision.action";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/customization/deployCustomizedLayout.title") %></title></head>
<body>
<h1><%= Util.format(res, "hosted/customization/deployCustomizedLayout.title.object", new Object[] {Util.encodeHTMLString(container.getmName())}) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<form method="post" action="<%= url %>"><input type="hidden" name="toDeploy" value="<%= all %>">
<p><%= res.getString("hosted/customization/deployCustomizedLayout.msg.all") %> <input type="submit" value="<%= res.getString("hosted/customization/deployCustomizedLayout.button.deployAll") %>"></p>
</form>
<% if (customization != null) { for (SubscriberMessagePageType type : Util.nonDeprecatedConstants(SubscriberMessagePageType.class)) { if (customization.isMessagePageDirty(type)) { %>
<form method="post" action="<%= url %>"><input type="hidden" name="toDeploy" value="<%= DeployElementType.MESSAGE_PAGE.mToken %>:<%= type %>">
<p><%= Util.format(res, "hosted/customization/deployCustomizedLayout.msg.messagePage", new Object[] {Util.encodeHTMLString(res.getString(type.getmNameKey()))}) %> <input type="submit" value="<%= res.getString("hosted/customization/deployCustomizedLayout.button.deploy") %>"></p>
</form>
<% } } } %>
<% if (customization != null) { for (ListContainerNotificationMailType type : Util.nonDeprecatedConstants(ListContainerNotificationMailType.class)) { if (customization.isMailContentDirty(type)) { %>
<form method="post" action="<%= url %>"><input type="hidden" name="toDeploy" value="<%= DeployElementType.DATASET_MAIL.mToken %>:<%= type %>">
<p><%= Util.format(res, "hosted/customization/deployCustomizedLayout.msg.notificationMail", new Object[] {Util.encodeHTMLString(res.getString(type.mNameResourceKey))}) %> <input type="submit" value="<%= res.getString("hosted/customization/deployCustomizedLayout.button.deploy") %>"></p>
</form>
<% } } } %>
<p><a href="<%= request.getContextPath() %>/hosted/customization/listContainerSubscriberPageTemplate_showOverview.action"><%= res.getString("hosted/customization/deployCustomizedLayout.button.cancel") %></a></p>
</body>
</html>
