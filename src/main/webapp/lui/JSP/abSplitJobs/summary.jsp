<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.ABSplitJobSummaryForm,com.mitevik.lui.model.ApplicationPageHistory,com.mitevik.lui.model.it019.ABSplitJob,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// Summary of the session's A/B split job (forward/result "abSplitJobSummary"): its variants and main job, each
	// opened in its workflow through JobListAction; links to change the split, add a variant and close the
	// unhandled variants
	User user = (User) session.getAttribute(User.SESSION_KEY);
	ABSplitJob job = (ABSplitJob) session.getAttribute(ABSplitJob.SESSION_KEY);
	if (user == null || job == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	// the page's form, which the A/B split actions read (set as JobActionBase sets it when a job is opened)
	if (session.getAttribute("abSplitJobForm") == null) {
		session.setAttribute("abSplitJobForm", new ABSplitJobSummaryForm(res));
	}
	ApplicationPageHistory.maintain(pageContext);
	String open = request.getContextPath() + "/jobList_selectMailJobAndRedirectToWorkflow.action?selectedJobID=";
	String title = MessageFormat.format(res.getString("abSplitJobs/summary.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	// the summary form made from the job as it is now (its recipients, schedule and authorize steps, the
	// user's rights); errors of the A/B split actions that come back here
	ABSplitJobSummaryForm form = (ABSplitJobSummaryForm) session.getAttribute("abSplitJobForm");
	form.initFromJob(job, user, session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	String detail = request.getContextPath() + "/abSplitJobs/selectDetail.do?detail=";
	String p = "abSplitJobs/jobs.summary.";
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<h2><%= res.getString("abSplitJobs/summary.label.variants") %></h2>
<ul>
<% for (Iterator<MailJob> it = job.getVariantJobs(); it.hasNext(); ) { MailJob variant = it.next(); %>
	<li><a href="<%= open + Util.encodeURLString(variant.getmID()) %>"><%= Util.encodeHTMLString(variant.getmID()) %></a> <%= Util.encodeHTMLString(variant.getmTitle()) %>
		(<%= Util.encodeHTMLString(String.valueOf(variant.getmState())) %>)<% if (form.ismIndividualVariantDelivery() && form.ismVariantJobsScheduleSendingAllowed() && variant.getmState() == com.mitevik.lui.model.it019.StateType.NEW) { %>
		<a href="<%= detail %>SCHEDULE_SINGLE_VARIANT_JOB&amp;job=<%= Util.encodeURLString(variant.getmID()) %>"><%= res.getString(p + "link.scheduleVariant") %></a><% } %></li>
<% } %>
</ul>
<% if (job.getmMainJob() != null) { %>
<p><%= res.getString("abSplitJobs/summary.label.mainJob") %>: <a href="<%= open + Util.encodeURLString(job.getmMainJob().getmID()) %>"><%= Util.encodeHTMLString(job.getmMainJob().getmID()) %></a>
	(<%= Util.encodeHTMLString(String.valueOf(job.getmMainJob().getmState())) %>)</p>
<% } %>
<p><%= MessageFormat.format(res.getString("abSplitJobs/summary.label.split"), job.getmMinimumMainJobRecipientsPercentage(), job.getmMaximumSamplingJobRecipientsCount()) %></p>
<%-- the recipients, the schedule of the variants and of the main job, the authorizing (the form's link), the archive --%>
<p><%= res.getString(p + "msg.recipients." + form.getRecipientsState()) %><% if (form.ismRecipientCountDefined()) { %> <%= MessageFormat.format(res.getString(p + "msg.recipientsCount"), form.getmFinalRecipientsCount()) %><% } %>
<% if (form.ismRecipientsEditingAllowed()) { %>	<a href="<%= detail %>EDIT_RECIPIENTS"><%= res.getString(p + "link.editRecipients") %></a>
<% } else if (form.ismRecipientsViewingAllowed()) { %>	<a href="<%= detail %>VIEW_RECIPIENTS"><%= res.getString(p + "link.viewRecipients") %></a>
<% } %></p>
<p><%= res.getString(p + "msg.variantsSchedule." + form.getVariantJobsScheduleState()) %>
<% if (form.ismVariantJobsScheduleSendingAllowed() && !form.ismIndividualVariantDelivery() && form.hasNewVariantJobs()) { %>	<a href="<%= detail %>SCHEDULE_ALL_VARIANT_JOBS"><%= res.getString(p + "link.scheduleVariants") %></a>
<% } %></p>
<% if (job.getmMainJob() != null && job.getmMainJob().getmState() == com.mitevik.lui.model.it019.StateType.NEW) {
	// the main job's settings: chosen automatically from the best variant, or defined by the user (taken from a sent variant,
	// or edited in its own workflow)
	String ab = request.getContextPath() + "/autoSelectBestSamplingVariant_initAutoSelect.action?useAutoSelect="; %>
<p><%= res.getString(p + (job.getmAutoSelectSettings() != null ? "msg.mainJobAutomatic" : "msg.mainJobManual")) %>
<% if (!form.hasManageVariantsRight()) { %><% } else if (job.getmAutoSelectSettings() != null) { %>	<a href="<%= ab %>false"><%= res.getString(p + "link.mainJobManual") %></a>
<% } else { %>	<a href="<%= ab %>true"><%= res.getString(p + "link.mainJobAutomatic") %></a>
<% if (form.hasHandledVariantJobs()) { %>	<a href="<%= request.getContextPath() %>/defineMainABSplitVariant_showSamplingVariants.action"><%= res.getString(p + "link.mainJobFromVariant") %></a>
<% } %>	<a href="<%= open + Util.encodeURLString(job.getmMainJob().getmID()) %>&amp;<%= com.mitevik.lui.actions2.DefineMainABSplitVariantAction.PREPARE_CUSTOM_MAIN_JOB_PARAM %>=true"><%= res.getString(p + "link.mainJobEdit") %></a>
<% } %></p>
<% if (job.getmAutoSelectSettings() != null) { /* the metric of the automatic choice */ %>
<p><%= MessageFormat.format(res.getString("abSplitJobs/summary.msg.metric"), form.getMessageForAutoSelectMetric()) %>
<% if (form.hasManageVariantsRight()) { %>	<a href="<%= request.getContextPath() %>/autoSelectBestSamplingVariant_showInput.action"><%= res.getString("abSplitJobs/summary.link.metric") %></a>
<% } %></p>
<% } %>
<% } %>
<% com.mitevik.lui.model.it019.AutoSelectSettings auto = job.getmMainJob() == null ? null : job.getmAutoSelectSettings();
if (auto != null && job.getmMainJob().getmState() == com.mitevik.lui.model.it019.StateType.NEW) {
	// in the automatic choice the delivery settings stand for the main job's schedule
	com.mitevik.lui.model.ZBundleMessage wait = auto.getWaitTimeAfterSamplingForDisplay(), type = auto.getDeliveryTypeForDisplay(res); %>
<p><%= auto.mDeliveryType == null ? res.getString("abSplitJobs/summary.msg.deliveryUndefined") : MessageFormat.format(res.getString("abSplitJobs/summary.msg.delivery"),
	MessageFormat.format(res.getString(wait.mKey), wait.mArg0), MessageFormat.format(res.getString(type.mKey), type.mArg0, type.mArg1)) %>
<% if (form.ismMainJobScheduleSendingAllowed()) { %>	<a href="<%= request.getContextPath() %>/autoSelectMainJobDeliverySettings_showInput.action"><%= res.getString("abSplitJobs/summary.link.delivery") %></a>
<% } %></p>
<% } else if (job.getmMainJob() != null) { %><p><%= res.getString(p + "msg.mainJobSchedule." + (form.isMainJobScheduleComplete() ? "COMPLETE" : "IN_PROGRESS")) %>
<% if (form.ismMainJobScheduleSendingAllowed()) { %>	<a href="<%= detail %>SCHEDULE_MAIN"><%= res.getString(p + "link.scheduleMainJob") %></a>
<% } %></p>
<% } %>
<% if (form.getMessageBodyMainJobCopySourceID() != null && job.getmMainJob() != null && job.getmMainJob().getmState() != com.mitevik.lui.model.it019.StateType.NEW) { %>
<p><%= MessageFormat.format(res.getString("abSplitJobs/summary.msg.copySource"), Util.encodeHTMLString(form.getMessageBodyMainJobCopySourceID())) %></p>
<% } %>
<% ABSplitJobSummaryForm.ZLinkInfo authorize = form.getAuthorizeDeliveryLinkInfo(); %>
<p><% if (authorize.mEnabled) { %><a href="<%= request.getContextPath() + authorize.mLinkPath %>"><%= res.getString(authorize.mLinkTextKey) %></a><% } else { %><%= res.getString(authorize.mLinkTextKey) %><% } %></p>
<ul>
	<li><a href="<%= request.getContextPath() %>/abSplitJobs/selectDetail.do?detail=JOB_INFO"><%= res.getString("abSplitJobs/summary.link.changeJob") %></a></li>
	<li><a href="<%= request.getContextPath() %>/abSplitJobs/addVariant.do"><%= res.getString("abSplitJobs/summary.link.addVariant") %></a></li>
	<li><a href="<%= request.getContextPath() %>/closeABSplitJob.do"><%= res.getString("abSplitJobs/summary.link.close") %></a></li>
<% if (new com.mitevik.lui.menu.ABSplitJobEditMenuDisplayInfo(job, user).mIsArchiveVisible) { %>	<li><a href="<%= request.getContextPath() %>/archiveABSplitJob.do" onclick="return confirm('<%= Util.encodeStringForJavaScript(res.getString("menu.abSplitJob.query.archive")) %>')"><%= res.getString(p + "link.archive") %></a></li>
<% } %></ul>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("newJobs/workflow.link.home") %></a></p>
</body>
</html>
