<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.CreateNewJobViewData,com.mitevik.lui.actions2.CreateABSplitJobViewData,com.mitevik.lui.model.it019.User" %><%
	// Create-job dialog (result "success"/"createJobDialog" of CreateMailJobAction and CreateABSplitJobAction): the
	// view data the action keeps in the session; createJob answers by ajax, then the new job is opened
	User user = (User) session.getAttribute(User.SESSION_KEY);
	CreateNewJobViewData data = (CreateNewJobViewData) session.getAttribute(CreateNewJobViewData.SESSION_KEY);
	if (user == null || data == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	boolean abSplit = data instanceof CreateABSplitJobViewData;
	String action = request.getContextPath() + (abSplit ? "/createABSplitJob_" : "/createMailJob_");
	// the new mail job is the session's job (DoubleClickJobAction opens its workflow), the new A/B split job the session's A/B split job
	String next = request.getContextPath() + (abSplit ? "/JSP/abSplitJobs/summary.jsp" : "/doubleClickJob.do");
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(data.getDialogTitleKey()) %></title></head>
<body>
<h1><%= res.getString(data.getDialogTitleKey()) %></h1>
<div id="errors"></div>
<form id="createJobForm" method="post" action="<%= action %>createJob.action">
	<p><label><%= res.getString("createJobDialog.label.title") %> <input type="text" name="title" value="<%= Util.encodeHTMLString(data.getTitle() != null ? data.getTitle() : "") %>"></label></p>
<% if (data.isPrefixFromList()) { %>
	<p><label><%= res.getString("createJobDialog.label.idPrefix") %> <select name="idPrefix">
<% for (String prefix : data.getAllowedPrefixes()) { %>		<option<%= prefix.equals(data.getIdPrefix()) ? " selected" : "" %>><%= Util.encodeHTMLString(prefix) %></option>
<% } %>	</select></label></p>
<% } else if (data.isFreePrefix()) { %>
	<p><label><%= res.getString("createJobDialog.label.idPrefix") %> <input type="text" name="idPrefix" value="<%= Util.encodeHTMLString(data.getIdPrefix() != null ? data.getIdPrefix() : "") %>"></label></p>
<% } %>
<% if (abSplit) { CreateABSplitJobViewData ab = (CreateABSplitJobViewData) data; %>
	<p><label><%= res.getString("createJobDialog.label.splitType") %> <select name="splitType_String">
<% for (CreateABSplitJobViewData.SplitType t : ab.getAvailableSplitTypes()) { %>		<option value="<%= t %>"<%= t.toString().equals(ab.getSplitType_String()) ? " selected" : "" %>><%= res.getString(t.mOptionKey) %></option>
<% } %>	</select></label></p>
<% } %>
	<p><input type="submit" value="<%= res.getString("createJobDialog.button.create") %>">
		<a href="<%= action %>cancelCreateJobDialogForStandardScope.action"><%= res.getString("createJobDialog.button.cancel") %></a></p>
</form>
<script>
// createJob answers with an ajax result only (no page: the dialog submits by script): an empty <data/> when the job was
// made, else the messages to show, or the key of an error (its text below)
var texts = {<% for (String key : new String[] {"app.err.invalidUsage", "app.err.internalServerError", "createJob.err.noDesignatedJobOwnerFound",
	"createJob.err.noRightsForCreatorInPreferencesOfDesignatedOwner", "createJob.err.noRecipientsTypeAllowed"}) { %>
	"<%= key %>": "<%= Util.encodeStringForJavaScript(res.getString(key)) %>",<% } %>
};
document.getElementById("createJobForm").onsubmit = function(event) {
	event.preventDefault();
	fetch(this.action, {method: "POST", body: new URLSearchParams(new FormData(this))}).then(r => r.text()).then(text => {
		var xml = new DOMParser().parseFromString(text, "text/xml");
		var message = xml.querySelector("[name=validationErrorMessages]") || xml.querySelector("syserror, usererror");
		if (message == null) {
			location.href = "<%= next %>";
		} else {
			document.getElementById("errors").innerHTML = message.tagName == "syserror" ? texts[message.textContent] || texts["app.err.internalServerError"] : message.textContent;
		}
	});
};
</script>
</body>
</html>
