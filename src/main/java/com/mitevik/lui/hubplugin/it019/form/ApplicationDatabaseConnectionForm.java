package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.db.mysql.MySQLConnectorJDriverParameters;
import com.mitevik.lui.db.plugin.JDBCPluginParameters;
import com.mitevik.lui.db.plugin.SystemDatabasePlugin;

import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Represents application database connection settings.
 * Two connection settings may be represented by this form:
 * setConnectionSettingsEditMode must be set to one of CURRENT_CONNECTION and TRANSFER_TARGET_CONNECTION.
 * Depending on this, either 'current connection' or 'transfer connection' is represented.
 */
public class ApplicationDatabaseConnectionForm extends ApplicationSettingsBaseForm {

	/**
	 * Form name.
	 */
	public static final String NAME = "lui19AppDatabaseConnectionForm";

	/**
	 * Key under which plugin validation errors are reported.
	 */
	public static final String PLUGIN_VALIDATION_ERRORS = "pluginErrors";

	/**
	 * Operating modes for the form.
	 */
	public enum ConnectionSettingsEditMode {
		/**
		 * The form represents current application database connection.
		 */
		CURRENT_CONNECTION,
		/**
		 * The form represents new application database connection to which it is transferred.
		 */
		TRANSFER_TARGET_CONNECTION
	}

	/**
	 * True if internal database is used, false if external database is used, which means that
	 * parameters for the selected plugin need to be entered by administrator.
	 * If internal database is used, parameters for 'internal' plugin are used,
	 * which are already present on the system, so they don't need to be entered. 
	 */
	private boolean mInternalDatabaseUsed;

	/**
	 * Database plugin selected by administrator to be used for connecting to application database.
	 */
	private String mDatabasePluginClass;

	/**
	 * Current parameters for the application database connection.
	 */
	private JDBCPluginParameters mDatabaseParameters;

	/**
	 * This form may represent either current application database connection,
	 * or new application database connection which is to be transferred.
	 * This field defines which kind of connection the form represents.
	 */
	private ConnectionSettingsEditMode mConnectionSettingsEditMode;

	/**
	 * True if application database transfer to new connection has been aborted by administrator.
	 */
	private boolean mDatabaseTransferAborted;

	/**
	 * ApplicationDatabaseConnectionForm constructor.
	 * @param regDomain        hub registry domain.
	 */
	public ApplicationDatabaseConnectionForm(String regDomain) {
		super(regDomain);
	}

	/**
	 * Returns current application database connection edit mode.
	 * @return current application database connection edit mode.
	 */
	public ConnectionSettingsEditMode getConnectionSettingsEditMode() {
		return mConnectionSettingsEditMode;
	}

	/**
	 * Sets current application database connection edit mode.
	 * @param mConnectionSettingsEditMode  current application database connection edit mode.
	 */
	public void setConnectionSettingsEditMode(
		ConnectionSettingsEditMode mConnectionSettingsEditMode
	) {
		this.mConnectionSettingsEditMode = mConnectionSettingsEditMode;
	}

	public boolean isDatabaseTransferAborted() {
		return mDatabaseTransferAborted;
	}

	public void setDatabaseTransferAborted(boolean mDatabaseTransferAborted) {
		this.mDatabaseTransferAborted = mDatabaseTransferAborted;
	}

	@Override
	public ActionErrors validate(
		ActionMapping mapping,
		HttpServletRequest request
	) {
		// Without an edit mode, the method returns null. Struts treats null the same as no errors,
		// so the form passes validation.
		if (mConnectionSettingsEditMode == null)
			return null;
		ActionErrors errors = new ActionErrors();
		// A request carrying a "switch" parameter skips all checks. Internal database settings
		// need no plugin checks, because their parameters are not entered.
		if (
			request.getParameter("switch") == null
			&&
			!mInternalDatabaseUsed
		) {
			if (
				mDatabasePluginClass == null
				||
				mDatabasePluginClass.isEmpty()
			) {
				errors.add(
					PLUGIN_VALIDATION_ERRORS,
					new ActionError("plugin/LUI19/editDatabaseConnection.err.noPluginSelected")
				);
			} else {
				// This needs mDatabaseParameters to be set beforehand, by readFromRegistry or its
				// setter. Each plugin parameter takes the request parameter of the same name, and
				// one absent from the request is set to null.
				for (
					Iterator parameters = mDatabaseParameters.getParameters();
					parameters.hasNext();
				) {
					String parameterName = (String) parameters.next();
					String parameter = request.getParameter(parameterName);
					mDatabaseParameters.setParameter(parameterName, parameter);
				}
				// Each entry must be a ZParameterError. Its mErrorKey becomes a message under
				// PLUGIN_VALIDATION_ERRORS, one per invalid parameter.
				Vector invalidParameters = mDatabaseParameters.getInvalidParameters();
				if (invalidParameters != null) {
					for (
						Object invalidParameter :
						invalidParameters
					) {
						JDBCPluginParameters.ZParameterError error =
							(JDBCPluginParameters.ZParameterError) invalidParameter;
						errors.add(
							PLUGIN_VALIDATION_ERRORS,
							new ActionError(error.mErrorKey)
						);
					}
				}
			}
		}
		// The header and footer are added only when errors exist, matching the buffer size form.
		if (!errors.empty()) {
			errors.add(
				"header",
				new ActionError("plugin/LUI19/editDatabaseConnection.err.header")
			);
			errors.add(
				"footer",
				new ActionError("plugin/LUI19/editDatabaseConnection.err.footer")
			);
		}
		return errors;
	}

