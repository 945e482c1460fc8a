package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.InternalServerException;

/**
 * The action form for the ExternalAccess.
 */
public class ExternalAccessSettingsForm extends SettingsBaseForm {

	/**
	 * Public name of this form; anything that looks the form up by this constant follows a change
	 * to it.
	 */
	public static final String NAME = "lui19ExternalAccessSettingsForm";

	/**
	 * Sets up the section forms with the appropriate namespace and sequence numbers.
	 * See SettingsForm's documentation for details on namespaces and sequence
	 * numbers and their significance.
	 * 
	 * @param namespace The namespace of the plugin instance that this form is working with.
	 * @param user The user instance that these settings are for.
	 */
	public ExternalAccessSettingsForm(String namespace, String user) {
		mJobDataExportSettings = new SectionJobDataExportSettingsForm();
		mJobDataExportSettings.initialize(namespace, user);
	}

	/**
	 * Sets up the section forms with the appropriate namespace and sequence numbers.
	 * See SettingsForm's documenation for details on namespaces and sequence
	 * numbers and their significance.
	 * 
	 * @param namespace The namespace of the plugin instance that this form is working with.
	 * @param seqNo The seqNo of the user such that these settings are for.
	 */
	public ExternalAccessSettingsForm(String namespace, int seqNo) {
		mJobDataExportSettings = new SectionJobDataExportSettingsForm();
		mJobDataExportSettings.initialize(namespace, seqNo);
	}

	/**
	 * Issues the readFromRegistry() calls for each of the child section forms.
	 */
	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
		mJobDataExportSettings.readFromRegistry();
	}

	/**
	 * Issues the storeInRegistry() calls for each of the child section forms.
	 */
	@Override
	public void storeInRegistry() throws ZXObjectStoreException, InternalServerException, ZXRemoteException {
		mJobDataExportSettings.storeInRegistry();
	}

	/**
	 * Get the section form controlling job data export settings.
	 */
	public SectionJobDataExportSettingsForm getmJobDataExportSettings() {
		return mJobDataExportSettings;
	}

	/**
	 * The job data export settings.
	 */
	private SectionJobDataExportSettingsForm mJobDataExportSettings;
}
