<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.MailJobUtil,com.mitevik.lui.model.it019.*" %><%
	// the public view-in-browser address of the session's delivered job for one publishing medium
	// (publishingMediaRef), in its pane and as the answer of /publicViewInBrowserURL.do (PublicViewInBrowserURLAjaxAction):
	// the address while it is on, with its switch off, else its switch on; the action's answer replaces this part, or leads
	// to createConditionalShareUrl.jsp where the mail's conditional blocks need the merge fields' values
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	if (job == null || job.getmState() != StateType.HANDLED_OK) {
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	int ref = Integer.parseInt(request.getParameter("publishingMediaRef"));
	MailJobUtil.ZSocialMediaPublishInfo info = job.getPublicViewInBrowserUrlInfo(ref, job.getMostRecentContentVariantRef());
	String action = request.getContextPath() + "/publicViewInBrowserURL.do?mediaRef=" + ref + "&amp;enable=";
	String p = "explorer/jobs/jobDetailsTabPublicViewURL.";
%><%= res.getString(p + "label") %>
<% if (info != null) { %><a href="<%= Util.encodeHTMLString(info.mShortUrl) %>" target="_blank"><%= Util.encodeHTMLString(info.mShortUrl) %></a>
	<a href="<%= action %>false" onclick="return luiPublicViewURL(this);"><%= res.getString(p + "off") %></a>
<% } else { %><a href="<%= action %>true" onclick="return luiPublicViewURL(this);"><%= res.getString(p + "on") %></a>
<% } %>
