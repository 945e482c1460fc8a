<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.recipients.form.ListservListRecipientsForm,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// recipients details page of the recipients wizard for a list of the list server (page "recipientDetails"):
	// the merge fields the content may use: the address and the name field of the list, and further fields of its
	// subscribers (one a line)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	ListservListRecipientsForm form = (ListservListRecipientsForm) session.getAttribute(ListservListRecipientsForm.NAME);
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String p = "recipients/listservList/recipientsDetails.";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="../../hosted/errors.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/recipients/listservList/navigate.do">
	<input type="hidden" name="currentPage" value="recipientDetails">
	<input type="hidden" name="linkTarget" value="none">
	<p><%= MessageFormat.format(res.getString(p + "msg.fields"), Util.encodeHTMLString(form.getmHeaders().getmEMailHeader()), Util.encodeHTMLString(form.getmHeaders().getmNameHeader())) %></p>
	<p><label><%= res.getString(p + "label.mergeFields") %><br><textarea name="mListservHeaders.mMergeHeaderNames" rows="4" cols="40"><%= Util.encodeHTMLString(form.getmListservHeaders().getmMergeHeaderNames()) %></textarea></label></p>
	<p><input type="submit" name="back" value="<%= res.getString("recipients/simpleHosted.button.back") %>">
		<input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
</body>
</html>
