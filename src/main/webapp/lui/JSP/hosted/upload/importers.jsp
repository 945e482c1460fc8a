<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,org.apache.struts.action.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.model.it030.*" %><%
	// the importers of the selected list (of the dataset where no list is selected), forward hostedDataImporters of
	// the list's and dataset's import menu items: import a file now, a new importer, and each importer's state (also whether a launch of it runs now) and actions
	// (HostedDataImporterAction, parameters UserAction and seqNo)
	ResourceBundle res = LUIMain.getBundle(session);
	ListContainer container = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
	HostedListBase list = (HostedListBase) session.getAttribute(HostedListBase.SESSION_KEY);
	if (container == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	HostedObjectBase target = list != null ? list : container;
	String p = "hosted/upload/importers.";
	String cp = request.getContextPath();
	String action = cp + "/hostedList/hostedDataImporter.do?seqNo=";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title") %></title></head>
<body>
<h1><%= res.getString(p + "title") %></h1>
<%@ include file="../errors.jspf" %>
<p><%= MessageFormat.format(res.getString(list != null ? p + "ofList" : p + "ofDataset"), Util.encodeHTMLString(list != null ? list.getDisplayName() : container.getmName())) %></p>
<p><a href="<%= cp %>/hostedList/prepareForUpload.do?importType=<%= list != null ? "IMPORT_SUBSCRIBERS_NOW" : "IMPORT_MEMBERS_NOW" %>"><%= res.getString(p + "importNow") %></a> |
	<a href="<%= cp %>/hostedList/prepareForUpload.do?importType=<%= list != null ? "SUBSCRIBERS_IMPORTER" : "MEMBERS_IMPORTER" %>"><%= res.getString(p + "newImporter") %></a></p>
<table>
<tr><th><%= res.getString(p + "name") %></th><th><%= res.getString(p + "description") %></th><th><%= res.getString(p + "state") %></th><th><%= res.getString(p + "launchAddress") %></th><th></th></tr>
<% for (Iterator<HostedDataImporter> it = target.getImporters(); it.hasNext(); ) { HostedDataImporter imp = it.next(); String seqNo = Util.encodeURLString(imp.getmImporterSeqNo()); %>
<tr><td><%= Util.encodeHTMLString(String.valueOf(imp.getmImporterName())) %></td><td><%= Util.encodeHTMLString(imp.getmImporterDescription() == null ? "" : imp.getmImporterDescription()) %></td>
	<td><%= res.getString(imp.ismEnabled() ? p + "enabled" : p + "disabled") %><%= imp.getProgressReporter() != null && !imp.getProgressReporter().isComplete() ? ", " + res.getString(p + "running") : "" %></td>
	<%-- the address that launches the importer (a CSV importer's file posted as data), and a new one in its place --%><td><%= Util.encodeHTMLString(LUIMain.getServerContext(target.getmOwner()) + "/externalTrigger.do?token=" + Util.encodeURLString(imp.getmLaunchSecurityTokenToken())) %>
		<a href="<%= action + seqNo %>&amp;UserAction=CREATE_NEW_TOKEN"><%= res.getString(p + "newAddress") %></a></td>
	<td><a href="<%= action + seqNo %>&amp;UserAction=SELECT_FOR_EDIT"><%= res.getString(p + "edit") %></a>
		<a href="<%= action + seqNo %>&amp;UserAction=<%= imp.ismEnabled() ? "DISABLE" : "ENABLE" %>"><%= res.getString(imp.ismEnabled() ? p + "disable" : p + "enable") %></a>
		<a href="<%= action + seqNo %>&amp;UserAction=LAUNCH"><%= res.getString(p + "launch") %></a>
		<a href="<%= action + seqNo %>&amp;UserAction=DELETE"><%= res.getString(p + "delete") %></a>
		<%-- the importer's launch history --%><a href="<%= action + seqNo %>&amp;UserAction=VIEW_HISTORY"><%= res.getString(p + "history") %></a></td></tr>
<% } %>
</table>
<p><a href="<%= cp %>/JSP/index.jsp"><%= res.getString(p + "home") %></a></p>
</body>
</html>
