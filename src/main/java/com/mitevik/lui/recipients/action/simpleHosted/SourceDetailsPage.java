/*
 * Backs the wizard page where the recipient subset of a chosen hosted list or dataset is refined,
 * after the source page has picked that object. The page reports whether it is enabled and
 * complete. processRequest either prepares one of several editors (demographics condition, list
 * upload, advanced segments, subscriber filter) and forwards to it, or hands the request to the
 * base class. handleExternalChanges re-reads the selected object and sends the user back when its
 * columns have changed since they were captured. leaveToRight writes the chosen subset mode into
 * the source and target group before moving on. All methods share state through the
 * SimpleHostedRecipientsForm and through session attributes that the editors read later.
 */
package com.mitevik.lui.recipients.action.simpleHosted;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.actions2.AdvancedSegmentsSelectionViewData;
import com.mitevik.lui.actions2.HostedObjectSubsetSelectionViewData;
import com.mitevik.lui.db.HostedObjectType;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.actions2.SingleFieldDemographicsReportViewData;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.ImportType;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListFilteredSubsetType;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.HostedRecipientList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.action.SourceDetailsPageBase;
import com.mitevik.lui.recipients.form.SimpleHostedRecipientsForm;
import com.mitevik.lui.recipients.form.TargetGroupHostedObjectRecipientsDetailsForm;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.SimpleHostedRecipientsSource;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedObjectDemographicsCondition;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.report.action.DemographicsReportCreateType;
import com.mitevik.lui.report.form.SelectDemographicsReportResultBarsForm;
import com.mitevik.lui.report.model.SubscriberDemographicsReportResult;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.targetGroups.model.it019.GeneralInfo;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupWithParameters;

import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Every method casts the wizard form to SimpleHostedRecipientsForm, so the page only works inside
 * a wizard whose form is of that type.
 */
public class SourceDetailsPage extends SourceDetailsPageBase
{
    /**
     * Only the presence of these request parameters matters, never their value. The
     * advanced-segments one is only consulted when the subscriber-subset one is also present.
     */
    public static final String PREPARE_SUBSCRIBER_SUBSET_POPUP = "prepareSubscriberSubsetPopup";
    public static final String PREPARE_ADVANCED_SEGMENTS_SELECTION = "prepareAdvancedSegmentsSelection";


    /**
     * Example: a form with none of the three selection flags set gives false even when the source
     * page is complete. When the page itself is the transferring page the answer is always true.
     */
    @Override
    public boolean checkIfPageIsEnabled(HttpSession session, WizardForm form, WizardPage transferringPage) throws InternalServerException
    {
        // When this page transfers to itself it stays enabled. Otherwise the selection mode and
        // the source page's completeness both gate access.
        if (transferringPage != this)
        {
            SimpleHostedRecipientsForm mySessionState = (SimpleHostedRecipientsForm) form;

            // The source page must be complete because this page reads the source and list chosen
            // there.
            return (
                mySessionState.isSelectionByListImport() ||
                mySessionState.isAdvancedRecipientSelection() ||
                mySessionState.isSelectionByListSubset())
                &&
                SimpleHostedRecipientsRecipientsWizardAction.SOURCE_PAGE.isPageComplete(session, form);
        }

        return true;
    }


    /**
     * Asking about navigation to itself always counts as complete. Any other target requires the
     * form's subset definition to be complete.
     */
    @Override
    public boolean checkIfPageIsComplete(HttpSession session, WizardForm form, WizardPage targetPage) throws InternalServerException
    {
        // The cast assumes the form type described for the class.
        return (targetPage == this || ((SimpleHostedRecipientsForm) form).isSubsetDefinitionComplete());
    }


