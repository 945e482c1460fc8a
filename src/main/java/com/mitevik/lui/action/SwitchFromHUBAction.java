/*
 * Handles entry into this component from the HUB. It logs the switch unless the target is the
 * logged-out page, and records "LUI" as the admin's last used component when a session parameter
 * is sent. The remaining work is left to the base class.
 */
package com.mitevik.lui.action;

import com.mitevik.lib.struts.SwitchFromOtherComponentAction;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.preferences.PreferencesUser;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SwitchFromHUBAction extends SwitchFromOtherComponentAction
{

	@Override
	public ActionForward perform(ActionMapping actionmapping, ActionForm form,
		HttpServletRequest request, HttpServletResponse response)
		throws IOException, ServletException
	{
		// The target parameter is expected on every request here, since contains is called on it
		// directly.
		if (!request.getParameter("target").contains(
			"loggedOut.jsp"))
		{
			LUIMain.sLogger.log("Admin interface switched from HUB");
		}
		if (request.getParameter("session") != null)
		{
			PreferencesUser.getFromSession(request.getSession()).putDefaultEntry(
				PreferencesUser.Key.LAST_COMPONENT_USED_BY_ADMIN, "LUI");
		}
		return super.perform(actionmapping, form, request, response);
	}
}
