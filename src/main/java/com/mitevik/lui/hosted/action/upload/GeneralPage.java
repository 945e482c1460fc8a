/*
 * Wizard page where the importer is named. It is disabled when new user columns are created by the
 * upload, and it counts as complete once a non-empty importer name is set.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;

import javax.servlet.http.HttpSession;

public class GeneralPage
extends WizardPage
{

    public static final String LOCAL_FORWARD_NAME = "general";

    public GeneralPage() {
        super(LOCAL_FORWARD_NAME);
    }

    @Override
    public boolean checkIfPageIsEnabled(
        HttpSession session,
        WizardForm wizardForm,
        WizardPage selectedPage
    ) {
        return !((UploadSubscribersForm)wizardForm).isCreateNewUserColumnsByUpload();
    }

    @Override
    public boolean checkIfPageIsComplete(
        HttpSession session,
        WizardForm wizardForm,
        WizardPage checkedPage
    ) {
        // When checked against itself the page is always complete; from any other page, a null or
        // empty name makes it incomplete.
        if (checkedPage == this) {
            return true;
        }
        String importerName = ((UploadSubscribersForm)wizardForm).getmImporterName();
        return importerName != null && importerName.length() > 0;
    }
}
