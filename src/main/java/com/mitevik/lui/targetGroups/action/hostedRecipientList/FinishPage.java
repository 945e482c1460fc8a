/*
 * Before the base finish-page checks run, re-validates the hosted recipient list chosen in the
 * form, so that changes made to it elsewhere are caught. It holds read locks on the list's
 * container and on the list while it asks the form whether the list structure changed or the list
 * is now incomplete, and sends the user back to an earlier wizard step with an error. A list that
 * no longer exists is handed to the form's deleted-object handler.
 */
package com.mitevik.lui.targetGroups.action.hostedRecipientList;

import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.targetGroups.action.FinishPageBase;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedRecipientListForm;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionMapping;

public class FinishPage
    extends FinishPageBase
{

    @Override
    public void handleExternalChanges(
        WizardPage aWizard,
        WizardPage aPage,
        WizardForm aForm,
        ActionMapping aMapping,
        HttpSession aSession
        ) throws ActionUserInputException,
        InternalServerException,
        ActionException
    {
        TargetGroupHostedRecipientListForm form = (TargetGroupHostedRecipientListForm) aForm;
        HostedRecipientListSource source = form.getmHostedListSource();
        // The session's user object is read here as a CacheScope, which the source needs to
        // resolve its list.
        CacheScope caches = (CacheScope) aSession.getAttribute(User.SESSION_KEY);
        try
        {
            HostedListBase list = source.getmHostedList(caches);
            // With no list selected, the list checks are skipped and only the base checks below
            // run.
            if (list != null)
            {
                ListContainer container = list.getListContainer();
                // Container lock is taken before the list lock and both are released in reverse
                // order, so the structure check sees a consistent list.
                try (
                    Sync.Lock containerLock = Sync.getReadLock(container);
                    Sync.Lock listLock = Sync.getReadLock(list);
                    )
                {
                    // A true result means the structure changed since it was selected; the error
                    // names the list (HTML-encoded) and returns to the source-details step, where
                    // the conditions are defined.
                    if (form.checkIfListStructureChangedAndReset(list, aSession))
                    {
                        throw new ActionUserInputException(new ActionError(
                            "targetGroups/hostedRecipientList.err.listDefinitionChanged",
                            Util.encodeHTMLString(list.getmName())),
                            aMapping.findForward("sourceDetails"));
                    }
                }
                catch (HostedRecipientListSource.SelectedHostedListIncompleteException ex)
                {
                    // An incomplete list is reported against the source step instead, where a
                    // different list can be chosen.
                    throw new ActionUserInputException(new ActionError(
                        "targetGroups/hostedRecipientList.err.listNowIncomplete",
                        Util.encodeHTMLString(list.getmName())),
                        aMapping.findForward("source"));
                }
            }
        }
        catch (HostedListBase.ListNotFoundException ex)
        {
            // If this handler returns normally, execution falls through to the base checks.
            form.handleHostedObjectDeletedAfterItWasSelected(aSession, aMapping.findForward("source"));
        }
        // Reached only when none of the checks above threw.
        super.handleExternalChanges(aWizard, aPage, aForm, aMapping, aSession);
    }

}
