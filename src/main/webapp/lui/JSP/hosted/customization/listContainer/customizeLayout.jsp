<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*,com.mitevik.lui.hosted.model.CustomizationVersion,com.mitevik.lui.hosted.model.it019.SubscriberMessagePageType,com.mitevik.lui.hosted.model.it030.ListContainer,com.mitevik.lui.hosted.model.it030.ListContainerNotificationMailType,com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization,com.mitevik.lui.hosted.model.it030.MessagePageContent" %><%
	// the customization of the selected dataset's subscriber pages (/hosted/customization/*_showOverview.action):
	// its message pages, whether a draft waits to be deployed, and the deploy link
	ResourceBundle res = LUIMain.getBundle(session);
	CustomizationActionBase action = (CustomizationActionBase) ActionContext.getContext().getActionInvocation().getAction();
	ListContainer container = action.getModel().getListContainer();
	MemberAreaLayoutCustomization customization = container.getmMemberAreaCustomization();
	String context = request.getContextPath();
%><%@ include file="../layoutName.jspf" %><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/customization/listContainer/customizeLayout.title") %></title></head>
<body>
<h1><%= Util.format(res, "hosted/customization/listContainer/customizeLayout.title.object", new Object[] {Util.encodeHTMLString(container.getmName())}) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<% if (container.hasLayoutToDeploy()) { %><p><%= res.getString("hosted/customization/listContainer/customizeLayout.msg.draftsToDeploy") %>
	<a href="<%= context %>/hosted/customization/listContainerSubscriberPageTemplate_deployAll.action"><%= res.getString("menu.listContainer.deployWebsiteLayout") %></a></p>
<% } %>
<h2><%= res.getString("hosted/customization/listContainer/customizeLayout.label.messagePages") %></h2>
<table>
<tr><th><%= res.getString("hosted/customization/listContainer/customizeLayout.label.messagePage") %></th><th><%= res.getString("hosted/customization/listContainer/customizeLayout.label.state") %></th><th></th></tr>
<% for (SubscriberMessagePageType type : Util.nonDeprecatedConstants(SubscriberMessagePageType.class)) {
	String name = res.getString(type.getmNameKey());
	String state = customization != null && customization.isMessagePageDirty(type) ? "draft"
			: customization != null && customization.getMessagePageContent(type, CustomizationVersion.PRODUCTION) != null ? "customized" : "default"; %>
<tr><td><%= Util.encodeHTMLString(name) %></td><td><%= res.getString("hosted/customization/listContainer/customizeLayout.msg.state." + state) %></td>
	<td><a href="<%= context %>/hosted/customization/listContainerMessagePage_showPreview.action?selectedMessagePage=<%= type %>&amp;initializePreview=true"><%= res.getString("hosted/customization/listContainer/customizeLayout.button.customize") %></a></td></tr>
<% } %>
</table>
<%-- the notification mails --%>
<h2><%= res.getString("hosted/customization/listContainer/customizeLayout.label.notificationMails") %></h2>
<table>
<tr><th><%= res.getString("hosted/customization/listContainer/customizeLayout.label.notificationMail") %></th><th><%= res.getString("hosted/customization/listContainer/customizeLayout.label.state") %></th><th></th></tr>
<% for (ListContainerNotificationMailType type : Util.nonDeprecatedConstants(ListContainerNotificationMailType.class)) {
	String state = customization != null && customization.isMailContentDirty(type) ? "draft"
			: customization != null && customization.getMailContent(type, CustomizationVersion.PRODUCTION) != null ? "customized" : "default"; %>
<tr><td><%= Util.encodeHTMLString(res.getString(type.mNameResourceKey)) %></td><td><%= res.getString("hosted/customization/listContainer/customizeLayout.msg.state." + state) %></td>
	<td><a href="<%= context %>/hosted/customization/listContainerNotificationMail_showPreview.action?selectedMailType=<%= type %>"><%= res.getString("hosted/customization/listContainer/customizeLayout.button.customize") %></a></td></tr>
<% } %>
</table>
<%-- the error display template --%>
<h2><%= res.getString("hosted/customization/listContainer/customizeLayout.label.errorDisplayTemplate") %></h2>
<% String errorTemplateState = customization != null && customization.isErrorDisplayTemplateDirty() ? "draft"
		: customization != null && customization.getErrorDisplayTemplate(CustomizationVersion.PRODUCTION) != null ? "customized" : "default"; %>
