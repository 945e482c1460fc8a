<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.actions2.AdminObjectListAction,com.mitevik.lui.model.AdminObjectList,com.mitevik.lui.model.AdminObjectListEntry,com.mitevik.lui.model.AdminObjectListOrderBy,com.mitevik.lui.model.ZOrderByInfo" %><%
	// the table of an administrator's object list (reports, templates, target groups,
	// drop-ins, sender profiles), included by the list's page and rendered again by its actions' applyNewSortOrder and
	// resetOrderBy (AdminObjectListAction), which hand over the parameters listSessionKey (the session key of the
	// AdminObjectList) and pageName (the path of the list's actions, e.g. /reports/adminReportList): the rows in the
	// session's order (AdminObjectListOrderBy), whose column headers change it; the ticked rows are named seqNo
	String listSessionKey = request.getParameter("listSessionKey");
	String pageName = request.getParameter("pageName");
	AdminObjectList list = listSessionKey == null ? null : (AdminObjectList) session.getAttribute(listSessionKey);
	if (list == null || pageName == null) {
		return;
	}
	// the rows are sorted as they are read
	list.refresh(session);
	AdminObjectListOrderBy orderBy = AdminObjectListOrderBy.get(session);
	ResourceBundle res = LUIMain.getBundle(session);
	String call = request.getContextPath() + pageName + "_";
	String pageParam = "pageName=" + Util.encodeURLString(pageName);
%><div id="adminObjectListTable">
<p><%= orderBy.getDisplayInfo(res, false) %>
	<a class="adminObjectListSort" href="<%= call %>resetOrderBy.action?<%= pageParam %>"><%= res.getString("adminObjectList.msg.resetOrder") %></a></p>
<table>
<tr><th></th>
<% for (AdminObjectListOrderBy.AdminObjectListColumn column : new AdminObjectListOrderBy.AdminObjectListColumn[] {
		AdminObjectListOrderBy.AdminObjectListColumn.NAME, AdminObjectListOrderBy.AdminObjectListColumn.FOLDER, AdminObjectListOrderBy.AdminObjectListColumn.OWNER}) {
	ZOrderByInfo info = orderBy.getOrderByInfo(column);
	String sort = call + "applyNewSortOrder.action?" + AdminObjectListAction.ORDER_BY + "=" + column + "&amp;" + pageParam + "&amp;" + AdminObjectListAction.ADD_ORDER_BY_AS_FIRST_ENTRY + "="; %>
	<th><a class="adminObjectListSort" href="<%= sort %>true" title="<%= Util.encodeHTMLString(res.getString("adminObjectList.msg.sortFirst")) %>"><%= res.getString(column.mColumnHeaderKey) %></a>
		(<a class="adminObjectListSort" href="<%= sort %>false" title="<%= Util.encodeHTMLString(res.getString("adminObjectList.msg.toggle")) %>"><%= res.getString(info.mOrderByInfoKey) %></a>)</th>
<% } %></tr>
<% for (AdminObjectListEntry e : list.getObjectRows()) { %>
<tr><td><input type="checkbox" name="seqNo" value="<%= Util.encodeHTMLString(e.mSeqNo) %>"<%= list.isObjectRowSelected(e) ? " checked" : "" %>></td>
	<td><%= Util.encodeHTMLString(e.mName) %></td><td><%= Util.encodeHTMLString(Objects.toString(e.mFolderPath, "")) %></td><td><%= Util.encodeHTMLString(Objects.toString(e.mOwnerName, "")) %></td></tr>
<% } %>
</table>
<script>
// a sort link's call answers the table anew (the ajax result's CDATA objectListTable), which takes this one's place with
// the same rows ticked
if (!window.adminObjectListSort) {
	window.adminObjectListSort = true;
	document.addEventListener("click", function(event) {
		var link = event.target.closest("a.adminObjectListSort");
		if (!link) {
			return;
		}
		event.preventDefault();
		fetch(link.href, {credentials: "same-origin"}).then(function(answer) { return answer.text(); }).then(function(xml) {
			var table = new DOMParser().parseFromString(xml, "text/xml").querySelector("cdata[name=<%= AdminObjectListAction.CDATA_OBJECT_LIST_TABLE %>]");
			if (!table) {
				return;
			}
			var old = document.getElementById("adminObjectListTable");
			var ticked = Array.from(old.querySelectorAll("input[name=seqNo]:checked")).map(function(box) { return box.value; });
			old.outerHTML = table.textContent;
			document.querySelectorAll("#adminObjectListTable input[name=seqNo]").forEach(function(box) { box.checked = ticked.indexOf(box.value) >= 0; });
		});
	});
}
</script>
</div>
