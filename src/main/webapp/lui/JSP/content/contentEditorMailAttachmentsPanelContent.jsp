<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain,com.mitevik.lui.action.SetContentAction,com.mitevik.lui.form.ContentBaseForm,com.mitevik.lui.model.it019.MailAttachment,com.mitevik.lib.util.Util" %><%
	// the attachments panel of the content editor (MailAttachmentsAction.CONTENT_PAGE), included by the content
	// page and rendered anew when the attachments dialog closes: the attachments of the session's content form, with a
	// link to the dialog (/mailAttachments_load.action)
	ResourceBundle res = LUIMain.getBundle(session);
	ContentBaseForm form = SetContentAction.getContentForm(session);
	String p = "content/attachments.";
	if (form == null) {
		return;
	}
%><div id="mailAttachmentsPanelContent"><p><%= res.getString(p + "label") %>
<% if (form.getmAttachments().isEmpty()) { %><%= res.getString(p + "none") %><% } %></p>
<ul>
<% for (MailAttachment attachment : form.getmAttachments()) { %>
	<li><%= Util.encodeHTMLString(attachment.getmFilename()) %> (<%= attachment.getSizeForDisplay(LUIMain.getNumberFormatter(session)) %> <%= res.getString("content/attachments.unit") %>)</li>
<% } %>
</ul>
<p><a href="<%= request.getContextPath() %>/mailAttachments_load.action"><%= res.getString(p + "edit") %></a></p></div>
