<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.SenderProfileForm,com.mitevik.lui.model.it019.User" %><%
	// A sender profile, new or the one selected (forward "success" of SelectProfileAction), or one made of the sender
	// step of a job ("saveSenderAsProfile" of EditSenderAction, fromSender=true): the session's SenderProfileForm,
	// posted to EditProfileAction (/editProfile.do, or /createProfileFromSender.do, which returns to the sender step)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	SenderProfileForm form = (SenderProfileForm) session.getAttribute(SenderProfileForm.NAME);
	if (user == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "senderProfiles/editProfile.";
	String s = "newJobs/editSender.";
	boolean auto = !"manual".equals(form.getmBounceHandling());
	String action = request.getContextPath() + ("true".equals(request.getParameter("fromSender")) ? "/createProfileFromSender.do" : "/editProfile.do");
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<form name="senderProfileForm" method="post" action="<%= action %>">
	<p><label><%= res.getString(p + "label.title") %> <input type="text" name="mTitle" value="<%= Util.encodeHTMLString(form.getmTitle()) %>"></label></p>
	<p><label><%= res.getString(s + "label.name") %> <input type="text" name="mName" value="<%= Util.encodeHTMLString(form.getmName()) %>"></label></p>
	<p><label><%= res.getString(s + "label.address") %> <input type="text" name="mAddress" value="<%= Util.encodeHTMLString(form.getmAddress()) %>"></label></p>
	<p><label><%= res.getString(s + "label.replyToAddress") %> <input type="text" name="mReplyToAddress" value="<%= Util.encodeHTMLString(form.getmReplyToAddress()) %>"></label></p>
	<p><%= res.getString(s + "label.bounceHandling") %>
		<label><input type="radio" name="mBounceHandling" value="auto"<%= auto ? " checked" : "" %>> <%= res.getString(s + "option.auto") %></label>
		<label><input type="radio" name="mBounceHandling" value="manual"<%= auto ? "" : " checked" %>> <%= res.getString(s + "option.manual") %></label>
		<input type="text" name="mBounceAddress" value="<%= Util.encodeHTMLString(form.getmBounceAddress()) %>"></p>
	<p><input type="submit" name="<%= com.mitevik.lui.action.EditProfileAction.OK_BUTTON %>" value="<%= res.getString(p + "button.ok") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString(p + "button.cancel") %>"></p>
</form>
</body>
</html>
