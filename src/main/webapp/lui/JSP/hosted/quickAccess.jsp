<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.hosted.actions2.QuickAccessAction,com.mitevik.lui.hosted.model.DefaultLayoutVersion,com.mitevik.lui.hosted.model.HostedUtil,com.mitevik.lui.hosted.model.it030.HostedListBase,com.mitevik.lui.hosted.model.it030.ListContainer,com.mitevik.lui.hosted.model.it030.MembershipAreaMode,com.mitevik.lui.hosted.subs.action.ListContainerBaseAction,com.mitevik.lui.model.sysdropin.SysDropInSubscriberWebsiteURL" %><%
	// the subscriber access pages of the session's dataset (the public website menus' item "Subscriber
	// access pages", PublicWebsiteMenu.addPageURLsMenuItem, which names the dataset in the URL): the addresses of the
	// dataset's public pages that a visitor opens (the website, subscribe to the dataset and to each list, log in, a new
	// password, unsubscribe from a list), and the mini subscribe forms of QuickAccessAction (/hosted/quickAccess_loadMiniForm.action,
	// c: the dataset, l: a list; it answers by AJAX with the form's texts and source, and why visitors cannot use it)
	ResourceBundle res = LUIMain.getBundle(session);
	ListContainer container = (ListContainer) session.getAttribute(ListContainer.SESSION_KEY);
	if (container == null) {
		response.sendRedirect(request.getContextPath() + "/JSP/index.jsp");
		return;
	}
	String site = HostedUtil.getSubscriberPagesServerContext(container);
	String subscribe = ListContainerBaseAction.addContainerToURL(site + "/subscribe.html", container, request).toString();
	String p = "hosted/quickAccess.";
%><!DOCTYPE html>
<html>
<head><title><%= res.getString(p + "title.page") %></title>
<script>
// the mini form of the dataset (pList empty) or of a list, shown in the element pId
function lastMiniForm(pId, pList) {
	fetch("<%= request.getContextPath() %>/hosted/quickAccess_loadMiniForm.action?<%= QuickAccessAction.PARAM_CONTAINER_SEQ_NO %>=<%= container.getmSeqNo() %>"
			+ (pList ? "&<%= QuickAccessAction.PARAM_LIST_SEQ_NO %>=" + pList : "")).then(r => r.text()).then(t => {
		let x = new DOMParser().parseFromString(t, "text/xml"), e = document.getElementById(pId);
		let c = n => { let s = x.querySelector("cdata[name=" + n + "]"); return s ? s.textContent : ""; };
		let err = x.querySelector("syserror, usererror");
		if (err) {
			e.textContent = err.textContent;
			return;
		}
		let source = "<form" + c("<%= QuickAccessAction.FORM_SOURCE_END %>");
		e.innerHTML = "<h3>" + c("<%= QuickAccessAction.INTRO_TITLE %>") + "</h3><p>" + c("<%= QuickAccessAction.INTRO_MESSAGE %>") + "</p>"
			+ "<p class=\"error\">" + c("<%= QuickAccessAction.NO_PUBLIC_ACCESS_WARNING %>") + "</p>"
			+ "<h4>" + c("<%= QuickAccessAction.SOURCE_CODE_TITLE %>") + "</h4><textarea rows=\"6\" cols=\"80\" readonly></textarea>"
			+ "<h4>" + c("<%= QuickAccessAction.SAMPLE_FORM_TITLE %>") + "</h4><p>" + c("<%= QuickAccessAction.SAMPLE_FORM_MESSAGE %>") + "</p>" + source;
		e.querySelector("textarea").value = source;
		let alertText = c("<%= QuickAccessAction.NO_PUBLIC_ACCESS_ALERT %>");
		if (alertText) {
			e.querySelector("form").onsubmit = () => { alert(alertText); return false; };
		}
	});
	return false;
}
</script></head>
<body>
<h1><%= Util.format(res, p + "title.object", new Object[] {Util.encodeHTMLString(container.getmName())}) %></h1>
<p><%= res.getString(p + "msg.page") %></p>
<table>
<tr><td><%= res.getString(p + "label.website") %></td><td><a href="<%= Util.encodeHTMLString(SysDropInSubscriberWebsiteURL.getURL(container)) %>"><%= Util.encodeHTMLString(SysDropInSubscriberWebsiteURL.getURL(container)) %></a></td></tr>
<tr><td><%= res.getString(p + "label.subscribe") %></td><td><a href="<%= Util.encodeHTMLString(subscribe) %>"><%= Util.encodeHTMLString(subscribe) %></a></td></tr>
<% for (String pageName : new String[] {"login", "requestPassword"}) {
	String url = ListContainerBaseAction.addContainerToURL(site + "/" + pageName + ".html", container, request).toString(); %>
<tr><td><%= res.getString(p + "label." + pageName) %></td><td><a href="<%= Util.encodeHTMLString(url) %>"><%= Util.encodeHTMLString(url) %></a></td></tr>
<% } %></table>
<% // the dataset's join form where its target takes a dataset: the first step of layout V1, or the address step of a
	// dataset that is not in multiple mode (its list in the URL); in multiple mode the address step needs a list, so the lists' forms stand for it
	if (container.getDefaultLayoutVersion(false) == DefaultLayoutVersion.V1 || container.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE) { %>
<p><a href="#" onclick="return lastMiniForm('form', '')"><%= res.getString(p + "link.joinForm") %></a></p>
<div id="form"></div>
<% } %>
<h2><%= res.getString(p + "label.lists") %></h2>
<table>
<% for (Iterator<HostedListBase> lists = container.getListsSortedByName(); lists.hasNext(); ) {
	HostedListBase list = lists.next();
	String listId = Util.encodeURLString(list.getCustomizationId().getFullListId());
	// the list's subscribe page as the member area links it (ListActionLinkPlaceholder): its id only in multiple mode
	String listSubscribe = subscribe + (container.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE ? "&mListId=" + listId : "");
	String unsubscribe = ListContainerBaseAction.addListIdToURL(site + "/unsubscribeList.html", container, list.getCustomizationId(), request); %>
<tr><td><%= Util.encodeHTMLString(list.getDisplayName()) %></td>
	<td><%= res.getString(p + "label.subscribe") %>: <a href="<%= Util.encodeHTMLString(listSubscribe) %>"><%= Util.encodeHTMLString(listSubscribe) %></a><br>
		<%= res.getString(p + "label.unsubscribe") %>: <a href="<%= Util.encodeHTMLString(unsubscribe) %>"><%= Util.encodeHTMLString(unsubscribe) %></a></td>
	<td><a href="#" onclick="return lastMiniForm('form<%= list.getmSeqNo() %>', '<%= list.getmSeqNo() %>')"><%= res.getString(p + "link.subscribeForm") %></a>
		<div id="form<%= list.getmSeqNo() %>"></div></td></tr>
<% } %></table>
<p><a href="<%= request.getContextPath() %>/JSP/index.jsp"><%= res.getString("hosted/home") %></a></p>
</body>
</html>
