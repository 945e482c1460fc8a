<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.action.SelectListContainerAction,com.mitevik.lui.hosted.model.HostedUtil,com.mitevik.lui.hosted.model.SubscriberStatisticsReportResult,com.mitevik.lui.hosted.model.it019.UserColumns,com.mitevik.lui.hosted.model.it030.*,com.mitevik.lui.db.HostedObjectType" %><%
	// the pane of a dataset or list selected in the explorer (ExplorerPaneContents.DATASET, HOSTED_LIST), included
	// by explorer.jsp: the list (else the dataset) that the node put in the session, its description, subscribers or
	// members, lists and fields, and the tabs of HostedObjectTab (SelectListContainerAction.handleSelectTab keeps the one
	// chosen): the subscribers page, the statistics over time with their downloads, the demographics
	ResourceBundle res = LUIMain.getBundle(session);
	HostedObjectBase o = (HostedObjectBase) session.getAttribute(HostedListBase.SESSION_KEY);
	if (o == null) {
		o = (HostedObjectBase) session.getAttribute(ListContainer.SESSION_KEY);
	}
	if (o == null) {
		return;
	}
	String p = o instanceof ListContainer ? "hosted/listContainerInfo." : "hosted/listDetails.";
	String cp = request.getContextPath();
	UserColumns cols = HostedUtil.joinUserColumns(o);
	HostedObjectTab selectedTab = (HostedObjectTab) session.getAttribute(SelectListContainerAction.SELECTED_TAB);
%><p><%= res.getString("hosted/wizard.label.description") %>: <%= Util.encodeHTMLString(Objects.toString(o.getmPublicDescription(), "")) %></p>
<p><%= MessageFormat.format(res.getString(p + "msg.confirmedCount"), o.getConfirmedSubscriberCount()) %> | <%= MessageFormat.format(res.getString(p + "msg.unconfirmedCount"), o.getUnconfirmedSubscriberCount()) %><% if (o instanceof ListContainer) { %> | <%= MessageFormat.format(res.getString(p + "msg.listCount"), ((ListContainer) o).getHostedListsCount()) %><% } %></p>
<p><%= res.getString("hosted/wizard.page.profileFields") %>: <% for (int i = 0; i < cols.sizeOfSingle(); i++) { %><%= i > 0 ? ", " : "" %><%= Util.encodeHTMLString(cols.getFromSingle(i).getmName()) %><% } %></p>
<p><% for (HostedObjectTab tab : HostedObjectTab.values()) { String label = res.getString(p + "tab." + tab); %><%= tab.ordinal() > 0 ? " | " : "" %><%= tab == selectedTab ? "<b>" + label + "</b>" : "<a href=\"" + response.encodeURL(cp + tab.select()) + "\">" + label + "</a>" %><% } %></p>
<% if (selectedTab == HostedObjectTab.STATISTICS_OVER_TIME) {
	// the statistics of the dataset, or of the list (a single-list dataset's one list), and their downloads (DownloadServlet)
	SubscriberStatisticsReportResult r = SubscriberStatisticsReportResult.getFromSession(session, false);
	String download = cp + "/download?type=" + (r.getHostedObjectType() == HostedObjectType.HOSTED_LIST ? "HOSTED_LIST_STATISTICS" : "LIST_CONTAINER_STATISTICS") + "&downloadFormat="; %>
<p><%= res.getString("reports.download") %>
	<a href="<%= Util.encodeHTMLString(response.encodeURL(download + "csv")) %>">CSV</a>
	<a href="<%= Util.encodeHTMLString(response.encodeURL(download + "xls")) %>"><%= res.getString("reports.spreadsheet") %></a>
	<a href="<%= Util.encodeHTMLString(response.encodeURL(download + "pdf")) %>">PDF</a></p>
<jsp:include page="/JSP/reports/include/subscriberStatisticsReportBottomPane.jsp"/>
<% } else if (selectedTab == HostedObjectTab.DEMOGRAPHIC_BREAKDOWN) { %>
<p><a href="<%= cp %>/reports/singleFieldDemographicsReport_dispatchToInput.action"><%= res.getString("home.demographics") %></a></p>
<% } else { %>
<p><a href="<%= cp %>/subscribersList_showList.action"><%= res.getString(o instanceof ListContainer ? "hosted/home.members" : "hosted/home.subscribers") %></a></p>
<% } %>
