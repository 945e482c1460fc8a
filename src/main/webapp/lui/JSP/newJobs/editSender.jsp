<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.SenderInfoForm,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// Sender step of the session's job (forward "sender" of SelectJobDetailAction, "editSender" of EditSenderAction):
	// the session's SenderInfoForm, posted to EditSenderAction (OK saves it and goes back to the workflow)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	SenderInfoForm form = (SenderInfoForm) session.getAttribute("senderInfoForm");
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "newJobs/editSender.";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	boolean auto = !"manual".equals(form.getmBounceHandling());
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="senderInfoForm" method="post" action="<%= request.getContextPath() %>/editSender.do">
	<p><label><%= res.getString(p + "label.name") %> <input type="text" name="mName" value="<%= Util.encodeHTMLString(form.getmName()) %>"></label></p>
	<p><label><%= res.getString(p + "label.address") %> <input type="text" name="mAddress" value="<%= Util.encodeHTMLString(form.getmAddress()) %>"></label></p>
	<p><label><%= res.getString(p + "label.replyToAddress") %> <input type="text" name="mReplyToAddress" value="<%= Util.encodeHTMLString(form.getmReplyToAddress()) %>"></label></p>
	<p><%= res.getString(p + "label.bounceHandling") %>
		<label><input type="radio" name="mBounceHandling" value="auto"<%= auto ? " checked" : "" %>> <%= res.getString(p + "option.auto") %></label>
		<label><input type="radio" name="mBounceHandling" value="manual"<%= auto ? "" : " checked" %>> <%= res.getString(p + "option.manual") %></label>
		<input type="text" name="mBounceAddress" value="<%= Util.encodeHTMLString(form.getmBounceAddress()) %>"></p>
<%-- fill the sender from a sender profile (copyFromProfile; a job tied to its profile keeps its seq no), save it as a profile --%>
	<p><label><%= res.getString(p + "label.profile") %> <select name="<%= form.isProfileSourceDynamic() ? "mProfileSeqNo" : "profileCopySourceSeqNo" %>">
		<option value="-1"><%= res.getString(p + "option.noProfile") %></option>
<% String chosen = form.isProfileSourceDynamic() ? form.getmProfileSeqNo() : null;
	for (Iterator<String> it = LUIMain.getProfileCache().getEntrySeqNosOrdered(user); it.hasNext(); ) {
		com.mitevik.lui.model.it019.SenderProfile profile = LUIMain.getProfileCache().getEntry(user, it.next());
		if (profile == null) continue; %>
		<option value="<%= Util.encodeHTMLString(profile.getmSeqNo()) %>"<%= profile.getmSeqNo().equals(chosen) ? " selected" : "" %>><%= Util.encodeHTMLString(profile.getmTitle()) %></option>
<% } %>
		</select></label>
		<input type="submit" name="<%= com.mitevik.lui.action.EditSenderAction.COPY_FROM_PROFILE %>" value="<%= res.getString(p + "button.copyFromProfile") %>">
		<input type="submit" name="<%= com.mitevik.lui.action.EditSenderAction.SAVE %>" value="<%= res.getString(p + "button.saveAsProfile") %>"></p>
	<p><input type="submit" name="<%= com.mitevik.lui.action.EditSenderAction.OK_BUTTON %>" value="<%= res.getString(p + "button.ok") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
