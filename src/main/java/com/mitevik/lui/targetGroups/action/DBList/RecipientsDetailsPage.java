/*
 * Wizard step that shows recipient details built from a preview of the database-list query. It is
 * enabled when the source page is complete and, if parameters exist, the input preview page too.
 * Entering the page builds the preview once the parameter settings are complete. Request handling
 * adds a redisplay trigger and a data refresh. On a failed refresh it routes back to the source
 * page and flags this page's entry step to run again.
 */
package com.mitevik.lui.targetGroups.action.DBList;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.targetGroups.action.RecipientsDetailsPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupDBListForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class RecipientsDetailsPage extends RecipientsDetailsPageBase {

  //
  // PUBLIC CLASS CONSTANTS
  //
  
  public static final String TOGGLE_HEADER_USAGE_TYPE = "toggleHeaderUsageType";
  
  /**
   * The presence of this request parameter, whatever its value, triggers a rebuild of the preview
   * data in processRequest.
   */
  public static final String UPDATE_DATA = "updateData";
  
  //
  // SUPERCLASS METHODS
  //
  
  public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage thisPage) throws InternalServerException {    
    // Both completion checks run before the test, and unlike the sibling pages there is no
    // shortcut for this == thisPage.
    boolean sp = TargetGroupDBListWizardAction.SOURCE_PAGE.isPageComplete(session, form, thisPage);
    boolean ip = TargetGroupDBListWizardAction.INPUT_PREVIEW_PAGE.isPageComplete(session, form, thisPage);
    
    // Example: with 0 parameters, the result is sp alone; with 2 parameters, both sp and ip must
    // be true.
    boolean spmark = ((TargetGroupDBListForm)form).getmParameterSettings().getParameterCount() > 0;
    
    // the input preview page only matters when parameters exist
    return sp &&
           (!spmark || ip);
  }
  
  public WizardNavigationTarget enterFromLeft(WizardPage myPage, WizardPage previousPage, WizardForm form, ActionMapping mapping, HttpSession session, String previousName, MultiCompletionReporter multiCompletionReporter) throws ActionUserInputException, InternalServerException {    
    // PUT DATA INTO HEADERS MAP
    if(((TargetGroupDBListForm)form).ismParameterSettingsComplete()) {
      User user = (User)session.getAttribute(User.SESSION_KEY);
      // The preview is created for the session user; non-empty errors are thrown without a
      // forward.
      ActionErrors ae = ((TargetGroupDBListForm)form).createPreview(user);
      if(ae != null && !ae.empty()) throw new ActionUserInputException(ae);
    }
    
    return null;
  }
  
  public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm form, ActionMapping mapping) throws ActionUserInputException, InternalServerException, ActionException, InvalidUsageException, ZXObjectStoreException {
    // The toggle parameter only needs to be present; the page is redisplayed with no further
    // processing here.
    if(request.getParameter(TOGGLE_HEADER_USAGE_TYPE) != null) {      
      return mapping.findForward("recipientsDetails");
    }
    else if (request.getParameter(UPDATE_DATA) != null) {      
      TargetGroupDBListForm theForm = (TargetGroupDBListForm)form;
      // Headers are cleared before the preview is rebuilt.
      theForm.resetHeaders();
      ActionErrors ae = theForm.createPreview((User)request.getSession().getAttribute(User.SESSION_KEY));
      if(ae != null && !ae.empty()) {
        // Flags enterFromLeft to run again for this page before the user is sent to the "source"
        // forward.
        form.setEnterFromLeftCallNeededByPage(this, true);
        throw new ActionUserInputException("targetGroups/DBList/source.err", ae, mapping.findForward("source"));
      }
      else
        return mapping.findForward("recipientsDetails");
    }
    
    // Requests carrying neither parameter go to the base page.
    return super.processRequest(request, response, form, mapping);
  }
  
}
