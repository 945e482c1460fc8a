<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.HostedAttachmentsViewData,com.mitevik.lui.model.it019.HostedAttachment,com.mitevik.lib.util.Util" %><%
	// the hosted attachments dialog of the content editor (result "input" of HostedAttachmentsAction): the hosted
	// files of the session's view data; add uploads files (newAttachments), remove drops one (removeFilename), done (close)
	// puts them into the content form, which the content page's OK stores in the job
	ResourceBundle res = LUIMain.getBundle(session);
	HostedAttachmentsViewData data = (HostedAttachmentsViewData) session.getAttribute(HostedAttachmentsViewData.SESSION_KEY);
	String p = "content/hostedAttachments.";
	if (data == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	String cp = request.getContextPath();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (data.getEncodedUploadErrorMessage() != null) { %>
<p class="error"><%= res.getString(p + "uploadError") %></p>
<% } %>
<ul>
<% for (HostedAttachment attachment : data.getAttachments().values()) { %>
	<li><%= Util.encodeHTMLString(attachment.getmFilename()) %> (<%= attachment.getSizeForDisplay(LUIMain.getNumberFormatter(session)) %> <%= res.getString("content/attachments.unit") %>)
		<a href="<%= cp %>/hostedAttachments_remove.action?removeFilename=<%= Util.encodeURLString(attachment.getmFilename()) %>"><%= res.getString(p + "remove") %></a></li>
<% } %>
</ul>
<form method="post" action="<%= cp %>/hostedAttachments_add.action" enctype="multipart/form-data">
	<p><input type="file" name="newAttachments" multiple> <input type="submit" value="<%= res.getString(p + "add") %>"></p>
</form>
<p><button type="button" onclick="done()"><%= res.getString(p + "done") %></button></p>
<script>
// close answers with XML (saved, or an error); then back to the content page
function done() {
	fetch("<%= cp %>/hostedAttachments_close.action", {method: "POST"}).then(r => r.text()).then(t => {
		location.href = "<%= cp %>/JSP/content/editContent.jsp";
	});
}
</script>
</body>
</html>
