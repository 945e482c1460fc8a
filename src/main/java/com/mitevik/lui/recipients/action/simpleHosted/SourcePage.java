/*
 * Provides the wizard page where the recipients source is picked from a tree view and then turned
 * into a target group on the form. processRequest first calls performSwitchIfNeeded and only falls
 * back to the inherited tree-view wizard handling when no forward comes back. Tree clicks go
 * through nodeSelected into the form's subset selection. populateForm later reads that selection
 * to choose between a hosted-list path and a dataset path, and it does this inside a gatekeeper
 * section. If the chosen source has vanished in the meantime, the tree is reinitialised and a
 * user-input error is raised with a message that fits the case.
 */
package com.mitevik.lui.recipients.action.simpleHosted;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.TreeViewWizardPage;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.actions2.CreateMailJobAction;
import com.mitevik.lui.actions2.HostedObjectSubsetSelectionViewData;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.RecipientsTypeSwitchPage;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.form.TargetGroupDatasetMembersRecipientsDetailsForm;
import com.mitevik.lui.recipients.form.TargetGroupHostedRecipientListRecipientsDetailsForm;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Source page.
 */
public class SourcePage extends TreeViewWizardPage implements RecipientsTypeSwitchPage {

    /**
     * Serves as this page's local forward name and is also handed to the superclass constructor
     * together with the tree identifier.
     */
    public static final String LOCAL_FORWARD_NAME = "source";


    public SourcePage() {
        super(LOCAL_FORWARD_NAME, "warehouseObjectSelectionTree");
    }

    /**
     * Always true, so no other page has to be finished before this one becomes reachable.
     */
    public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage callingPage) throws InternalServerException {
        return true;
    }

    public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage callingPage) throws InternalServerException {
        // Because && binds tighter than ||, this reads as callingPage == this || (isSourceComplete
        // && enabled). A page asking about itself always gets true. Since the enabled check always
        // returns true, in every other case the result depends only on the session user's source
        // selection.
        return callingPage == this || ((SimpleHostedRecipientsForm) form).isSourceComplete((User) session.getAttribute(User.SESSION_KEY)) &&
                checkIfPageIsEnabled(session, form, callingPage);
    }

    /**
     * Forwards the tree selection to the form's subset selection, which holds the state that
     * populateForm inspects later.
     */
    @Override
    public void nodeSelected(ActionForm rawForm, TreeViewState.SelectedNode selectedNode, User dataOwner, boolean isMultiSelection) throws InternalServerException {
        ((SimpleHostedRecipientsForm) rawForm).getSubsetSelection().nodeSelected(selectedNode, dataOwner, isMultiSelection);
    }


    /**
     * Passes null to the form's own getTreeViewState, which decides what that argument means.
     */
    public TreeViewState getTreeViewState(WizardForm form) {
        return ((SimpleHostedRecipientsForm) form).getTreeViewState(null);
    }

    @Override
    public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm form, ActionMapping mapping) throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException {
        // A non-null forward means performSwitchIfNeeded took over the request, so the normal
        // tree-view processing is skipped.
        ActionForward actionForward = performSwitchIfNeeded(request, form, mapping);
        if (actionForward == null) {
            actionForward = super.processRequest(request, response, form, mapping);
        }
        return actionForward;
    }

    public void populateForm(HttpServletRequest request, WizardForm rawForm, ActionMapping mapping) throws ActionUserInputException,
            InternalServerException {
        // An unchanged form skips the rebuild, so the target group and its details are left
        // exactly as they were.
        if (!rawForm.isChanged()) {
            return;
        }
        SimpleHostedRecipientsForm form = (SimpleHostedRecipientsForm) rawForm;
        HttpSession session = request.getSession();
        User dataOwner = (User) session.getAttribute(User.SESSION_KEY);
        try {
            // The try-with-resources closes the gatekeeper before any of the exceptions below
            // reaches the outer catch blocks.
            try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {

                HostedObjectSubsetSelectionViewData subsetSelection = form.getSubsetSelection();
                // A non-null viewed list sequence number selects the hosted-list path, and the
                // view data's isViewedListIsHLL flag is passed along. With no viewed list, the
                // dataset path is taken instead.
                if (subsetSelection.getViewedListSeqNo() != null) {
                    CreateMailJobAction.createHostedListTargetGroupWithInitialFieldCondition(
                            null,
                            form,
                            session,
                            subsetSelection.isViewedListIsHLL());
                    // The target group is created first and the selected list is applied after it.
                    // The cast below assumes the details form now has the hosted-list type.
                    form.applySelectedList(session);
                    TargetGroupHostedRecipientListRecipientsDetailsForm tgForm =
                            (TargetGroupHostedRecipientListRecipientsDetailsForm) form.getmTargetGroupDetails();
                    // Clearing the sample recipients and the just-in-time count means no values
                    // from an earlier selection stay on the details form.
                    tgForm.setmSampleRecipients(null);
                    tgForm.setmJustInTimeRecipientsCount(null);
                } else {
                    CreateMailJobAction.createTargetGroupWithInitialDatasetMembersFieldCondition(
                            null,
                            form,
                            session);
                    // Mirrors the hosted-list branch for datasets, and again assumes the details
                    // form now has the dataset-members type.
                    form.applySelectedDataset(session);
                    TargetGroupDatasetMembersRecipientsDetailsForm tgForm =
                            (TargetGroupDatasetMembersRecipientsDetailsForm) form.getmTargetGroupDetails();
                    tgForm.setmSampleRecipients(null);
                    tgForm.setmJustInTimeRecipientsCount(null);
                }
            }
        } catch (HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException | HostedRecipientListSource.SelectedHostedListIncompleteException | DatasetMembersSource.SelectedDatasetIncompleteException e) {
            // The four missing-source exceptions share one message. In every catch, the tree is
            // reinitialised before the exception is thrown.
            form.initRepositoryTreeView(dataOwner, session, null, null, -1L);
            throw new ActionUserInputException(
                    "recipients/simpleHosted.err",
                    new ActionError("recipients/simpleHosted.err.selectedListNoLongerAvailable")
            );
        } catch (SubscriberListSegment.SegmentNoLongerAvailableException e) {
            // Unlike the list case, the exception's message is passed as an argument to the error
            // text.
            form.initRepositoryTreeView(dataOwner, session, null, null, -1L);
            throw new ActionUserInputException(
                    "recipients/simpleHosted.err",
                    new ActionError("recipients/simpleHosted.err.selectedSegmentNoLongerAvailable", e.getMessage())
            );
        } catch (JobResponseRecipients.OriginalJobDeletedException e) {
            // The deleted-source-job case handles the tree and message the same way as the segment
            // case.
            form.initRepositoryTreeView(dataOwner, session, null, null, -1L);
            throw new ActionUserInputException(
                    "recipients/simpleHosted.err",
                    new ActionError("recipients/simpleHosted.err.selectedSourceJobNoLongerAvailable", e.getMessage())
            );
        }
    }
}
