<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*,com.mitevik.lui.hosted.model.HostedUtil,com.mitevik.lui.hosted.model.CustomizationVersion,com.mitevik.lui.hosted.model.it030.ListContainer,com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType,com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization,com.mitevik.lui.hosted.model.it030.NotificationMailContent" %><%
	// a notification mail of the dataset (ListContainerNotificationMailCustomizationAction,
	// /hosted/customization/listContainerNotificationMail_*.action?selectedMailType=...): subject, HTML and plain
	// text part of its draft and of its public version (the default text where none is customized); the HTML part
	// shows rendered inside the mail template, in a frame of /html (LIST_CONTAINER_NOTIFICATION_MAIL_HTML_PART)
	ResourceBundle res = LUIMain.getBundle(session);
	CustomizationActionBase action = (CustomizationActionBase) ActionContext.getContext().getActionInvocation().getAction();
	CustomizationSettings settings = action.getModel();
	ListContainer container = settings.getListContainer();
	ListContainerNotificationMailType type = settings.getSelectedNotificationMailType();
	MemberAreaLayoutCustomization customization = container.getmMemberAreaCustomization();
	NotificationMailContent byDefault = ListContainerNotificationMailCustomizationAction.getSystemDefaultLayout(HostedUtil.getSubscriberPageBundle(container), type, res);
	NotificationMailContent draft = customization == null ? null : customization.getMailContent(type, CustomizationVersion.EDIT);
	NotificationMailContent pub = customization == null ? null : customization.getMailContent(type, CustomizationVersion.PRODUCTION);
	if (pub == null)
		pub = byDefault;
	if (draft == null)
		draft = pub;
	String context = request.getContextPath();
	String base = context + "/hosted/customization/listContainerNotificationMail_";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/customization/viewNotificationMail.title") %></title>
<%@ include file="/JSP/forwardMouseEventsToTop.jspf" %></head>
<body>
<h1><%= Util.format(res, "hosted/customization/viewNotificationMail.title.object", new Object[] {Util.encodeHTMLString(res.getString(type.mNameResourceKey))}) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<% for (int i = 0; i < 2; i++) { NotificationMailContent mail = i == 0 ? draft : pub; %>
<h2><%= res.getString(i == 0 ? "hosted/customization/viewNotificationMail.label.draft" : "hosted/customization/viewNotificationMail.label.public") %></h2>
<p><%= res.getString("hosted/customization/viewNotificationMail.label.subject") %> <b><%= Util.encodeHTMLString(mail.getmSubject()) %></b></p>
<p><%= res.getString("hosted/customization/viewNotificationMail.label.html") %></p>
<iframe style="width:100%;height:400px" src="<%= Util.encodeHTMLString(settings.getPreviewURL(request, pageContext, i == 0 && draft != pub ? CustomizationVersion.EDIT : CustomizationVersion.PRODUCTION, false)) %>"></iframe>
<p><%= res.getString("hosted/customization/viewNotificationMail.label.plain") %></p>
<pre><%= Util.encodeHTMLString(mail.getmBody()) %></pre>
<% } %>
<p><a href="<%= base %>selectBodyForEdit.action"><%= res.getString("hosted/customization/viewNotificationMail.button.edit") %></a> |
<% if (customization != null && customization.getMailContent(type, CustomizationVersion.EDIT) != null) { %>	<a href="<%= base %>deleteDraft.action"><%= res.getString("hosted/customization/viewNotificationMail.button.deleteDraft") %></a> |
<% } %><% if (container.hasLayoutToDeploy()) { %>	<a href="<%= base %>deployAll.action"><%= res.getString("menu.listContainer.deployWebsiteLayout") %></a> |
<% } %>	<a href="<%= context %>/hosted/customization/listContainerSubscriberPageTemplate_showOverview.action"><%= res.getString("hosted/customization/viewMessagePage.button.overview") %></a></p>
</body>
</html>
