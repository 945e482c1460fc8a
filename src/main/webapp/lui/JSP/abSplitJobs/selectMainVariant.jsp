<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.DefineMainABSplitVariantAction,com.mitevik.lui.actions2.DefineMainABSplitVariantViewData,com.mitevik.lui.form.HTMLSelectOption,com.mitevik.lui.model.it019.ABSplitJob" %><%
	// the main job of the session's A/B split job taken from its sent variants (DefineMainABSplitVariantAction,
	// result "input" of defineMainABSplitVariant_showSamplingVariants.action, linked by the summary): the variants with their
	// open rate, click rate and share; the variant whose message and the one whose other settings the main job gets, posted
	// to defineMainABSplitVariant_copy.action (back to the summary)
	DefineMainABSplitVariantAction action = (DefineMainABSplitVariantAction) ActionContext.getContext().getActionInvocation().getAction();
	DefineMainABSplitVariantViewData data = action.getViewData();
	ABSplitJob job = (ABSplitJob) session.getAttribute(ABSplitJob.SESSION_KEY);
	if (job == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "abSplitJobs/selectMainVariantSettings.";
	String title = MessageFormat.format(res.getString(p + "title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<table>
	<tr><th><%= res.getString(p + "label.variant") %></th><th><%= res.getString(p + "label.openRate") %></th><th><%= res.getString(p + "label.clickRate") %></th><th><%= res.getString(p + "label.share") %></th></tr>
<% for (Iterator<DefineMainABSplitVariantViewData.SamplingJob> it = data.getAvailableSamplingJobs(); it.hasNext(); ) { DefineMainABSplitVariantViewData.SamplingJob sample = it.next(); %>
	<tr><td><%= Util.encodeHTMLString(sample.mFullJobID) %> <%= Util.encodeHTMLString(sample.mJobTitle) %></td>
<% for (Iterator<DefineMainABSplitVariantViewData.ZValueBar> bars = sample.getValueBars(); bars.hasNext(); ) { %>		<td><%= Util.encodeHTMLString(bars.next().mDisplayValue) %></td>
<% } %>	</tr>
<% } %>
</table>
<form method="post" action="<%= ctx %>/defineMainABSplitVariant_copy.action">
	<p><label><%= res.getString(p + "label.messageBody") %> <select name="messageBodyCopySourceJobID">
<% for (HTMLSelectOption option : data.getBestClickRateJobs()) { %>		<option value="<%= Util.encodeHTMLString(option.getKey()) %>"<%= option.getKey().equals(data.getMessageBodyCopySourceJobID()) ? " selected" : "" %>><%= Util.encodeHTMLString(option.getDisplayText()) %></option>
<% } %>	</select></label></p>
	<p><label><%= res.getString(p + "label.restOfModel") %> <select name="restOfModelCopySourceJobID">
<% for (HTMLSelectOption option : data.getBestOpenRateJobs()) { %>		<option value="<%= Util.encodeHTMLString(option.getKey()) %>"<%= option.getKey().equals(data.getRestOfModelCopySourceJobID()) ? " selected" : "" %>><%= Util.encodeHTMLString(option.getDisplayText()) %></option>
<% } %>	</select></label></p>
	<p><input type="submit" value="<%= res.getString(p + "button.copy") %>">
		<a href="<%= ctx %>/defineMainABSplitVariant_cancel.action"><%= res.getString(p + "button.cancel") %></a></p>
</form>
</body>
</html>
