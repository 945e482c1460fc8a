<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.SetContentAction,com.mitevik.lui.form.ContentBaseForm,com.mitevik.lui.model.it019.User" %><%
	// the drop-ins panel of the content editor (ContentOptionsAction.DROP_INS_CONTENT_PAGE), included by the
	// content page and rendered anew by the content options when the drop-in tags change (parameters openingTag,
	// closingTag): the drop-ins of the user's scope, each with its tag, which a button inserts into the content at the cursor
	ResourceBundle res = LUIMain.getBundle(session);
	User user = (User) session.getAttribute(User.SESSION_KEY);
	ContentBaseForm form = SetContentAction.getContentForm(session);
	if (user == null || form == null) {
		return;
	}
	String openingTag = request.getParameter("openingTag") != null ? request.getParameter("openingTag") : form.getmDropInOpeningTag();
	String closingTag = request.getParameter("closingTag") != null ? request.getParameter("closingTag") : form.getmDropInClosingTag();
	String p = "content/dropIns.";
	TreeSet<String> names;
	try {
		names = new TreeSet<String>(LUIMain.getDropInCache().getDropInsForScope(user).keySet());
	} catch (com.mitevik.lib.struts.InternalServerException e) {
		throw new ServletException(e);
	}
%><div id="dropInsPanelContent"><p><%= res.getString(p + "label") %>
<% if (!form.ismUseDropIns()) { %><%= res.getString(p + "off") %><% } else if (names.isEmpty()) { %><%= res.getString(p + "none") %><% } %></p>
<% if (form.ismUseDropIns() && !names.isEmpty()) { %><ul>
<% for (String name : names) { String tag = openingTag + name + closingTag; %>
	<li><%= Util.encodeHTMLString(name) %>: <code><%= Util.encodeHTMLString(tag) %></code>
		<button type="button" value="<%= Util.encodeHTMLString(tag) %>" onclick="insertDropIn(this.value)"><%= res.getString(p + "button.insert") %></button></li>
<% } %>
</ul>
<script>
// puts the drop-in's tag into the content's edit buffer at the cursor
function insertDropIn(tag) {
	var buffer = document.getElementsByName("mContentEditBuffer")[0];
	buffer.setRangeText(tag, buffer.selectionStart, buffer.selectionEnd, "end");
	buffer.focus();
}
</script>
<% } %></div>
