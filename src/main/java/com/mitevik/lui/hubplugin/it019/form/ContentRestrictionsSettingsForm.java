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
 * The aggregating action form for the content restrictions.
 */
public class ContentRestrictionsSettingsForm extends SettingsBaseForm {

	/**
	 * Public name of this form; anything that looks the form up by this constant follows a change
	 * to it.
	 */
	public static final String NAME = "lui19ContentRestrictionsSettingsForm";

	/**
	 * Sets up the section forms with the appropriate namespace and sequence numbers.
	 * See SettingsForm's documentation for details on namespaces and sequence
	 * numbers and their significance.
	 * 
	 * @param namespace The namespace of the plugin instance that this form is working with.
	 */
	public ContentRestrictionsSettingsForm(String namespace) {
		mDropInPrefixRestrictions = new SectionDropInPrefixRestrictionsForm();
        mDropInPrefixRestrictions.initialize(namespace);
		mAttachmentRestrictions = new SectionAttachmentRestrictionsForm();
		mAttachmentRestrictions.initialize(namespace);
		mUnsubscribeURLRestrictionsForm = new SectionUnsubscribeURLRestrictionsForm();
		mUnsubscribeURLRestrictionsForm.initialize(namespace);
	}

	/**
	 * Sets up the section forms with the appropriate namespace and sequence numbers.
	 * See SettingsForm's documentation for details on namespaces and sequence
	 * numbers and their significance.
	 * 
	 * @param namespace The namespace of the plugin instance that this form is working with.
	 * @param user The user instance that these settings are for.
	 */
	public ContentRestrictionsSettingsForm(String namespace, String user) {
		// Same three sections as the namespace-only constructor, bound to a user by name as well.
		mAttachmentRestrictions = new SectionAttachmentRestrictionsForm();
		mAttachmentRestrictions.initialize(namespace, user);
		mDropInPrefixRestrictions = new SectionDropInPrefixRestrictionsForm();
		mDropInPrefixRestrictions.initialize(namespace, user);
		mUnsubscribeURLRestrictionsForm = new SectionUnsubscribeURLRestrictionsForm();
		mUnsubscribeURLRestrictionsForm.initialize(namespace, user);
	}

	/**
	 * Sets up the section forms with the appropriate namespace and sequence numbers.
	 * See SettingsForm's documenation for details on namespaces and sequence
	 * numbers and their significance.
	 * 
	 * @param namespace The namespace of the plugin instance that this form is working with.
	 * @param seqNo The seqNo of the user that these settings are for.
	 */
	public ContentRestrictionsSettingsForm(String namespace, int seqNo) {
		// Same three sections, bound to a user by sequence number.
		mAttachmentRestrictions = new SectionAttachmentRestrictionsForm();
		mAttachmentRestrictions.initialize(namespace, seqNo);
		mDropInPrefixRestrictions = new SectionDropInPrefixRestrictionsForm();
		mDropInPrefixRestrictions.initialize(namespace, seqNo);
		mUnsubscribeURLRestrictionsForm = new SectionUnsubscribeURLRestrictionsForm();
		mUnsubscribeURLRestrictionsForm.initialize(namespace, seqNo);
	}

	/**
	 * Issues the readFromRegistry() call for the child section forms.
	 */
	@Override
	public void readFromRegistry() throws ZXObjectStoreException, ZXRemoteException {
		mDropInPrefixRestrictions.readFromRegistry();
		mAttachmentRestrictions.readFromRegistry();
		mUnsubscribeURLRestrictionsForm.readFromRegistry();
	}

	/**
	 * Issues the storeInRegistry() call for the child section forms.
	 */
	@Override
	public void storeInRegistry() throws ZXObjectStoreException, ZXRemoteException {
		mDropInPrefixRestrictions.storeInRegistry();
		mAttachmentRestrictions.storeInRegistry();
		mUnsubscribeURLRestrictionsForm.storeInRegistry();
	}

	/**
	 * Aggregates the validation calls of the three section forms.
	 */
	public ActionErrors validate(ActionMapping mapping, HttpServletRequest request) {
		ActionErrors errors = new ActionErrors();
		// A section that throws stops validation of the sections after it. The handlers pass the
		// exception on to the request, and the errors gathered so far are still returned.
		try {
			mDropInPrefixRestrictions.validate(errors, mapping, request);
			mAttachmentRestrictions.validate(errors, mapping, request);
			mUnsubscribeURLRestrictionsForm.validate(errors, mapping, request);
		} catch (InternalServerException e) {
			ExceptionAwareAction.handleInternalServerException(request, e);			
		} catch (ActionException e) {
			ExceptionAwareAction.handleActionException(mapping, request, e);
		}
		// Header and footer are added only when some section reported an error. An empty
		// collection still means validation passed, and Struts treats a non-empty one as failure.
		if (! errors.empty()) {
			errors.add("header", new ActionError("plugin/LUI19/contentRestrictions.err.header"));
			errors.add("footer", new ActionError("plugin/LUI19/contentRestrictions.err.footer"));
		}
        
		return errors;
	}

	/**
	 * @return the mDropInPrefixRestrictions
	 */
	public SectionDropInPrefixRestrictionsForm getmDropInPrefixRestrictions() {
        return mDropInPrefixRestrictions;
    }

	/**
     * @return the mAttachmentRestrictions
     */
    public SectionAttachmentRestrictionsForm getmAttachmentRestrictions() {
        return mAttachmentRestrictions;
    }

	/**
	 * @return the Unsubscribe URL restrictions
	 */
	public SectionUnsubscribeURLRestrictionsForm getUnsubscribeURLRestrictions() {
		return mUnsubscribeURLRestrictionsForm;
	}

    /**
	 * The restrictions for drop-in prefixes
	 */
	private final SectionDropInPrefixRestrictionsForm mDropInPrefixRestrictions;
    
    /**
     * The attachment restrictions.
     */
    private final SectionAttachmentRestrictionsForm mAttachmentRestrictions;

	/**
	 * the unsubscribe url restrictions
	 */
	private final SectionUnsubscribeURLRestrictionsForm mUnsubscribeURLRestrictionsForm;
}
