/*
 * Provides the list container wizard's summary page, enabled when the last profile-fields step
 * that applies is complete.
 */
package com.mitevik.lui.hosted.action.listContainer;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.action.SummaryPageBase;

import javax.servlet.http.HttpSession;

public class SummaryPage extends SummaryPageBase {
  public boolean checkIfPageIsEnabled(HttpSession inSession, WizardForm inForm, WizardPage inPreviousPage)
      throws InternalServerException {
    // If the details page is enabled, its completeness decides. Otherwise the profile fields
    // page's completeness is used instead, so the summary never waits on a details page the user
    // cannot reach.
    if (ListContainerWizardAction.PROFILE_FIELDS_DETAILS_PAGE.isPageEnabled(inSession, inForm, inPreviousPage)) {
      return ListContainerWizardAction.PROFILE_FIELDS_DETAILS_PAGE.isPageComplete(inSession, inForm,
          inPreviousPage);
    }

    return ListContainerWizardAction.PROFILE_FIELDS_PAGE.isPageComplete(inSession, inForm, inPreviousPage);
  }
}
