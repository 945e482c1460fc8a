/*
 * Defines the summary step, enabled only once the mapping-details page is complete. It is complete
 * once an importer name of at least one character is set. Both null and the empty string count as
 * missing, while a whitespace-only name passes.
 */
package com.mitevik.lui.hosted.action.upload;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.form.UploadSubscribersForm;

import javax.servlet.http.HttpSession;

public class SummaryPage
    extends WizardPage
{
    public static final String LOCAL_FORWARD_NAME = "summary";

    public SummaryPage()
    {
        super(LOCAL_FORWARD_NAME);
    }

    @Override
    public boolean checkIfPageIsEnabled(
        HttpSession session,
        WizardForm form,
        WizardPage requestingPage)
            throws InternalServerException
    {
        return ImportWizardActionBase.MAPPING_DETAILS_PAGE.isPageComplete(session, form, requestingPage);
    }

    @Override
    public boolean checkIfPageIsComplete(
        HttpSession session,
        WizardForm form,
        WizardPage requestingPage)
    {
        String importerName = ((UploadSubscribersForm)form).getmImporterName();
        return importerName != null && importerName.length() > 0;
    }
}
