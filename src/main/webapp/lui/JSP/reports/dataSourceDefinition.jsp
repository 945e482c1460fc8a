<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.JobCache,com.mitevik.lui.model.it019.*,com.mitevik.lui.report.form.DataSourceDefinitionForm,org.apache.struts.util.ResponseUtils" %><%!
	// the nodes of a subset tree below pSeqNo as options (value pPrefix + seq no, indented label): all folders, or
	// (pWarehouse) the datasets and lists
	private static void options(com.mitevik.lib.gui.TreeViewTree pTree, String pSeqNo, String pIndent, String pPrefix, boolean pWarehouse, String pSelected, ResourceBundle pRes, StringBuilder pOut) throws Exception {
		for (Iterator<String> it = pTree.getChildSeqNos(pSeqNo); it.hasNext(); ) {
			String seqNo = it.next();
			Object content = pTree.getNodeContent(seqNo);
			if (!pWarehouse || content instanceof com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent || content instanceof com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent) {
				pOut.append("<option value=\"").append(pPrefix).append(ResponseUtils.filter(seqNo)).append('"').append((pPrefix + seqNo).equals(pSelected) ? " selected" : "")
					.append('>').append(pIndent).append(ResponseUtils.filter(pTree.getNodeLabel(seqNo, pRes))).append("</option>");
			}
			options(pTree, seqNo, pIndent + "&nbsp;&nbsp;", pPrefix, pWarehouse, pSelected, pRes, pOut);
		}
	}
%><%
	// the data source of a report (forward reportDataSourceDefinition): its name and color, one of the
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
		if (job != null && job.getmTrackerJobRef() > -1) {
			jobs.add(job);
		}
	}
	// the folder and warehouse subsets (the trees that DataSourceDefinitionAction put in the session for
	// SelectJobSubsetAction), as chosen last
	com.mitevik.lui.model.JobFolderSelectionTreeViewState folders = (com.mitevik.lui.model.JobFolderSelectionTreeViewState)
		session.getAttribute(com.mitevik.lui.action.SelectJobSubsetAction.JobSubsetDefinitionTree.DATA_SOURCE_DEFINITION_JOB_TREE.mTreeSessionKey);
	com.mitevik.lui.model.HostedObjectSelectionTreeViewState warehouse = (com.mitevik.lui.model.HostedObjectSelectionTreeViewState)
		session.getAttribute(com.mitevik.lui.action.SelectJobSubsetAction.JobSubsetDefinitionTree.DATA_SOURCE_DEFINITION_WAREHOUSE_TREE.mTreeSessionKey);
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
<%-- several jobs, joined into mSelectedVariants_Page; each change asks DataSourceDefinitionJobsUpdateAjaxAction
	which kinds of events the chosen jobs can have --%>
<input type="hidden" name="mSelectedVariants_Page" value="<%= ResponseUtils.filter(form.getmSelectedVariants_Page()) %>">
<% for (MailJob job : jobs) { String ref = String.valueOf(job.getmTrackerJobRef());
	com.mitevik.lui.model.MailJobSummary summary = LUIMain.getJobCache().getJobSummary(job.getmID(), com.mitevik.lib.jdbc.DummyConnection.GET_INTERNAL_CONNECTION); %>
<p><label><input type="checkbox" class="dataSourceJob" value="<%= ref %>"<%= selected.contains("," + ref + ",") ? " checked" : "" %>
	data-folder="<%= ResponseUtils.filter(String.valueOf(job.getmFolderSeqNo())) %>" data-container="<%= summary == null ? "" : summary.getContainerSeqNo() %>" data-list="<%= summary == null ? "" : summary.getListSeqNo() %>"> <%= ResponseUtils.filter(job.getmID() + " " + job.getmTitle()) %></label></p>
<% } %>
<%-- the jobs of a subset (a folder, a dataset or list they were sent to) become the checked jobs: the choice goes
	to the subset trees (/selectJobSubsetForDataSource.do, SelectJobSubsetAction), whose answer names the folders and the
	dataset or list --%>
