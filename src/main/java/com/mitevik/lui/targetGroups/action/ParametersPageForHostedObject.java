package com.mitevik.lui.targetGroups.action;

import com.mitevik.lib.gui.TreeViewState;
import com.mitevik.lib.io.AjaxActionBase;
import com.mitevik.lib.io.DataAjaxResult;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MultiCompletionReporter;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.TreeViewWizardPage;
import com.mitevik.lui.action.WizardNavigationTarget;
import com.mitevik.lui.action.WizardPage;
import com.mitevik.lui.form.SelectionListForm;
import com.mitevik.lui.form.WizardForm;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterCondition;
import com.mitevik.lui.hosted.model.it030.SubscribersFilterConditionGroup;
import com.mitevik.lui.model.it019.SelectionList;
import com.mitevik.lui.model.it019.SelectionListEntry;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.ZTimeZoneSettings;
import com.mitevik.lui.recipients.model.HostedObjectRecipientsSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.res.LUIResources;
import com.mitevik.lui.targetGroups.form.ParameterListForm;
import com.mitevik.lui.targetGroups.form.TargetGroupHostedObjectForm;
import com.mitevik.lui.targetGroups.form.TargetGroupWithParameterSettingsForm;
import com.mitevik.lui.targetGroups.model.UserParameterType;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamBoolean;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamBooleanSelectionList;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamInput;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipCondParamSelectionListSingleValue;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionBase;
import com.mitevik.lui.targetGroups.model.it019.HostedRecipientConditionTreeParameterList;
import com.mitevik.lui.targetGroups.model.it019.ParameterList;
import com.mitevik.lui.targetGroups.model.it019.SubscribersFilterParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupParameterSettings;
import com.mitevik.lui.targetGroups.model.it019.UserParameterValueType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Abstract wizard page for editing the parameters of a target group built on a hosted object,
 * whether defined by a subscribers filter or a condition tree. It handles parameter selection,
 * input type switching, editing of selection lists and an AJAX reload of a condition description.
 * Subclasses supply the source details page this page depends on.
 */
public abstract class ParametersPageForHostedObject extends TreeViewWizardPage {
    /** Local forward name */
    public static final String LOCAL_FORWARD_NAME = "parameters";

    // request parameters
    /**
     * Request parameter containing the selected parameter.
     */
    public static final String SELECT_PARAMETER = "selectParameter";

    /**
     * Request parameter containing the value of the new input type if the type of the selected parameter changes.
     */
    public static final String SELECT_PARAMETER_INPUT_TYPE = "selectParameterInputType";

    /**
     * Request parameter for saving a new or modified list entry.
     */
    public static final String SAVE_LIST_ENTRY = "saveListEntry";

    /**
     * Request parameter for moving the current entry up in the list.
     */
    public static final String MOVE_LIST_ENTRY_UP = "moveListEntryUp";

    /**
     * Request parameter for moving the current entry down in the list.
     */
    public static final String MOVE_LIST_ENTRY_DOWN = "moveListEntryDown";

    /**
     * Request parameter for deleting the current entry from the list.
     */
    public static final String DELETE_LIST_ENTRY = "deleteListEntry";

    /**
     * Parameter-less request parameter that exchanges the order of the two boolean values in the list of selectable
     * boolean values if a boolean parameter is selected.
     */
    public static final String EXCHANGE_ORDER_OF_BOOLEAN_CHOICES = "exchangeOrderOfBooleanChoices";

    /**
     * Indicates an AJAX request which shall have the description of the condition whose change info element index is
     * in {@link #CHANGE_INFO_ELEMENT_INDEX} returned in the AJAX result field {@link #DESCRIPTION}.
     */
    public static final String AJAX_RELOAD_CONDITION_DESCRIPTION = "ajaxReloadConditionDescription";

    /**
     * Request parameter containing the index of the change info element in the dynamic list to operate with.
     */
    public static final String CHANGE_INFO_ELEMENT_INDEX = "conditionSeqNo";

