/*
 * Wizard page, forwarded as "duplicateElimination", that treats duplicate handling as complete
 * unless user-defined handling was chosen without any unique column. Subclasses supply whether the
 * page is enabled, and a disabled page counts as incomplete.
 */
package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.FormWithDuplicateEliminationDetails;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.model.it019.DuplicateEliminationDetails;
import com.mitevik.lui.recipients.model.it019.DuplicateHandlingType;

import javax.servlet.http.HttpSession;

public abstract class DuplicateEliminationPageBase extends WizardPage {

   protected DuplicateEliminationPageBase() {
      super(LOCAL_FORWARD_NAME);
   }
   
   @Override
   protected boolean checkIfPageIsComplete(HttpSession pSession, WizardForm pForm, WizardPage pSender) throws InternalServerException {
      // A page asked about itself counts as complete, and the remaining checks are skipped.
      if (pSender == this) {
         return true;
      }

      // Check if this page is enabled
      if (!isPageEnabled(pSession, pForm, pSender)) {
         return false;
      }

      // The cast relies on every form used with this page carrying duplicate elimination details.
      assert(pForm instanceof FormWithDuplicateEliminationDetails);
      DuplicateEliminationDetails	duplicateEliminationDetails = ((FormWithDuplicateEliminationDetails) pForm).getmDuplicateEliminationDetails();
      // Every handling type other than USER_DEFINED is complete without further input.
      if (duplicateEliminationDetails.getmDuplicateHandling() != DuplicateHandlingType.USER_DEFINED) {
         return true;
      }

      int[]	uniqueColumns = duplicateEliminationDetails.getmUniqueColumns();
      // User-defined handling needs at least one unique column, so a null or length-0 array leaves
      // the page incomplete.
      if (uniqueColumns == null || uniqueColumns.length == 0) {
         return false;
      }

      return true;
   }
   
	public static final String LOCAL_FORWARD_NAME = "duplicateElimination";
}
