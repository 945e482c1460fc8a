/*
 * Wizard page, forwarded as "general", that is always enabled. It is complete once the target
 * group's general info reports itself complete. When the form is populated, it clears the
 * subscriber-demographics-report origin flag as soon as a name is present.
 */
package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

public class GeneralPageBase extends WizardPage {
   public GeneralPageBase() {
      super(LOCAL_FORWARD_NAME);
   }

   @Override
   public boolean checkIfPageIsEnabled(HttpSession pSession, WizardForm pForm,
         WizardPage pSender) {
      return true;
   }

   @Override
   public boolean checkIfPageIsComplete(HttpSession pSession,
         WizardForm pForm, WizardPage pSender) {
      // A page asked about itself counts as complete without consulting the general info.
      if (pSender == this) {
         return true;
      }

      if (!checkIfPageIsEnabled(pSession, pForm, pSender)) {
         return false;
      }

      // Completeness comes from the general info held by the form's target group.
      return ((TargetGroupForm) pForm).getmTargetGroup().getmGeneralInfo().isComplete();
   }

   @Override
   public void populateForm(HttpServletRequest pRequest,
         WizardForm pForm, ActionMapping pMapping)
         throws ActionUserInputException, InternalServerException {
      // Once the group has a name, clear the subscriber demographics report origin flag
      TargetGroupForm form = (TargetGroupForm) pForm;
      // Any non-empty name, such as "A" with length 1, clears the flag, while an empty name leaves
      // it unchanged.
      if (form.getmGeneralInfo().getmName().length() > 0) {
         form.setmCreatedFromSubscriberDemographicsReport(false);
      }
   }

   static public final String LOCAL_FORWARD_NAME = "general";
}