    /**
     * Branches on PREPARE_SUBSCRIBER_SUBSET_POPUP. Without it the base class handles the request.
     * With it, exactly one editor is prepared, chosen in this order: CUSTOM subset gives the
     * demographics editor, a list import defined now gives the upload redirect, the segments
     * parameter gives the segments editor, and otherwise the subscriber filter editor is used.
     */
    @Override
    public ActionForward processRequest(HttpServletRequest request, HttpServletResponse response, WizardForm sessionState, ActionMapping mapping)
    throws ActionException, ActionUserInputException, InvalidUsageException, InternalServerException, ZXObjectStoreException
    {
        // Stays null only until one of the two outer branches assigns it; the editor branches
        // return directly instead.
        ActionForward result = null;

        if (request.getParameter(PREPARE_SUBSCRIBER_SUBSET_POPUP) != null)
        {
            SimpleHostedRecipientsForm mySessionState = (SimpleHostedRecipientsForm) sessionState;

            HttpSession session = request.getSession();
            // The session user is passed to every lookup below so the list or dataset is resolved
            // on that user's behalf.
            User mySelf = (User) session.getAttribute(User.SESSION_KEY);

            // A list source yields its hosted list. Any other source is treated as a dataset and
            // yields its list container. Either one is kept in ho for the editors.
            HostedObjectRecipientsSource source = (HostedObjectRecipientsSource)mySessionState.getSource();
            HostedObjectBase ho;
            if (source instanceof HostedRecipientListSource)
            {
                try
                {
                    ho = ((HostedRecipientListSource) source).getmHostedList(mySelf);
                }
                catch (HostedListBase.ListNotFoundException e)
                {
                    // The repository tree is re-initialised with no preselection before throwing,
                    // so the "source" forward shows a fresh choice instead of the vanished list.
                    mySessionState.initRepositoryTreeView(mySelf, session, null, null, -1);

                    throw new ActionUserInputException(
                        "recipients/simpleHosted.err",
                        new ActionError("recipients/simpleHosted.err.selectedListNoLongerAvailable"),
                        mapping.findForward("source"));
                }
            }
            else
            {
                try
                {
                    // For datasets the container itself is the hosted object the editors work on.
                    ho = ((DatasetMembersSource) source).getmListContainer(mySelf);
                }
                catch (ListContainer.DatasetNotFoundException e)
                {
                    // Same recovery as for a missing list, but with the dataset-specific message.
                    mySessionState.initRepositoryTreeView(mySelf, session, null, null, -1);

                    throw new ActionUserInputException(
                        "recipients/simpleHosted.err",
                        new ActionError("recipients/simpleHosted.err.selectedDatasetNoLongerAvailable"),
                        mapping.findForward("source"));
                }
            }

            // The CUSTOM subset type is edited as a demographics condition. The session flag picks
            // the multi-column report or the single-field report.
            if (mySessionState.getSubsetType() == HostedListFilteredSubsetType.CUSTOM)
            {
                // May be null when no condition was defined yet; both variants accept that.
                HostedObjectDemographicsCondition hdc = mySessionState.getDemographicsCondition();
                if (SingleFieldDemographicsReportViewData.isAdvancedDemographicsReportShown(session))
                {
                    // The report result is cached in the session and built only on first use.
                    // Later requests reuse it only while it fits the current object.
                    SubscriberDemographicsReportResult r = (SubscriberDemographicsReportResult) session.getAttribute(SubscriberDemographicsReportResult.SESSION_KEY);
                    // The joined columns are computed before the cache check because they are
                    // needed both to build a new report and to pick default columns.
                    UserColumns uc = HostedUtil.joinUserColumns(ho);
                    // A cached report is rebuilt when absent or when it no longer fits ho for this
                    // user, for example after the user switched to another list.
                    if (r == null || !r.isCompatible(ho, null, mySelf))
                    {
                        if (ho instanceof HostedRecipientList)
                        {
                            // The object type passed depends on whether ho is a hosted list or a
                            // list container. The sequence number string goes through
                            // Integer.parseInt, which throws NumberFormatException for non-numeric
                            // text.
                            r = new SubscriberDemographicsReportResult(HostedObjectType.HOSTED_LIST, Integer.parseInt(ho.getmSeqNo()), "list", uc);
                        }
                        else
                        {
                            r = new SubscriberDemographicsReportResult(HostedObjectType.LIST_CONTAINER, Integer.parseInt(ho.getmSeqNo()), "list", uc);
                        }
                        // Stored so the next request can reuse the report while it stays
                        // compatible.
                        session.setAttribute(SubscriberDemographicsReportResult.SESSION_KEY, r);
                    }

                    // Built from the object, the report and the current condition, and published
                    // under a fixed session key that the result-bars view reads.
                    SelectDemographicsReportResultBarsForm resultBarsForm = new SelectDemographicsReportResultBarsForm(ho, r, hdc);
                    session.setAttribute("selectDemographicsReportResultBarsForm", resultBarsForm);

                    // Column choices carried by the existing condition take precedence. Without
                    // them the report falls back to defaults derived from the same joined columns.
                    if (resultBarsForm.getmSelectedColumns() != null)
                    {
                        r.setmSelectedColumns(resultBarsForm.getmSelectedColumns());
                    }
                    else
                    {
                        r.determineDefaultSelectedColumns(uc);
                    }
                }
                else
                {
                    // The single-field view data is cached per session.
                    // checkCompatibleAndRefreshUserColumns both tests reuse and refreshes the
                    // columns, so a false result or an absent cache gives a new instance.
                    SingleFieldDemographicsReportViewData vd = (SingleFieldDemographicsReportViewData) session.getAttribute(SingleFieldDemographicsReportViewData.SESSION_KEY);
                    try
                    {
                        if (vd == null || !vd.checkCompatibleAndRefreshUserColumns(session, DemographicsReportCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS))
                        {
                            vd = new SingleFieldDemographicsReportViewData(
                                session,
                                LUIMain.getBundle(session),
                                DemographicsReportCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS);

                            session.setAttribute(SingleFieldDemographicsReportViewData.SESSION_KEY, vd);
                        }
                    }
                    catch (HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException e)
                    {
                        throw new InternalServerException("Unable to prepare single field demographics report", e);
                    }

                    // The condition is set even when null. Only a non-null condition restores the
                    // previous column and bar selection.
                    vd.setDemographicsCondition(hdc);

                    if (hdc != null)
                    {
                        int[] selectedResults = hdc.getmSelectedResultBarIndexes();
                        // Only the first selected column is used, because this report shows a
                        // single field.
                        vd.setSelectedColumnName(hdc.getmSelectedColumns()[0]);
                        vd.setSelectedResultValueIndexes(selectedResults);
                    }
                }

                // The demographics editor is reached for both report variants.
                return mapping.findForward("editDemographicsCondition");
            }
            else
            if (mySessionState.isSelectionByListImport() && mySessionState.isHostedDataImportDefinedNow())
            {
                // The container is always published. The list is published only when ho is a list,
                // so a dataset selection leaves any earlier list attribute untouched.
                session.setAttribute(ListContainer.SESSION_KEY, ho.getListContainer());

                if (ho instanceof HostedListBase)
                {
                    session.setAttribute(HostedListBase.SESSION_KEY, ho);
                }

                // Redirects, so the browser issues a new request to the upload action with the
                // subscriber-recipients import type.
                return new ActionForward("/hostedList/prepareForUpload.do?importType=" + ImportType.SUBSCRIBERS_RECIPIENTS, true);
            }

            // The remaining two editors both start from the subset selection view data kept in the
            // form.
            HostedObjectSubsetSelectionViewData viewData = mySessionState.getSubsetSelection();

            if (request.getParameter(PREPARE_ADVANCED_SEGMENTS_SELECTION) != null)
            {
                AdvancedSegmentsSelectionViewData asvd = viewData.getAdvancedSegmentsSelectionViewData();
                try
                {
                    // The hosted object is fetched again from the source and cast to
                    // HostedListBase. Advanced segments therefore apply to lists, not to dataset
                    // containers.
                    asvd.toView((HostedListBase) mySessionState.getHostedObjectRecipientsSource().getHostedObject(mySelf),
                        viewData.getSelectedSegmentsFilteringCondition(), null);
                }
                catch (HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException | JobResponseRecipients.OriginalJobDeletedException e)
                {
                    throw new InternalServerException("Unable to prepare advanced segment selection", e);
                }

                // The prepared segments view data is handed to the editor through the session.
                session.setAttribute(AdvancedSegmentsSelectionViewData.SESSION_KEY, asvd);
                return mapping.findForward("editAdvancedSegmentsSelection");
            }


            // The key is derived from the create type, so this editor's filter view data cannot
            // clash with filter editors opened from elsewhere.
            String sessionKey = SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS.getFilterViewDataSessionKey();

            SubscribersFilterConditionGroup customSubscribersSearchCondition = viewData.getCustomSubscribersSearchCondition();
            SubscribersFilterConditionGroup segmentsFilterCondition = viewData.getSelectedSegmentsFilteringCondition();

            // With neither a custom search nor a segment condition there is nothing to edit.
            // Dropping the cached view data makes the editor start empty.
            if (customSubscribersSearchCondition == null && segmentsFilterCondition == null)
            {
                session.removeAttribute(sessionKey);
            }
            else
            {
                SubscribersFilterViewData vd = (SubscribersFilterViewData) session.getAttribute(sessionKey);

                // Cached view data is reused only while it was built for the same viewed container
                // and list sequence numbers. A new list selection gives a new instance built from
                // ho.
                if (vd == null || !vd.isSameDatasetAndListSelected(viewData.getViewedContainerSeqNo(), viewData.getViewedListSeqNo()))
                {
                    vd = new SubscribersFilterViewData(session, ho, SubscribersFilterCreateType.EDIT_SIMPLE_HOSTED_RECIPIENTS, -1);

                    session.setAttribute(sessionKey, vd);
                }

                // Both conditions are applied whether the view data was reused or just created, so
                // the editor always shows the form's current conditions.
                vd.applyEditedConditionToLeafList(segmentsFilterCondition, customSubscribersSearchCondition);
            }

            result = mapping.findForward("editSubscribersListFilterCondition");
        }
        else
        {
            // Requests without the popup parameter keep the base class's normal page handling.
            result = super.processRequest(request, response, sessionState, mapping);
        }

        return result;
    }


