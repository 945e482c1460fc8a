/*
 * Wizard step where the parameters found for a database-list target group are edited. It overrides
 * type switching so that single- and multi-choice parameters become select variants backed by an
 * SQL-source-capable selection list. It is enabled only when at least one parameter exists and the
 * source page is complete.
 */
package com.mitevik.lui.targetGroups.action.DBList;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.SQLSourceCapableSelectionList;
import com.mitevik.lui.targetGroups.action.ParametersPageBase;
import com.mitevik.lui.targetGroups.form.ParameterListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupWithParameterSettingsForm;
import com.mitevik.lui.targetGroups.model.UserParameterType;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameter;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterList;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterMultipleSelect;
import com.mitevik.lui.targetGroups.model.it019.ExpressionParameterSingleSelect;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;

import javax.servlet.http.HttpSession;

public class ParametersPage extends ParametersPageBase {

  public void handleSelectAttributeType(ParameterListForm form) {    
    // Nothing happens when the chosen type equals the selected parameter's current type.
    if(form.getmSelectedParameterType() != form.getmSelectedParameter().getType()) {
      ExpressionParameter currentParameter = (ExpressionParameter)form.getmSelectedParameter();
    
      ExpressionParameterList list = (ExpressionParameterList)form.getmParameterSettings();
      ExpressionParameter newParameterentsacy;
      if(form.getmSelectedParameterType() == UserParameterType.SINGLE_CHOICE) {
        // The new single-select parameter is built from the current one, so it keeps its identity
        // in the list.
        newParameterentsacy = new ExpressionParameterSingleSelect(list, currentParameter, new SQLSourceCapableSelectionList());
        // The replacement is stored under the old parameter's name in the list and also made the
        // form's selection, so both refer to the same object.
        list.setmParameter(currentParameter.getmName(), newParameterentsacy);
        form.setmSelectedParameter(newParameterentsacy);        
      }
      else if(form.getmSelectedParameterType() == UserParameterType.MULTI_CHOICE) {
        // The multi-choice case mirrors the single-choice one, with a multiple-select variant.
        newParameterentsacy = new ExpressionParameterMultipleSelect(list, currentParameter, new SQLSourceCapableSelectionList());
        list.setmParameter(currentParameter.getmName(), newParameterentsacy);
        form.setmSelectedParameter(newParameterentsacy);        
      }
      else
        super.handleSelectAttributeType(form);      
    }
  }
  
  public boolean checkIfPageIsEnabled(HttpSession sessionxx, WizardForm form, WizardPage thisPage) throws InternalServerException {    
    TargetGroupParameterSettings settings = ((TargetGroupWithParameterSettingsForm)form).getmParameterSettings();
    // With zero parameters this page stays disabled for every page except itself.
    return this == thisPage ||
           settings.getParameterCount() > 0 &&
           TargetGroupDBListWizardAction.SOURCE_PAGE.isPageComplete(sessionxx, form);
  }
  
}
