<%@ page contentType="text/html; charset=UTF-8" import="java.util.*,java.text.MessageFormat,com.mitevik.hub.adminui.AdminLoginForm,com.mitevik.hub.adminui.menu.*,com.mitevik.lib.struts.*,org.apache.struts.util.ResponseUtils" %><%!
	// A text of the bundle; the key itself where a plug-in's texts are missing
	private static String getText(ResourceBundle pRes, String pKey) {
		try {
			return pRes.getString(pKey);
		} catch (MissingResourceException e) {
			return pKey;
		}
	}

	// Writes the visible items of a menu as nested lists of plain links; each link goes through
	// /mainMenu.do (MenuAction), which lets the item act on the session and redirects to its page
	private static void writeMenu(PulldownMenu pMenu, ResourceBundle pRes, PageContext pPageContext, JspWriter pOut) throws Exception {
		pOut.println("<ul>");
		for (Iterator<PulldownMenuItemBase> it = pMenu.getItems(); it.hasNext(); ) {
			PulldownMenuItemBase item = it.next();
			if (!item.isVisible() || item instanceof PulldownMenuSeparator) {
				continue;
			}
			String label = item.getTextKey() == null ? "" : ResponseUtils.filter(MessageFormat.format(getText(pRes, item.getTextKey()), (Object[]) item.getTextMergeValues()));
			if (item instanceof PulldownMenu) {
				pOut.println("<li>" + label);
				writeMenu((PulldownMenu) item, pRes, pPageContext, pOut);
				pOut.println("</li>");
				continue;
			}
			PulldownMenuItem menuItem = (PulldownMenuItem) item;
			// items that only run a script in the page (print, context help) are left out
			if (menuItem.getOnClick() != null && menuItem.getOnClick().endsWith("return false;")) {
				continue;
			}
			String url = null;
			if (menuItem.isEnabled()) {
				try {
					url = menuItem.getAction(pPageContext);
				} catch (java.net.MalformedURLException e) {
					// a forward that is not mapped: the item is shown without a link
				}
			}
			pOut.println(url == null ? "<li>" + label + "</li>" : "<li><a href=\"" + ResponseUtils.filter(url) + "\">" + label + "</a></li>");
		}
		pOut.println("</ul>");
	}
%><%
	// Start page of the HUB after the login (forward "home"): the main menu and the account menu as links
	ResourceBundle res = ResourceBundle.getBundle("com.mitevik.hub.adminui.res.HUBAdminUIResources", request.getLocale());
	AdminLoginForm login = (AdminLoginForm) session.getAttribute(AdminLoginForm.SESSION_KEY);
	if (login == null) {
		response.sendRedirect(request.getContextPath() + "/");
		return;
	}
	// MenuAction finds the menus in the session
	MainMenu mainMenu = (MainMenu) session.getAttribute(MainMenu.SESSION_KEY);
	if (mainMenu == null) {
		mainMenu = new MainMenu(session);
		session.setAttribute(MainMenu.SESSION_KEY, mainMenu);
	}
	SecondaryMenu secondaryMenu = (SecondaryMenu) session.getAttribute(SecondaryMenu.SESSION_KEY);
	if (secondaryMenu == null) {
		secondaryMenu = new SecondaryMenu(session);
		session.setAttribute(SecondaryMenu.SESSION_KEY, secondaryMenu);
	}
	// the user list's filter, which the menus read (the plug-ins' user rights item): as the user list page makes it
	if (session.getAttribute(com.mitevik.hub.adminui.UserListFilterForm.NAME) == null) {
		session.setAttribute(com.mitevik.hub.adminui.UserListFilterForm.NAME, new com.mitevik.hub.adminui.UserListFilterForm());
	}
	mainMenu.prepareForDisplay(pageContext);
	secondaryMenu.prepareForDisplay(pageContext);
%><!DOCTYPE html>
<html>
<head><title><%= res.getString("home.title") %></title></head>
<body>
<h1><%= res.getString("home.title") %></h1>
<% com.mitevik.hub.adminui.Administrator loggedIn = (com.mitevik.hub.adminui.Administrator) session.getAttribute(com.mitevik.hub.adminui.Administrator.LOGGED_IN_ADMINISTRATOR_SESSION_KEY); /* also after a login by reference (the switch from LUI) */ %>
<p><%= MessageFormat.format(res.getString("home.loggedInAs"), loggedIn != null ? loggedIn.getmUserName() : login.getmUsername()) %></p>
<%@ include file="errors.jspf" %>
<% writeMenu(mainMenu, res, pageContext, out); writeMenu(secondaryMenu, res, pageContext, out); %>
<p><a href="<%= request.getContextPath() %>/logout.do"><%= res.getString("home.logout") %></a></p>
</body>
</html>
