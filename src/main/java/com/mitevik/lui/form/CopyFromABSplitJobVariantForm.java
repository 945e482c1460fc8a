/*
 * Struts form carrying the chosen source job ID under the form name NAME; it has no validation of
 * its own.
 */
package com.mitevik.lui.form;

import org.apache.struts.action.ActionForm;

public class CopyFromABSplitJobVariantForm extends ActionForm {

    public static final String NAME = "copyFromABSplitJobVariantForm";

    private String mSourceJobID;

    public CopyFromABSplitJobVariantForm() {
    }

    public String getmSourceJobID() {
        return mSourceJobID;
    }

    public void setmSourceJobID(String sourceJobID) {
        mSourceJobID = sourceJobID;
    }
}
