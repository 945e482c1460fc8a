<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*,com.mitevik.lui.hosted.model.CustomizationVersion,com.mitevik.lui.hosted.model.it030.ErrorDisplayTemplate,com.mitevik.lui.hosted.model.it030.ListContainer,com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization" %><%
	// the error display template of the dataset (ListContainerErrorDisplayTemplateCustomizationAction,
	// /hosted/customization/listContainerErrorDisplayTemplate_*.action): how the input errors show on the subscriber pages
	// (the /list pages use the public version); its draft and its public version (the default where none), each with an
	// error between the dataset's page header and footer, in a frame of /html (LIST_CONTAINER_ERROR_DISPLAY_TEMPLATE_PREVIEW)
	ResourceBundle res = LUIMain.getBundle(session);
	CustomizationActionBase action = (CustomizationActionBase) ActionContext.getContext().getActionInvocation().getAction();
	CustomizationSettings settings = action.getModel();
	ListContainer container = settings.getListContainer();
	MemberAreaLayoutCustomization customization = container.getmMemberAreaCustomization();
	ErrorDisplayTemplate draft = customization == null ? null : customization.getErrorDisplayTemplate(CustomizationVersion.EDIT);
	ErrorDisplayTemplate pub = customization == null ? null : customization.getErrorDisplayTemplate(CustomizationVersion.PRODUCTION);
	if (pub == null)
		pub = ErrorDisplayTemplate.getDefault(container.getDefaultLayoutVersion(CustomizationVersion.PRODUCTION), request);
	String context = request.getContextPath();
	String base = context + "/hosted/customization/listContainerErrorDisplayTemplate_";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/customization/viewErrorDisplayTemplate.title") %></title>
<%@ include file="/JSP/forwardMouseEventsToTop.jspf" %></head>
<body>
<h1><%= Util.format(res, "hosted/customization/viewErrorDisplayTemplate.title.object", new Object[] {Util.encodeHTMLString(container.getmName())}) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<p><%= res.getString("hosted/customization/viewErrorDisplayTemplate.msg.placeholders") %></p>
<h2><%= res.getString("hosted/customization/viewMessagePage.label.draft") %></h2>
<iframe style="width:100%;height:400px" src="<%= Util.encodeHTMLString(settings.getPreviewURL(request, pageContext, draft == null ? CustomizationVersion.PRODUCTION : CustomizationVersion.EDIT, false)) %>"></iframe>
<h2><%= res.getString("hosted/customization/viewMessagePage.label.public") %></h2>
<iframe style="width:100%;height:400px" src="<%= Util.encodeHTMLString(settings.getPreviewURL(request, pageContext, CustomizationVersion.PRODUCTION, false)) %>"></iframe>
<p><a href="<%= base %>selectBodyForEdit.action"><%= res.getString("hosted/customization/viewMessagePage.button.edit") %></a> |
<% if (draft != null) { %>	<a href="<%= base %>deleteDraft.action"><%= res.getString("hosted/customization/viewMessagePage.button.deleteDraft") %></a> |
<% } %><% if (container.hasLayoutToDeploy()) { %>	<a href="<%= base %>deployAll.action"><%= res.getString("menu.listContainer.deployWebsiteLayout") %></a> |
<% } %>	<a href="<%= context %>/hosted/customization/listContainerSubscriberPageTemplate_showOverview.action"><%= res.getString("hosted/customization/viewMessagePage.button.overview") %></a></p>
</body>
</html>
