<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.gui.TreeViewState,com.mitevik.lui.LUIMain,com.mitevik.lui.model.*,com.mitevik.lui.model.v06.ReportDataSourceTreeNodeContent,com.mitevik.lui.report.model.it012.*,org.apache.struts.util.ResponseUtils" %><%
	// L33 (luir3): the pane of a data source of a user's report (ExplorerPaneContents.REPORT_DATASOURCE, included by
	// explorer.jsp): its name, the refs of its jobs and the kinds of tracking events it counts
	ResourceBundle res = LUIMain.getBundle(session);
	Report report = (Report) session.getAttribute(Report.SESSION_KEY_REPORT);
	TreeViewState.SelectedNode selected = ExplorerTreeUtil.getTreeViewFromSession(session).getmSelectedNode();
	ReportEventDataSource ds = null;
	if (report != null && selected != null && selected.getmNodeContent() instanceof ReportDataSourceTreeNodeContent) {
		ds = report.getDataSourceByID(((ReportDataSourceTreeNodeContent) selected.getmNodeContent()).getDataSourceID());
	}
	if (ds != null) {
		StringBuilder events = new StringBuilder();
		if (ds.ismUseOpenUpEvents()) events.append(res.getString("reports/dataSourceDefinition.label.opens")).append(' ');
		if (ds.ismUseClickEvents()) events.append(res.getString("reports/dataSourceDefinition.label.clicks")).append(' ');
		if (ds.ismUseForwardToFriendEvents()) events.append(res.getString("reports/dataSourceDefinition.label.forwards")).append(' ');
		if (ds.ismUseUnsubscribeEvents()) events.append(res.getString("reports/dataSourceDefinition.label.unsubscribes"));
%><p><%= res.getString("reports/reportDataSource.label.name") %> <%= ResponseUtils.filter(ds.getmName()) %></p>
<p><%= res.getString("reports/reportDataSource.label.jobs") %> <%= ResponseUtils.filter(Arrays.toString(ds.getSelectedJobRefs())) %></p>
<p><%= res.getString("reports/reportDataSource.label.events") %> <%= events %></p>
<%	} %>
