/*
 * Redirects an administrator to a host's admin interface: it looks up that host's admin mappings
 * and link URL in the hub registry, extends the URL through ListservMenuItem helpers, and
 * redirects the browser there.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.menu.ListservMenuItem;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ShowWAForHUBAction extends Action
{
	public static final String WA_HOST_PARAM = "waHost";
	public static final String WA_TARGET_PARAM = "waTarget";
	
	@Override
	public ActionForward perform(ActionMapping actionmapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response) throws IOException, ServletException
	{
		HttpSession session = request.getSession();
		User user = (User)session.getAttribute(User.SESSION_KEY);
		// Non-admin users get 403 and nothing else runs.
		if (!user.isAdmin())
		{
			response.sendError(HttpServletResponse.SC_FORBIDDEN);
			return null;
		}

		String waHost = request.getParameter(WA_HOST_PARAM);
		String waTarget = request.getParameter(WA_TARGET_PARAM);
		
		// Builds a link back to this same action, with the session id in the path and both
		// parameters URL-encoded, which is later passed on as the menu URL.
		String menuURL = "/showWAForHUB.do;jsessionid=" + session.getId() + "?" + WA_HOST_PARAM + "=" +
			Util.encodeURLString(waHost) + "&" + WA_TARGET_PARAM + "=" + Util.encodeURLString(waTarget);

		HUBRegLocal hubRegistry = LUIMain.getHubRegistry();
		String adminMappings =
			(String)hubRegistry.get(HUBReg.Key.ADMIN_MAPPINGS, HUBReg.Entry.make(waHost));
		String url = (String)hubRegistry.get(HUBReg.Key.INTERFACE_LINKS.subkey(waHost),
			HUBReg.Entry.INTERFACE_LINK_URL);
		// Each step extends the URL from the step before: base parameters, then the target, then
		// the admin wrapping.
		url = ListservMenuItem.addBaseParamsToWAAccessURL(url, adminMappings, session);
		url = ListservMenuItem.addTargetParamToWAAccessURL(url, waTarget);
		url = ListservMenuItem.getURLForAdmin(
			url, waHost, menuURL, actionmapping, session, request, response);
		
		response.sendRedirect(url);
			
		// Returning null tells Struts the response has already been sent.
		return null;
	}

}
