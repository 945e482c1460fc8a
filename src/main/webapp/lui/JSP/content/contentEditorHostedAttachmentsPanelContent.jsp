<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lui.LUIMain,com.mitevik.lui.action.SetContentAction,com.mitevik.lui.form.ContentBaseForm,com.mitevik.lui.model.it019.HostedAttachment,com.mitevik.lib.util.Util" %><%
	// the hosted attachments panel of the content editor (HostedAttachmentsAction.CONTENT_PAGE), included by the
	// content page and rendered anew when the hosted attachments dialog closes: the files hosted for links in the session's
	// content form, each with the link that the content takes for it, and a link to the dialog (/hostedAttachments_load.action)
	ResourceBundle res = LUIMain.getBundle(session);
	ContentBaseForm form = SetContentAction.getContentForm(session);
	String p = "content/hostedAttachments.";
	if (form == null) {
		return;
	}
%><div id="<%= com.mitevik.lui.actions2.HostedAttachmentsAction.CONTENT_ID %>"><p><%= res.getString(p + "label") %>
<% if (form.getmHostedAttachments().isEmpty()) { %><%= res.getString(p + "none") %><% } %></p>
<ul>
<% for (HostedAttachment attachment : form.getmHostedAttachments().values()) { %>
	<li><%= Util.encodeHTMLString(attachment.getmFilename()) %> (<%= attachment.getSizeForDisplay(LUIMain.getNumberFormatter(session)) %> <%= res.getString("content/attachments.unit") %>):
		<code><%= Util.encodeHTMLString("<a href=\"" + HostedAttachment.GENERIC_PLACEHOLDER_URL.replace("{0}", attachment.getmFilename()) + "\">"
			+ MessageFormat.format(HostedAttachment.getDownloadLinkDefaultDisplayText(res), attachment.getmFilename()) + "</a>") %></code></li>
<% } %>
</ul>
<p><a href="<%= request.getContextPath() %>/hostedAttachments_load.action"><%= res.getString(p + "edit") %></a></p></div>
