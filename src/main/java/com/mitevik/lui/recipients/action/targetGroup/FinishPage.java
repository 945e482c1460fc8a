/*
 * Guards the final step of the target group recipients wizard. It is enabled only once the summary
 * page is complete. On entry from the left, it first makes sure the selected target group still
 * exists in the target group cache for the session user. If that entry is missing, entry fails
 * with a user-input error that carries the "source" forward back to the source page. Otherwise any
 * hosted-object details form gets its time-zone settings applied to the subscribers filter before
 * the base class continues.
 */
package com.mitevik.lui.recipients.action.targetGroup;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.FinishPageBase;
import com.mitevik.lui.recipients.form.TargetGroupDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupHostedObjectRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionMapping;

public class FinishPage extends FinishPageBase {

    public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage callingPage) throws InternalServerException {
        return TargetGroupRecipientsWizardAction.SUMMARY_PAGE.isPageComplete(session, form, callingPage);
    }

    public WizardNavigationTarget enterFromLeft(WizardPage callingPage, WizardPage entryPage, WizardForm form, ActionMapping mapping, HttpSession session, String currentComponentPageURI, MultiCompletionReporter completionReporter) throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException, ZXObjectStoreException {

        User user = (User) session.getAttribute(User.SESSION_KEY);
        TargetGroupRecipientsForm tgForm = (TargetGroupRecipientsForm) form;

        // A null cache entry for this user and sequence number is treated as a deleted target
        // group.
        if (LUIMain.getTargetGroupCache().getEntry(user, tgForm.getmTargetGroupSeqNo())==null) {
            throw new ActionUserInputException(
                    "recipients.err",
                    new ActionError("recipients/summaryTargetGroup.err.selectedTargetGroupWasDeleted"),
                    mapping.findForward("source")
                    );
        }

        TargetGroupDetailsForm targetGroupForm = tgForm.getmTargetGroupDetails();
        // Only hosted-object details forms carry a subscribers filter to update. Other detail
        // forms go straight to the base class.
        if (targetGroupForm instanceof TargetGroupHostedObjectRecipientsDetailsForm){
            ((TargetGroupHostedObjectRecipientsDetailsForm)targetGroupForm).applyTimeZoneSettingsToSubscribersFilter();
        }
        return super.enterFromLeft(callingPage, entryPage, form, mapping, session, currentComponentPageURI, completionReporter);
    }

}
