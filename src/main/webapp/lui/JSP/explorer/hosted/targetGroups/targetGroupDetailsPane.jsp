<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.targetGroups.model.it019.*" %><%
	// Pane of a target group selected in the explorer (ExplorerPaneContents.TARGET_GROUP): its name, description
	// and state, and what can be done with it (SelectTargetGroupAction: edit, enable, disable)
	ResourceBundle res = LUIMain.getBundle(session);
	TargetGroupContainer c = (TargetGroupContainer) session.getAttribute(TargetGroupContainer.SESSION_KEY);
	if (c == null || c.getmTargetGroup() == null) {
		return;
	}
	TargetGroup g = c.getmTargetGroup();
	String cp = request.getContextPath();
%><p><%= res.getString("targetGroups/general.label.name") %> <%= Util.encodeHTMLString(Objects.toString(g.getmGeneralInfo().getmName(), "")) %></p>
<p><%= res.getString("targetGroups/general.label.description") %> <%= Util.encodeHTMLString(Objects.toString(g.getmGeneralInfo().getmDescription(), "")) %></p>
<p><%= res.getString(g.ismAllowedForRecipients() ? "explorer/targetGroupDetailsPane.msg.enabled" : "explorer/targetGroupDetailsPane.msg.disabled") %></p>
<p><a href="<%= response.encodeURL(cp + "/targetGroups/edit.do") %>"><%= res.getString("explorer/targetGroupDetailsPane.link.edit") %></a> |
<% if (g.ismAllowedForRecipients()) { %>
	<a href="<%= response.encodeURL(cp + "/targetGroups/disable.do") %>"><%= res.getString("explorer/targetGroupDetailsPane.link.disable") %></a>
<% } else { %>
	<a href="<%= response.encodeURL(cp + "/targetGroups/enable.do") %>"><%= res.getString("explorer/targetGroupDetailsPane.link.enable") %></a>
<% } %></p>
