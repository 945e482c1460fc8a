<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.gui.*,com.mitevik.lui.LUIMain,com.mitevik.lui.model.*,org.apache.struts.util.ResponseUtils" %><%
	// Pane of a navigation node (an overview or a folder, ExplorerPaneContents with one argument):
	// the objects and folders in the selected node, each one a link that selects it
	ResourceBundle res = LUIMain.getBundle(session);
	ExplorerTreeViewState treeView = ExplorerTreeUtil.getTreeViewFromSession(session);
	synchronized (treeView) {
		TreeViewTree tree = treeView.getmTree();
		TreeViewState.SelectedNode selected = treeView.getmSelectedNode();
		if (selected == null || !tree.hasChildren(selected.getmNodeSeqNo())) {
			String key = "explorer/explorerNavigationNodePane.msg.empty";
			String text;
			try {
				text = res.getString(key);
			} catch (MissingResourceException e) {
				text = key;
			}
%><p><%= text %></p><%
		} else {
%><ul>
<%			for (Iterator<String> it = tree.getChildSeqNos(selected.getmNodeSeqNo()); it.hasNext(); ) {
				String seqNo = it.next();
				String url = response.encodeURL(request.getContextPath() + "/explorerNavigation_selectNode.action?nodeSeqNo=" + seqNo); %>
<li><a href="<%= ResponseUtils.filter(url) %>"><%= ResponseUtils.filter(tree.getNodeLabel(seqNo, res)) %></a></li>
<%			} %>
</ul><%
		}
	}
%>
