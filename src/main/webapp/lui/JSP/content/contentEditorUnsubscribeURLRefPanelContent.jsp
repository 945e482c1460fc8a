<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.SetContentAction,com.mitevik.lui.actions2.ContentOptionsViewData,com.mitevik.lui.form.ContentBaseForm,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// the unsubscribe URL panel of the content editor (ContentOptionsAction.UNSUBSCRIBE_URL_REF_CONTENT_PAGE), included
	// by the content page and rendered anew when the dialog's unsubscribe URL section closes: the unsubscribe link of the session's
	// content form with its description and a link to the dialog's section to choose another
	ResourceBundle res = LUIMain.getBundle(session);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	ContentBaseForm form = SetContentAction.getContentForm(session);
	if (user == null || job == null || form == null) {
		return;
	}
	ContentOptionsViewData data = new ContentOptionsViewData();
	try {
		data.load(form, job, user, res);
	} catch (com.mitevik.lib.struts.InternalServerException e) {
		throw new ServletException(e);
	}
	String p = "content/options.";
	String cp = request.getContextPath();
%><div id="unsubscribeURLRefPanelContent"><% if (data.isSectionAvailable(ContentOptionsViewData.Section.UNSUBSCRIBE_URL)) { %><p><%= res.getString(p + "section.UNSUBSCRIBE_URL") %>:
	<%= Util.encodeHTMLString(data.getUnsubscribeLinkName()) %> <a href="<%= cp %>/contentOptions_load.action?section=UNSUBSCRIBE_URL"><%= res.getString(p + "change") %></a><br>
	<%= Util.encodeHTMLString(data.getUnsubscribeLinkDescription() != null ? data.getUnsubscribeLinkDescription() : "") %></p>
<% } %></div>
