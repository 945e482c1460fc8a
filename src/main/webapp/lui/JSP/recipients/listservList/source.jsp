<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.it019.ZListservListNameAndTitle,com.mitevik.lui.recipients.action.RecipientsTypeSwitchPage,com.mitevik.lui.recipients.form.ListservListRecipientsForm,com.mitevik.lui.recipients.model.it019.RecipientsType,com.mitevik.lui.model.it019.MailJob,com.mitevik.lui.model.it019.User" %><%
	// source page of the recipients wizard for a list of the list server (forward "recipientsListservList",
	// page "source"): the recipients type (switchRecipientsType), the list among those the user's owner addresses own and
	// how the mail goes to it (distribute: a mail merge to its subscribers, LUI handles the bounces; standard: a posting);
	// next first reads the list's header (/refreshSelectedListInfo.do, the AJAX call of the page), then goes on
	User user = (User) session.getAttribute(User.SESSION_KEY);
	MailJob job = (MailJob) session.getAttribute(MailJob.SESSION_KEY);
	ListservListRecipientsForm form = (ListservListRecipientsForm) session.getAttribute(ListservListRecipientsForm.NAME);
	if (user == null || job == null || form == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String action = ctx + "/recipients/listservList/navigate.do";
	String p = "recipients/listservList/source.";
	String title = MessageFormat.format(res.getString("recipients/simpleHosted.title"), Util.encodeHTMLString(job.getmID()), Util.encodeHTMLString(job.getmTitle()));
	ActionMapping navigate = ((ActionMappings) application.getAttribute(Action.MAPPINGS_KEY)).findMapping("/recipients/listservList/navigate");
	String selected = form.getmListservListName();
	String contribution = form.getmListContributionType_String();
%><!DOCTYPE html>
<html>
<head><title><%= title %></title></head>
<body>
<h1><%= title %></h1>
<%@ include file="../../hosted/errors.jspf" %>
<p class="error" id="listError"></p>
<form method="post" action="<%= action %>">
	<input type="hidden" name="currentPage" value="source">
	<p><%= res.getString("recipients/simpleHosted/source.label.type") %>
<% for (RecipientsType type : RecipientsType.PRIORITY_LIST_FOR_JOB_RECIPIENTS) {
	String forward = type == RecipientsType.CSV ? "recipientsCSV" : type == RecipientsType.LUI_DB ? "recipientsDBList"
		: "recipients" + Character.toUpperCase(type.toString().charAt(0)) + type.toString().substring(1);
	if (form.getmRecipientsRestrictions() != null && !form.getmRecipientsRestrictions().isAllowedForMailJob(type) || navigate.findForward(forward) == null) continue; %>
		<label><input type="radio" name="mRecipientsType_Page" value="<%= type %>"<%= type == RecipientsType.LISTSERV_LIST ? " checked" : "" %>> <%= res.getString(type.mRecipientsResourceKeyForRecipients) %></label>
<% } %>
		<input type="submit" name="<%= RecipientsTypeSwitchPage.SWITCH_RECIPIENTS_TYPE %>" value="<%= res.getString("recipients/simpleHosted/source.button.switch") %>"></p>
</form>
<form id="source" method="post" action="<%= action %>" onsubmit="return loadList(event)">
	<input type="hidden" name="currentPage" value="source">
	<input type="hidden" name="linkTarget" value="none">
<% if (form.getmAvailableListservLists() == null || form.getmAvailableListservLists().isEmpty()) { %>
	<p><%= res.getString(p + "msg.noLists") %></p>
<% } else { %>
	<p><label><%= res.getString(p + "label.list") %> <select name="mListservListName_Page">
<% for (ZListservListNameAndTitle list : form.getmAvailableListservLists()) { %>		<option value="<%= Util.encodeHTMLString(list.mName) %>"<%= list.mName.equals(selected) ? " selected" : "" %>><%= Util.encodeHTMLString(list.mName + " - " + list.mTitle) %></option>
<% } %>	</select></label></p>
<% } %>
	<p><%= res.getString(p + "label.contribution") %>
<% for (String type : new String[] {"distribute", "standard"}) { %>
		<label><input type="radio" name="mListContributionType_String" value="<%= type %>"<%= type.equals(contribution) ? " checked" : "" %>> <%= res.getString(p + "label." + type) %></label>
<% } %></p>
	<p><input type="submit" name="next" value="<%= res.getString("recipients/simpleHosted.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("recipients/simpleHosted.button.cancel") %>"></p>
</form>
<script>
// next: the selected list's header is read first (an ajax result; its error is shown), then the page goes on
var texts = {<% for (String key : new String[] {"recipients/listservList/source.err.errorGettingHeaderFromLISTSERV", "app.err.unableToTalkToLISTSERV",
	"recipients/listservList/source.err.noPasswordForAddressWhenGettingHeaderFromLISTSERV", "recipients/listservList/source.err.incorrectPasswordWhenGettingHeaderFromLISTSERV"}) { %>
	"<%= key %>": "<%= Util.encodeStringForJavaScript(res.containsKey(key) ? res.getString(key) : key) %>",<% } %>
};
function loadList(event) {
	if (!event.submitter || event.submitter.name != "next") return true;
	var f = document.getElementById("source");
	fetch("<%= ctx %>/refreshSelectedListInfo.do", {method: "POST", body: new URLSearchParams(new FormData(f))}).then(r => r.text()).then(function (text) {
		var error = new DOMParser().parseFromString(text, "text/xml").querySelector("syserror, usererror");
		if (error != null) {
			document.getElementById("listError").textContent = texts[error.textContent] || error.textContent;
			return;
		}
		var next = document.createElement("input");
		next.type = "hidden"; next.name = "next"; f.appendChild(next); f.submit();
	});
	return false;
}
</script>
</body>
</html>
