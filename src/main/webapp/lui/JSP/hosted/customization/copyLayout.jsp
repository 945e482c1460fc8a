<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.opensymphony.xwork2.ActionContext,com.mitevik.lib.gui.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.*,com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent" %><%!
	// the datasets of the selection tree below a node, each with the button that selects it (selectNode) and copies its layout
	private static void writeTree(TreeViewTree pTree, String pSeqNo, ResourceBundle pRes, JspWriter pOut) throws Exception {
		if (!pTree.hasChildren(pSeqNo))
			return;
		pOut.println("<ul>");
		for (Iterator<String> it = pTree.getChildSeqNos(pSeqNo); it.hasNext(); ) {
			String seqNo = it.next();
			pOut.print("<li>" + Util.encodeHTMLString(pTree.getNodeLabel(seqNo, pRes)));
			if (pTree.getNodeContent(seqNo) instanceof DatasetTreeAnchorNodeContent)
				pOut.print(" <button type=\"button\" onclick=\"copyLayout('" + Util.encodeStringForJavaScript(seqNo) + "')\">" + pRes.getString("hosted/copyLayout.copy") + "</button>");
			writeTree(pTree, seqNo, pRes, pOut);
			pOut.println("</li>");
		}
		pOut.println("</ul>");
	}
%><%
	// the copy of another dataset's subscriber page layout into the dataset whose customization is open
	// (CopyLayoutCustomizationAction, copyLayout_*): the datasets of the copy source selection tree; the chosen one is
	// selected (selectNode, an AJAX call), then copied (copy), which returns to the customization overview
	ResourceBundle res = LUIMain.getBundle(session);
	CopyLayoutCustomizationAction action = (CopyLayoutCustomizationAction) ActionContext.getContext().getActionInvocation().getAction();
	TreeViewState tree = (TreeViewState) session.getAttribute(CopyLayoutCustomizationAction.SELECTION_TREE_SESSION_KEY);
	String base = request.getContextPath() + "/hosted/customization/copyLayout_";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("hosted/copyLayout.title") %></title>
<script>
function copyLayout(pSeqNo) {
	fetch("<%= base %>selectNode.action?selectedNodeSeqNo=" + encodeURIComponent(pSeqNo)).then(function() { location = "<%= base %>copy.action"; });
}
</script></head>
<body>
<h1><%= res.getString("hosted/copyLayout.title") %></h1>
<% for (Object error : action.getActionErrors()) { %><p class="error"><%= error %></p>
<% } %>
<p><%= res.getString("hosted/copyLayout.intro") %></p>
<% if (tree != null) { synchronized (tree) { writeTree(tree.getmTree(), tree.getmTree().getmRootSeqNo(), res, out); } } %>
<p><a href="<%= base %>cancel.action"><%= res.getString("hosted/button.cancel") %></a></p>
</body>
</html>