	/**
	 * Sets parameters for current application database connection.
	 * @param mDatabaseParameters parameters for current application database connection.
	 */
	public void setmDatabaseParameters(JDBCPluginParameters mDatabaseParameters) {
		this.mDatabaseParameters = mDatabaseParameters;
	}

	/**
	 * Returns parameters for current application database connection.
	 * Current parameters can be later saved to registry as current application database connection settings,
	 * or used as a template for new application database connection.
	 * @return parameters for current application database connection.
	 */
	public JDBCPluginParameters getmDatabaseParameters() {
		return mDatabaseParameters;
	}

	/**
	 * Returns class of chosen database connection plugin. 
	 * @return class of chosen database connection plugin.
	 */
	public String getmDatabasePluginClass() {
		// While the internal database is used, this returns null even if a class name is still
		// stored.
		return (
			mInternalDatabaseUsed
		?	null
		:	mDatabasePluginClass
		);
	}

	/**
	 * Sets class of chosen database connection plugin. 
	 * @param mDatabasePluginClass class of chosen database connection plugin.
	 */
	public void setmDatabasePluginClass(String mDatabasePluginClass) {
		this.mDatabasePluginClass = mDatabasePluginClass;
	}

	/**
	 * Returns chosen database plugin, instantiated from plugin class name.
	 * If plugin class name is null or empty, returns null.
	 * @return plugin for chosen database.
	 */
	public SystemDatabasePlugin getDatabasePlugin() {
		// An empty name counts as no selection, the same as null. Each reflection failure below is
		// logged and notified, then yields null, so callers cannot tell a failure from no
		// selection.
		if (
			mDatabasePluginClass == null
			||
			mDatabasePluginClass.isEmpty()
		)
			return null;
		else
			try {
				return (SystemDatabasePlugin) Class
					.forName(mDatabasePluginClass)
					.newInstance();
			} catch (
				ClassNotFoundException nonExistentDatabasePluginClass
			) {
				RegistryHub.sLogger.logAndNotify(
					"Registered plugin class could not be instantiated: "
					+
					Util.getStackTrace(nonExistentDatabasePluginClass)
				);
				return null;
			} catch (
				IllegalAccessException inaccessibleDatabasePluginClass
			) {
				RegistryHub.sLogger.logAndNotify(
					"Registered plugin class could not be instantiated: "
					+
					Util.getStackTrace(inaccessibleDatabasePluginClass)
				);
				return null;
			} catch (
				InstantiationException nonInstantiableDatabasePluginClass
			) {
				RegistryHub.sLogger.logAndNotify(
					"Registered plugin class could not be instantiated: "
					+
					Util.getStackTrace(nonInstantiableDatabasePluginClass)
				);
				return null;
			}
	}

	/**
	 * Returns true if internal database is used, false if external database is used, which means that
	 * parameters for the selected plugin need to be entered by administrator.
	 * If internal database is used, parameters for 'internal' plugin are used,
	 * which are already present on the system, so they don't need to be entered. 
	 * @return true if internal database is used, false if external database is used
	 */
	public boolean isInternalDatabaseUsed() {
		return mInternalDatabaseUsed;
	}

	/**
	 * Sets if internal database is used. When switching from internal to external database,
	 * the selected plugin class is cleared.
	 * @param internalDatabaseUsed true if internal database is used, false if external database is used
	 */
	public void setInternalDatabaseUsed(boolean internalDatabaseUsed) {
		// The class is cleared only on the internal-to-external switch, so the administrator must
		// pick a plugin again. Staying external keeps the current choice.
		if (
			mInternalDatabaseUsed
			&&
			!internalDatabaseUsed
		) {
			mDatabasePluginClass = null;
		}
		mInternalDatabaseUsed = internalDatabaseUsed;
	}

