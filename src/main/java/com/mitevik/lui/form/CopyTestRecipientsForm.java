/*
 * Struts form that wraps a SourceJobForm and turns its source-job check into page errors.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.struts.InternalServerException;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;

public class CopyTestRecipientsForm extends ActionForm {

    public static final String NAME = "copyTestRecipientsForm";

    private SourceJobForm mSourceJobForm;

    public CopyTestRecipientsForm() {
        mSourceJobForm = new SourceJobForm();
    }

    /**
     * Returns null both when the check passes and when the chosen job is not found. Only a missing
     * selection yields errors: one general message and one marker on the mSourceJobID field.
     */
    public ActionErrors validateForm() throws InternalServerException {
        try {
            mSourceJobForm.validateSourceJob();
        } catch (SourceJobForm.NoSourceJobSelectedException nsjse) {
            ActionErrors ae = new ActionErrors();
            ae.add("errors", new ActionError("testSend/copyRecipients.err.illegalChoice"));
            ae.add("mSourceJobID", new ActionError("testSend/copyRecipients.err.fieldMarker"));
            return ae;
        } catch (SourceJobForm.SourceJobNotFoundException sjnfe) {
            // ignore
        }
        return null;
    }

    public SourceJobForm getmSourceJobForm() {
        return mSourceJobForm;
    }
}
