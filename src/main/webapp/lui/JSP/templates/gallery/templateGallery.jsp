<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.TemplateGalleryAction,com.mitevik.lui.actions2.TemplateGalleryThumbnail,com.mitevik.lui.actions2.TemplateGalleryViewData,com.mitevik.lui.actions2.TemplateCategory,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.v06.TemplateGalleryType" %><%
	// Template gallery of the session's job content (result "input" of templateGallery_prepareForEdit.action, opened
	// by the content step's openTemplateGallery): the gallery types the view data allows, the system templates found
	// under /WEB-INF/contentTemplates (click & fill and design templates), posted to templateGallery_saveContent.action
	TemplateGalleryAction action = (TemplateGalleryAction) ActionContext.getContext().getActionInvocation().getAction();
	TemplateGalleryViewData data = action.getViewData();
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "templateGallery/gallery.";
	TemplateGalleryType selected = data.getTemplateGalleryType();
	Vector<TemplateGalleryThumbnail> expert = new Vector<>(), design = new Vector<>();
	for (TemplateGalleryThumbnail t : TemplateGalleryThumbnail.getAvailableSystemTemplates())
		(t.mCategory == TemplateCategory.CLICK_AND_FILL ? expert : design).add(t);
	// the types offered: those the view data allows, system templates only where some are found; the preselected type is
	// the user's last choice, else the first one offered
	Vector<TemplateGalleryType> shown = new Vector<>();
	// the enabled user templates of the gallery's tree (TreeOfEnabledUserTemplates), each chosen through
	// templateGallery_selectUserTemplate.action; their type is offered once one of them is chosen
	Vector<String[]> userTemplates = new Vector<>();
	com.mitevik.lib.gui.TreeViewTree userTree = data.getTreeViewState(null).getmTree();
	for (Vector<String> open = new Vector<>(List.of(userTree.getmRootSeqNo())); !open.isEmpty(); ) {
		String seqNo = open.remove(0);
		if (userTree.getNodeContent(seqNo) instanceof com.mitevik.lui.templates.model.it028.UserTemplateNodeContent)
			userTemplates.add(new String[] {seqNo, userTree.getNodeLabel(seqNo, res)});
		for (Iterator<String> it = userTree.getChildSeqNos(seqNo); it.hasNext(); )
			open.add(it.next());
	}
	com.mitevik.lui.templates.model.TemplateCacheUtil.ZTypeAndSeqNo chosen = data.getTypedUserTemplateSeqNo();
	for (TemplateGalleryType type : new TemplateGalleryType[] {TemplateGalleryType.EMPTY, TemplateGalleryType.EMPTY_CODE, TemplateGalleryType.EMPTY_PLAIN, TemplateGalleryType.UPLOAD,
			TemplateGalleryType.COPY, TemplateGalleryType.EXPERT_TEMPLATE, TemplateGalleryType.DESIGN_TEMPLATE, TemplateGalleryType.USER_TEMPLATE})
		if (data.isTemplateGalleryTypeAllowed(type, user) && !(type == TemplateGalleryType.EXPERT_TEMPLATE && expert.isEmpty())
				&& !(type == TemplateGalleryType.DESIGN_TEMPLATE && design.isEmpty())
				&& !(type == TemplateGalleryType.USER_TEMPLATE && (chosen == null || chosen.mType != com.mitevik.lui.templates.model.TemplateCacheUtil.Type.EXPERT_TEMPLATE)))
			shown.add(type);
	if (!shown.contains(selected))
		selected = shown.firstElement();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(data.getPageTitleKey()) %></title></head>
<body>
<h1><%= res.getString(data.getPageTitleKey()) %></h1>
<p><%= MessageFormat.format(res.getString(p + "msg.job"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle())) %></p>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<form method="post" action="<%= ctx %>/templateGallery_saveContent.action">
<% for (TemplateGalleryType type : shown) { %>
	<p><label><input type="radio" name="galleryType_String" value="<%= type %>"<%= type == selected ? " checked" : "" %>> <%= res.getString(p + "type." + type) %></label>
<% if (type == TemplateGalleryType.COPY) { %>
		<label><%= res.getString(p + "label.sourceJobId") %> <input type="text" name="sourceJobId" size="12" value="<%= Util.encodeHTMLString(data.getSourceJobId()) %>"></label>
<% } else if (type == TemplateGalleryType.EXPERT_TEMPLATE) { %>
		<select name="expertTemplateEntryName"><% for (TemplateGalleryThumbnail t : expert) { %><option value="<%= Util.encodeHTMLString(t.getID()) %>"><%= Util.encodeHTMLString(t.mDisplayName) %> (<%= Util.encodeHTMLString(String.valueOf(t.getLanguages())) %>)</option><% } %></select>
		<label><%= res.getString(p + "label.language") %> <input type="text" name="expertTemplateLanguage" size="4" value="<%= Util.encodeHTMLString(data.getExpertTemplateLanguage()) %>"></label>
<% } else if (type == TemplateGalleryType.DESIGN_TEMPLATE) { %>
		<select name="designTemplate"><% for (TemplateGalleryThumbnail t : design) { %><option value="<%= Util.encodeHTMLString(t.getID()) %>"><%= Util.encodeHTMLString(t.mDisplayName) %></option><% } %></select>
		<label><input type="checkbox" name="showLogo" value="true"<%= data.isShowLogo() ? " checked" : "" %>> <%= res.getString(p + "label.showLogo") %></label>
<% } else if (type == TemplateGalleryType.USER_TEMPLATE) { for (String[] t : userTemplates) if (data.getTreeViewState(null).isNodeSelected(t[0])) { %>
		<%= Util.encodeHTMLString(t[1]) %><% } %>
<% } %></p>
<% } %>
<% if (!userTemplates.isEmpty()) { %>	<p><%= res.getString("templateGallery/label.userTemplates") %>
<% for (String[] t : userTemplates) { %>		<a class="userTemplate" href="<%= ctx %>/templateGallery_selectUserTemplate.action?action=select&amp;node=<%= Util.encodeURLString(t[0]) %>"><%= Util.encodeHTMLString(t[1]) %></a>
<% } %>	</p>
	<script>
	// the choice is answered by AJAX; the gallery is shown again with the chosen template's type
	document.querySelectorAll('a.userTemplate').forEach(function(a) {
		a.onclick = function() {
			fetch(a.href, {credentials: 'same-origin'}).then(function() { location.href = '<%= ctx %>/templateGallery_showUserTemplates.action'; });
			return false;
		};
	});
	</script>
<% } %>
<% if (!data.isInitialContentSelection()) { %>	<p><label><input type="checkbox" name="transferContent" value="true"> <%= res.getString(p + "label.transferContent") %></label></p>
<% } %>	<p><input type="submit" value="<%= res.getString(p + "button.ok") %>">
	<a href="<%= ctx %>/templateGallery_cancelGallerySettings.action"><%= res.getString(p + "button.cancel") %></a></p>
</form>
</body>
</html>
