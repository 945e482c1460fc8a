/*
 * Handles posts from the application database connection page, reading the connection form from
 * the session instead of using the Struts argument. A request parameter picks one of four paths:
 * switching the database plugin, discarding a pending new connection, confirming that the database
 * is now empty, or submitting the settings. A submit asks the remote system status monitor to
 * validate the entered connection and checks the resulting state against the form's edit mode. It
 * then stores the form in the registry and, depending on any pending restore, conversion or
 * transfer, tells the monitor that the settings changed. Registry and monitor work runs inside the
 * hub gatekeeper.
 */
package com.mitevik.lui.hubplugin.it019.action;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.RegistryHub;
import com.mitevik.hub.SystemStatusMonitor;
import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.hub.adminui.res.HUBAdminUIResources;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.SystemStartupAbortedException;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.db.DatabaseBackupRestorer;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverParameters;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin.SystemDatabaseConnectionState;
import com.mitevik.lui.hubplugin.it019.form.ApplicationDatabaseConnectionForm;
import com.mitevik.lui.hubplugin.it019.form.ApplicationDatabaseConnectionForm.ConnectionSettingsEditMode;

import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SetDatabaseConnectionAction 
extends ExceptionAwareAction {

	/**
	 * Only the presence of these request parameters matters when a path is chosen in
	 * performAction; their values are never read.
	 */
	public static final String SWITCH_PARAM				= "switch";
	public static final String CONFIRM_NOW_EMPTY		= "confirmNowEmpty";
	public static final String DELETE_PENDING_PARAM	= "deletePending";
	/**
	 * Session key for the message shown when the transfer target is the current database; it is
	 * built from the simple class name, giving
	 * "SetDatabaseConnectionAction.currentDatabaseSuppliedForMove".
	 */
	public static final String CURRENT_DATABASE_SUPPLIED_FOR_MOVE	= SetDatabaseConnectionAction.class.getSimpleName() + ".currentDatabaseSuppliedForMove";

	public ActionForward performAction(ActionMapping     mapping,
										  ActionForm        form,
										  HttpServletRequest   request,
										  HttpServletResponse  response)
	throws ServletException,
	InternalServerException,
	ActionUserInputException {

		HttpSession		session	= request.getSession();
		// The form argument is ignored; the session copy is the one every handler edits, and a
		// missing copy is treated as a server error, not a user error.
		ApplicationDatabaseConnectionForm	connectionForm	= (ApplicationDatabaseConnectionForm)session.getAttribute("lui19AppDatabaseConnectionForm");

		if(connectionForm == null) {
			throw new InternalServerException("Form missing in session");
		}

		// The parameters are tested in this order, so a post carrying both switch and
		// deletePending only switches the plugin; a post with none of the three is a plain submit.
		if(request.getParameter(SWITCH_PARAM) != null) {
			return handleSwitchPlugin(connectionForm, mapping);
		}
		else if(request.getParameter(DELETE_PENDING_PARAM) != null) {
			return handleDeletePendingConnection(connectionForm, mapping);
		}
		else if(request.getParameter(CONFIRM_NOW_EMPTY) != null) {
			return handleConfirmNowEmpty(mapping);
		}
		else {
			return handleSubmit(connectionForm, mapping, session);
		}
	}

	/**
	 * Replaces the form's parameters with a fresh container from the selected plugin and
	 * redisplays the input page without a redirect; when no plugin is set, the old parameters
	 * stay.
	 */
	private ActionForward handleSwitchPlugin(ApplicationDatabaseConnectionForm connectionForm, ActionMapping	mapping) {
		SystemDatabasePlugin	plugin	= connectionForm.getDatabasePlugin();
		if(plugin != null) {
			connectionForm.setmDatabaseParameters(plugin.createParameterContainer(true));
		}
		return new ActionForward(mapping.getInput());
	}

	/**
	 * Discards the pending new connection while holding the gatekeeper and then shows the status
	 * page.
	 */
	private ActionForward handleDeletePendingConnection(ApplicationDatabaseConnectionForm connectionForm, ActionMapping	mapping)
	throws InternalServerException {
		try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()){
			deletePendingNewConnection(connectionForm);
		}

		return mapping.findForward("lui19ViewDatabaseStatus");
	}

	/**
	 * Looks up the status monitor over RMI and tells it the connection settings changed; every
	 * lookup or monitor failure becomes an InternalServerException.
	 */
	private ActionForward handleConfirmNowEmpty(ActionMapping	mapping)
			throws InternalServerException {
		try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()){
		SystemStatusMonitor statusMonitor = (SystemStatusMonitor) (
			NetUtil.lookupRMIObjectWithNamedSockets(
				AccountValidatorServer.getValidator().getSystemStatusMonitorLookupName(),
				RegistryHub.getSSLFactoryProvider()));

			statusMonitor.doAfterDatabaseConnectionSettingsChange();
		}
		catch (MalformedURLException | SystemStartupAbortedException | SQLException | NotBoundException | RemoteException | ClassNotFoundException | ZXObjectStoreException | IllegalAccessException | InstantiationException | InvocationTargetException | NoSuchMethodException e) {
			throw new InternalServerException(e);
		}

		return mapping.findForward("lui19ViewDatabaseStatus");
	}

	/**
	 * Deletes the new database parameters entry under the application key of the main registry and
	 * only then marks the transfer aborted on the form, so a failed delete leaves the flag unset.
	 * Both callers already hold the gatekeeper.
	 */
	private void deletePendingNewConnection(ApplicationDatabaseConnectionForm connectionForm)
	throws InternalServerException {

		HUBReg	reg	= new HUBReg(RegistryHub.getMainRegistry());
		try {
			reg.delete(HUBReg.Key.APPLICATION, HUBReg.Entry.NEW_DATABASE_PARAMETERS);
			connectionForm.setDatabaseTransferAborted(true);
		}
		catch (ZXObjectStoreException | ZXRemoteException e) {
			throw new InternalServerException("Unable to store settings in registry", e);
		}
	}

	/**
	 * All validation errors are collected and thrown together before anything is stored, so a
	 * rejected submit leaves the registry unchanged.
	 */
	private ActionForward handleSubmit(ApplicationDatabaseConnectionForm connectionForm, ActionMapping	mapping, HttpSession	session)
	throws InternalServerException, ActionUserInputException {

		HUBAdminUIResources		bundle	= RegistryHub.getBundle(session);
		ActionErrors			errors	= new ActionErrors();

		try (Gatekeeper gatekeeper = RegistryHub.GATEKEEPER.enter()) {
			SystemStatusMonitor statusMonitor = (SystemStatusMonitor) NetUtil.lookupRMIObjectWithNamedSockets(
					AccountValidatorServer.getValidator().getSystemStatusMonitorLookupName(), RegistryHub.getSSLFactoryProvider());

			SystemDatabaseConnectionState	connectionState	= null;
			try {
				// When the internal database is selected, validation uses the system default
				// internal settings instead of the parameters entered in the form.
				connectionState = statusMonitor.validateDatabaseConnection(
					connectionForm.isInternalDatabaseUsed()
						? new MySQLConnectorJDriverParameters().systemDefaultInternalSettings()
						: connectionForm.getmDatabaseParameters()
				);

				// The edit mode decides which connection state is valid; a mode other than the two
				// handled here adds no error.
				ConnectionSettingsEditMode connectionSettingsEditMode = connectionForm.getConnectionSettingsEditMode();
				if(connectionSettingsEditMode == ConnectionSettingsEditMode.CURRENT_CONNECTION) {
					if(statusMonitor.isBackupRestoreOrDataConversionPending()) {
						// user must point at an empty database for backup restore
						if(connectionState != SystemDatabaseConnectionState.EMPTY) {
							errors.add("errors", new ActionError("plugin/LUI19/editDatabaseConnection.err.invalidTargetDatabaseForBackupRestore"));
						}
					}
					else if(connectionState != SystemDatabaseConnectionState.MY_CURRENT_DATABASE) {
						// otherwise user must supply current database
						errors.add("errors", new ActionError("plugin/LUI19/editDatabaseConnection.err.invalidTargetDatabaseForRepair"));
					}
				}
				else if(connectionSettingsEditMode == ConnectionSettingsEditMode.TRANSFER_TARGET_CONNECTION) {
					// when transferring, user must supply an empty database (or the current database - see below)
					if(connectionState == SystemDatabaseConnectionState.MY_CURRENT_DATABASE) {
						// same database supplied, abort move
						session.setAttribute(CURRENT_DATABASE_SUPPLIED_FOR_MOVE, bundle.getString("plugin/LUI19/editDatabaseConnection.msg.suppliedSameDatabaseForMove"));
						// Giving the current database as a transfer target is not an error: the
						// edit becomes a current-connection edit and the pending new parameters
						// are deleted, so the form is still stored below.
						connectionForm.setConnectionSettingsEditMode(ConnectionSettingsEditMode.CURRENT_CONNECTION);
						deletePendingNewConnection(connectionForm);
					}
					else if(connectionState != SystemDatabaseConnectionState.EMPTY) {
						errors.add("errors", new ActionError("plugin/LUI19/editDatabaseConnection.err.invalidTargetDatabaseForMove"));
					}
				}
			}
			catch (DatabaseBackupRestorer.InvalidNonEmptyBackupRestoreDatabaseException e) {
				// A non-empty restore target detected during validation is reported with the same
				// message as the state check above.
				errors.add("errors", new ActionError("plugin/LUI19/editDatabaseConnection.err.invalidTargetDatabaseForBackupRestore"));
			} catch (SQLException | ZXObjectStoreException | ClassNotFoundException | IllegalAccessException | InstantiationException | NoSuchMethodException | InvocationTargetException e) {
				// Driver and connection failures are reported to the user along with the exception
				// message, rather than as server errors.
				errors.add("errors", new ActionError("plugin/LUI19/editDatabaseConnection.err.invalidConnection", e.getMessage()));
			}

			// The header and footer are added only when at least one error exists, so they always
			// frame a list.
			if(!errors.empty()) {
				errors.add("header", new ActionError("plugin/LUI19/editDatabaseConnection.err.header"));
				errors.add("footer", new ActionError("plugin/LUI19/editDatabaseConnection.err.footer"));

				throw new ActionUserInputException(errors);
			}

			// Runs only after validation has passed; the checks below decide whether the monitor
			// must act on the stored settings.
			connectionForm.storeInRegistry();

			// The monitor is notified only when the state fits the pending work: an empty database
			// for a restore, conversion or transfer, or the current database when nothing is
			// pending. For example, a pending transfer with a current-database target only stores
			// the settings.
			if(statusMonitor.isBackupRestoreOrDataConversionPending()) {
				if(connectionState == SystemDatabaseConnectionState.EMPTY) {
					statusMonitor.doAfterDatabaseConnectionSettingsChange();
				}
			}
			else if(statusMonitor.isDatabaseTransferPending()) {
				if(connectionState == SystemDatabaseConnectionState.EMPTY) {
					// start transfer
					statusMonitor.doAfterDatabaseConnectionSettingsChange();
				}
			}
			else if(connectionState == SystemDatabaseConnectionState.MY_CURRENT_DATABASE) {
				statusMonitor.doAfterDatabaseConnectionSettingsChange();
			}
		}
		catch (NotBoundException | MalformedURLException | SQLException | ClassNotFoundException | IllegalAccessException | InstantiationException | RemoteException | ZXObjectStoreException | ZXRemoteException | InvocationTargetException | NoSuchMethodException e) {
			throw new InternalServerException("Unable to store settings in registry", e);
		} catch (SystemStartupAbortedException e) {
			// ignored, system startup was aborted
		}

		// This line is also reached when system startup was aborted, and the status page is shown
		// without an error.
		return mapping.findForward("lui19ViewDatabaseStatus");
	}

}
