/*
 * Decides which earlier page of the target group wizard must be complete before advanced settings,
 * and offers advanced settings only when the form supports staggered sending. The target group's
 * parameter settings and source job requirements choose between the source details page and the
 * plain source page. Parameter settings exist only for a TargetGroupWithParameters, and
 * requirements exist only when those settings are a HostedRecipientConditionTreeParameterList; in
 * every other case each stays null.
 */
package com.mitevik.lui.recipients.action.targetGroup;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.action.AdvancedSettingsPageBase;
import com.mitevik.lui.recipients.form.TargetGroupRecipientsForm;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.SourceJobRequirementsType;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import javax.servlet.http.HttpSession;

public class AdvancedSettingsPage
        extends AdvancedSettingsPageBase {

    public boolean arePagesToTheLeftComplete(HttpSession session, WizardForm form, WizardPage callingPage) throws InternalServerException {
        TargetGroupRecipientsForm tgForm = (TargetGroupRecipientsForm) form;
        TargetGroup targetGroup = tgForm.getmTargetGroupDetails().getmTargetGroup();
        TargetGroupParameterSettings parameterSettings = null;
        if (targetGroup instanceof TargetGroupWithParameters) {
            TargetGroupWithParameters tgwp = (TargetGroupWithParameters) targetGroup;
            parameterSettings = tgwp.getmParameterSettings();
        }
        SourceJobRequirementsType requirements = null;
        if (parameterSettings instanceof HostedRecipientConditionTreeParameterList) {
            HostedRecipientConditionTreeParameterList tgwp = (HostedRecipientConditionTreeParameterList) parameterSettings;
            requirements = tgwp.getmSourceJobRequirements();
        }
        // Requirements stay null for any other parameter list type, and null differs from NO_JOB.
        // Such settings, even with zero parameters, therefore still require the source details
        // page. Zero parameters together with NO_JOB falls through to the source page alone.
        if (parameterSettings != null) {
            if (parameterSettings.getParameterCount() > 0
                    || requirements != SourceJobRequirementsType.NO_JOB
                    ) {
                return TargetGroupRecipientsWizardAction.SOURCE_DETAILS_PAGE.isPageComplete(session, tgForm, callingPage);
            }
        }
        // Reached when no parameter settings exist, or when there are zero parameters and NO_JOB.
        return TargetGroupRecipientsWizardAction.SOURCE_PAGE.isPageComplete(session, tgForm, callingPage);
    }

    @Override
    public boolean isAdvancedSettingsPageAvailable(WizardForm form) {
        return ((TargetGroupRecipientsForm) form).isStaggeredSendingSupported();
    }
}
