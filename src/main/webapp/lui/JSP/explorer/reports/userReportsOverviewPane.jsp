<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lui.LUIMain" %><%
	// the pane of 'My reports' (ExplorerPaneContents.USER_REPORTS_OVERVIEW, included by explorer.jsp);
	// a new report is made in the two steps of the explorer tree (prepareForCreateEmptyReport, createEmptyReport),
	// then the explorer opens the new report node that the answer names
	ResourceBundle res = LUIMain.getBundle(session);
	String ctx = request.getContextPath();
%><form id="newReport" action="<%= ctx %>/explorerTreeView.do" method="post">
<%-- without the script below, the form itself asks for the new report (the pane's node, My reports, is the
	parent that createEmptyReport takes) --%><input type="hidden" name="action" value="createEmptyReport">
<p><label><%= res.getString("reports/userReportsOverview.label.newReport") %> <input type="text" name="name"></label>
<input type="submit" value="<%= res.getString("reports/userReportsOverview.button.create") %>"></p>
<p id="newReportMessage"></p>
</form>
<script>
document.getElementById('newReport').onsubmit = function() {
	var name = this.elements['name'].value;
	var url = '<%= ctx %>/explorerTreeView.do';
	// a value of the AJAX answer (<data><string name="...">)
	function value(xml, key) {
		var e = new DOMParser().parseFromString(xml, 'text/xml').querySelector('[name="' + key + '"]');
		return e ? e.textContent : null;
	}
	fetch(url + '?action=prepareForCreateEmptyReport').then(function() {
		return fetch(url + '?action=createEmptyReport&name=' + encodeURIComponent(name));
	}).then(function(r) { return r.text(); }).then(function(xml) {
		var seqNo = value(xml, 'selectedNodeSeqNo');
		if (seqNo) {
			location.href = '<%= ctx %>/explorerNavigation_selectNode.action?nodeSeqNo=' + encodeURIComponent(seqNo);
		} else {
			document.getElementById('newReportMessage').textContent = value(xml, 'treeOperationErrorMessage') || xml;
		}
	});
	return false;
};
</script>
