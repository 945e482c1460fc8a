/*
 * Wraps one SectionAuthenticationSettingsForm and forwards all work to it. Each constructor calls
 * the matching initialize overload on the section: by administrator, by registry domain, by domain
 * and source domain, or by domain and column count. The registry read and store, the after-store
 * and after-submit hooks, and validation are then passed to the section. validate supplies the
 * ActionErrors collection that the section fills, and adds a header and footer only when that
 * collection holds an error.
 */
package com.mitevik.lui.hubplugin.it019.form;

import com.mitevik.hub.adminui.Administrator;
import com.mitevik.hub.adminui.ExceptionAwareAction;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Form for storing user login settings
 */
public class AuthenticationSettingsForm extends SettingsBaseForm {
	public static final String NAME = "lui19AuthenticationSettingsForm";

	/**
	 * Created during field initialization, which runs before the constructor bodies call
	 * initialize on it.
	 */
	private final SectionAuthenticationSettingsForm mUserAuthentication = new SectionAuthenticationSettingsForm();

	public AuthenticationSettingsForm(Administrator a) {
		super();
		mUserAuthentication.initialize(a);
	}

	public AuthenticationSettingsForm(String regDomain) {
		super();
		mUserAuthentication.initialize(regDomain);
	}

	public AuthenticationSettingsForm(String regDomain, String sourceRegDomain) {
		super();
		mUserAuthentication.initialize(regDomain, sourceRegDomain);
	}

	public AuthenticationSettingsForm(String regDomain, int columns) {
		super();
		mUserAuthentication.initialize(regDomain, columns);
	}

	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
		mUserAuthentication.readFromRegistry();
	}

	@Override
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
		mUserAuthentication.storeInRegistry();
	}

	@Override
	public void doAfterStoreInRegistry(ActionMapping mapping) throws ActionException, InternalServerException {
		mUserAuthentication.doAfterStoreInRegistry(mapping);
	}

	@Override
	public void doAfterFormSubmit() throws ZXObjectStoreException, ZXRemoteException {
		mUserAuthentication.doAfterFormSubmit();
	}

	public SectionAuthenticationSettingsForm getUserAuthentication() {
		return mUserAuthentication;
	}

	@Override
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();

		// If the section throws InternalServerException, the exception is handed to
		// ExceptionAwareAction for this request instead of leaving validate. Errors added before
		// the throw are still returned.
		try {
			mUserAuthentication.validate(errors, mapping, request);
		}
		catch(InternalServerException e) {
			ExceptionAwareAction.handleInternalServerException(request, e);
		}

		if (!errors.empty()) {
			errors.add("header", new ActionError("plugin/LUI19/authenticationSettings.err.header"));
			errors.add("footer", new ActionError("plugin/LUI19/authenticationSettings.err.footer"));
		}
		return errors;
	}
}
