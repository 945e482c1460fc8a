/*
 * Wizard step that previews parameter input for a database-list target group. It becomes enabled
 * once the input layout page is complete. For JDBC sources, entering the page fills the
 * parameters' choice lists from the stored connection. Leaving the page validates the entered
 * parameter values. The page counts as complete when all parameter values are supplied and the
 * page is enabled.
 */
package com.mitevik.lui.targetGroups.action.DBList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.DatabaseConnectionSettingsCache;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.DatabaseConnectionValuesJDBC;
import com.mitevik.lui.model.it019.DatabaseSource;
import com.mitevik.lui.model.it019.DatabaseSourceJDBC;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.targetGroups.action.InputPreviewPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupDBListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;
import com.mitevik.lui.targetGroups.form.TargetGroupWithParameterSettingsForm;
import com.mitevik.lui.targetGroups.model.it019.SQLSourceDBListParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class InputPreviewPage extends InputPreviewPageBase {
  
  public boolean checkIfPageIsEnabled(HttpSession sessionxx, WizardForm form, WizardPage thisPage) throws InternalServerException {
    // Being enabled depends only on INPUT_LAYOUT_PAGE completion, unless the page asks about
    // itself.
    return this == thisPage ||
           TargetGroupDBListWizardAction.INPUT_LAYOUT_PAGE.isPageComplete(sessionxx, form, thisPage);
  }

  public void populateForm(HttpServletRequest request, WizardForm myForm, ActionMapping mapping) throws ActionUserInputException {
    TargetGroupForm form = (TargetGroupForm)myForm;
    // A changed form discards its headers; an unchanged form keeps them. Because enterFromLeft
    // sets the changed flag on errors, the headers are cleared on the next populate after such a
    // failure.
    if(form.isChanged()) form.resetHeaders();
    
  }


  public WizardNavigationTarget enterFromLeft(WizardPage fromPage, WizardPage toPage, WizardForm form, ActionMapping mapping, HttpSession session, String name, MultiCompletionReporter reporterxxx) throws ActionUserInputException, InternalServerException {
    TargetGroupDBListForm theForm = (TargetGroupDBListForm)form;
    DatabaseSource dbSource = theForm.getmDatabaseSource();
    // Only JDBC sources load choice lists here; any other source type skips straight to returning
    // null.
    if(dbSource instanceof DatabaseSourceJDBC) {      
      // The session's User attribute serves as the cache scope for the connection-settings lookup.
      CacheScope cacheScope = (CacheScope)session.getAttribute(User.SESSION_KEY);
      DatabaseConnectionValuesJDBC dbcv = null;
      try {
        dbcv = LUIMain.getDatabaseConnectionSettingsCache().getJDBCConnectionValues(cacheScope, dbSource.getDatabaseConnectionSeqNo());
      }
      catch(DatabaseConnectionSettingsCache.ConnectionDeletedException cde) {
        // A connection that has been deleted sends the user back to the "parameters" forward with
        // a dedicated message.
        throw new ActionUserInputException("targetGroups/DBList/sampleData.err", new ActionError("recipients.err.recipientsDatabaseConnectionDeleted"), mapping.findForward("parameters"));
      }
      
      // The choice attribute selection lists are filled from the resolved JDBC connection values;
      // this assumes the form's parameter settings are an SQLSourceDBListParameterList.
      ActionErrors errors = ((SQLSourceDBListParameterList)theForm.getmParameterSettings()).populateChoiceAttributeSelectionLists(dbcv, null, cacheScope);
      if(errors != null && !errors.empty()) {      
        // Marking the form changed makes populateForm reset the headers on the next request.
        theForm.setChanged(true);
        throw new ActionUserInputException("targetGroups/DBList/sampleData.err", errors, mapping.findForward("parameters"));
      }
    }    
    return null;
  }

  public WizardNavigationTarget leaveToRight(WizardPage previousPage, WizardForm Form, ActionMapping mapping, HttpSession sessionxx, String nameUnused) throws ActionUserInputException, ActionException, InternalServerException {
    TargetGroupWithParameterSettingsForm form = (TargetGroupWithParameterSettingsForm)Form; 
      
    TargetGroupParameterSettings settings = form.getmParameterSettings();
      
    // Input is validated only once the parameter definitions are complete; otherwise the page is
    // left without checks.
    if(settings.isParameterDefinitionComplete()) {
      ActionErrors aErr = settings.validateParameterInput(null);
    
      if(aErr != null && !aErr.empty()) {
        // Validation errors return the user to the "inputPreview" forward.
        throw new ActionUserInputException("targetGroups/sampleData.err", aErr, mapping.findForward("inputPreview"));
      }
    }
    
    return null;
  }
  
  public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage page) throws InternalServerException {
    // Because && binds tighter than ||, this reads as: this == page, or (values supplied and the
    // page enabled). For example, with values supplied but the input layout page incomplete,
    // another page sees this one as incomplete.
    return
      this == page || ((TargetGroupWithParameterSettingsForm)form).getmParameterSettings().areParameterValuesSupplied() &&
      this.isPageEnabled(session, form, page);    
  }

}
