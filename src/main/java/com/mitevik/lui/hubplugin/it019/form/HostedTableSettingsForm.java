package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
* The action form for the HostedTableSettings.
 */
public class HostedTableSettingsForm extends SettingsBaseForm {
	/**
	 * Public name of this form; anything that looks the form up by this constant follows a change
	 * to it.
	 */
	public static final String NAME = "lui19HostedTableSettingsForm";
	/**
	 * Sets up the section forms with the appropriate namespace and sequence numbers.
	 * See SettingsForm's documentation for details on namespaces and sequence
	 * numbers and their significance.
	 * 
	 * @param namespace The namespace of the plugin instance that this form is working with.
	 */
	public HostedTableSettingsForm(String namespace) {
		// The hosted table section comes from its field initializer, which runs before this body.
		// The import restrictions section has to be created here because its field is final and
		// has no initializer.
		mHostedTableSettings.initialize(namespace);
		mHostedImportRestrictions = new SectionHostedImportRestrictionsForm();
		mHostedImportRestrictions.initialize(namespace);
	}
	/**
	 * Sets up the section forms with the appropriate namespace and sequence numbers.
	 * See SettingsForm's documentation for details on namespaces and sequence
	 * numbers and their significance.
	 * 
	 * @param namespace The namespace of the plugin instance that this form is working with.
	 * @param user The user instance that these settings are for.
	 */
	public HostedTableSettingsForm(String namespace, String user) {
		// Same two sections, bound to the named user.
		mHostedTableSettings.initialize(namespace, user);
		mHostedImportRestrictions = new SectionHostedImportRestrictionsForm();
		mHostedImportRestrictions.initialize(namespace, user);
	}
	/**
	 * Sets up the section forms with the appropriate namespace and sequence numbers.
	 * See SettingsForm's documenation for details on namespaces and sequence
	 * numbers and their significance.
	 * 
	 * @param namespace The namespace of the plugin instance that this form is working with.
	 * @param seqNo The seqNo of the user such that these settings are for.
	 */
	public HostedTableSettingsForm(String namespace, int seqNo) {
		// Same two sections, bound to the user with this sequence number.
		mHostedTableSettings.initialize(namespace, seqNo);
		mHostedImportRestrictions = new SectionHostedImportRestrictionsForm();
		mHostedImportRestrictions.initialize(namespace, seqNo);
	}
	/**
	 * Issues the readFromRegistry() calls for each of the child section forms.
	 */
	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
		mHostedTableSettings.readFromRegistry();
		mHostedImportRestrictions.readFromRegistry();
	}
	/**
	 * Issues the storeInRegistry() calls for each of the child section forms.
	 */
	@Override
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
		mHostedTableSettings.storeInRegistry();
		mHostedImportRestrictions.storeInRegistry();
	}
	/**
	 * Validates the hosted table settings section form.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		// Only the hosted table section adds errors to this collection.
		mHostedTableSettings.validate(errors, mapping, request);
		if (!errors.empty()) {
			errors.add("header", new ActionError("plugin/LUI19/hostedTableSettings.err.header"));
			errors.add("footer", new ActionError("plugin/LUI19/hostedTableSettings.err.footer"));
		}
		return errors;
	}
	/**
	 * @return the hosted table settings section form.
	 */
	public SectionHostedTableSettingsForm getmHostedTableSettings() {
		return mHostedTableSettings;
	}
	/**
	 * @return the hosted import restrictions section.
	 */
	public SectionHostedImportRestrictionsForm getmHostedImportRestrictions() {
		return mHostedImportRestrictions;
	}
	/**
	 * The hosted table settings form.
	 */
	private final SectionHostedTableSettingsForm mHostedTableSettings = new SectionHostedTableSettingsForm();
	/**
	 * The hosted import restrictions.
	 */
	private final SectionHostedImportRestrictionsForm mHostedImportRestrictions;
	/**
	 * Struts calls reset before it fills the form from the request. This passes that call on to
	 * both sections.
	 */
	@Override
	public void reset(ActionMapping mapping, HttpServletRequest request) {
		mHostedTableSettings.reset(mapping, request);
		mHostedImportRestrictions.reset(mapping, request);
	}
	
}
