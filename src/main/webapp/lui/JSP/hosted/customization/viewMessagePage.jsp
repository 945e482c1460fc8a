<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*,com.mitevik.lui.hosted.model.HostedUtil,com.mitevik.lui.hosted.model.CustomizationVersion,com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType,com.mitevik.lui.hosted.model.it030.ListContainer,com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization,com.mitevik.lui.hosted.model.it030.MessagePageContent" %><%
	// a message page of the subscriber pages (ListContainerMessagePageCustomizationAction,
	// /hosted/customization/listContainerMessagePage_*.action): its draft and its public version
	ResourceBundle res = LUIMain.getBundle(session);
	CustomizationActionBase action = (CustomizationActionBase) ActionContext.getContext().getActionInvocation().getAction();
	CustomizationSettings settings = action.getModel();
	ListContainer container = settings.getListContainer();
	SubscriberMessagePageType type = settings.getSelectedMessagePage();
	CustomizationEditBufferMessagePage draft = (CustomizationEditBufferMessagePage) settings.getEditBuffer();
	MemberAreaLayoutCustomization customization = container.getmMemberAreaCustomization();
	MessagePageContent pub = customization == null ? null : customization.getMessagePageContent(type, CustomizationVersion.PRODUCTION);
	if (pub == null) {
		pub = type.getDefault(HostedUtil.getSubscriberPageBundle(container));
	}
	String context = request.getContextPath();
	String base = context + "/hosted/customization/listContainerMessagePage_";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/customization/viewMessagePage.title") %></title></head>
<body>
<h1><%= Util.format(res, "hosted/customization/viewMessagePage.title.object", new Object[] {Util.encodeHTMLString(res.getString(type.getmNameKey()))}) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<h2><%= res.getString("hosted/customization/viewMessagePage.label.draft") %></h2>
<p><b><%= Util.encodeHTMLString(draft == null ? "" : draft.getMessageTitle()) %></b></p>
<p><%= Util.encodeHTMLString(draft == null ? "" : draft.getMessageText()) %></p>
<h2><%= res.getString("hosted/customization/viewMessagePage.label.public") %></h2>
<p><b><%= Util.encodeHTMLString(pub.getmTitle()) %></b></p>
<p><%= Util.encodeHTMLString(pub.getmText()) %></p>
<p><a href="<%= base %>selectBodyForEdit.action"><%= res.getString("hosted/customization/viewMessagePage.button.edit") %></a> |
<% if (customization != null && customization.getMessagePageContent(type, CustomizationVersion.EDIT) != null) { %>	<a href="<%= base %>deleteThisDraft.action"><%= res.getString("hosted/customization/viewMessagePage.button.deleteDraft") %></a> |
<% } %><% if (container.hasLayoutToDeploy()) { %>	<a href="<%= base %>deployAll.action"><%= res.getString("menu.listContainer.deployWebsiteLayout") %></a> |
<% } %>	<a href="<%= context %>/hosted/customization/listContainerSubscriberPageTemplate_showOverview.action"><%= res.getString("hosted/customization/viewMessagePage.button.overview") %></a></p>
</body>
</html>
