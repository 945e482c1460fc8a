<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.DateFormat,java.text.NumberFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.form.*,com.mitevik.lui.model.DropInElementCache,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// the summary of the session's job (the form that JobSummaryBaseForm.create makes, as for the summary's PDF),
	// shown by jobSummary.jsp and by the job's pane: its state (a paused job's with the count processed), an outbox job's send
	// time and a paused one's progress, why its delivery failed, a delivered job's send time, counts and bounces, and the rows
	// of its steps that the PDF has
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	if (user == null || job == null) {
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	DateFormat date = DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, request.getLocale());
	NumberFormat number = LUIMain.getNumberFormatter(session);
	String s = "explorer/jobs/jobSummary.label.", w = "newJobs/workflow.";
	try (JobSummaryBaseForm form = JobSummaryBaseForm.create(job, user, session)) {
		UnhandledJobSummaryForm outbox = form instanceof UnhandledJobSummaryForm ? (UnhandledJobSummaryForm) form : null;
		HandledJobSummaryForm handled = form instanceof HandledJobSummaryForm ? (HandledJobSummaryForm) form : null;
%><table border="1">
<tr><td><%= res.getString(s + "state") %></td><td><%= outbox != null ? Util.encodeHTMLString(outbox.getmJobStateForDisplay()) : handled != null ? res.getString(handled.getJobStateKey()) : String.valueOf(form.getmStateType()) %></td></tr>
<% if (outbox != null && outbox.getmSendTime() != null) { %><tr><td><%= res.getString(s + "sendTime") %></td><td><%= date.format(outbox.getmSendTime().getTime()) %></td></tr>
<% } if (outbox != null && outbox.getmResumeSendingInfo() != null) { int done = outbox.getmResumeSendingInfo().mFirst, left = outbox.getmResumeSendingInfo().mSecond; %><tr><td><%= res.getString(s + "progress") %></td><td><%= Util.format(res, "unhandledJobs/details.msg.sendProgress", number.format(100.0 * done / (done + left)) + "%", number.format(done + left), number.format(left)) %></td></tr>
<% } if (form.getmSendFailureDescriptionKey() != null) { String[] details = form.getmSendFailureDescriptionDetails(); /* a drop-in failure's value is already HTML with the fill words' {n}, filled as the test send does */ %><tr><td><%= res.getString(s + "failure") %></td><td><%= form.getmSendFailureDescriptionKey().startsWith("dropIns/") && details.length > 0 && details[0] != null ? Util.format(res, form.getmSendFailureDescriptionKey(), DropInElementCache.prepareMessage(res, details[0], null)) : Util.encodeHTMLString(Util.format(res, form.getmSendFailureDescriptionKey(), (Object[]) form.getmSendFailureDescriptionDetails())) %></td></tr>
<% } if (handled != null && handled.getmSendDate() != null) { %><tr><td><%= res.getString(s + "sendTime") %></td><td><%= date.format(handled.getmSendDate()) %></td></tr>
<% } if (handled != null && handled.getmSentRecipientsCount() > -1) { %><tr><td><%= res.getString(s + "sent") %></td><td><%= number.format(handled.getmSentRecipientsCount()) %></td></tr>
<tr><td><%= res.getString(s + "suppressed") %></td><td><%= number.format(handled.getmSuppressedRecipientsCount()) %></td></tr>
<% } if (handled != null && handled.getmBounceStatistics() != null) { %><tr><td><%= res.getString(s + "bounces") %></td><td><%= number.format(handled.getmBounceStatistics().getTotalCount()) %></td></tr>
<% } if (form.getmRecipientsType() == null || form.getmRecipientsType().mRecipientsResourceKeyForRecipients != null) { /* an A/B split's variant: its type has no text */ %><tr><td><%= res.getString(w + "label.viewRecipients") %></td><td><%= form.getmRecipientsType() == null ? res.getString(w + "msg.recipientsUndefined") : res.getString(form.getmRecipientsType().mRecipientsResourceKeyForRecipients) %></td></tr>
<% } %><tr><td><%= res.getString(w + "label.viewContent") %></td><td><%= form.ismContentDefined() ? Util.encodeHTMLString(Objects.toString(form.getmSubject(), "")) : res.getString(w + "msg.contentUndefined") %></td></tr>
<tr><td><%= res.getString(w + "label.viewSender") %></td><td><%= form.ismSenderDefined() ? Util.encodeHTMLString(Objects.toString(form.getmSenderName(), "") + " <" + Objects.toString(form.getmSenderAddress(), "") + ">") : res.getString(w + "msg.senderUndefined") %></td></tr>
<tr><td><%= res.getString(w + "label.viewTracking") %></td><td><%= form.ismTrackingOn() ? Util.encodeHTMLString(Objects.toString(form.getmTrackingType(), "")) : res.getString(w + "msg.trackingUndefined") %></td></tr>
</table>
<%	} %>
