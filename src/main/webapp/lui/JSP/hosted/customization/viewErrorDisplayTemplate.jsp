<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*,com.mitevik.lui.hosted.model.CustomizationVersion,com.mitevik.lui.hosted.model.it030.ErrorDisplayTemplate,com.mitevik.lui.hosted.model.it030.ListContainer,com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization" %><%
	// L46 (luix2): the error display template of the dataset (ListContainerErrorDisplayTemplateCustomizationAction,
	// /hosted/customization/listContainerErrorDisplayTemplate_*.action): how the input errors show on the subscriber pages
	// (the /list pages use the public version); the source of its draft and of its public version (the default where none)
	ResourceBundle res = LUIMain.getBundle(session);
	CustomizationActionBase action = (CustomizationActionBase) ActionContext.getContext().getActionInvocation().getAction();
	ListContainer container = action.getModel().getListContainer();
	MemberAreaLayoutCustomization customization = container.getmMemberAreaCustomization();
	ErrorDisplayTemplate draft = customization == null ? null : customization.getErrorDisplayTemplate(CustomizationVersion.EDIT);
	ErrorDisplayTemplate pub = customization == null ? null : customization.getErrorDisplayTemplate(CustomizationVersion.PRODUCTION);
	if (pub == null)
		pub = ErrorDisplayTemplate.getDefault(container.getDefaultLayoutVersion(CustomizationVersion.PRODUCTION), request);
	String context = request.getContextPath();
	String base = context + "/hosted/customization/listContainerErrorDisplayTemplate_";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/customization/viewErrorDisplayTemplate.title") %></title></head>
<body>
<h1><%= Util.format(res, "hosted/customization/viewErrorDisplayTemplate.title.object", new Object[] {Util.encodeHTMLString(container.getmName())}) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<p><%= res.getString("hosted/customization/viewErrorDisplayTemplate.msg.placeholders") %></p>
<h2><%= res.getString("hosted/customization/viewMessagePage.label.draft") %></h2>
<pre><%= Util.encodeHTMLString((draft == null ? pub : draft).getTemplate()) %></pre>
<h2><%= res.getString("hosted/customization/viewMessagePage.label.public") %></h2>
<pre><%= Util.encodeHTMLString(pub.getTemplate()) %></pre>
<p><a href="<%= base %>selectBodyForEdit.action"><%= res.getString("hosted/customization/viewMessagePage.button.edit") %></a> |
<% if (draft != null) { %>	<a href="<%= base %>deleteDraft.action"><%= res.getString("hosted/customization/viewMessagePage.button.deleteDraft") %></a> |
<% } %><% if (container.hasLayoutToDeploy()) { %>	<a href="<%= base %>deployAll.action"><%= res.getString("menu.listContainer.deployWebsiteLayout") %></a> |
<% } %>	<a href="<%= context %>/hosted/customization/listContainerSubscriberPageTemplate_showOverview.action"><%= res.getString("hosted/customization/viewMessagePage.button.overview") %></a></p>
</body>
</html>
