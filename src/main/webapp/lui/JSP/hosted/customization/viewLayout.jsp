<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*,com.mitevik.lui.hosted.model.CustomizationVersion,com.mitevik.lui.hosted.model.it030.ListContainer" %><%
	// a page template, a dataset page or an error group of the subscriber pages (the actions
	// listContainerSubscriberPageTemplate_*, listContainerSubscriberPage_*, listContainerErrorGroup_*: showPreview): the
	// source of its draft and of its public version (the default where none), with the links to edit, delete the draft, deploy
	ResourceBundle res = LUIMain.getBundle(session);
	CustomizationActionBase action = (CustomizationActionBase) ActionContext.getContext().getActionInvocation().getAction();
	CustomizationSettings settings = action.getModel();
	ListContainer container = settings.getListContainer();
	CustomizationSettings.SelectedObjectType type = settings.getSelectedObjectType();
	Object selected = type == CustomizationSettings.SelectedObjectType.PAGE_TEMPLATE ? settings.getSelectedTemplate()
			: type == CustomizationSettings.SelectedObjectType.DATASET_PAGE ? settings.getSelectedPage() : settings.getSelectedErrorGroup();
	String context = request.getContextPath();
	String base = context + "/hosted/customization/" + CustomizationSettings.getActionForType(type) + "_";
	// the links name the object shown: the overview (a page template's action) clears the selected page of the
	// settings that all customization pages share, so a link that went by them alone edited no page or another one
	String selection = "?" + (type == CustomizationSettings.SelectedObjectType.PAGE_TEMPLATE ? "selectedTemplate"
			: type == CustomizationSettings.SelectedObjectType.DATASET_PAGE ? "selectedPage" : "selectedErrorGroup") + "=" + selected;
	String p = "hosted/layout.";
%><%@ include file="layoutName.jspf" %><%!
	// the source of an edit buffer of these pages: the HTML, or the title and messages of an error group
	private static String source(CustomizationEditBufferBase pBuffer) {
		if (pBuffer instanceof CustomizationEditBufferHTML)
			return ((CustomizationEditBufferHTML) pBuffer).getHTMLSource().getFullSource();
		CustomizationEditBufferErrorGroup group = (CustomizationEditBufferErrorGroup) pBuffer;
		StringBuilder text = new StringBuilder(group.getErrorTitle().getCustomText());
		for (CustomizedErrorTextBean message : group.getErrorMessages().values())
			text.append("\n- ").append(message.getCustomText());
		return text.toString();
	}

	// the public title and messages of an error group (its action's buffer holds the draft only): deployed or default
	private static String publicErrors(ListContainer pContainer, com.mitevik.lui.hosted.model.it019.SubscriberInputErrorGroup pGroup) {
		com.mitevik.lui.hosted.model.it030.MemberAreaLayoutCustomization customization = pContainer.getmMemberAreaCustomization();
		ResourceBundle bundle = com.mitevik.lui.hosted.model.HostedUtil.getSubscriberPageBundle(pContainer);
		com.mitevik.lui.hosted.model.it030.ErrorGroupTitle title = customization == null ? null : customization.getErrorGroupTitle(pGroup, CustomizationVersion.PRODUCTION);
		StringBuilder text = new StringBuilder(title != null ? title.getTitleText() : bundle.getString(pGroup.mDefaultErrorGroupTitleKey));
		for (com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType type : pGroup.getErrorsInGroup()) {
			String message = customization == null ? null : customization.getErrorText(type, CustomizationVersion.PRODUCTION);
			text.append("\n- ").append(message != null ? message : bundle.getString("hosted/subs" + type.mErrorTextKeySuffix));
		}
		return text.toString();
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= Util.format(res, p + "title.object", new Object[] {res.getString(p + "type." + type), Util.encodeHTMLString(layoutName(res, selected)), Util.encodeHTMLString(container.getmName())}) %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<h2><%= res.getString("hosted/customization/viewMessagePage.label.draft") %></h2>
<pre><%= Util.encodeHTMLString(source(action.getFromModelOrDefault(container, null, CustomizationVersion.EDIT, request, false))) %></pre>
<h2><%= res.getString("hosted/customization/viewMessagePage.label.public") %></h2>
<pre><%= Util.encodeHTMLString(type == CustomizationSettings.SelectedObjectType.ERROR_GROUP ? publicErrors(container, settings.getSelectedErrorGroup())
		: source(action.getFromModelOrDefault(container, null, CustomizationVersion.PRODUCTION, request, false))) %></pre>
<p><a href="<%= base %>selectBodyForEdit.action<%= selection %>"><%= res.getString("hosted/customization/viewMessagePage.button.edit") %></a> |
	<a href="<%= base + (type == CustomizationSettings.SelectedObjectType.ERROR_GROUP ? "deleteThisDraft" : "deleteDraft") %>.action<%= selection %>"><%= res.getString("hosted/customization/viewMessagePage.button.deleteDraft") %></a> |
<% if (container.hasLayoutToDeploy()) { %>	<a href="<%= base %>deployAll.action"><%= res.getString("menu.listContainer.deployWebsiteLayout") %></a> |
<% } %>	<a href="<%= context %>/hosted/customization/listContainerSubscriberPageTemplate_showOverview.action"><%= res.getString("hosted/customization/viewMessagePage.button.overview") %></a></p>
</body>
</html>
