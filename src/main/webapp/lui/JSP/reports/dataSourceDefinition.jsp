<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.JobCache,com.mitevik.lui.model.it019.*,com.mitevik.lui.report.form.DataSourceDefinitionForm,org.apache.struts.util.ResponseUtils" %><%
	// L33 (luir3): the data source of a report (forward reportDataSourceDefinition): its name and color, one of the
	// user's delivered jobs with tracking (its tracker job ref) and the kinds of tracking events it counts; posts the
	// session's form dataSourceDefinitionForm to DataSourceDefinitionAction, shows its errors
	if (session.getAttribute("com.mitevik.lib.LoginForm$sessionKey") == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	ResourceBundle res = LUIMain.getBundle(session);
	ActionErrors errors = (ActionErrors) request.getAttribute(Action.ERROR_KEY);
	DataSourceDefinitionForm form = (DataSourceDefinitionForm) session.getAttribute(DataSourceDefinitionForm.NAME);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	String selected = "," + form.getmSelectedVariants_Page() + ",";
	// the delivered jobs of the user that have a tracker job ref
	List<MailJob> jobs = new ArrayList<>();
	for (Iterator<String> it = JobCache.getHandledJobs(null, new ZCacheScopeFilterSettings(user.getmRef(), JobFilterType.USER_IS_OWNER)); it.hasNext(); ) {
		MailJob job = LUIMain.getJobCache().getJob(it.next());
		if (job != null && job.getmTrackerJobRef() > 0) {
			jobs.add(job);
		}
	}
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("reports/dataSourceDefinition.title") %></title></head>
<body>
<h1><%= res.getString("reports/dataSourceDefinition.title") %></h1>
<% if (errors != null) { for (String property : new String[] {"header", "errors", "footer"}) { for (Iterator<?> it = errors.get(property); it.hasNext(); ) { ActionError e = (ActionError) it.next(); %>
<p class="error"><%= ResponseUtils.filter(MessageFormat.format(res.getString(e.getKey()), e.getValues())) %></p>
<% } } } %>
<form action="<%= response.encodeURL(request.getContextPath() + "/reports/dataSourceDefinition.do") %>" method="post">
<p><label><%= res.getString("reports/dataSourceDefinition.label.name") %> <input type="text" name="mName" value="<%= ResponseUtils.filter(form.getmName()) %>"></label></p>
<p><label><%= res.getString("reports/dataSourceDefinition.label.color") %> <input type="color" name="mColor_Page" value="<%= form.getmColor_Page() %>"></label></p>
<p><%= res.getString("reports/dataSourceDefinition.label.job") %></p>
<% if (jobs.isEmpty()) { %><p><%= res.getString("reports/dataSourceDefinition.msg.noJobs") %></p><% } %>
<%-- L33 (rep): several jobs, joined into mSelectedVariants_Page; each change asks DataSourceDefinitionJobsUpdateAjaxAction
	which kinds of events the chosen jobs can have --%>
<input type="hidden" name="mSelectedVariants_Page" value="<%= ResponseUtils.filter(form.getmSelectedVariants_Page()) %>">
<% for (MailJob job : jobs) { String ref = String.valueOf(job.getmTrackerJobRef()); %>
<p><label><input type="checkbox" class="repJob" value="<%= ref %>"<%= selected.contains("," + ref + ",") ? " checked" : "" %>> <%= ResponseUtils.filter(job.getmID() + " " + job.getmTitle()) %></label></p>
<% } %>
<p id="repJobEvents"></p>
<p><%= res.getString("reports/dataSourceDefinition.label.events") %></p>
<p><label><input type="checkbox" name="mUseOpenUpEvents" value="true"<%= form.ismUseOpenUpEvents() ? " checked" : "" %>> <%= res.getString("reports/dataSourceDefinition.label.opens") %></label>
<label><input type="checkbox" name="mUseClickEvents" value="true"<%= form.ismUseClickEvents() ? " checked" : "" %>> <%= res.getString("reports/dataSourceDefinition.label.clicks") %></label>
<label><input type="checkbox" name="mUseForwardToFriendEvents" value="true"<%= form.ismUseForwardToFriendEvents() ? " checked" : "" %>> <%= res.getString("reports/dataSourceDefinition.label.forwards") %></label>
<label><input type="checkbox" name="mUseUnsubscribeEvents" value="true"<%= form.ismUseUnsubscribeEvents() ? " checked" : "" %>> <%= res.getString("reports/dataSourceDefinition.label.unsubscribes") %></label></p>
<p><label><%= res.getString("reports/dataSourceDefinition.label.devices") %> <select name="devicesToInclude_Page">
<% for (String[] d : new String[][] {{"IGNORE", "fromAllDevices"}, {"OTHER", "onlyOther"}, {"MOBILE", "onlyMobile"}}) { %>	<option value="<%= d[0] %>"<%= d[0].equals(form.getDevicesToInclude_Page()) ? " selected" : "" %>><%= res.getString("reports/dataSourceDefinition.msg." + d[1]) %></option>
<% } %></select></label></p>
<p><input type="submit" value="<%= res.getString("reports/dataSourceDefinition.button.save") %>">
<input type="submit" name="org.apache.struts.taglib.html.CANCEL" value="<%= res.getString("reports/dataSourceDefinition.button.cancel") %>"></p>
</form>
<script>
// L33 (rep): the checked jobs become the data source's jobs
(function() {
	var form = document.forms[0], info = document.getElementById('repJobEvents');
	var names = {someJobsSupportOpenUps: '<%= res.getString("reports/dataSourceDefinition.label.opens") %>', someJobsSupportClicks: '<%= res.getString("reports/dataSourceDefinition.label.clicks") %>',
		someJobsSupportForwardToFriend: '<%= res.getString("reports/dataSourceDefinition.label.forwards") %>', someJobsSupportUnsubscribeTracking: '<%= res.getString("reports/dataSourceDefinition.label.unsubscribes") %>'};
	function update() {
		var refs = [];
		form.querySelectorAll('input.repJob:checked').forEach(function(c) { refs.push(c.value); });
		form.elements['mSelectedVariants_Page'].value = refs.join(',');
		if (refs.length == 0) { info.textContent = ''; return; }
		fetch('<%= request.getContextPath() %>/reports/dataSourceDefinitionJobsUpdate.do?mSelectedVariants_Page=' + encodeURIComponent(refs.join(',')), {credentials: 'same-origin'})
			.then(function(r) { return r.text(); }).then(function(xml) {
				var doc = new DOMParser().parseFromString(xml, 'text/xml'), kinds = [];
				for (var n in names) { var e = doc.querySelector('[name="' + n + '"]'); if (e && e.textContent == 'true') kinds.push(names[n]); }
				info.textContent = '<%= res.getString("reports/rep.dataSource.eventsOfJobs") %> ' + (kinds.length ? kinds.join(', ') : '-');
			});
	}
	form.querySelectorAll('input.repJob').forEach(function(c) { c.onchange = update; });
	form.onsubmit = function() { update(); return true; };
})();
</script>
</body>
</html>
