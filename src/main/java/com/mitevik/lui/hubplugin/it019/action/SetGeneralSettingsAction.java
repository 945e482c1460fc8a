/*
 * Handles submission of the general settings form, returning to "home" on cancel. Without the
 * refresh parameter it writes the form's values to the registry and returns home. With it, it sets
 * only the refresh flag in the current domain's application registry and forwards to "general".
 * Both registry writes run while the gatekeeper is entered, and store or remote failures become an
 * InternalServerException.
 */
package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.adminui.ConfigLevel;
import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.hubplugin.it019.form.ApplicationGeneralSettingsForm;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetGeneralSettingsAction
extends ExceptionAwareAction {

	public ActionForward performAction(ActionMapping     mapping,
										  ActionForm        form,
										  HttpServletRequest  request,
										  HttpServletResponse response)
	throws ServletException,
	ActionException,
	InternalServerException {

		if(isCancelled(request)) {
			return mapping.findForward("home");
		}

		// Only whether the parameter is present matters; its value is never read.
		if(request.getParameter(HUBReg.Entry.REFRESH_SUBSCRIBER_RESOURCES.mName) == null) {
			// Try-with-resources closes the gatekeeper after storing, including when
			// storeInRegistry throws.
			try( Gatekeeper g = RegistryHub.GATEKEEPER.enter() ) {
				// The cast requires that the mapping binds this action to an
				// ApplicationGeneralSettingsForm.
				ApplicationGeneralSettingsForm  applicationGeneralSettingsForm  = (ApplicationGeneralSettingsForm)form;
				applicationGeneralSettingsForm.storeInRegistry();
			}
			catch (ZXObjectStoreException | ZXRemoteException e) {
				throw new InternalServerException("Unable to store settings in registry", e);
			}

			return mapping.findForward("home");
		}
		else {
			// set the refresh flag in the domain's application registry
			HttpSession session = request.getSession();
			String	domain = (String)session.getAttribute(ConfigLevel.SESSION_KEY_DOMAIN);

			// Tracks whether enter succeeded so exit runs only when it did, for example not when
			// the proxy lookup fails first.
			boolean entered = false;
			try {
				HUBReg  domainReg   = new HUBReg(RegistryHub.getRegistryProxy(domain, "application", "HubRegProxy"));
				RegistryHub.GATEKEEPER.enter();
				entered = true;
				domainReg.put(HUBReg.Key.APPLICATION, HUBReg.Entry.REFRESH_SUBSCRIBER_RESOURCES, true);
			}
			catch (ZXObjectStoreException | ZXRemoteException e) {
				throw new InternalServerException("Unable to store settings in registry", e);
			} finally {
				if (entered) {
					RegistryHub.GATEKEEPER.exit();
				}
			}
			// Forwards back to the general settings page rather than home.
			return mapping.findForward("general");
		}
	}

}
