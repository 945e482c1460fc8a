<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,com.mitevik.lib.util.Util,com.mitevik.lui.LUIMain,com.mitevik.lui.action.SetContentAction,com.mitevik.lui.action.SetHTMLContentAction,com.mitevik.lui.form.ContentBaseForm,com.mitevik.lui.form.HTMLContentForm,com.mitevik.lui.model.v06.LandingPages" %><%
	// the landing pages panel of the content editor (ContentOptionsAction.LANDING_PAGES_CONTENT_PAGE), included by the
	// content page for HTML content: the landing pages of the session's content form; its buttons post the content page's form with
	// showLanding (edit the landing pages), setLanding (a page by its ID, or "new"; with landingPageName_Page, the current page renamed),
	// deleteLanding (the current page), newLandingFormat (the current page switched between HTML and PDF, its code made anew)
	// or showHTML (back); the edit of a delivered job's current landing page (selectlp) offers only that page and its name
	ResourceBundle res = LUIMain.getBundle(session);
	ContentBaseForm form = SetContentAction.getContentForm(session);
	if (!(form instanceof HTMLContentForm) || form.getmSelectedTemplate() != null) {
		return;
	}
	String p = "content/landingPages.";
	LandingPages pages = form.getmLandingPages();
	boolean editing = form.getCurrentEditorTab() == ContentBaseForm.EditorTab.LANDING_PAGES;
	boolean delivered = form.isLandingPageEditOfDeliveredJob();
%><div id="landingPagesContent"><p><%= res.getString(p + "label") %>
<% if (pages == null || !editing && pages.isEmpty()) { %><%= res.getString(p + "none") %><% } %></p>
<% if (pages != null && (editing || !pages.isEmpty())) { %><ul>
<% for (Iterator<LandingPages.Page> it = pages.getPagesSorted(); it.hasNext(); ) { LandingPages.Page landingPage = it.next(); %>
	<li><%= Util.encodeHTMLString(landingPage.name()) %><% if (editing && landingPage.id() == pages.getCurrentPageID()) { %> (<%= res.getString(p + "current") %>)<% } else if (!delivered) { %>
		<button type="button" onclick="landingPages('<%= SetContentAction.SET_LANDING_PAGE %>', '<%= landingPage.id() %>')"><%= res.getString(p + "button.edit") %></button><% } %></li>
<% } %>
</ul>
<% } %><% if (editing) { %><p><label><%= res.getString(p + "label.name") %> <input type="text" id="landingPageName" value="<%= Util.encodeHTMLString(pages.getPageName()) %>"></label>
	<button type="button" onclick="landingPages('landingPageName_Page', document.getElementById('landingPageName').value, '<%= SetContentAction.SET_LANDING_PAGE %>', '<%= pages.getCurrentPageID() %>')"><%= res.getString(p + "button.rename") %></button></p>
<% } %><p><% if (editing && !delivered) { %><button type="button" onclick="landingPages('<%= SetContentAction.SET_LANDING_PAGE %>', 'new')"><%= res.getString(p + "button.new") %></button>
	<button type="button" onclick="landingPages('<%= SetContentAction.DELETE_LANDING_PAGE %>', 'true')"><%= res.getString(p + "button.delete") %></button>
	<button type="button" onclick="landingPages('<%= SetContentAction.NEW_LANDING_PAGE_FORMAT %>', 'true')"><%= res.getString(p + (pages.isPagePdfFormat() ? "button.htmlFormat" : "button.pdfFormat")) %></button>
	<button type="button" onclick="landingPages('<%= SetHTMLContentAction.SHOW_HTML %>', 'true')"><%= res.getString(p + "button.back") %></button>
<% } else if (!editing) { %><button type="button" onclick="landingPages('<%= SetContentAction.SHOW_LANDING_PAGES %>', 'true')"><%= res.getString(p + "button.show") %></button>
<% } %></p>
<script>
// posts the content page's form (the edits are kept) with the button's parameter; the form is found by its name, as the text
// alternative tab of a message without one has no code box
function landingPages() {
	var f = document.forms["htmlContentForm"];
	for (var i = 0; i < arguments.length; i += 2) {
		var input = document.createElement("input");
		input.type = "hidden";
		input.name = arguments[i];
		input.value = arguments[i + 1];
		f.appendChild(input);
	}
	f.requestSubmit();
}
</script></div>
