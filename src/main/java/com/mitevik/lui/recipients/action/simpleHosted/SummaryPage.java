/*
 * Decides when the simple hosted wizard's summary page is enabled, by asking the source page and
 * the advanced settings page for their state.
 */
package com.mitevik.lui.recipients.action.simpleHosted;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.SummaryPageBase;
import com.mitevik.lui.recipients.form.RecipientsFormBase;

import javax.servlet.http.HttpSession;

public class SummaryPage extends SummaryPageBase {

    public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage callingPage) throws InternalServerException {
        // With the recipients type disabled, only the source page has to be complete. Otherwise
        // the pages left of advanced settings must be complete, and advanced settings itself only
        // counts when it is available.
        if (!((RecipientsFormBase) form).ismRecipientsTypeEnabled()) {
            return SimpleHostedRecipientsRecipientsWizardAction.SOURCE_PAGE.isPageComplete(session, form, callingPage);
        }
        if (!SimpleHostedRecipientsRecipientsWizardAction.ADVANCED_SETTINGS_PAGE.arePagesToTheLeftComplete(session, form, callingPage)) {
            return false;
        }
        if (!SimpleHostedRecipientsRecipientsWizardAction.ADVANCED_SETTINGS_PAGE.isAdvancedSettingsPageAvailable(form)) {
            return true;
        }
        return SimpleHostedRecipientsRecipientsWizardAction.ADVANCED_SETTINGS_PAGE.isPageComplete(session, form, callingPage);
    }
}
