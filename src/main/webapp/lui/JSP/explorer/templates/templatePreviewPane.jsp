<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.menu.UserTemplateEditMenu,com.mitevik.lui.servlet.DownloadServlet,com.mitevik.lui.servlet.HTMLPageServlet,com.mitevik.lui.templates.model.TemplateCacheUtil,com.mitevik.lui.templates.model.it028.*,com.mitevik.lib.util.Util" %><%
	// the pane of a user template or design stationery selected in the explorer
	// (ExplorerPaneContents.TEMPLATE_PREVIEW), included by explorer.jsp: what the node put in the session, with
	// the items of the user template menu (UserTemplateEditMenu: edit, properties, download, convert) and of the
	// create template menu (new empty template, upload)
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "templates/pane.";
	Object selected = session.getAttribute(Template.SESSION_KEY);
	TemplateCacheUtil.ZTypeAndSeqNo typeAndSeqNo = null;
	String name = null;
	if (selected instanceof UserTemplate) {
		UserTemplate template = (UserTemplate) selected;
		typeAndSeqNo = new TemplateCacheUtil.ZTypeAndSeqNo(template);
		name = template.getmName();
	} else if (session.getAttribute(DesignStationery.SESSION_KEY) instanceof UserDesignStationery) {
		UserDesignStationery stationery = (UserDesignStationery) session.getAttribute(DesignStationery.SESSION_KEY);
		typeAndSeqNo = new TemplateCacheUtil.ZTypeAndSeqNo(stationery);
		name = stationery.getmName();
	}
	if (typeAndSeqNo == null) {
		// a system template selected in the explorer (SystemExpertTemplateNodeContent), with the item of
		// the system template menu (SystemTemplateEditMenu: copy into the user's templates)
		if (selected instanceof SystemTemplate) {
			SystemTemplate system = (SystemTemplate) selected;
%><h3><%= res.getString("templates/pane.systemTemplate") %> <%= Util.encodeHTMLString(system.getmName()) %></h3>
<p><%= res.getString("templates/pane.languages") %> <%= Util.encodeHTMLString(String.join(", ", new TreeSet<>(system.getAvailableLanguages()))) %></p>
<pre><%= Util.encodeHTMLString(String.valueOf(system.getmTemplateSource().getmHTMLSource())) %></pre>
<p><a href="<%= ctx %><%= com.mitevik.lui.templates.actions2.CopySystemTemplateAction.getPrepareForCopyURL(null, null) %>"><%= res.getString("menu.systemTemplate.copy") %></a></p>
<%@ include file="/JSP/templates/include/enableTemplate.jspf" %>
<%		}
		return;
	}
	boolean isStationery = typeAndSeqNo.mType == TemplateCacheUtil.Type.DESIGN_STATIONERY;
%><h3><%= res.getString(p + (isStationery ? "stationery" : "template")) %> <%= Util.encodeHTMLString(name) %></h3>
<% if (selected instanceof UserTemplate) { UserTemplate template = (UserTemplate) selected; %>
<p><%= res.getString(p + (template.ismComplete() ? "complete" : "incomplete")) %>, <%= res.getString(p + (template.ismEnabled() ? "enabled" : "disabled")) %></p>
<% } %>
<% if (isStationery) {
	// the stationery rendered (HTMLPageServlet: the DesignStationery in the session, its pictures and fonts) %>
<iframe style="width:100%;height:400px" src="<%= ctx %>/html?<%= HTMLPageServlet.BODY_TYPE %>=<%= HTMLPageServlet.BodyType.DESIGN_STATIONERY_PREVIEW %>"></iframe>
<%@ include file="/JSP/forwardMouseEventsToTop.jspf" %>
<% } else {
	// the template rendered (TemplatePageServlet: the templateForm that the node put in the session, its pictures) %>
<iframe style="width:100%;height:400px" src="<%= ctx %>/templatePage?<%= com.mitevik.lui.templates.servlet.TemplatePageServlet.BODY_TYPE %>=<%= TemplateBodyType.MAIN_PREVIEW %>&amp;<%= com.mitevik.lui.templates.servlet.TemplatePageServlet.USE_PLACEHOLDER_VALUES %>=true"></iframe>
<%@ include file="/JSP/forwardMouseEventsToTop.jspf" %>
<% } %><p><a href="<%= Util.encodeHTMLString(ctx + UserTemplateEditMenu.getSelectForEditAction(typeAndSeqNo)) %>"><%= res.getString("menu.userTemplate.edit") %></a>
	| <a href="<%= ctx %>/templates/<%= isStationery ? "designStationeryProperties" : "templateProperties" %>_prepareForEdit.action"><%= res.getString("menu.userTemplate.properties") %></a>
	| <a href="<%= ctx %>/download?type=<%= DownloadServlet.DownloadType.TEMPLATE %>&amp;no=<%= Util.encodeURLString(typeAndSeqNo.toString()) %>"><%= res.getString("menu.userTemplate.download") %></a>
<% if (com.mitevik.lib.util.DevelopmentUtilLib.isDevelopmentEnvironment() && System.getProperty("mitevik.erlangen.webapps.home") != null) { %>	| <a href="<%= ctx %>/templates/userToSystem_showInput.action"><%= res.getString("menu.userTemplate.userToSystem") %></a>
<% } %><% if (isStationery) { %>	| <a href="<%= ctx %>/templates/designStationeryContent_convert.action" onclick="return confirm('<%= Util.encodeStringForJavaScript(res.getString("menu.userTemplate.query.convert")) %>')"><%= res.getString("menu.userTemplate.convert") %></a>
<% } %></p>
<%@ include file="/JSP/templates/include/enableTemplate.jspf" %>
<p><a href="<%= ctx %>/templates/designStationeryContent_prepareForCreate.action"><%= res.getString(p + "newEmpty") %></a>
	| <a href="<%= ctx %>/JSP/templates/uploadTemplate.jsp"><%= res.getString(p + "upload") %></a></p>
