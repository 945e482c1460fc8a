<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.gui.TreeViewTree,com.mitevik.lui.LUIMain,com.mitevik.lui.action.SelectJobSubsetAction,com.mitevik.lui.model.*,com.mitevik.lui.report.actions2.JobStatisticsReportResultSettingsViewData,com.mitevik.lui.report.model.*,org.apache.struts.util.ResponseUtils" %><%!
	// The nodes of a subset tree below pSeqNo as options (value pPrefix + seq no, indented label): all folders, or
	// (pWarehouse) the datasets and lists
	private static void options(TreeViewTree pTree, String pSeqNo, String pIndent, String pPrefix, boolean pWarehouse, String pSelected, ResourceBundle pRes, StringBuilder pOut) throws Exception {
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
	// the job folder or the dataset, list or list-server list of the tracking or delivery statistics (the results
	// jobFolderInputControls and warehouseObjectInputControls of their actions' prepareJobFolderSettingsDialog and
	// prepareWarehouseObjectSettingsDialog, which set the session's tree to the report's choice): the choice goes to the
	// dialog's tree (/selectJobSubsetForDataSource.do, SelectJobSubsetAction), is copied to the session's tree, then the
	// report applies it (applyJobFolderSelection, applyWarehouseObjectSelection) and the explorer shows its pane again
	ResourceBundle res = LUIMain.getBundle(session);
	String path = (String) request.getAttribute("javax.servlet.forward.servlet_path");
	String action = request.getContextPath() + path.substring(0, path.indexOf('_') + 1);
	boolean folders = path.endsWith("prepareJobFolderSettingsDialog.action");
	SelectJobSubsetAction.JobSubsetDefinitionTree subset = folders ? SelectJobSubsetAction.JobSubsetDefinitionTree.JOB_STATISTICS_JOB_TREE
		: SelectJobSubsetAction.JobSubsetDefinitionTree.JOB_STATISTICS_WAREHOUSE_TREE;
	SelectionAwareTreeViewState state = (SelectionAwareTreeViewState) session.getAttribute(subset.mTreeSessionKey);
	String r = "reports/dataSource.subset.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(r + "title") %></title></head>
<body>
<h1><%= res.getString(r + "title") %></h1>
<form id="jobSubset">
<%	if (folders) {
		JobFolderSelectionTreeViewState jobFolders = (JobFolderSelectionTreeViewState) state;
		StringBuilder o = new StringBuilder();
		options(jobFolders.getmTree(), jobFolders.getmTree().getmRootSeqNo(), "&nbsp;&nbsp;", "", false, jobFolders.isRestrictionEnabled() ? jobFolders.getmSelectedNode().getmNodeSeqNo() : "", res, o); %>
<p><label><%= res.getString(r + "folder") %> <select id="jobFolder"><option value=""><%= res.getString("reports/jobSelectionSubset.msg.anyFolder") %></option>
	<option value="<%= ResponseUtils.filter(jobFolders.getmTree().getmRootSeqNo()) %>"<%= jobFolders.isRestrictionEnabled() && jobFolders.getmTree().isRoot(jobFolders.getmSelectedNode().getmNodeSeqNo()) ? " selected" : "" %>><%= res.getString("reports/jobSelectionSubset.msg.rootFolder") %></option>
<%= o %></select></label>
	<label><input type="checkbox" id="jobFolderRecursive"<%= jobFolders.isRecursive() ? " checked" : "" %>> <%= res.getString(r + "recursive") %></label></p>
<%	} else {
		HostedObjectSelectionTreeViewState warehouse = (HostedObjectSelectionTreeViewState) state;
		JobStatisticsReportResultSettingsViewData viewData = path.contains("tracking") ? TrackingStatisticsReportResultSettings.get(session) : DeliveryStatisticsReportResultSettings.get(session);
		StringBuilder o = new StringBuilder();
		options(warehouse.getmTree(), warehouse.getmTree().getmRootSeqNo(), "", "SELECTED_LIST_OR_GROUP:", true,
			warehouse.getSelectionState() == HostedObjectSelectionTreeViewState.SelectionState.SELECTED_LIST_OR_GROUP ? "SELECTED_LIST_OR_GROUP:" + warehouse.getmSelectedNode().getmNodeSeqNo() : "", res, o); %>
<p><label><%= res.getString(r + "warehouse") %> <select id="warehouseSelection"><option value="NOT_RESTRICTED"><%= res.getString(r + "anyWarehouse") %></option>
	<option value="NO_SUBSCRIBER_LIST"<%= warehouse.getSelectionState() == HostedObjectSelectionTreeViewState.SelectionState.NO_SUBSCRIBER_LIST ? " selected" : "" %>><%= res.getString("reports/jobSelectionSubset.msg.noSubscriberList") %></option>
<%= o %>
<%		// the list server's lists that the user's jobs were sent to (loaded by prepareWarehouseObjectSettingsDialog)
		if (viewData.getAvailableListservLists() != null) {
			for (com.mitevik.lui.form.HTMLSelectOption list : viewData.getAvailableListservLists()) { %>
	<option value="SELECTED_CLASSIC_LIST:<%= ResponseUtils.filter(list.getKey()) %>"<%= list.getKey().equals(viewData.getSelectedClassicListservList()) ? " selected" : "" %>><%= ResponseUtils.filter(list.getDisplayText()) %></option>
<%			}
		} %></select></label></p>
<%	} %>
<p><button type="button" id="applySubset"><%= res.getString("reports.apply") %></button>
	<a href="<%= request.getContextPath() %>/JSP/explorer/explorer.jsp"><%= res.getString("reports.back") %></a></p>
</form>
<script>
document.getElementById("applySubset").onclick = function() {
	var subset = "<%= request.getContextPath() %>/selectJobSubsetForDataSource.do?sourcePage=<%= subset %>&", steps;
<%	if (folders) { %>
	var folder = document.getElementById("jobFolder").value;
	steps = [subset + "subsetSelectionState=" + (folder != "") + "&action=select&node=" + encodeURIComponent(folder || "<%= state.getmTree().getmRootSeqNo() %>"),
		subset + "jobFolderSelectionRecursive=" + document.getElementById("jobFolderRecursive").checked, subset + "dialogTreeToSession=true",
		"<%= action %>applyJobFolderSelection.action"];
<%	} else { %>
	var warehouse = document.getElementById("warehouseSelection").value.split(":");
	steps = [subset + "subsetSelectionState=" + warehouse[0] + (warehouse[0] == "SELECTED_LIST_OR_GROUP" ? "&action=select&node=" + encodeURIComponent(warehouse[1])
			: warehouse[0] == "SELECTED_CLASSIC_LIST" ? "&selectedClassicList=" + encodeURIComponent(warehouse.slice(1).join(":")) : ""),
		subset + "dialogTreeToSession=true", "<%= action %>applyWarehouseObjectSelection.action"];
<%	} %>
	var chain = Promise.resolve();
	steps.forEach(function(step) {
		chain = chain.then(function() { return fetch(step, {credentials: "same-origin"}); });
	});
	chain.then(function() { location.href = "<%= request.getContextPath() %>/JSP/explorer/explorer.jsp"; });
};
</script>
</body>
</html>
