<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.WizardAction,com.mitevik.lui.model.it019.ZListservListNameAndTitle,com.mitevik.lui.targetGroups.form.TargetGroupListservListForm" %><%
	// source page of the target group wizard over a list of the mailing list server (forwards "source",
	// "sourceListservList"): the list among those the user's owner addresses own and how the mail goes to it (distribute or
	// post); next first reads the list's header (/targetGroups/refreshSelectedListInfo.do, the AJAX call of the page)
	TargetGroupListservListForm f = (TargetGroupListservListForm) session.getAttribute(TargetGroupListservListForm.NAME);
	if (f == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
	String p = "recipients/listservList/source.";
	String selected = f.getmListservListName_Page();
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("targetGroups/source.title") %></title></head>
<body>
<h1><%= res.getString("targetGroups/source.title") %></h1>
<%@ include file="../errors.jspf" %>
<p class="error" id="listError"></p>
<form id="source" method="post" action="<%= response.encodeURL(ctx + "/targetGroups/listservList/navigate.do") %>" onsubmit="return loadList(event)">
	<input type="hidden" name="<%= WizardAction.CURRENT_PAGE %>" value="source">
	<input type="hidden" name="<%= WizardAction.LINK_TARGET %>" value="<%= WizardAction.NO_TARGET %>">
<% if (f.getmAvailableListservLists() == null || f.getmAvailableListservLists().isEmpty()) { %>
	<p><%= res.getString(p + "msg.noLists") %></p>
<% } else { %>
	<p><label><%= res.getString(p + "label.list") %> <select name="mListservListName_Page">
<% for (ZListservListNameAndTitle list : f.getmAvailableListservLists()) { %>		<option value="<%= Util.encodeHTMLString(list.mName) %>"<%= list.mName.equals(selected) ? " selected" : "" %>><%= Util.encodeHTMLString(list.mName + " - " + list.mTitle) %></option>
<% } %>	</select></label></p>
<% } %>
	<p><%= res.getString(p + "label.contribution") %>
<% for (String type : new String[] {"distribute", "standard"}) { %>
		<label><input type="radio" name="mListContributionType_String" value="<%= type %>"<%= type.equals(f.getmListContributionType_String()) ? " checked" : "" %>> <%= res.getString(p + "label." + type) %></label>
<% } %></p>
	<p><input type="submit" name="<%= WizardAction.BACK_BUTTON %>" value="<%= res.getString("targetGroups.button.back") %>">
		<input type="submit" name="<%= WizardAction.NEXT_BUTTON %>" value="<%= res.getString("targetGroups.button.next") %>">
		<input type="submit" name="<%= org.apache.struts.taglib.html.Constants.CANCEL_PROPERTY %>" value="<%= res.getString("targetGroups.button.cancel") %>"></p>
</form>
<script>
// next: the selected list's header is read first (an ajax result; its error is shown), then the page goes on
function loadList(event) {
	if (!event.submitter || event.submitter.name != "<%= WizardAction.NEXT_BUTTON %>") return true;
	var f = document.getElementById("source");
	fetch("<%= ctx %>/targetGroups/refreshSelectedListInfo.do", {method: "POST", body: new URLSearchParams(new FormData(f))}).then(r => r.text()).then(function (text) {
		var error = new DOMParser().parseFromString(text, "text/xml").querySelector("syserror, usererror");
		if (error != null) {
			document.getElementById("listError").textContent = error.textContent;
			return;
		}
		var next = document.createElement("input");
		next.type = "hidden"; next.name = "<%= WizardAction.NEXT_BUTTON %>"; f.appendChild(next); f.submit();
	});
	return false;
}
</script>
</body>
</html>
