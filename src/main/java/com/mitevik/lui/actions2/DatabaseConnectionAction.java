package com.mitevik.lui.actions2;

import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.net.NetUtil;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2Action;
import com.mitevik.lib.struts2.Struts2ModelDrivenActionBase;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.it019.UserRightType;

import java.util.Vector;

import org.apache.struts.action.ActionError;

/**
 * Edit database connection.
 */
public class DatabaseConnectionAction extends LUIStruts2ModelDrivenAction<DatabaseConnectionViewData> {
	/** Session key to store view data bean */
	public static final String VIEW_DATA_SESSION_KEY = DatabaseConnectionViewData.class.getSimpleName() + ".sessionKey";
	/** AJAX result key for the dialog body containing the errors */
	public static final String DIALOG_BODY_WITH_ERRORS = "dialogBodyWithErrors";
	/** AJAX result key for the seq. no of the connection to preselect */
	public static final String DATABASE_CONNECTION_SEQ_NO_TO_PRESELECT = "databaseConnectionSeqNoToPreselect";

	/** New database connection type to be selected */
	private String mNewConnectionType = "";

	/** Edit a standard user-owned connection */
	private boolean mStandardUserEditOnly;
	
	/**
	 * Creates the view data bean
	 */
	@Override
	protected DatabaseConnectionViewData createNewViewData()
		throws InternalServerException, Struts2ModelDrivenActionBase.GetModelAbortedException, InvalidUsageException
	{
		DatabaseConnectionViewData result;
		result = new DatabaseConnectionViewData(mBundle, mCurrentUser);
		return result;
	}
	
	/**
	 * Returns the session key to store the view data
	 */
	@Override
	protected String getModelSessionKey() {
		return VIEW_DATA_SESSION_KEY;
	}

	/**
	 * Loads an existing connection
	 */
	public String prepare() {
		return execute(() -> {
			try {
				mViewData.loadModel(mStandardUserEditOnly);
				return "redirectToInput";
			}
			catch (DatabaseConnectionSettingsCache.ConnectionDeletedException e) {
				ActionError error = new ActionError("databaseConnections/editDatabaseConnection.err.connectionDeleted");
				throw new ActionException(error);
			}
		});
	}
	
	/**
	 * Validates and saves the changes
	 */
	public String save() {
		return executeAjax((DataAjaxResult writer) -> {
			Vector<ZErrorInfo> errors = mViewData.validateAndSave(mStandardUserEditOnly);
			for (ZErrorInfo actionErr : errors) {
				actionErr.addErrorAndInputFieldMarkers(this);
			}
			
			// The action holds the error and field markers added above. It is put in the session
			// before the input dialog is rendered below.
			mSession.setAttribute(ACTION_ERRORS_PROXY_KEY, this);
	
			if (!errors.isEmpty()) {
				try {
					// include the rendered input dialog within the AJAX answer
					String resultFromJSP = NetUtil.getResultFromURL("/editDatabaseConnection_showInput.action", 
							mRequest, mResponse, LUIMain.getContext());
					
					writer.writeString(DIALOG_BODY_WITH_ERRORS, resultFromJSP);
				}
				catch (NetUtil.UnableToGetResponseFromURLException e) {
					throw new Struts2Action.UnableToWriteToAjaxResponseException(e);
				}
			}
			else if (mStandardUserEditOnly) {
				// return the seq. no. so that the saved connection can be preselected
				writer.writeString(DATABASE_CONNECTION_SEQ_NO_TO_PRESELECT, mViewData.getConnectionSeqNo());
			}
			// writeOk is sent on both paths, so a reply with errors is recognised by its dialog
			// body, not by its status.
			writer.writeOk();
		});
	}
	
	/**
	 * Apply new connection type
	 */
	public String applyConnectionType() {
		return execute(() -> {
			// The type must be set first, since the follow-up step works on the new type.
			mViewData.setConnectionType_String(mNewConnectionType);
			mViewData.doAfterConnectionTypeChange();
			return "redirectToInput";
		});
	}

	/**
	 * Deletes this connection
	 */
	public String deleteConnection() {
		return execute(() -> {
			try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()) {
				// Only admins or holders of EDIT_SCOPE_WIDE_SETTINGS may delete. The check runs
				// before the cache is touched, so a refused request deletes nothing.
				if (!mCurrentUser.isAdmin() && !mCurrentUser.hasUserRight(UserRightType.EDIT_SCOPE_WIDE_SETTINGS)) {
					ActionError error = new ActionError("app.err.insufficientRights");
					throw new ActionException(error);
				}			
				
				DatabaseConnectionSettingsCache databaseConnectionSettingsCache = LUIMain.getDatabaseConnectionSettingsCache();
				
				// Admins delete in the scope taken from the view data's scope key. Any other
				// permitted user always deletes in their own scope.
				databaseConnectionSettingsCache.deleteEntry(
						mCurrentUser.isAdmin() ? mViewData.getConnectionScopeFromScopeKey() : mCurrentUser,
						mViewData.getConnectionSeqNo(), true, false);
						
			}
			return "list";
		});
	}
	
	/**
	 * Sets the new connection type
	 * @param value
	 */
	public void setNewConnectionType(String value) {
		mNewConnectionType = value;
	}
	/**
	 * Gets the standard user only
	 */
	public boolean isStandardUserEditOnly () {
		return mStandardUserEditOnly;
	}
	/**
	 * Sets the standard user only
	 */
	public void setStandardUserEditOnly(boolean value) {
		mStandardUserEditOnly = value;
	}
}
