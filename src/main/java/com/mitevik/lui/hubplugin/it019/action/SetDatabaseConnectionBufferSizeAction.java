/*
 * Handles the submit of the database connection buffer size form, reading the form from the
 * session instead of the Struts argument. When the form reports a change, it stores the new size
 * in the registry and then asks the remote system status monitor to act on it, all under the hub
 * gatekeeper. An unchanged form stores nothing. Either way the status page follows.
 */
package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.SystemStatusMonitor;
import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.hubplugin.it019.form.ApplicationDatabaseConnectionBufferSizeForm;

import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetDatabaseConnectionBufferSizeAction extends ExceptionAwareAction {

	@Override
	public ActionForward performAction(ActionMapping     mapping,
										  ActionForm        form,
										  HttpServletRequest   request,
										  HttpServletResponse  response)
	throws ServletException,
	InternalServerException,
	ActionUserInputException {

		final HttpSession		session	= request.getSession();
		ApplicationDatabaseConnectionBufferSizeForm	applicationDatabaseConnectionBufferSizeForm
			= (ApplicationDatabaseConnectionBufferSizeForm)session.getAttribute(
				"lui19AppDatabaseConnectionBufferSizeForm");

		// A missing session form is reported as a server error, not as a user input message.
		if(applicationDatabaseConnectionBufferSizeForm == null) {
			throw new InternalServerException("Form missing in session");
		}

		try( final Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter() ) {
			final String	systemStatusMonitorLookupName
				= AccountValidatorServer.getValidator().getSystemStatusMonitorLookupName();

			// The monitor is looked up before storing, so an RMI lookup failure leaves the
			// registry untouched.
			if(applicationDatabaseConnectionBufferSizeForm.isChanged()) {
				final SystemStatusMonitor	statusMonitor = (SystemStatusMonitor)(
					NetUtil.lookupRMIObjectWithNamedSockets(
						systemStatusMonitorLookupName,
						RegistryHub.getSSLFactoryProvider()));
				// Storing comes before the monitor call; if the store throws, the monitor is never
				// told about a change.
				applicationDatabaseConnectionBufferSizeForm.storeInRegistry();
				statusMonitor.doAfterDatabaseConnectionBufferSizeChange();
			}
		}
		catch (RemoteException | NotBoundException | MalformedURLException | ZXObjectStoreException | ZXRemoteException e) {
			// Registry and RMI failures are wrapped as server errors, so the status page is not
			// shown.
			throw new InternalServerException("Unable to store settings in registry", e);
		}

		// buffer size form is left in session
		return mapping.findForward("lui19ViewDatabaseStatus");
	}

}
