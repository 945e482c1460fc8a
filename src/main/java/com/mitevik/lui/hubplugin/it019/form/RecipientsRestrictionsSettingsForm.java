/*
 * Groups two restriction sections, one for recipients and one for recipient uploads, into a single
 * settings form and forwards every lifecycle call to both. Each constructor sets up both sections
 * for the same scope. Read, store, reset and validate then call the recipients section first and
 * the upload section second. Validation gathers both sections' messages into one shared
 * ActionErrors object. When any message was recorded, a header and a footer message are added
 * around them.
 */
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

public class RecipientsRestrictionsSettingsForm
        extends SettingsBaseForm {
    public static final String NAME = "lui19RecipientsRestrictionsSettingsForm";

    private final SectionRecipientsRestrictionsForm mRecipientsRestrictions;
    private final SectionRecipientsUploadRestrictionsForm mRecipientsUploadRestrictions;

    /**
     * Each constructor passes identical scope arguments to both sections, so the two halves always
     * target the same group, domain or sequence-number scope.
     */
    public RecipientsRestrictionsSettingsForm(String group) {
        this.mRecipientsRestrictions = new SectionRecipientsRestrictionsForm();
        this.mRecipientsRestrictions.initialize(group);
        this.mRecipientsUploadRestrictions = new SectionRecipientsUploadRestrictionsForm();
        this.mRecipientsUploadRestrictions.initialize(group);
    }

    public RecipientsRestrictionsSettingsForm(String group, String domain) {
        this.mRecipientsRestrictions = new SectionRecipientsRestrictionsForm();
        this.mRecipientsRestrictions.initialize(group, domain);
        this.mRecipientsUploadRestrictions = new SectionRecipientsUploadRestrictionsForm();
        this.mRecipientsUploadRestrictions.initialize(group, domain);
    }

    public RecipientsRestrictionsSettingsForm(String group, int seqNo) {
        this.mRecipientsRestrictions = new SectionRecipientsRestrictionsForm();
        this.mRecipientsRestrictions.initialize(group, seqNo);
        this.mRecipientsUploadRestrictions = new SectionRecipientsUploadRestrictionsForm();
        this.mRecipientsUploadRestrictions.initialize(group, seqNo);
    }

    /**
     * The order is fixed: if the recipients section throws, the upload section is not read at all.
     */
    public void readFromRegistry()
            throws ZXObjectStoreException, ZXRemoteException {
        this.mRecipientsRestrictions.readFromRegistry();
        this.mRecipientsUploadRestrictions.readFromRegistry();
    }

    /**
     * A failure while storing the first section leaves the second section unsaved, because the
     * exception escapes before the second call.
     */
    public void storeInRegistry()
            throws ZXObjectStoreException, ZXRemoteException {
        this.mRecipientsRestrictions.storeInRegistry();
        this.mRecipientsUploadRestrictions.storeInRegistry();
    }

    public void reset(ActionMapping mapping, HttpServletRequest request) {
        this.mRecipientsRestrictions.reset(mapping, request);
        this.mRecipientsUploadRestrictions.reset(mapping, request);
    }

    /**
     * Both sections append to the one errors collection, so an empty result means neither section
     * reported a problem.
     */
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
        ActionErrors errors = new ActionErrors();

        try {
            this.mRecipientsRestrictions.validate(errors, mapping, request);
            this.mRecipientsUploadRestrictions.validate(errors, mapping, request);
        } catch (InternalServerException e) {
            ExceptionAwareAction.handleInternalServerException(request, e);
        } catch (ActionException e) {
            ExceptionAwareAction.handleActionException(mapping, request, e);
        }

        // The header and footer are only added when at least one section error exists, so a valid
        // form returns an empty collection.
        if (!errors.empty()) {
            errors.add("header", new ActionError("plugin/LUI19/recipientsRestrictions.err.header"));
            errors.add("footer", new ActionError("plugin/LUI19/recipientsRestrictions.err.footer"));
        }

        return errors;
    }

    /**
     * The getter names keep the field prefix, so the bean properties exposed for the two sections
     * are named mRecipientsRestrictions and mRecipientsUploadRestrictions.
     */
    public SectionRecipientsRestrictionsForm getmRecipientsRestrictions() {
        return this.mRecipientsRestrictions;
    }

    public SectionRecipientsUploadRestrictionsForm getmRecipientsUploadRestrictions() {
        return this.mRecipientsUploadRestrictions;
    }
}
