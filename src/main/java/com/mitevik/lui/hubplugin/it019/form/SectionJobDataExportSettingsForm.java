/*
 * Tracks whether job data export is on for the current registry key, which is true exactly when an
 * action token is stored there. storeInRegistry asks the account validator to change the export
 * state only when the requested state or a request for a new token differs from what is held, and
 * it keeps the returned token.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.AccountValidatorServer;
import com.mitevik.hub.RegistryHub;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.HUBReg;

public class SectionJobDataExportSettingsForm extends SettingsSectionBaseForm {
	private boolean mJobDataExportEnabled;
	private String mActionToken;
	private boolean mCreateNewActionToken;

	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
		HUBReg reg = new HUBReg(RegistryHub.getMainRegistry());

		this.mActionToken = (String) reg.get(getRegKeyForCurrentFormState(), HUBReg.Entry.JOB_DATA_EXPORT_ACTION_TOKEN);
		// Export counts as enabled only when a token is present.
		this.mJobDataExportEnabled = this.mActionToken != null;
		this.mCreateNewActionToken = false;
	}

	@Override
	public void storeInRegistry() throws ZXObjectStoreException, InternalServerException, ZXRemoteException {
		if (isForGroupLevel() && RegistryHub.getUserList().getGroup(mGroup) == null)
			// group no longer exists
			return;
		// Three cases call the validator: enabling without a token, enabling with a new token
		// requested, and disabling while a token exists.
		if ((mJobDataExportEnabled && (this.mActionToken == null || this.mCreateNewActionToken)) || (!mJobDataExportEnabled && this.mActionToken != null)) {
			this.mActionToken =
					AccountValidatorServer.getValidator().setJobDataExportState(mUserSeqNo, mGroup, mJobDataExportEnabled);
		}
		// The new-token request is cleared so it is used only once.
		this.mCreateNewActionToken = false;
	}

	public boolean ismJobDataExportEnabled() {
		return this.mJobDataExportEnabled;
	}

	public void setmJobDataExportEnabled(boolean enabled) {
		this.mJobDataExportEnabled = enabled;
	}

	public boolean ismCreateNewActionToken() {
		return this.mCreateNewActionToken;
	}

	public void setmCreateNewActionToken(boolean createNew) {
		this.mCreateNewActionToken = createNew;
	}

	public String getmActionToken() {
		return this.mActionToken;
	}
}
