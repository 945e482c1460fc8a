<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.DesignStationeryViewData,com.mitevik.lui.servlet.HTMLPageServlet,com.mitevik.lib.util.Util,com.mitevik.lib.gui.TreeViewTree,com.mitevik.lui.actions2.TemplateCategory,com.mitevik.lui.actions2.TemplateGalleryThumbnail,com.mitevik.lui.hosted.model.it030.ScopeSharedTreeType,com.mitevik.lui.model.TreeOfEnabledUserTemplates,com.mitevik.lui.model.it019.User,com.mitevik.lui.templates.model.it028.UserDesignStationeryNodeContent" %><%
	// result "input" of DesignStationeryAction (designStationeryContent_prepareForCreate,
	// _prepareForCreateWithNewsletterFrame, _prepareForEditContent): the HTML code of the design stationery (new, or
	// the one the explorer selected), rendered above it (HTMLPageServlet: the view data), saved by
	// designStationeryContent_saveContent
	ResourceBundle res = LUIMain.getBundle(session);
	DesignStationeryViewData data = (DesignStationeryViewData) session.getAttribute(DesignStationeryViewData.SESSION_KEY);
	String ctx = request.getContextPath() + "/templates/";
	String p = "templates/stationery.";
	if (data == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/explorer/explorer.jsp");
		return;
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (data.isShowTemplateGalleryForNewsletterFrame()) {
	// the template gallery's frames: the system design templates and the user's enabled design stationery; the chosen
	// one goes back to designStationeryContent_prepareForCreateWithNewsletterFrame, which starts the editor from it
	User user = (User) session.getAttribute(User.SESSION_KEY);
	TreeViewTree userTree = new TreeOfEnabledUserTemplates(ScopeSharedTreeType.USER_TEMPLATES.get(user), user); %>
<form method="post" action="<%= ctx %>designStationeryContent_prepareForCreateWithNewsletterFrame.action">
	<p><label><%= res.getString(p + "frame") %> <select name="frame">
<% for (TemplateGalleryThumbnail t : TemplateGalleryThumbnail.getAvailableSystemTemplates()) if (t.mCategory != TemplateCategory.CLICK_AND_FILL) { %>		<option value="<%= Util.encodeHTMLString(t.getID()) %>"><%= Util.encodeHTMLString(t.mDisplayName) %></option>
<% } for (Vector<String> open = new Vector<>(List.of(userTree.getmRootSeqNo())); !open.isEmpty(); ) {
	String seqNo = open.remove(0);
	if (userTree.getNodeContent(seqNo) instanceof UserDesignStationeryNodeContent) { %>		<option value="user:<%= Util.encodeHTMLString(((UserDesignStationeryNodeContent) userTree.getNodeContent(seqNo)).getStationerySeqNo()) %>"><%= Util.encodeHTMLString(userTree.getNodeLabel(seqNo, res)) %></option>
<% }
	for (Iterator<String> it = userTree.getChildSeqNos(seqNo); it.hasNext(); )
		open.add(it.next());
} %>	</select></label> <input type="submit" value="<%= res.getString(p + "useFrame") %>"></p>
</form>
<% } %>
<iframe style="width:100%;height:400px" src="<%= request.getContextPath() %>/html?<%= HTMLPageServlet.BODY_TYPE %>=<%= HTMLPageServlet.BodyType.DESIGN_STATIONERY_EDIT_PREVIEW %>"></iframe>
<%@ include file="/JSP/forwardMouseEventsToTop.jspf" %>
<form method="post" action="<%= ctx %>designStationeryContent_saveContent.action">
	<p><label><%= res.getString(p + "code") %><br><textarea name="stationeryHTMLCode" rows="25" cols="100"><%= Util.encodeHTMLString(String.valueOf(data.getStationeryHTMLCode())) %></textarea></label></p>
	<p><input type="submit" value="<%= res.getString(p + "save") %>">
		<a href="<%= ctx %>designStationeryContent_cancel.action"><%= res.getString("templates/cancel") %></a></p>
</form>
</body>
</html>
