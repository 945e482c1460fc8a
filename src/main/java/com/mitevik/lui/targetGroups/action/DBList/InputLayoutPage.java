/*
 * Wizard step for the input layout of a database-list target group; it is enabled for other pages
 * only once PARAMETERS_PAGE is complete.
 */
package com.mitevik.lui.targetGroups.action.DBList;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.action.InputLayoutPageBase;

import javax.servlet.http.HttpSession;

public class InputLayoutPage extends InputLayoutPageBase {
  
  public boolean checkIfPageIsEnabled(HttpSession sessionxx, WizardForm form, WizardPage thisPage) throws InternalServerException {
    // A page asking about itself is always enabled, whatever the parameters page state.
    return this == thisPage ||
           TargetGroupDBListWizardAction.PARAMETERS_PAGE.isPageComplete(sessionxx, form, thisPage);
  }
  
}
