<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.ApplicationPageHistory,com.mitevik.lui.model.JobWorkflowSteps,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// Workflow of the session's job (forward/result "workflow"): its steps as JobWorkflowSteps gives them, each enabled
	// step a link to SelectJobDetailAction (/selectDetail.do?detail=...); the edit actions come back to this page
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	if (user == null || job == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	ApplicationPageHistory.maintain(pageContext);
	String ctx = request.getContextPath();
	String title = MessageFormat.format(res.getString("newJobs/workflow.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= MessageFormat.format(res.getString(e.getKey()), e.getValues()) %></p>
<% } } } %>
<ol>
<% for (JobWorkflowSteps.ZStep step : new JobWorkflowSteps(job, user, res, session)) {
	String label = res.getString("newJobs/workflow.label." + step.mJobDetail);
	// the authorize step's summary (the model's fixed text that asks for the authorization) only while the
	// job is new; a job past it shows its state there and the addresses of its delivery tokens (/externalTrigger.do): its
	// recipients chosen at delivery (with the link to a new address: OnDemandDeliverySettingsAction.createNewToken), its
	// triggered delivery
	String summary = step.mEncodedStepSummary;
	if ("authorizeSending".equals(step.mJobDetail) && job.getmState() != com.mitevik.lui.model.it019.StateType.NEW) {
		summary = res.getString("explorer/jobs/jobSummary.label.state") + ": " + job.getmState();
		com.mitevik.lui.model.v06.ZOnDemandDeliverySettings onDemand = job.getmRecipients().getmOnDemandDeliverySettings();
		if (onDemand != null && onDemand.mExternalTriggerToken != null) {
			summary += "<br>" + MessageFormat.format(res.getString("newJobs/workflow.msg.onDemandDeliveryURL"), Util.encodeHTMLString(LUIMain.getServerContext(user)
				+ "/externalTrigger.do?token=" + Util.encodeURLString(onDemand.mExternalTriggerToken))) + (onDemand.mDeliverySuspended ? " " + res.getString("newJobs/workflow.msg.onDemandDeliverySuspended") : "")
				+ " <a href=\"" + ctx + "/onDemandDelivery_createNewToken.action?result=workflow\">" + res.getString("newJobs/workflow.link.onDemandDeliveryNewURL") + "</a>";
		}
		if (job.getmDeliveryTriggerToken() != null) {
			summary += "<br>" + MessageFormat.format(res.getString("newJobs/workflow.msg.deliveryTriggerURL"), Util.encodeHTMLString(LUIMain.getServerContext(user)
				+ "/externalTrigger.do?token=" + Util.encodeURLString(job.getmDeliveryTriggerToken())));
		}
	} %>
	<li><% if (step.mEnabledState.mDisabled || step.mEnabledState.mPreset) { %><%= label %><% } else { %><a href="<%= ctx %>/selectDetail.do?detail=<%= step.mJobDetail %>"><%= label %></a><% } %>
		<%= step.mIsComplete ? res.getString("newJobs/workflow.msg.complete") : "" %>
		<% if (step.mEncodedStateInfo.contains("{0}")) { /* the recipients step: a pattern and its value */ %><br><%= MessageFormat.format(step.mEncodedStateInfo, step.mEncodedStepSummary) %><%
		} else { %><%= step.mEncodedStateInfo %><br><%= summary %><% } %></li>
<% } %>
</ol>
<% if (job.isABSplitVariantJob()) { /* a variant's workflow leads back to its A/B split job (its recipients, schedule and authorizing are there) */
	com.mitevik.lui.model.it019.ABSplitJob parent = LUIMain.getJobCache().getParentABSplitJob(job);
	if (parent != null) { %>
<p><a href="<%= ctx %>/jobList_selectABSplitParentJob.action?selectedJobID=<%= Util.encodeURLString(job.getmID()) %>"><%= MessageFormat.format(res.getString("abSplitJobs/summary.link.backToABSplitJob"), Util.encodeHTMLString(parent.getmID()), Util.encodeHTMLString(parent.getmTitle())) %></a></p>
<% } } %>
<p><a href="<%= ctx %>/mailJobJournal.do"><%= res.getString("newJobs/workflow.link.journal") %></a> |
	<a href="<%= ctx %>/JSP/index.jsp"><%= res.getString("newJobs/workflow.link.home") %></a></p>
</body>
</html>
