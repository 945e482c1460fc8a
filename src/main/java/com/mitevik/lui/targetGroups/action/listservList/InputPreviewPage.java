/*
 * Makes the listserv list input preview step available only once the input layout page is
 * complete, or when the page asked about is this page itself.
 */
package com.mitevik.lui.targetGroups.action.listservList;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.InputPreviewPageBase;

import javax.servlet.http.HttpSession;

public class InputPreviewPage extends InputPreviewPageBase
{
    protected boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage page) throws InternalServerException
    {
        // input preview page is enabled if the input layout page is completed.
        return (page == this) || TargetGroupListservListWizardAction.INPUT_LAYOUT_PAGE.isPageComplete(session, form, page);
    }   
}