    /**
     * Request parameter containing the entry number of the change info element whose question marks to show.
     */
    public static final String SHOW_QUESTION_MARKS = "showQuestionMarks";

    // Request result
    public static final String DESCRIPTION = "description";

    /**
     * Request parameter containing the session key for the {@link TargetGroupHostedObjectForm}.
     */
    public static final String FORM_SESSION_KEY = "formSessionKey";

    /**
     * Constructs the <code>ParametersPageForHostedObject</code>.
     *
     * @param pPageName the name of the page, cannot be <code>null</code>
     */
    protected ParametersPageForHostedObject(final String pPageName) {
        super(pPageName, null);
    }

    @Override
    public TreeViewState getTreeViewState(final WizardForm pForm) {
        // The tree state is kept on the form under a fixed key, so it survives between requests.
        // pForm must be a TargetGroupHostedObjectForm or the cast fails.
        return ((TargetGroupHostedObjectForm) pForm).getTreeViewState("conditionTreeView");
    }

    @Override
    public WizardNavigationTarget enterFromLeft(final WizardPage pSource, final WizardPage pDestination,
        final WizardForm pForm, final ActionMapping pMapping, final HttpSession pSession,
        final String pCurrentFormParameter, final MultiCompletionReporter pMultiCompletionReporter)
        throws ActionUserInputException, ActionException, InternalServerException, InvalidUsageException,
            ZXObjectStoreException {
        final TargetGroupWithParameterSettingsForm targetGroupForm = (TargetGroupWithParameterSettingsForm) pForm;
        final TargetGroupParameterSettings targetGroupParameterSettings = targetGroupForm.getmParameterSettings();
        final ParameterListForm tParameterListForm = (ParameterListForm) targetGroupForm.getmParameterSettingsForm();
        // Only filter-based settings need the parameter list form prepared from the source.
        // Condition-tree settings go straight to the base class. The source must then be a
        // HostedObjectRecipientsSource or the cast fails.
        if (targetGroupParameterSettings instanceof SubscribersFilterParameterSettings) {
            // target group was defined with a filter condition
        	tParameterListForm.prepareForSubscribersFilter(
                    (HostedObjectRecipientsSource) targetGroupForm.getmTargetGroup().getSource());
        }

        return super.enterFromLeft(pSource, pDestination, pForm, pMapping, pSession, pCurrentFormParameter,
            pMultiCompletionReporter);
    }

    /**
     * This method ensures that all parameter labels are unique before moving on.
     */
    @Override
    public WizardNavigationTarget leaveToRight(final WizardPage pDestination, final WizardForm pForm,
        final ActionMapping pMapping, final HttpSession pSession, final String pCurrentFormParameter)
        throws ActionException, ActionUserInputException, InternalServerException, InvalidUsageException {
        final TargetGroupHostedObjectForm targetGroupForm = (TargetGroupHostedObjectForm) pForm;
        final ParameterListForm tParameterListForm = (ParameterListForm) targetGroupForm.getmParameterSettingsForm();
        // Null means every label is unique. Otherwise the first repeated label is reported and the
        // user stays on this page.
        final String duplicateLabel = tParameterListForm.findFirstNonUniqueLabel();
        if (duplicateLabel != null) {
            // check the uniqueness of the labels of the parameters
            throw new ActionUserInputException("targetGroups.err", new ActionError(
                    "targetGroups.err.duplicateParameterLabelFound", duplicateLabel));
        }

        // This runs after the label check, so the display order is only stored when leaving
        // actually goes ahead.
        if (targetGroupForm.getmParameterSettings() instanceof SubscribersFilterParameterSettings) {
            // remember the condition setup for later use as the default display order
        	((SubscribersFilterParameterSettings)targetGroupForm.getmParameterSettings()).setDefaultDisplayListOfParameters(
            		targetGroupForm.getmParameterListForm().getmConditionChangeInfoElements());
        }

        return super.leaveToRight(pDestination, pForm, pMapping, pSession, pCurrentFormParameter);
    }

