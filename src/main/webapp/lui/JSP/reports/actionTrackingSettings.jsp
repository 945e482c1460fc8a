<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.User,com.mitevik.lui.report.model.it012.*" %><%
	// the action tracking settings of the user's scope (forward "actionTracking" of the utility menu and of
	// ActionTrackingSettingsAction): tracking on or off, the lifetime of the tracking cookie, the action tags with their
	// IDs and the image that a page of the action loads (a new one, a new name, deletion); every change goes through
	// /actionTrackingSettings.do
	User user = (User) session.getAttribute(User.SESSION_KEY);
	if (user == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath() + "/actionTrackingSettings.do";
	String p = "reports/actionTracking.";
	ActionTrackingSettings settings = ActionTrackingSettings.get(user);
	List<ActionTrackingTag> tags = new ArrayList<>();
	for (Iterator<ActionTrackingTag> it = settings.getActionTags(); it.hasNext(); )
		tags.add(it.next());
	// T3: the image that a page of the action loads (ActionEventServlet), with the scope's tracking cookie and the tag's ID
	String actionImage = new com.mitevik.lui.model.CacheScopeHubSettings(user).getmTrackingBaseUrl() + com.mitevik.lui.model.sender.MessageBase.ACTION_TRACKING_URL
		+ "?" + com.mitevik.trk.servlet.ActionEventServlet.COOKIE_NAME_PARAM + "=" + ActionTrackingSettings.getActionTrackingCookie(LUIMain.getHubRegKey(user))
		+ "&" + com.mitevik.trk.servlet.ActionEventServlet.ACTION_ID_PARAM + "=";
	int deleted = 0;
	for (Iterator<ActionTrackingTag> it = settings.getDeletedActionTags(); it.hasNext(); it.next())
		deleted++;
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("explorer/explorer.label.home") %></a></p>
<%@ include file="/JSP/reports/include/errors.jspf" %>
<p><%= res.getString(settings.ismActionTrackingActivated() ? p + "on" : p + "off") %>
	<a href="<%= ctx %>?toggle=true"><%= res.getString(settings.ismActionTrackingActivated() ? p + "switchOff" : p + "switchOn") %></a></p>
<form method="post" action="<%= ctx %>">
	<p><label><%= res.getString(p + "lifetime") %> <input type="text" name="lifetime" size="3" value="<%= settings.getmCookieLifetime() %>"></label>
		<input type="submit" value="<%= res.getString(p + "apply") %>"></p>
</form>
<h2><%= MessageFormat.format(res.getString(p + "tags"), tags.size()) %></h2>
<% if (tags.isEmpty()) { %><p><%= res.getString(p + "noTags") %></p>
<% } else { %><table>
<tr><th><%= res.getString(p + "name") %></th><th><%= res.getString(p + "id") %></th><th><%= res.getString(p + "image") %></th><th></th></tr>
<% for (ActionTrackingTag tag : tags) { %><tr><td><%= Util.encodeHTMLString(tag.getmName()) %></td><td><%= Util.encodeHTMLString(tag.getIDAsText()) %></td>
	<td><code><%= Util.encodeHTMLString("<img src=\"" + actionImage + tag.getIDAsText() + "\" width=\"1\" height=\"1\">") %></code></td>
	<td><form method="post" action="<%= ctx %>"><input type="hidden" name="mOldName" value="<%= Util.encodeHTMLString(tag.getmName()) %>">
		<input type="text" name="mName" value="<%= Util.encodeHTMLString(tag.getmName()) %>"> <input type="submit" value="<%= res.getString(p + "rename") %>">
		<a href="<%= ctx %>?delete=<%= Util.encodeURLString(tag.getmName()) %>"><%= res.getString(p + "delete") %></a></form></td></tr>
<% } %></table>
<% } %>
<% if (deleted > 0) { %><p><%= MessageFormat.format(res.getString(p + "deleted"), deleted) %></p><% } %>
<form method="post" action="<%= ctx %>">
	<p><label><%= res.getString(p + "newTag") %> <input type="text" name="mName"></label> <input type="hidden" name="mOldName" value="">
		<input type="submit" value="<%= res.getString(p + "add") %>"></p>
</form>
</body>
</html>
