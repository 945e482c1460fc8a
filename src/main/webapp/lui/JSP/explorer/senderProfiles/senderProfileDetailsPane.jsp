<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.SenderProfile,com.mitevik.lib.util.Util" %><%
	// the sender profile pane of the explorer (ExplorerPaneContents.SENDER_PROFILE), included by explorer.jsp:
	// the profile that the selected node put in the session, with links to edit it and to make a new one (SelectProfileAction)
	ResourceBundle res = LUIMain.getBundle(session);
	SenderProfile profile = (SenderProfile) session.getAttribute(SenderProfile.SESSION_KEY);
	String p = "senderProfiles/details.";
	String s = "newJobs/editSender.";
	if (profile == null) {
		return;
	}
%><h3><%= res.getString(p + "title") %> <%= Util.encodeHTMLString(profile.getmTitle()) %></h3>
<p><%= res.getString(s + "label.name") %>: <%= Util.encodeHTMLString(profile.getmName()) %></p>
<p><%= res.getString(s + "label.address") %>: <%= Util.encodeHTMLString(profile.getmAddress()) %></p>
<p><%= res.getString(s + "label.replyToAddress") %>: <%= Util.encodeHTMLString(profile.getmReplyToAddress()) %></p>
<p><a href="<%= request.getContextPath() %>/selectProfile.do?no=<%= Util.encodeURLString(profile.getmSeqNo()) %>"><%= res.getString(p + "edit") %></a>
	| <a href="<%= request.getContextPath() %>/selectProfile.do"><%= res.getString(p + "new") %></a></p>