<% if (folders != null && warehouse != null) { String r = "reports/dataSource.subset."; %>
<p><%= res.getString(r + "title") %> <span id="subsetInfo"><%= ResponseUtils.filter(folders.getSelectionInfo(res)) %>; <%= ResponseUtils.filter(String.valueOf(warehouse.getSelectionInfo(res))) %></span></p>
<p><label><%= res.getString(r + "folder") %> <select id="jobFolder"><option value=""><%= res.getString("reports/jobSelectionSubset.msg.anyFolder") %></option>
	<option value="<%= ResponseUtils.filter(folders.getmTree().getmRootSeqNo()) %>"<%= folders.isRestrictionEnabled() && folders.getmTree().isRoot(folders.getmSelectedNode().getmNodeSeqNo()) ? " selected" : "" %>><%= res.getString("reports/jobSelectionSubset.msg.rootFolder") %></option>
<% StringBuilder o = new StringBuilder(); options(folders.getmTree(), folders.getmTree().getmRootSeqNo(), "&nbsp;&nbsp;", "", false, folders.isRestrictionEnabled() ? folders.getmSelectedNode().getmNodeSeqNo() : "", res, o); %><%= o %></select></label>
	<label><input type="checkbox" id="jobFolderRecursive"<%= folders.isRecursive() ? " checked" : "" %>> <%= res.getString(r + "recursive") %></label></p>
<p><label><%= res.getString(r + "warehouse") %> <select id="warehouseSelection"><option value="NOT_RESTRICTED"><%= res.getString(r + "anyWarehouse") %></option>
	<option value="NO_SUBSCRIBER_LIST"<%= warehouse.getSelectionState() == com.mitevik.lui.model.HostedObjectSelectionTreeViewState.SelectionState.NO_SUBSCRIBER_LIST ? " selected" : "" %>><%= res.getString("reports/jobSelectionSubset.msg.noSubscriberList") %></option>
<% o.setLength(0); options(warehouse.getmTree(), warehouse.getmTree().getmRootSeqNo(), "", "SELECTED_LIST_OR_GROUP:", true,
	warehouse.getSelectionState() == com.mitevik.lui.model.HostedObjectSelectionTreeViewState.SelectionState.SELECTED_LIST_OR_GROUP ? "SELECTED_LIST_OR_GROUP:" + warehouse.getmSelectedNode().getmNodeSeqNo() : "", res, o); %><%= o %></select></label></p>
<p><button type="button" id="applySubset"><%= res.getString(r + "apply") %></button></p>
<% } %>
<p id="jobEvents"></p>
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
// the checked jobs become the data source's jobs
(function() {
	var form = document.forms[0], info = document.getElementById('jobEvents');
	var names = {someJobsSupportOpenUps: '<%= res.getString("reports/dataSourceDefinition.label.opens") %>', someJobsSupportClicks: '<%= res.getString("reports/dataSourceDefinition.label.clicks") %>',
		someJobsSupportForwardToFriend: '<%= res.getString("reports/dataSourceDefinition.label.forwards") %>', someJobsSupportUnsubscribeTracking: '<%= res.getString("reports/dataSourceDefinition.label.unsubscribes") %>'};
	function update() {
		var refs = [];
		form.querySelectorAll('input.dataSourceJob:checked').forEach(function(c) { refs.push(c.value); });
		form.elements['mSelectedVariants_Page'].value = refs.join(',');
		if (refs.length == 0) { info.textContent = ''; return; }
		fetch('<%= request.getContextPath() %>/reports/dataSourceDefinitionJobsUpdate.do?mSelectedVariants_Page=' + encodeURIComponent(refs.join(',')), {credentials: 'same-origin'})
			.then(function(r) { return r.text(); }).then(function(xml) {
				var doc = new DOMParser().parseFromString(xml, 'text/xml'), kinds = [];
				for (var n in names) { var e = doc.querySelector('[name="' + n + '"]'); if (e && e.textContent == 'true') kinds.push(names[n]); }
				info.textContent = '<%= res.getString("reports/dataSource.eventsOfJobs") %> ' + (kinds.length ? kinds.join(', ') : '-');
			});
	}
	form.querySelectorAll('input.dataSourceJob').forEach(function(c) { c.onchange = update; });
	// the subset's choice in the dialog trees, copied to the session trees, then applied: its jobs are checked
	var subset = document.getElementById('applySubset');
	if (subset) subset.onclick = function() {
		var folder = document.getElementById('jobFolder').value, warehouse = document.getElementById('warehouseSelection').value.split(':');
		var jobs = 'sourcePage=DATA_SOURCE_DEFINITION_JOB_TREE&', lists = 'sourcePage=DATA_SOURCE_DEFINITION_WAREHOUSE_TREE&';
		var steps = [jobs + 'subsetSelectionState=' + (folder != '') + '&action=select&node=' + encodeURIComponent(folder || '<%= folders == null ? "" : folders.getmTree().getmRootSeqNo() %>'),
			jobs + 'jobFolderSelectionRecursive=' + document.getElementById('jobFolderRecursive').checked, jobs + 'dialogTreeToSession=true',
			lists + 'subsetSelectionState=' + warehouse[0] + (warehouse.length > 1 ? '&action=select&node=' + encodeURIComponent(warehouse[1]) : ''),
			lists + 'dialogTreeToSession=true', 'applyFolderSelection=true'];
		var chain = Promise.resolve();
		steps.forEach(function(step) {
			chain = chain.then(function() { return fetch('<%= request.getContextPath() %>/selectJobSubsetForDataSource.do?' + step, {credentials: 'same-origin'}); });
		});
		chain.then(function(r) { return r.text(); }).then(function(xml) {
			var doc = new DOMParser().parseFromString(xml, 'text/xml'), seqNos = [];
			function get(n) { var e = doc.querySelector('[name="' + n + '"]'); return e ? e.textContent : null; }
			doc.querySelectorAll('[name="selectedNodeSeqNos"]').forEach(function(e) { seqNos.push(e.textContent); });
			var container = get('listContainerSeqNo'), list = get('listSeqNo');
			form.querySelectorAll('input.dataSourceJob').forEach(function(c) {
				c.checked = (folder == '' || seqNos.indexOf(c.dataset.folder) >= 0) && (container == null || (container == '-1' ? c.dataset.container == 'null'
					: c.dataset.container == container && (list == '-1' || c.dataset.list == list)));
			});
			document.getElementById('subsetInfo').textContent = [get('selectedJobFolder'), get('warehouseSelectionInfo')].filter(Boolean).join('; ');
			update();
		});
	};
	form.onsubmit = function() { update(); return true; };
})();
</script>
</body>
</html>
