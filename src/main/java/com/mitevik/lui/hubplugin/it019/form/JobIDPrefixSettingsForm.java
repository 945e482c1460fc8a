package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * The action form for the JobIDPrefixSettings.
 */
public class JobIDPrefixSettingsForm extends SettingsBaseForm {
	
	/**
	 * Public name of this form; anything that looks the form up by this constant follows a change
	 * to it.
	 */
	public static final String NAME = "lui19JobIDPrefixSettingsForm";

	/**
	 * Sets up the form with the appropriate namespace and sequence number
	 * See SettingsForm's documentation for details on namespaces and sequence
	 * numbers and their significance.
	 * 
	 * @param namespace The namespace of the plugin instance that this form is working with.
	 * @param user The user instance that these settings are for.
	 */
	public JobIDPrefixSettingsForm(String namespace, String user) {
		mJobIDPrefix.initialize(namespace, user);
	}

	/**
	 * Sets up the form with the appropriate namespace and sequence number.
	 * See SettingsForm's documentation for details on namespaces and sequence
	 * numbers and their significance.
	 * 
	 * @param namespace The namespace of the plugin instance that this form is working with.
	 * @param seqNo The seqNo of the user such that these settings are for.
	 */
	public JobIDPrefixSettingsForm(String namespace, int seqNo) {
		mJobIDPrefix.initialize(namespace, seqNo);
	}

	/**
	 * Issues the readFromRegistry() call for the child section form.
	 */
	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
		mJobIDPrefix.readFromRegistry();
	}

	/**
	 * Issues the storeInRegistry() call for the chid section form.
	 */
	@Override
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
		mJobIDPrefix.storeInRegistry();
	}

	/**
	 * Aggregates the validation call for the child section form.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		// Header and footer are added only when the section reported an error, so an empty
		// collection still means validation passed.
		ActionErrors errors = new ActionErrors();
		
		mJobIDPrefix.validate(errors, mapping, request);
		
		if (! errors.empty()) {
			errors.add("header", new ActionError("plugin/LUI19/jobIDPrefix.err.header"));
			errors.add("footer", new ActionError("plugin/LUI19/jobIDPrefix.err.footer"));
		}

		return errors;
	}

	/**
	 * Provides access to the underlying job ID prefix form.
	 * 
	 * @return The section form for the job ID prefix.
	 */
	public SectionJobIDPrefixForm getmJobIDPrefix() {
		return mJobIDPrefix;
	}

	
	
	/**
	 * The job ID prefix settings.
	 */
	private SectionJobIDPrefixForm mJobIDPrefix = new SectionJobIDPrefixForm();
	
}