    /**
     * Detects changes made outside the wizard: the selected list or dataset may be deleted, or its
     * columns may differ from those captured at selection time. In both cases an
     * ActionUserInputException stops navigation and forwards the user to a page where they must
     * choose again.
     */
    @Override
    public void handleExternalChanges(WizardPage transferringPage, WizardPage targetPage, WizardForm sessionState, ActionMapping mapping, HttpSession session)
    throws ActionUserInputException, InternalServerException
    {
        SimpleHostedRecipientsForm mySessionState = (SimpleHostedRecipientsForm) sessionState;

        User mySelf = (User) session.getAttribute(User.SESSION_KEY);

        // Check whether something changed while wizard was open
        RecipientsSource rs = mySessionState.getSource();

        // The list check only runs when the source's list is the one being viewed. Dataset checks
        // run only when no list is viewed.
        if (rs instanceof HostedRecipientListSource && Util.areObjectsEqual(((HostedRecipientListSource) rs).getmListSeqNo(), mySessionState.getSubsetSelection().getViewedListSeqNo()))
        {
            HostedListBase list;
            try
            {
                list = ((HostedRecipientListSource) rs).getmHostedList(mySelf);
            }
            catch (HostedListBase.ListNotFoundException e)
            {
                mySessionState.initRepositoryTreeView(mySelf, session, null, null, -1);

                throw new ActionUserInputException(
                    "recipients/simpleHosted.err",
                    new ActionError("recipients/simpleHosted.err.selectedListNoLongerAvailable"),
                    mapping.findForward("source"));
            }

            // A null list skips the column comparison, so nothing is reset in that case.
            if (list != null)
            {
                // A list source is expected to be paired with a hosted-list target group; its
                // parameter settings are needed below.
                TargetGroupHostedRecipientList hostedRecipients = (TargetGroupHostedRecipientList) mySessionState.getmTargetGroup();

                UserColumns usc = HostedUtil.joinUserColumns(list);
                // Display names are ignored, so renaming a column's label does not invalidate the
                // selection, while any other column difference does.
                if (!((HostedRecipientListSource) rs).getmColumnsOfSelectedList().equalsIgnoreAttributes(usc, UserColumnDefinition.Attribute.DISPLAY_NAME))
                {
                    // The source is redefined from the current list. If the list is no longer
                    // complete enough, the user goes back to the source page with this list
                    // preselected in the tree.
                    try
                    {
                        ((HostedRecipientListSource) rs).defineHostedList(list);
                    }
                    catch (HostedRecipientListSource.SelectedHostedListIncompleteException e)
                    {
                        mySessionState.initRepositoryTreeView(mySelf, session, null, list, -1);

                        throw new ActionUserInputException(
                            "recipients/simpleHosted.err",
                            new ActionError("recipients/simpleHosted.err.selectedListNoLongerAvailable"),
                            mapping.findForward("source"));
                    }

                    ((HostedRecipientListSource) rs).setmDemographicsCondition(null);

                    // After redefining, the old demographics condition is cleared. A condition
                    // tree parameter list is given an empty tree, because old conditions may refer
                    // to columns that changed.
                    TargetGroupParameterSettings ps = hostedRecipients.getmParameterSettings();
                    if (ps instanceof HostedRecipientConditionTreeParameterList)
                    {
                        ((HostedRecipientListSource) rs).prepareEmptyConditionTree((HostedRecipientConditionTreeParameterList) ps);
                    }

                    // Subset options are rebuilt for the new columns before the user is sent back
                    // to this page.
                    mySessionState.initSubscriberSubsetOptionsAndSelection();

                    // The throw signals the changed columns: the user lands on sourceDetails with
                    // the subset-invalid message instead of advancing.
                    throw new ActionUserInputException(
                        "recipients/simpleHosted.err",
                        new ActionError("recipients/simpleHosted.err.subscriberSubsetInvalid"),
                        mapping.findForward("sourceDetails"));
                }
            }
        }
        else if (mySessionState.getSubsetSelection().getViewedListSeqNo() == null && rs instanceof DatasetMembersSource)
        {
            // This branch mirrors the list branch for a dataset source.
            ListContainer lc;
            try
            {
                // A missing dataset is reported with the list-unavailable message key, the same
                // one the list branch uses.
                lc = ((DatasetMembersSource) rs).getmListContainer(mySelf);
            }
            catch (ListContainer.DatasetNotFoundException e)
            {
                mySessionState.initRepositoryTreeView(mySelf, session, null, null, -1);

                throw new ActionUserInputException(
                    "recipients/simpleHosted.err",
                    new ActionError("recipients/simpleHosted.err.selectedListNoLongerAvailable"),
                    mapping.findForward("source"));
            }

            if (lc != null)
            {
                // The dataset target group holds the parameter settings used when resetting the
                // condition tree.
                TargetGroupDatasetMembers datasetMembers = (TargetGroupDatasetMembers) mySessionState.getmTargetGroup();

                // A dataset's columns come straight from its container, while the list branch
                // joins them through HostedUtil.
                UserColumns usc = lc.getmUserColumns();
                if (!((DatasetMembersSource) rs).getmColumnsOfSelectedDataset().equalsIgnoreAttributes(usc, UserColumnDefinition.Attribute.DISPLAY_NAME))
                {
                    try
                    {
                        ((DatasetMembersSource) rs).defineDataset(lc);
                    }
                    catch (DatasetMembersSource.SelectedDatasetIncompleteException e)
                    {
                        // The container, not a list, is preselected in the tree for the dataset
                        // case.
                        mySessionState.initRepositoryTreeView(mySelf, session, lc, null, -1);

                        throw new ActionUserInputException(
                            "recipients/simpleHosted.err",
                            new ActionError("recipients/simpleHosted.err.selectedListNoLongerAvailable"),
                            mapping.findForward("source"));
                    }

                    ((DatasetMembersSource) rs).setmDemographicsCondition(null);

                    // The dataset variant of prepareEmptyConditionTree takes an extra false
                    // argument that the list variant lacks.
                    TargetGroupParameterSettings ps = datasetMembers.getmParameterSettings();
                    if (ps instanceof HostedRecipientConditionTreeParameterList)
                    {
                        ((DatasetMembersSource) rs).prepareEmptyConditionTree((HostedRecipientConditionTreeParameterList) ps, false);
                    }

                    // As in the list branch, options are rebuilt and the user is kept on this page
                    // with the subset-invalid message.
                    mySessionState.initSubscriberSubsetOptionsAndSelection();

                    throw new ActionUserInputException(
                        "recipients/simpleHosted.err",
                        new ActionError("recipients/simpleHosted.err.subscriberSubsetInvalid"),
                        mapping.findForward("sourceDetails"));
                }
            }
        }
    }


