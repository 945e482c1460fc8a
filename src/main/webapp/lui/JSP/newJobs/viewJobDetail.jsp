<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.SetContentAction,com.mitevik.lui.action.SetHTMLContentAction,com.mitevik.lui.form.*,com.mitevik.lui.model.it019.ABSplitJob,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.StateType,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.v06.LandingPages,com.mitevik.lui.servlet.HTMLPageServlet,com.mitevik.lui.recipients.form.*,com.mitevik.lui.tracking.form.TrackingInfoForm" %><%
	// a step of the session's job as a member without the step's edit right sees it (forwards viewContent,
	// viewSender, viewTracking and viewRecipients* of SelectJobDetailAction, also viewRecipients* of an A/B split job's
	// SelectABSplitJobDetailAction), named by the forward's parameter "view" (content, sender, tracking, recipients; for the
	// recipients "type" names the form the action prepared): the session forms the action filled, read only;
	// a delivered job's content (linked from its overview, where Back returns) marks its tracked links, and the current
	// landing page is edited (selectlp) by a user with the content right; Back leads a job that is no longer new to its page
	// as DoubleClickJobAction opens it (a delivered job's overview, else its summary)
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	ABSplitJob abJob = (ABSplitJob) session.getAttribute(ABSplitJob.SESSION_KEY);
	String view = request.getParameter("view");
	String type = request.getParameter("type");
	if (user == null || (job == null && abJob == null) || view == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String p = "newJobs/viewJobDetail.";
	String id = job != null ? job.getmID() : abJob.getmID();
	String title = MessageFormat.format(res.getString(p + "title." + view), Util.encodeHTMLString(id), Util.encodeHTMLString(job != null ? job.getmTitle() : abJob.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<% if ("content".equals(view)) {
	ContentBaseForm content = SetContentAction.getContentForm(session);
	boolean html = content instanceof HTMLContentForm;
	// the content step of an editor whose content another session holds open comes here too, with the holder named
	// (also the edit of a delivered job's landing page, whose take-over keeps selectlp)
	if (content.getNameOfEditLockHolderAccount() != null || content.isContentEditLockActiveInOtherBrowserSession()) { %>
<p><%= content.getNameOfEditLockHolderAccount() != null ? MessageFormat.format(res.getString(p + "msg.editLockHolder"), Util.encodeHTMLString(content.getNameOfEditLockHolderAccount())) : res.getString(p + "msg.editLockInOtherSession") %>
	<a href="<%= request.getContextPath() %>/selectDetail.do?detail=<%= com.mitevik.lui.action.SelectJobDetailAction.CONTENT %>&amp;<%= com.mitevik.lui.action.SelectJobDetailAction.STEAL_EDIT_LOCK %>=true<%= job != null && job.getmState() == StateType.HANDLED_OK ? "&amp;" + com.mitevik.lui.action.SelectJobDetailAction.SELECT_CURRENT_LANDING_PAGE : "" %>"><%= res.getString(p + "link.stealEditLock") %></a></p>
<% } %>
<p><%= res.getString(p + "label.subject") %> <%= Util.encodeHTMLString(Objects.toString(content.getmSubject(), "")) %></p>
<% // the rendered content (/html); the landing pages' tab (selectlp) lists the pages, each one switched to through
	// /switchContentView.do, and renders the current one, a page in PDF format as a PDF
	LandingPages pages = content.getmLandingPages();
	String preview = request.getContextPath() + "/html?" + com.mitevik.lui.preferences.PreferencesUser.Entry.HIGHLIGHT_TRACKED_LINKS.mName + "&amp;" + HTMLPageServlet.BODY_TYPE + "=";
	if (html && content.getCurrentEditorTab() == ContentBaseForm.EditorTab.LANDING_PAGES) { %>
<p><%= res.getString(p + "label.landingPages") %></p>
<ul><% for (Iterator<LandingPages.Page> it = pages.getPagesSorted(); it.hasNext(); ) { LandingPages.Page landingPage = it.next(); %>
	<li><% if (landingPage.id() == pages.getCurrentPageID()) { %><%= Util.encodeHTMLString(landingPage.name()) %><% } else { %><a href="<%= request.getContextPath() %>/switchContentView.do?<%= SetContentAction.SET_LANDING_PAGE %>=<%= landingPage.id() %>"><%= Util.encodeHTMLString(landingPage.name()) %></a><% } %></li>
<% } %></ul>
<iframe style="width:100%;height:400px" src="<%= preview + (pages.isPagePdfFormat() ? HTMLPageServlet.BodyType.LANDING_PAGE_PDF_READONLY_PREVIEW : HTMLPageServlet.BodyType.LANDING_PAGE_PREVIEW) %>"></iframe>
<% if (job != null && job.getmState() == StateType.HANDLED_OK && user.hasRightForJob(job.getmID(), com.mitevik.lui.model.it019.UserRightType.CONTENT)) { %><p><a href="<%= request.getContextPath() %>/selectDetail.do?detail=<%= com.mitevik.lui.action.SelectJobDetailAction.CONTENT %>&amp;<%= com.mitevik.lui.action.SelectJobDetailAction.SELECT_CURRENT_LANDING_PAGE %>"><%= res.getString(p + "link.editLandingPage") %></a></p>
<% } %><p><a href="<%= request.getContextPath() %>/switchContentView.do?<%= SetHTMLContentAction.SHOW_HTML %>=true"><%= res.getString(p + "link.content") %></a></p>
<% } else { %>
<p><%= res.getString(p + (html ? "label.html" : "label.text")) %></p>
<iframe style="width:100%;height:400px" src="<%= preview + (html ? HTMLPageServlet.BodyType.HTML_MAIN_READONLY_PREVIEW : HTMLPageServlet.BodyType.PLAIN_READONLY_PREVIEW) %>"></iframe>
<% if (html && ((HTMLContentForm) content).getmAltText() != null) { %><p><%= res.getString(p + "label.altText") %></p>
<iframe style="width:100%;height:400px" src="<%= preview + HTMLPageServlet.BodyType.HTML_TEXT_ALT_READONLY_PREVIEW %>"></iframe>
<% } if (html && pages != null && !pages.isEmpty()) { %><p><a href="<%= request.getContextPath() %>/switchContentView.do?<%= SetContentAction.SHOW_LANDING_PAGES %>=true"><%= res.getString(p + "link.landingPages") %></a></p>
<% } } %>
<%@ include file="/JSP/forwardMouseEventsToTop.jspf" %>
<% } else if ("sender".equals(view)) {
	SenderInfoForm sender = (SenderInfoForm) session.getAttribute("senderInfoForm"); %>
<p><%= res.getString("newJobs/editSender.label.name") %> <%= Util.encodeHTMLString(Objects.toString(sender.getmName(), "")) %></p>
<p><%= res.getString("newJobs/editSender.label.address") %> <%= Util.encodeHTMLString(Objects.toString(sender.getmAddress(), "")) %></p>
<p><%= res.getString("newJobs/editSender.label.replyToAddress") %> <%= Util.encodeHTMLString(Objects.toString(sender.getmReplyToAddress(), "")) %></p>
<p><%= res.getString("newJobs/editSender.label.bounceHandling") %> <%= "manual".equals(sender.getmBounceHandling()) ? Util.encodeHTMLString(sender.getmBounceAddress()) : res.getString("newJobs/editSender.option.auto") %></p>
<% } else if ("tracking".equals(view)) {
	TrackingInfoForm tracking = (TrackingInfoForm) session.getAttribute("trackingInfoForm");
	String t = "tracking/wizard."; %>
<p><%= res.getString(t + "mode." + tracking.getmTrackingMode_Page()) %></p>
<% if (tracking.getmTrackingMode_Page().mTrackingOn && tracking.getmType() != null) { %><p><%= res.getString(t + "type." + tracking.getmType()) %>; <%= res.getString(t + "label.openUpTracking") %> <%= res.getString(t + (tracking.ismOpenUpTracking() ? "yes" : "no")) %></p>
<% } } else if ("CSV".equals(type)) {
	CSVListRecipientsForm f = (CSVListRecipientsForm) session.getAttribute(CSVListRecipientsForm.NAME); %>
<p><%= MessageFormat.format(res.getString("recipients/CSV/source.msg.file"), Util.encodeHTMLString(f.getmCSVFile() == null ? "" : f.getmCSVFile().getmFilename())) %></p>
<p><%= MessageFormat.format(res.getString("recipients/CSV/summary.msg.recipients"), f.getmFinalRecipientsCount(), f.getmBadRecipientsCount()) %></p>
<% } else if ("DBList".equals(type)) {
	DBListRecipientsForm f = (DBListRecipientsForm) session.getAttribute(DBListRecipientsForm.NAME); %>
<p><%= res.getString("recipients/DBList/source.label.query") %> <code><%= Util.encodeHTMLString(f.getmDatabaseSource().getQuery()) %></code></p>
<p><%= MessageFormat.format(res.getString("recipients/DBList/summary.msg.recipients"), f.getmFinalRecipientsCount(), f.getmBadRecipientsCount()) %></p>
<% } else if ("JobResponse".equals(type)) {
	JobResponseConditionsSourceJobEventsViewData conditions = ((JobResponseRecipientsForm) session.getAttribute(JobResponseRecipientsForm.NAME)).getSourceJobEventConditions(); %>
<p><%= MessageFormat.format(res.getString("recipients/jobResponse/sourceDetails.msg.job"), Util.encodeHTMLString(conditions.getJobID()), Util.encodeHTMLString(String.valueOf(conditions.getSourceJobTitleForDisplay())), conditions.getSourceJobRecipientsCount()) %></p>
<p><%= conditions.getSubsetDescription(res, user) %></p>
<% } else if ("SimpleHosted".equals(type)) {
	SimpleHostedRecipientsForm f = (SimpleHostedRecipientsForm) session.getAttribute("simpleHostedRecipientsForm");
	// the list or dataset of the form's source (its names come encoded)
	com.mitevik.lui.recipients.model.it019.RecipientsSource source = f.getSource();
	com.mitevik.lui.model.it019.CacheScope owner = job != null ? job.getmOwner() : abJob.getFirstVariantJob().getmOwner(); %>
<% if (source instanceof com.mitevik.lui.recipients.model.it019.HostedRecipientListSource) { %><p><%= MessageFormat.format(res.getString(p + "msg.list"), ((com.mitevik.lui.recipients.model.it019.HostedRecipientListSource) source).getEncodedListName(owner)) %></p>
<% } else if (source instanceof com.mitevik.lui.recipients.model.it019.DatasetMembersSource) { %><p><%= MessageFormat.format(res.getString(p + "msg.dataset"), ((com.mitevik.lui.recipients.model.it019.DatasetMembersSource) source).getEncodedContainerName(owner)) %></p>
<% } %>
<p><%= MessageFormat.format(res.getString("recipients/simpleHosted/summary.msg.recipients"), Util.encodeHTMLString(f.getmTargetGroup().getmGeneralInfo().getmName())) %></p>
<% } else if ("TargetGroup".equals(type)) {
	TargetGroupRecipientsForm f = (TargetGroupRecipientsForm) session.getAttribute(TargetGroupRecipientsForm.NAME); %>
<p><%= MessageFormat.format(res.getString("recipients/targetGroup/summary.msg.source"), Util.encodeHTMLString(f.getmTargetGroupDetails().getmTargetGroup().getmGeneralInfo().getmName())) %></p>
<% } else if ("ListservList".equals(type)) { %>
<p><%= MessageFormat.format(res.getString(p + "msg.listservList"), Util.encodeHTMLString(((ListservListRecipientsForm) session.getAttribute("listservListRecipientsForm")).getmListservListName())) %></p>
<% } else if ("ListservSelect".equals(type)) { %>
<p><%= res.getString(p + "label.listservSelect") %> <code><%= Util.encodeHTMLString(((ListservSelectRecipientsForm) session.getAttribute("listservSelectRecipientsForm")).getmSQLSourceListservSelect().getmSQLStatement()) %></code></p>
<% } %>
<p><a href="<%= request.getContextPath() + (job != null ? (job.getmState() == StateType.NEW ? "/JSP/newJobs/workflow.jsp" : "/doubleClickJob.do") : "/JSP/abSplitJobs/summary.jsp") %>"><%= res.getString(p + "link.back") %></a></p>
</body>
</html>
