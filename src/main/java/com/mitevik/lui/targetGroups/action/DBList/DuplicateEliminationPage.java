/*
 * Wizard step for duplicate elimination in the database-list target group wizard. It becomes
 * available once the recipients details page is complete. On entry from the previous page it
 * validates the target group's headers and sends the user back to recipients details if validation
 * reports anything. When both parameter settings and headers are complete, it starts e-mail
 * address selection validation for the session user. A returned progress reporter becomes the
 * navigation target.
 */
package com.mitevik.lui.targetGroups.action.DBList;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.targetGroups.action.DuplicateEliminationPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupDBListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDBList;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class DuplicateEliminationPage extends DuplicateEliminationPageBase {
  
  public boolean checkIfPageIsEnabled(HttpSession sessionxx, WizardForm form, WizardPage thisPage) throws InternalServerException {
    // A page asking about itself always counts as enabled. Any other page sees this one as enabled
    // only when RECIPIENTS_DETAILS_PAGE reports itself complete.
    return this == thisPage ||
           TargetGroupDBListWizardAction.RECIPIENTS_DETAILS_PAGE.isPageComplete(sessionxx, form, thisPage);
  }

  public WizardNavigationTarget enterFromLeft(WizardPage myPage, WizardPage previousPage, WizardForm myForm, ActionMapping mapping, HttpSession session, String previousName, MultiCompletionReporter multiCompletionReporter) throws ActionUserInputException, InternalServerException {
    TargetGroupForm form = (TargetGroupForm)myForm;
    TargetGroupDBList tg = (TargetGroupDBList)form.getmTargetGroup();    
    // Any non-null result aborts entry, even an empty one, and routes to the "recipientsDetails"
    // forward.
    ActionErrors ae = tg.getmHeaders().validate(null);
    if(ae != null) throw new ActionUserInputException("targetGroups/DBList/recipientsDetails.err", ae, mapping.findForward("recipientsDetails"));
    
    if(tg.getmParameterSettings().isComplete() && tg.getmHeaders().isComplete()) {
    
      User user = (User)session.getAttribute(User.SESSION_KEY);      
      // The forward looked up by this page's own name is handed to the validation together with
      // the session user.
      ProgressReporter pr = ((TargetGroupDBListForm)form).validateEMailAddressSelection(user, mapping.findForward(myPage.getmName()));
      // A non-null reporter is wrapped as the navigation target; otherwise the method falls
      // through and returns null.
      if(pr != null) return new WizardNavigationTarget(pr);
    }
    return null;
  }

}
