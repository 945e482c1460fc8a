package com.mitevik.lui.hubplugin.it019.form;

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
 * The aggregating action form for the DomainKeysSettingsForm.
 */
public class DomainKeysSettingsForm extends SettingsBaseForm {

    /**
     * Public name of this form; anything that looks the form up by this constant follows a change
     * to it.
     */
    public static final String NAME = "lui19DomainKeysSettingsForm";

    /**
     * Sets up the section form with the appropriate namespace and sequence
     * numbers. See SettingsForm's documentation for details on namespaces and
     * sequence numbers and their significance.
     * 
     * @param namespace
     *            The namespace of the plugin instance that this form is working
     *            with.
     */
    public DomainKeysSettingsForm(String namespace) {
        // The section field is set by its initializer, which Java runs before any constructor
        // body, so it can be initialized here directly.
        mDomainKeysSettings.initialize(namespace);
    }

    /**
     * Sets up the section form with the appropriate namespace and sequence
     * numbers. See SettingsForm's documentation for details on namespaces and
     * sequence numbers and their significance.
     * 
     * @param namespace
     *            The namespace of the plugin instance that this form is working
     *            with.
     * @param user
     *            The user instance that these settings are for.
     */
    public DomainKeysSettingsForm(String namespace, String user) {
        mDomainKeysSettings.initialize(namespace, user);
    }

    /**
     * Sets up the section form with the appropriate namespace and sequence
     * numbers. See SettingsForm's documentation for details on namespaces and
     * sequence numbers and their significance.
     * 
     * @param namespace
     *            The namespace of the plugin instance that this form is working
     *            with.
     * @param seqNo
     *            The seqNo of the user that these settings are for.
     */
    public DomainKeysSettingsForm(String namespace, int seqNo) {
        mDomainKeysSettings.initialize(namespace, seqNo);
    }

    /**
     * Issues the readFromRegistry() call for the child section form.
     */
    @Override
    public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
        mDomainKeysSettings.readFromRegistry();
    }

    /**
     * Issues the storeInRegistry() call for the child section form.
     */
    @Override
    public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
    	mDomainKeysSettings.storeInRegistry();
    }

    /**
     * Aggregates the validation calls of the section form.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        // The section adds its errors to this collection.
        ActionErrors errors = new ActionErrors();
        try {
            mDomainKeysSettings.validate(errors, mapping, request);
            
            // This check sits inside the try. If the section throws, the header and footer are not
            // added, and the handler deals with the exception instead.
            if (!errors.empty()) {
				errors.add("header", new ActionError("plugin/LUI19/domainKeysSettings.err.header"));
				errors.add("footer", new ActionError("plugin/LUI19/domainKeysSettings.err.footer"));
			}
        } catch (InternalServerException e) {
            ExceptionAwareAction.handleInternalServerException(request, e);
        } catch (ActionException e) {
            ExceptionAwareAction.handleActionException(mapping, request, e);
        }

        return errors;
    }

    public SectionDomainKeysSettingsForm getmDomainKeysSettings() {
        return mDomainKeysSettings;
    }

    /**
	 * The plugin's domain keys settings
	 */
	private SectionDomainKeysSettingsForm mDomainKeysSettings = new SectionDomainKeysSettingsForm();
    
    /**
     * Struts calls reset before it fills the form from the request. This passes that call on to
     * the section form.
     */
    @Override
    public void reset(ActionMapping mapping, HttpServletRequest request) {
    	mDomainKeysSettings.reset(mapping, request);
    }
}