<p><%= res.getString("hosted/customization/listContainer/customizeLayout.msg.state." + errorTemplateState) %>
	<a href="<%= context %>/hosted/customization/listContainerErrorDisplayTemplate_showPreview.action"><%= res.getString("hosted/customization/listContainer/customizeLayout.button.customize") %></a></p>
<%-- the page templates, the dataset pages and the error groups, each with its state; the copy of another
	dataset's layout (SubscriberPagesMenu) --%>
<% // the pages that the dataset customizes (ListContainer.getCustomizablePages; not the quick access and list profile
	// fields pages, which a dataset leaves out, nor in layout V2 the one-step subscribe page, whose subscribe.jsp shows the first step)
	EnumSet<com.mitevik.lui.hosted.model.it030.PageKey> customizablePages = EnumSet.noneOf(com.mitevik.lui.hosted.model.it030.PageKey.class);
	container.getCustomizablePages().forEachRemaining(customizablePages::add);
	String[][] sections = {{"templates", "listContainerSubscriberPageTemplate", "selectedTemplate"}, {"pages", "listContainerSubscriberPage", "selectedPage"}, {"errorGroups", "listContainerErrorGroup", "selectedErrorGroup"}};
	for (String[] section : sections) {
		List<Enum<?>> items = new ArrayList<>(section[0].equals("templates") ? Util.nonDeprecatedConstants(com.mitevik.lui.hosted.model.it030.TemplateKey.class)
				: section[0].equals("pages") ? customizablePages
				: Util.nonDeprecatedConstants(com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup.class)); %>
<h2><%= res.getString("hosted/layout." + section[0]) %></h2>
<table>
<% for (Enum<?> item : items) {
	// the single-list pages are those of a dataset in a single-list mode (LayoutCustomization.getLayoutForFullPage)
	if (item instanceof com.mitevik.lui.hosted.model.it030.PageKey && ((com.mitevik.lui.hosted.model.it030.PageKey) item).mSingleListMode
			&& container.getMembershipAreaMode() == com.mitevik.lui.hosted.model.it030.MembershipAreaMode.MULTIPLE) continue;
	boolean dirty = customization != null && (item instanceof com.mitevik.lui.hosted.model.it030.TemplateKey ? customization.isTemplateDirty((com.mitevik.lui.hosted.model.it030.TemplateKey) item)
			: item instanceof com.mitevik.lui.hosted.model.it030.PageKey ? customization.isPageDirty((com.mitevik.lui.hosted.model.it030.PageKey) item)
			: customization.isErrorGroupDirty((com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup) item)); %>
<tr><td><%= Util.encodeHTMLString(layoutName(res, item)) %></td><td><%= res.getString("hosted/customization/listContainer/customizeLayout.msg.state." + (dirty ? "draft" : "default")) %></td>
	<td><a href="<%= context %>/hosted/customization/<%= section[1] %>_showPreview.action?<%= section[2] %>=<%= item %>"><%= res.getString("hosted/customization/listContainer/customizeLayout.button.customize") %></a></td></tr>
<% } %>
</table>
<% } %>
<p><a href="<%= context %>/hosted/customization/copyLayout_prepareForCopyFullDatasetCustomization.action"><%= res.getString("hosted/copyLayout.title") %></a></p>
<p><a href="<%= context %>/JSP/index.jsp"><%= res.getString("hosted/customization/listContainer/customizeLayout.button.back") %></a></p>
</body>
</html>
