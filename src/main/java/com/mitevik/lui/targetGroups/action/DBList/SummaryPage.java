/*
 * Final summary step of the database-list wizard; it is enabled only when
 * DUPLICATE_ELIMINATION_PAGE reports itself complete.
 */
package com.mitevik.lui.targetGroups.action.DBList;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.SummaryPageBase;

import javax.servlet.http.HttpSession;

public class SummaryPage extends SummaryPageBase {

  //
  // SUPERCLASS METHODS
  //
  
  public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage thisPage) throws InternalServerException {
    // There is no this == thisPage shortcut here, so even a query about itself depends on the
    // duplicate elimination page.
    return TargetGroupDBListWizardAction.DUPLICATE_ELIMINATION_PAGE.isPageComplete(session, form, thisPage);
  }
}