	@Override
	public void readFromRegistry()
		throws ZXObjectStoreException, ZXRemoteException
	{
		HUBReg regProxy = new HUBReg(RegistryHub.getMainRegistry());
		// With no pending transfer target, the current settings are loaded as its starting
		// template. A null mode reads the current settings.
		if (mConnectionSettingsEditMode == ConnectionSettingsEditMode.TRANSFER_TARGET_CONNECTION) {
			mDatabaseParameters = (JDBCPluginParameters) regProxy.get(
				HUBReg.Key.APPLICATION,
				HUBReg.Entry.NEW_DATABASE_PARAMETERS
			);
			if (mDatabaseParameters == null)
				mDatabaseParameters = (JDBCPluginParameters) regProxy.get(
					HUBReg.Key.APPLICATION,
					HUBReg.Entry.DATABASE_PARAMETERS
				);
		} else
			mDatabaseParameters = (JDBCPluginParameters) regProxy.get(
				HUBReg.Key.APPLICATION,
				HUBReg.Entry.DATABASE_PARAMETERS
			);
		// This requires one of the entries above to exist in the registry, since the result is
		// dereferenced without a check.
		mDatabasePluginClass = mDatabaseParameters.getPluginClassName();
		mInternalDatabaseUsed = mDatabaseParameters.isInternalDB();
		// This keeps the field consistent with getmDatabasePluginClass, which hides the class for
		// the internal database.
		if (mInternalDatabaseUsed)
			mDatabasePluginClass = null;
	}

	@Override
	public void storeInRegistry()
		throws ZXObjectStoreException, ZXRemoteException
	{
		// For the internal database, whatever was edited is replaced with the system default
		// internal MySQL Connector/J settings.
		if (mInternalDatabaseUsed) {
			MySQLConnectorJDriverParameters databaseParameters =
				new MySQLConnectorJDriverParameters();
			databaseParameters.systemDefaultInternalSettings();
			mDatabaseParameters = databaseParameters;
		}

		HUBReg regProxy = new HUBReg(RegistryHub.getMainRegistry());
		HUBReg writeThroughRegProxy = new HUBReg(RegistryHub.getRegistryProxy(
			mRegDomain,
			"application",
			"HubRegProxy"
		));
		// Any mode other than CURRENT_CONNECTION, null included, writes the transfer target entry.
		HUBReg.Entry regEntry = (
			mConnectionSettingsEditMode == ConnectionSettingsEditMode.CURRENT_CONNECTION
		?	HUBReg.Entry.DATABASE_PARAMETERS
		:	HUBReg.Entry.NEW_DATABASE_PARAMETERS
		);
		JDBCPluginParameters oldDatabaseParameters = (JDBCPluginParameters) regProxy.get(
			HUBReg.Key.APPLICATION,
			regEntry
		);
		// Null parameters are never written, and unchanged ones are not rewritten. The old value
		// comes from the main registry, while the write goes through the domain proxy.
		if (
			mDatabaseParameters != null
			&&
			!mDatabaseParameters.equals(oldDatabaseParameters)
		) {
			writeThroughRegProxy.put(
				HUBReg.Key.APPLICATION,
				regEntry,
				mDatabaseParameters
			);
			if (mConnectionSettingsEditMode == ConnectionSettingsEditMode.CURRENT_CONNECTION)
				RegistryHub.sLogger.log(
					"Current database connection settings changed to: " + mDatabaseParameters
				);
			else {
				JDBCPluginParameters currentDatabaseParameters =
					(JDBCPluginParameters) regProxy.get(
						HUBReg.Key.APPLICATION,
						HUBReg.Entry.DATABASE_PARAMETERS
					);
				// A transfer target equal to the current settings is treated as no transfer. The
				// pending entry is deleted through the main registry rather than the proxy.
				if (
					currentDatabaseParameters != null
					&&
					currentDatabaseParameters.equals(mDatabaseParameters)
				) {
					regProxy.delete(
						HUBReg.Key.APPLICATION,
						HUBReg.Entry.NEW_DATABASE_PARAMETERS
					);
					RegistryHub.sLogger.log(
						"Transfer target database settings changed back to current database settings - no database transfer will be performed"
					);
				} else
					RegistryHub.sLogger.log(
						"Transfer target database connection settings changed to: " + mDatabaseParameters
					);
			}
		}
	}

}