    /**
     * Writes to the AJAX response the description of the condition whose number of question marks have changed.
     *
     * @param pRequest incoming HTTP request
     * @param pResponse HTTP response
     * @throws InvalidUsageException if an invalid condition number is given
     * @throws InternalServerException on internal errors
     */
    public void writeConditionDescriptionToAjaxResponse(final HttpServletRequest pRequest,
        final HttpServletResponse pResponse) throws InvalidUsageException, InternalServerException {
        final String elementIndex = pRequest.getParameter(CHANGE_INFO_ELEMENT_INDEX);
        final String formSessionKey = pRequest.getParameter(FORM_SESSION_KEY);

        // Both parameters come from the page script, so a missing one is treated as invalid usage
        // rather than as a user error.
        if (elementIndex == null || formSessionKey == null) {
            throw new InvalidUsageException();
        }

        final HttpSession session = pRequest.getSession();
        // The form is looked up by the key sent with the request, not by a fixed key, so several
        // wizard forms can live in one session.
        final TargetGroupHostedObjectForm targetGroupWithParameterSettingsForm = (TargetGroupHostedObjectForm)
                LUIMain.getFromSessionSafely(session, formSessionKey);

        // get info on the change we must describe
        final int eIdx;
        try {
            // Only the number format is checked here. A non-numeric index such as "abc" is
            // reported as invalid usage.
            eIdx = Integer.parseInt(elementIndex);
        }
        catch (final NumberFormatException e) {
            throw new InvalidUsageException();
        }

        final HostedObjectRecipientsSource source = targetGroupWithParameterSettingsForm.
                getHostedObjectRecipientsSource();

        // The change info element at the given index supplies the sequence number of the condition
        // to describe, inside the source's custom search condition.
        final SubscribersFilterCondition filterCondition = source.getCustomSearchCondition().
                getCondition(targetGroupWithParameterSettingsForm.getmParameterListForm().
                getmConditionChangeInfo(eIdx).getConditionSeqNo());

        // Produce description
        final User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);

        final LUIResources res = LUIMain.getBundle(session);

        final DataAjaxResult result = new DataAjaxResult();

        // If the list, the original job or the dataset no longer exists, no description field is
        // written.
        try {
            final HostedObjectBase hostedObject = source.getHostedObject(user);

            result.writeString(DESCRIPTION, filterCondition.getDescription("", res, user,
                    SubscribersFilterCreateType.EDIT_TARGET_GROUP_RECIPIENTS,
                    SubscribersFilterConditionGroup.DescriptionType.PLAIN_SHORT, hostedObject,
                    false, new ZTimeZoneSettings(session).mTimeZoneId));               
        }
        catch (final HostedListBase.ListNotFoundException e) {
        }
        catch (final JobResponseRecipients.OriginalJobDeletedException e) {
        }
        catch (final ListContainer.DatasetNotFoundException e) {
        }

        // Reached on both paths, so the client always gets an OK result, with or without a
        // description.
        result.writeOk();

