<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.MailAttachmentsViewData,com.mitevik.lui.model.it019.MailAttachment,com.mitevik.lib.util.Util" %><%
	// the attachments dialog of the content editor (result "input" of MailAttachmentsAction): the attachments
	// of the session's view data; add uploads files (newAttachments), remove drops one (removeIndex), done (close) puts
	// them into the content form, which the content page's OK stores in the job
	ResourceBundle res = LUIMain.getBundle(session);
	MailAttachmentsViewData data = (MailAttachmentsViewData) session.getAttribute(MailAttachmentsViewData.SESSION_KEY);
	String p = "content/attachments.";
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
<% for (int i = 0; i < data.getAttachmentsCount(); i++) { MailAttachment attachment = data.getAttachments().get(i); %>
	<li><%= Util.encodeHTMLString(attachment.getmFilename()) %> (<%= attachment.getSizeForDisplay(LUIMain.getNumberFormatter(session)) %> <%= res.getString("content/attachments.unit") %>)
		<a href="<%= cp %>/mailAttachments_remove.action?removeIndex=<%= i %>"><%= res.getString(p + "remove") %></a></li>
<% } %>
</ul>
<form method="post" action="<%= cp %>/mailAttachments_add.action" enctype="multipart/form-data">
	<p><input type="file" name="newAttachments" multiple> <input type="submit" value="<%= res.getString(p + "add") %>"></p>
</form>
<p><button type="button" onclick="done()"><%= res.getString(p + "done") %></button></p>
<script>
// close answers with XML (saved, or an error); then back to the content page
function done() {
	fetch("<%= cp %>/mailAttachments_close.action", {method: "POST"}).then(r => r.text()).then(t => {
		location.href = "<%= cp %>/JSP/content/editContent.jsp";
	});
}
</script>
</body>
</html>
