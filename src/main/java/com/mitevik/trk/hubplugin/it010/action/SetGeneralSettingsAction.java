/*
 * Handles submission of the general settings form. A cancelled request goes straight to the "home"
 * forward; otherwise the registry domain held in the session is read and the form's values are
 * written to that domain. The domain must already be in the session, which the menu item that
 * opens the form arranges. Store and remote failures are logged with their stack trace and turned
 * into an ActionException that carries a generic storing error.
 */
package com.mitevik.trk.hubplugin.it010.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.trk.hubplugin.it010.form.ApplicationGeneralSettingsForm;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetGeneralSettingsAction extends ExceptionAwareAction {

	@Override
	public ActionForward performAction(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response) throws ServletException, ActionException {

		// A cancel submits no data, so nothing is stored and the user simply returns home.
		if (isCancelled(request)) {
			return mapping.findForward("home");
		}

		HttpSession session = request.getSession();
		String domain = (String) session.getAttribute(ConfigLevel.SESSION_KEY_DOMAIN);
		// A null or empty value means the settings menu item, which puts the domain into the
		// session before showing the form, was not used for this session.
		if (domain == null || domain.isEmpty()) {
			throw new ActionException(new ActionError("plugin/TRK10/app.err.internalServerError"));
		}
		// The form is cast without a check, so the mapping must bind this action to
		// ApplicationGeneralSettingsForm. The store runs inside a try-with-resources on
		// RegistryHub.GATEKEEPER, which is closed on every path, including when storing throws.
		try(Gatekeeper x = RegistryHub.GATEKEEPER.enter()) {
			((ApplicationGeneralSettingsForm) form).storeDataInRegistry(domain);
		}
		catch (ZXObjectStoreException | ZXRemoteException e) {
			// Both failure kinds are handled alike: the full trace goes to logAndNotify together
			// with the session's activity backlog, while the user sees only the generic message.
			RegistryHub.sLogger.logAndNotify("Unable to store settings in registry: " + Util.getStackTrace(e),
					(ActivityBacklog) session.getAttribute(SessionActivityBacklog.SESSION_KEY));
			throw new ActionException(new ActionError("plugin/TRK10/app.err.errorWhileStoring"));
		}
		return mapping.findForward("home");
	}

}
