/*
 * Prepares a listserv list target group for the finish step. When the finish page is entered from
 * the left, the topic settings are normalised: unless specific topics were chosen, the selected
 * topics are dropped and the topics are marked as defined in the XLSV header. The base finish
 * handling then runs with the adjusted settings.
 */
package com.mitevik.lui.targetGroups.action.listservList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.recipients.model.it019.ListservListSettings;
import com.mitevik.lui.recipients.model.it019.ListservListTopicsType;
import com.mitevik.lui.targetGroups.action.FinishPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupForm;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservList;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionMapping;

public class FinishPage extends FinishPageBase
{
    public WizardNavigationTarget enterFromLeft(WizardPage page, WizardPage leftPage,
                                                WizardForm form, ActionMapping mapping, 
                                                HttpSession session, String submitAction,
                                                MultiCompletionReporter reporter) 
            throws ActionUserInputException, InternalServerException, ActionException, InvalidUsageException
    {
        // clear the selected topics unless specific topics are used
        ListservListSettings listservListSettings = ((TargetGroupListservList) ((TargetGroupForm) form).getmTargetGroup()).getmListservList();
        // Any topics type other than SPECIFIED_TOPICS takes this branch; the form's target group
        // must be a TargetGroupListservList or the cast above fails.
        if (listservListSettings.getmListservListTopicsType() != ListservListTopicsType.SPECIFIED_TOPICS)
        {
            listservListSettings.setmSelectedTopics(null);
            listservListSettings.setmTopicsDefinedInXLSVHeader(true);
        }

        // Called after the adjustment so the base class sees the cleared topics.
        return super.enterFromLeft(page, leftPage, form, mapping, session, submitAction, reporter);
    }
}
