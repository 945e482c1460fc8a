<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.gui.TreeViewState,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.model.*,com.mitevik.lui.model.it019.User,com.mitevik.lui.model.it019.UserRightType,com.mitevik.lui.model.v06.ReportDataSourceTreeNodeContent,com.mitevik.lui.report.model.it012.*,org.apache.struts.util.ResponseUtils" %><%
	// the pane of a data source of a user's report (ExplorerPaneContents.REPORT_DATASOURCE, included by
	// explorer.jsp): its name, the refs of its jobs and the kinds of tracking events it counts; its raw events and its
	// move up or down, as its menus offer them
	ResourceBundle res = LUIMain.getBundle(session);
	Report report = (Report) session.getAttribute(Report.SESSION_KEY_REPORT);
	TreeViewState.SelectedNode selected = ExplorerTreeUtil.getTreeViewFromSession(session).getmSelectedNode();
	ReportEventDataSource ds = null;
	ReportDataSourceTreeNodeContent node = null;
	if (report != null && selected != null && selected.getmNodeContent() instanceof ReportDataSourceTreeNodeContent) {
		node = (ReportDataSourceTreeNodeContent) selected.getmNodeContent();
		ds = report.getDataSourceByID(node.getDataSourceID());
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
<%-- the download menu's RAW item (DownloadServlet.downloadModelReportResult writes this data source's events) once the
	report's result is there --%><%	if (com.mitevik.lui.menu.ReportDownloadMenuBase.isResultExecutionCompleted(session)) { %><p><a href="<%= response.encodeURL(request.getContextPath() + "/download/" + res.getString("download.trackingEventReport.raw") + "?type=REPORT_RESULT&downloadFormat=raw") %>"><%= res.getString("menu.report.downloadRaw") %></a></p>
<%	}
	// the edit menu's Move up and Move down (ReportDataSourceEditMenu: not for the first, not for the last), sent to
	// ExplorerTreeViewAction.handleChangeDataSourceIndex by the explorer's menuCall (menus.jspf), which shows the explorer again
	int index = node.getDataSourceIndex(), last = report.getDataSourceCount() - 1;
	String move = "menuCall('/explorerTreeView.do?action=changeDataSourceIndex&dataSourceID=" + Util.encodeURLString(ds.getmID()) + "&newDataSourceIndex=";
	if (last > 0 && ((User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY)).hasRightForReport(report.getReportID(), UserRightType.EDIT_REPORT)) {
%><p><%	if (index > 0) { %><a href="#" onclick="<%= move + (index - 1) %>'); return false"><%= res.getString("menu.reportDataSource.moveUp") %></a><% } %><%= index > 0 && index < last ? " | " : "" %><%	if (index < last) { %><a href="#" onclick="<%= move + (index + 1) %>'); return false"><%= res.getString("menu.reportDataSource.moveDown") %></a><% } %></p>
<%	}
	} %>
