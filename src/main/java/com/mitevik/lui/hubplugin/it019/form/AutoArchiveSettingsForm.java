/*
 * Delegates to one SectionAutoArchiveSettingsForm. Each constructor calls the initialize overload
 * for a registry domain, a domain with a source domain, or a domain with a column count. Registry
 * read, registry store and validation then go to the section. validate lets the section fill a new
 * ActionErrors and surrounds a non-empty result with header and footer messages.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class AutoArchiveSettingsForm extends SettingsBaseForm {
	public static final String NAME = "lui19AutoArchiveSettingsForm";

	private final SectionAutoArchiveSettingsForm mAutoArchive = new SectionAutoArchiveSettingsForm();

	public AutoArchiveSettingsForm(String regDomain) {
		super();
		mAutoArchive.initialize(regDomain);
	}

	public AutoArchiveSettingsForm(String regDomain, String sourceRegDomain) {
		super();
		mAutoArchive.initialize(regDomain, sourceRegDomain);
	}

	public AutoArchiveSettingsForm(String regDomain, int columns) {
		super();
		mAutoArchive.initialize(regDomain, columns);
	}

	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
		mAutoArchive.readFromRegistry();
	}

	@Override
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
		mAutoArchive.storeInRegistry();
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();

		// Unlike the authentication form, nothing is caught here, so any exception from the
		// section leaves validate.
		mAutoArchive.validate(errors, mapping, request);

		if (!errors.empty()) {
			errors.add("header", new ActionError("plugin/LUI19/autoArchiveSettings.err.header"));
			errors.add("footer", new ActionError("plugin/LUI19/autoArchiveSettings.err.footer"));
		}
		return errors;
	}

	public SectionAutoArchiveSettingsForm getmAutoArchive() {
		return mAutoArchive;
	}
}