    /**
     * Unchecked HTML checkboxes are not submitted, so each list index without a matching parameter
     * is cleared before population. Example: three lists and only listSelected[1] sent give
     * indexes 0 and 2 set to false, and index 1 is left for the submitted value.
     */
    @Override
    public void resetForm(HttpServletRequest request, WizardForm sessionState, ActionMapping mapping)
    {
        HostedObjectSubsetSelectionViewData sd = ((SimpleHostedRecipientsForm) sessionState).getSubsetSelection();

        Vector lsn = sd.getAllListSeqNos();

        // With no list sequence numbers there are no checkboxes to reset.
        if (lsn != null)
        {
            for (int lsi = 0; lsi < lsn.size(); lsi++)
            {
                if (request.getParameter("subsetSelection.listSelected[" + lsi + "]") == null)
                {
                    sd.setListSelected(lsi, false);
                }
            }
        }
    }


    /**
     * Writes the chosen selection mode into the source and target group, then delegates to the
     * base class. Any failed lookup or missing segment becomes a user error that forwards back,
     * and the base class is not reached.
     */
    @Override
    public WizardNavigationTarget leaveToRight(WizardPage transferringPage, WizardForm form,
        ActionMapping mapping, HttpSession session, String destination)
    throws ActionException, ActionUserInputException,
        InternalServerException, InvalidUsageException
    {
        SimpleHostedRecipientsForm mySessionState = (SimpleHostedRecipientsForm) form;

        User mySelf = (User) session.getAttribute(User.SESSION_KEY);

        LUIResources i18n = LUIMain.getBundle(session);

        // Apply settings selected on Source page
        TargetGroupWithParameters tg = mySessionState.getmTargetGroup();
        GeneralInfo gi = tg.getmGeneralInfo();


        // Both start as null so the catch block can pass whichever one was resolved to the tree
        // reset; a failed lookup leaves it null.
        HostedListBase hlist = null;
        ListContainer lc = null;

        // Assigned first inside the try so the catch block picks the right message key even when
        // the lookup itself fails.
        boolean datasetSelected = false;

        // try-with-resources releases the gatekeeper before any catch block runs, so the rethrown
        // user errors are raised outside it.
        try (Gatekeeper mySessionLock = LUIMain.GATEKEEPER.enter())
        {
            SimpleHostedRecipientsSource source = (SimpleHostedRecipientsSource) mySessionState.getSource();

            datasetSelected = source instanceof DatasetMembersSource;

            if (datasetSelected)
            {
                lc = source.getListContainer(mySelf);
            }
            else
            {
                hlist = source.getHostedList(mySelf);
            }

            // List import is exclusive. Exactly one of the two import settings is kept, and all
            // filtering, demographics and on-demand options are switched off.
            if (mySessionState.isSelectionByListImport())
            {
                // These asserts only run when assertions are enabled in the JVM. Otherwise a
                // dataset source would fail at the cast below.
                assert source instanceof HostedRecipientListSource;

                HostedRecipientListSource lissource = (HostedRecipientListSource) source;

                if (mySessionState.isHostedDataImportDefinedNow())
                {
                    assert mySessionState.getListImportSettings() != null;
                    lissource.setListImportSettings(mySessionState.getListImportSettings());
                    lissource.setReusableListImporterSettings(null);
                }
                else
                {
                    assert mySessionState.getReusableListImporterSettings() != null;

                    lissource.setReusableListImporterSettings(mySessionState.getReusableListImporterSettings());
                    lissource.setListImportSettings(null);
                }

                // Cleared so that the imported data alone defines the recipients.
                lissource.setSelectedSegmentsFilteringCondition(null, null);
                lissource.setCustomSearchCondition(null, false);
                lissource.setDemographicsCondition(null);
                lissource.setOnDemandDeliveryEnabled(false);

                // Headers come from the list plus the extra and ignored header fields of the
                // import settings just set.
                tg.setmHeaders(HostedListBase.determineHeaders(
                    hlist,
                    lissource.getAdditionalAndIgnoredHeaderFields(hlist),
                    false,
                    true));
            }
            else
            {
                // Outside import mode, import settings and the uploaded CSV file are dropped so
                // that an abandoned import is not carried forward.
                if (source instanceof HostedRecipientListSource)
                {
                    ((HostedRecipientListSource) source).setReusableListImporterSettings(null);
                    ((HostedRecipientListSource) source).setListImportSettings(null);
                    mySessionState.setmCSVFile(null);
                }

                if (mySessionState.isAdvancedRecipientSelection())
                {
                    // A subscribers-filter subset takes headers without extra fields. A segment
                    // condition applies only to lists, never to datasets.
                    if (mySessionState.getSubsetType() == HostedListFilteredSubsetType.SUBSCRIBERS_FILTER_SUBSET)
                    {
                        tg.setmHeaders(
                            datasetSelected ?
                                ListContainer.determineHeaders(lc, null) :
                                HostedListBase.determineHeaders(
                                    hlist,
                                    null,
                                    false,
                                    true));

                        HostedObjectSubsetSelectionViewData viewData = mySessionState.getSubsetSelection();

                        if (!datasetSelected)
                        {
                            source.setSelectedSegmentsFilteringCondition(viewData.getSelectedSegmentsFilteringCondition(), hlist);
                        }


                        SubscribersFilterConditionGroup customSearchCondition = viewData.getCustomSubscribersSearchCondition();
                        // The empty AND group is built without column info, unlike the fallback in
                        // the plain-selection branch below.
                        if (customSearchCondition == null)
                        {
                            // Nothing entered yet, so send empty condition group so recipient list is resolved to ALL subscribers
                            customSearchCondition = new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND);
                        }
                        source.setCustomSearchCondition(customSearchCondition, false);
                        source.setDemographicsCondition(null);
                        source.setOnDemandDeliveryEnabled(false);
                    }
                    else if (mySessionState.getSubsetType() == HostedListFilteredSubsetType.ON_DEMAND)
                    {
                        // On-demand headers add the merge fields: the source's on-demand fields
                        // for a dataset, the import header fields for a list.
                        assert datasetSelected || source instanceof HostedRecipientListSource;

                        tg.setmHeaders(
                            datasetSelected ?
                                ListContainer.determineHeaders(lc, source.getmOnDemandMergeFields()) :
                                HostedListBase.determineHeaders(
                                    hlist,
                                    ((HostedRecipientListSource) source).getAdditionalAndIgnoredHeaderFields(hlist),
                                    false,
                                    true));

                        // The target group name is the localized label whose key ends with the
                        // enum value, for example the ON_DEMAND subset type.
                        gi.setmName(i18n.getString("recipients/simpleHosted/sourceDetails.msg.subsetType." + HostedListFilteredSubsetType.ON_DEMAND));

                        source.setSelectedSegmentsFilteringCondition(null, null);

                        source.setCustomSearchCondition(null, false);
                        source.setDemographicsCondition(null);
                        source.setOnDemandDeliveryEnabled(true);
                    }
                    else
                    {
                        // Remaining advanced subset types, such as CUSTOM, clear segments and the
                        // custom search but leave the demographics condition as set by its editor.
                        gi.setmName(i18n.getString("recipients/simpleHosted/sourceDetails.msg.subsetType." + HostedListFilteredSubsetType.CUSTOM));

                        source.setSelectedSegmentsFilteringCondition(null, null);
                        source.setCustomSearchCondition(null, false);

                        source.setOnDemandDeliveryEnabled(false);
                    }
                }
                else
                if (mySessionState.isSelectionByListSubset())
                {
                    // Picking list subsets is left entirely to the form, which receives the
                    // session.
                    mySessionState.applySelectedListSubset(session);
                }
                else
                {
                    // With no subset mode chosen, every subscriber is selected through an empty
                    // AND group that carries the source's column info.
                    source.setDemographicsCondition(null);
                    source.setOnDemandDeliveryEnabled(false);
                    source.setCustomSearchCondition(
                        new SubscribersFilterConditionGroup(SubscribersFilterConditionGroup.Operator.AND, source.getUserColumnsInfo()),
                        false);
                }
            }

            ((SimpleHostedRecipientsSource) mySessionState.getSource()).applyFilterConditionAsTargetGroupDescription(
                mySelf,
                tg,
                false);

            // Clear cached target group details
            TargetGroupHostedObjectRecipientsDetailsForm tgd = (TargetGroupHostedObjectRecipientsDetailsForm) mySessionState.getmTargetGroupDetails();
            // The sample recipients and the just-in-time count reflect the previous settings, so
            // both are set to null here.
            tgd.setmSampleRecipients(null);
            tgd.setmJustInTimeRecipientsCount(null);
        }
        catch (JobResponseRecipients.OriginalJobDeletedException e)
        {
            throw new Error("Not supposed to happen");
        }
        catch (HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException |
            HostedRecipientListSource.SelectedHostedListIncompleteException ex)
        {
            // The tree is re-initialised with whichever of container or list was already resolved,
            // so that object is preselected when the source page shows again.
            mySessionState.initRepositoryTreeView(mySelf, session, lc, hlist, -1);

            // The message depends on whether a dataset or a list was selected, as determined
            // before the failing lookup.
            throw new ActionUserInputException(
                "recipients/simpleHosted.err",
                new ActionError(
                    datasetSelected ?
                        "recipients/simpleHosted.err.selectedDatasetNoLongerAvailable" :
                        "recipients/simpleHosted.err.selectedListNoLongerAvailable"),
                mapping.findForward("source"));
        }
        catch (SubscriberListSegment.SegmentNoLongerAvailableException e)
        {
            // A vanished segment keeps the user on this page, and the exception message is passed
            // as the argument of the error text.
            throw new ActionUserInputException(
                "recipients/simpleHosted.err",
                new ActionError("recipients/simpleHosted.err.selectedSegmentNoLongerAvailable", e.getMessage()),
                mapping.findForward("sourceDetails"));
        }

        // Reached only when every setting was applied without an exception.
        return super.leaveToRight(transferringPage, form, mapping, session, destination);
    }
}