        // Send result back
        AjaxActionBase.writeResultToResponse(pResponse, result);
    }

    /**
     * Handles special request parameters.
     */
    @Override
    public ActionForward processRequest(final HttpServletRequest pRequest, final HttpServletResponse pResponse,
        final WizardForm pForm, final ActionMapping pMapping) throws ActionException, ActionUserInputException,
            InvalidUsageException, InternalServerException {
        // Only the first request parameter found, in the order below, is handled. Requests
        // carrying none of them go to the base class.
        final ParameterListForm parameterListForm = (ParameterListForm)
                ((TargetGroupWithParameterSettingsForm) pForm).getmParameterSettingsForm();

        // check all possible request parameters
        if (pRequest.getParameter(SELECT_PARAMETER) != null) {
            // user selects another parameter
            handleSelectAttribute(parameterListForm, pRequest);

            // Every handled action re-renders this same page.
            return pMapping.findForward(LOCAL_FORWARD_NAME);
        }
        else if (pRequest.getParameter(SELECT_PARAMETER_INPUT_TYPE) != null) {
            // the user might have selected a different type of input for the selected parameter

            final UserParameterType newType = parameterListForm.getmSelectedParameterType();

            // The new type was already populated into the form from the request and is compared
            // with the current parameter's type.
            final HostedRecipCondParamBase oldParameter = (HostedRecipCondParamBase)
                    parameterListForm.getmSelectedParameter();

            HostedRecipCondParamBase newParameter = null;
            // Each parameter class switches to its counterpart: input to single-value selection
            // list, boolean to boolean selection list, and back. The replacement is built from the
            // old parameter.
            if (newType != oldParameter.getType()) {
                // replace the parameter
                if (oldParameter instanceof HostedRecipCondParamInput) {
                    newParameter = new HostedRecipCondParamSelectionListSingleValue((HostedRecipCondParamInput)
                            oldParameter);
                }
                else if (oldParameter instanceof HostedRecipCondParamBoolean) {
                    newParameter = new HostedRecipCondParamBooleanSelectionList((HostedRecipCondParamBoolean)
                            oldParameter);
                }
                else if (oldParameter instanceof HostedRecipCondParamSelectionListSingleValue) {
                    newParameter = new HostedRecipCondParamInput((HostedRecipCondParamSelectionListSingleValue)
                            oldParameter);
                }
                else if (oldParameter instanceof HostedRecipCondParamBooleanSelectionList) {
                    newParameter = new HostedRecipCondParamBoolean((HostedRecipCondParamBooleanSelectionList)
                            oldParameter);
                }

                // The replacement is stored both as the selected parameter and in the parameter
                // list under the old name, so both refer to the same object.
                parameterListForm.setmSelectedParameter(newParameter);
                ((ParameterList) parameterListForm.getmParameterSettings()).setmParameter(oldParameter.getmName(),
                        newParameter);
            }

            return pMapping.findForward(LOCAL_FORWARD_NAME);
        }
        else if (pRequest.getParameter(SAVE_LIST_ENTRY) != null) {
            handleSaveListEntry(pMapping, parameterListForm);

            return pMapping.findForward(LOCAL_FORWARD_NAME);
        }
        else if (pRequest.getParameter(MOVE_LIST_ENTRY_UP) != null) {
            handleMoveListEntry(parameterListForm, true);

            return pMapping.findForward(LOCAL_FORWARD_NAME);
        }
        else if (pRequest.getParameter(MOVE_LIST_ENTRY_DOWN) != null) {
            handleMoveListEntry(parameterListForm, false);

            return pMapping.findForward(LOCAL_FORWARD_NAME);
        }
        else if (pRequest.getParameter(DELETE_LIST_ENTRY) != null) {
            handleDeleteListEntry(parameterListForm);

            return pMapping.findForward(LOCAL_FORWARD_NAME);
        }
        else if (pRequest.getParameter(EXCHANGE_ORDER_OF_BOOLEAN_CHOICES) != null) {
            // 2 values in the list of boolean choices for a boolean parameter must be exchanged
            ((HostedRecipCondParamBooleanSelectionList) parameterListForm.getmSelectedParameter()).
                    exchangeOrderOfSelectableBooleanValues();

            return pMapping.findForward(LOCAL_FORWARD_NAME);
        }
        else if (pRequest.getParameter(AJAX_RELOAD_CONDITION_DESCRIPTION) != null) {
            // an ajax request to reload the description of a changed condition
            writeConditionDescriptionToAjaxResponse(pRequest, pResponse);

            // The response was already written, so null tells the framework not to forward. The
            // attribute marks the request as an AJAX one.
            pRequest.setAttribute("doAjax", Boolean.TRUE.toString());


            return null;
        }

        return super.processRequest(pRequest, pResponse, pForm, pMapping);
    }

    /**
     * Called when a new parameter has been selected.
     *
     * @param pParameterListForm the param list form to fill
     * @param pRequest request containing the selected parameter
     */
    private void handleSelectAttribute(final ParameterListForm pParameterListForm, final HttpServletRequest pRequest) {
        // The parameter is looked up by the name sent in the request. The form's type is then
        // synced to it, so a later input type change is compared against the right type.
        pParameterListForm.setmSelectedParameter(((ParameterList) pParameterListForm.getmParameterSettings()).
                getmParameter(pRequest.getParameter(SELECT_PARAMETER)));
        pParameterListForm.setmSelectedParameterType(pParameterListForm.getmSelectedParameter().getType());
    }

    /**
     * Called when the user requests a list entry to be saved.
     *
     * @param pMapping   the mapping for this form's action
     * @param pParameterListForm the form this action was called from
     * @throws ActionUserInputException if the entry to be saved was invalid and could not be saved
     */
    private void handleSaveListEntry(final ActionMapping pMapping, final ParameterListForm pParameterListForm)
            throws ActionUserInputException {
        // Saving is only reachable while a single-value selection list parameter is selected. Any
        // other type fails this cast.
        final HostedRecipCondParamSelectionListSingleValue selectedParameter =
                (HostedRecipCondParamSelectionListSingleValue) pParameterListForm.getmSelectedParameter();

        // invalidate any selected value before chaging the list
        selectedParameter.resetValue();

        // save the currently edited entry
        final SelectionListForm selectionListForm = pParameterListForm.getmSelectionListForm();
        // The value is reset before the checks below, so even an ignored or rejected save clears
        // the previously chosen value.
        final SelectionListEntry currentEntry = selectionListForm.getmCurrentEntry();

        // An entry with empty display text is dropped silently, with no error.
        if (currentEntry.getmDisplayText().isEmpty()) {
            // do not accept enpty entries
            return;
        }

        // Example: display text "Gold" with an empty internal value is saved with internal value
        // "Gold".
        if (currentEntry.getmInternalValue().isEmpty()) {
            // default entry value to display text
            currentEntry.setmInternalValue(currentEntry.getmDisplayText());
        }

        // The number check runs after defaulting, so defaulted display text must be numeric too.
        // "42" passes, while "4.2", "12a" or values beyond the long range are rejected. The value
        // is HTML-encoded before it goes into the message.
        if (selectedParameter.getmValueType() == UserParameterValueType.SINGLE_NUMBER) {
            // check if the value is truly a number
            try {
                Long.parseLong(currentEntry.getmInternalValue());
            }
            catch (final NumberFormatException e) {
                // the provided value is not a number. report problem to user
                throw new ActionUserInputException("targetGroups/parameters.err", new ActionError(
                        "targetGroups/parameters.err.invalidNumberInSelectionEntry",
                        Util.encodeHTMLString(currentEntry.getmInternalValue())),
                        pMapping.findForward(LOCAL_FORWARD_NAME));
            }
        }

        try {
            // Saving can fail on the list size limit or on an entry that clashes with an existing
            // one. Both keep the user on this page.
            selectionListForm.saveCurrentEntryInList();
        }
        catch (final SelectionList.TooManySelectionListEntriesException e) {
            // The message names the parameter label and the maximum list size.
            throw new ActionUserInputException("targetGroups/parameters.err", new ActionError(
                    "targetGroups/parameters.err.tooManySelectionListEntries",
                    Util.encodeHTMLString(selectedParameter.getmLabel()),
                    String.valueOf(selectionListForm.getmSelectionList().getMaxSelectionListSize())),
                    pMapping.findForward(LOCAL_FORWARD_NAME));
        }
        catch (final SelectionList.AmbiguousSelectionListEntryException e) {
            // The message goes under "errors" and a field marker under "ambiguousEntry", so the
            // page can highlight the clashing input.
            final ActionErrors errors = new ActionErrors();

            errors.add("errors", new ActionError(
                    "targetGroups/parameters.err.ambiguousSelectionListEntry",
                    Util.encodeHTMLString(e.mDisplayText), Util.encodeHTMLString(e.mInternalValue)));
            errors.add("ambiguousEntry", new ActionError("app.err.fieldMarker"));

            throw new ActionUserInputException("targetGroups/parameters.err", errors,
                    pMapping.findForward(LOCAL_FORWARD_NAME));
        }
    }

    /**
     * Called when the user requests a list entry to be moved up or down in the list.
     *
     * @param pParameterListForm  the form this action was called from
     * @param pMoveUp    <code>true</code> if the entry is to be moved up, <code>false</code> if it is to be moved down
     */
    public void handleMoveListEntry(final ParameterListForm pParameterListForm, final boolean pMoveUp) {
        // invalidate any selected value before chaging the list
        pParameterListForm.getmSelectedParameter().resetValue();

        // move the edited entry
        pParameterListForm.getmSelectionListForm().moveCurrentEntry(pMoveUp);
    }

    /**
     * Called when the user requests a list entry to be deleted.
     *
     * @param pParameterListForm   the form this action was called from
     */
    public void handleDeleteListEntry(final ParameterListForm pParameterListForm) {
        // invalidate any selected value before chaging the list
        pParameterListForm.getmSelectedParameter().resetValue();

        // delete the edited entry
        pParameterListForm.getmSelectionListForm().deleteCurrentEntry();
    }

    @Override
    public void nodeSelected(final ActionForm pForm, final TreeViewState.SelectedNode pNode,
        final User pUser, final boolean pOpenSubTree) throws InvalidUsageException, InternalServerException {
        final TargetGroupHostedObjectForm targetGroupWithParameterSettingsForm = (TargetGroupHostedObjectForm) pForm;
        // The node content must be a HostedRecipientConditionBase. The form then refreshes the
        // selected parameter for that condition.
        final HostedRecipientConditionBase condition = (HostedRecipientConditionBase) pNode.getmNodeContent();

        targetGroupWithParameterSettingsForm.refreshSelectedParameter(condition);
    }

    @Override
    public boolean checkIfPageIsEnabled(final HttpSession pSession, final WizardForm pForm, final WizardPage pPage)
            throws InternalServerException {
        final TargetGroupHostedObjectForm targetGrouprForm = (TargetGroupHostedObjectForm) pForm;
        final TargetGroupParameterSettings tgParameterSettings = targetGrouprForm.getmParameterSettings();
        final TargetGroupHostedObjectForm.ConditionType conditionType = targetGrouprForm.getConditionType();

        // The page is enabled only when the viewed object is the selected one and the settings
        // kind matches the condition type: filter with SubscribersFilterParameterSettings, tree
        // with HostedRecipientConditionTreeParameterList. There must also be at least one
        // parameter, and the source details page must be complete. Because of short-circuiting,
        // the count is only read after a type match.
        return !targetGrouprForm.isViewedObjectDifferentFromSelectedObject() && (conditionType ==
                TargetGroupHostedObjectForm.ConditionType.SUBSCRIBERS_FILTER &&
                tgParameterSettings instanceof SubscribersFilterParameterSettings ||
                conditionType == TargetGroupHostedObjectForm.ConditionType.CONDITION_TREE &&
                tgParameterSettings instanceof HostedRecipientConditionTreeParameterList) &&
                tgParameterSettings.getParameterCount() > 0 && getSourceDetailsPage().isPageComplete(pSession, pForm, pPage);
    }

    /**
     * Returns the page providing the source details.
     *
     * @return (non-<code>null</code>) page for entering the source details
     */
    protected abstract WizardPage getSourceDetailsPage();

    @Override
    public boolean checkIfPageIsComplete(final HttpSession pSession, final WizardForm pForm, final WizardPage pPage)
            throws InternalServerException {
        // The page counts as complete when it is asked about itself. For any other page it needs a
        // complete parameter definition and must be enabled.
        return pPage == this || (((TargetGroupHostedObjectForm) pForm).getmParameterSettings().
                isParameterDefinitionComplete() && checkIfPageIsEnabled(pSession, pForm, pPage));
    }

}
