/*
 * Struts form for a tag's name and its previous name, both trimmed when set. validateForm rejects
 * an empty name with an error key.
 */
package com.mitevik.lui.report.form;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;

public class ActionTagForm extends ActionForm {
    public static final String NAME = "actionTagForm";

    private String mName = "";
    private String mOldName = "";

    public void validateForm(final ActionTrackingSettings actionTrackingSettings) throws ActionUserInputException {
        if (mName.length() == 0) {
            throw new ActionUserInputException("reports/actionTracking/settings.err",
                    new ActionError("reports/actionTracking/settings.err.tagNameIsEmpty"));
        }
    }


    public String getmName() {
        return mName;
    }

    public void setmName(String name) {
        // Trimming turns a name of only whitespace into an empty string, which validateForm
        // rejects. A null argument throws NullPointerException.
        this.mName = name.trim();
    }

    public String getmOldName() {
        return mOldName;
    }

    public void setmOldName(String oldName) {
        this.mOldName = oldName.trim();
    }
}
