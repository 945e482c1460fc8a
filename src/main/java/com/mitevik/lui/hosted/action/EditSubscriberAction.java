/*
 * Saves an administrator's edits to one subscriber's values, either on a list (list values) or on
 * the list container (container values). performAction picks a ReturnType from the servlet path,
 * the manageMemberListSubscriptions parameter and whether an editSubscriberListValuesForm is in
 * the session. It then handles cancel, dependent-list refresh and the jump to the container-values
 * editor, or delegates to handleSaveListValues or handleSaveContainerValues. Each save enters the
 * gatekeeper, takes container, list and database locks in that order, verifies existence and
 * rights, validates input, updates and commits. Model exceptions become ActionException (forward
 * to explorer) or ActionUserInputException (same form), and store or SQL failures become
 * InternalServerException.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.EditSubscriberForm;
import com.mitevik.lui.hosted.form.SubscriberBaseForm;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.DependentSelectionLists;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedListActionErrorType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Struts action for editing subscriber values for both container-only or container and list uses,
 * for both single and multiple list operating modes
 *
 */
public class EditSubscriberAction extends HostedListActionBase
{
    /**
     * Keys for forwards
     */
    public static final String OK = "ok";

    /**
     * Return form attribute names and forwards for the possible editing contexts
     */
    private static enum ReturnType
    {
        /**
         * Each constant pairs the session attribute of the form to discard with the mapping
         * forward to return to. The two list-value constants share editSubscriberListValuesForm
         * and the three container-value constants share editSubscriberContainerValuesForm, so
         * several contexts clear the same session form.
         */
        MANAGE_LIST_SUBSCRIPTIONS("editSubscriberListValuesForm", "manageListSubscriptions"),
        EDIT_MEMBER_VALUES_FOR_LIST("editSubscriberContainerValuesForm", "editMemberValuesForList"),
        LIST_SUBSCRIBERS_LIST("editSubscriberListValuesForm", "explorer"),
        EDIT_LIST_SUBSCRIBER_PAGE("editSubscriberContainerValuesForm", "editSubscriberListValues"),
        CONTAINER_MEMBERS_LIST("editSubscriberContainerValuesForm", "explorer");

        /**
         * Session attribute name removed from the session after a cancel or a successful save.
         */
        private final String mForm;
        /**
         * Forward name looked up through ActionMapping.findForward when leaving the action.
         */
        private final String mReturnForward;

        private ReturnType(String form, String returnForward)
        {
            mForm = form;
            mReturnForward = returnForward;
        }
    }
    
    /**
     * Matched with endsWith against the request's servlet path to choose the container-values
     * branch; a path matching neither constant is rejected with InvalidUsageException.
     */
    public static final String ACTION_NAME_EDIT_CONTAINER_VALUES = "editSubscriberContainerValues.do";
    public static final String ACTION_NAME_EDIT_LIST_VALUES = "editSubscriberListValues.do";

    /**
     * Request parameter names
     */
    public static final String PARAM_EDIT_CONTAINER_VALUES = "editContainerValues";


    /**
     * The order of the checks matters: return type first (needed even for cancel), then cancel,
     * then subset refresh, then the container-editor jump, and only then a save. Only the save
     * path reaches the locking and database code.
     */
    @Override
    public ActionForward performAction(ActionMapping mapping, ActionForm form, 
            HttpServletRequest request, HttpServletResponse response)
            throws IOException, ServletException, ActionException, ActionUserInputException,
                InvalidUsageException, InternalServerException
    {
        HttpSession session = request.getSession();
        // Only the presence of the parameter counts; its value is never read.
        boolean handleMemberList =
            (request.getParameter("manageMemberListSubscriptions") != null);

        // Determine the return form, forward, and processing method based on which action was used
        // and the manageMemberListSubscriptions parameter
        ReturnType returnType;
        // For example a servlet path of "/hostedList/editSubscriberContainerValues.do" takes this
        // branch, while ".../editSubscriberListValues.do" takes the next one.
        if (request.getServletPath().endsWith(ACTION_NAME_EDIT_CONTAINER_VALUES))
        {
            // If the values are being edited from a subscriber list view, return to the list
            // pages. Otherwise, return to the container members list.
            if (session.getAttribute("editSubscriberListValuesForm") != null)
            {
                // An editSubscriberListValuesForm in the session means the container values are
                // being edited while a list subscriber page is open. So the return goes back to a
                // list page, not the container members list.
                returnType = handleMemberList ?
                    ReturnType.EDIT_MEMBER_VALUES_FOR_LIST :
                    ReturnType.EDIT_LIST_SUBSCRIBER_PAGE;
            }
            else
            {
                // No list form in the session, so the edit started from the container members list
                // and returns to the explorer forward.
                returnType = ReturnType.CONTAINER_MEMBERS_LIST;
            }
        }
        else if (request.getServletPath().endsWith(ACTION_NAME_EDIT_LIST_VALUES))
        {
            // List-value edits return to manageListSubscriptions when the parameter is present,
            // otherwise to the explorer forward.
            returnType = handleMemberList ?
                ReturnType.MANAGE_LIST_SUBSCRIPTIONS :
                ReturnType.LIST_SUBSCRIBERS_LIST;
        }
        else
        {
            // Neither action name matched, so no ReturnType can be chosen and the request is
            // refused before any form or session change.
            throw new InvalidUsageException();
        }

        // If canceled, clear form from session and forward back to caller
        if (isCancelled(request))
        {
            // Cancel discards the session form for this context without saving and without casting
            // or touching the submitted form.
            session.removeAttribute(returnType.mForm);
            return mapping.findForward(returnType.mReturnForward);
        }

        // Check for dependency list update
        int subsetUpdateIndex =
            DependentSelectionLists.getSourceIndexFromSubsetUpdateParam(request);
        // A value of -1 means no dependent selection list asked for a refresh. For index 2 the
        // user is redirected to the mapping's input path plus "?subsetUpdate2" with nothing saved.
        if (subsetUpdateIndex > -1)
        {
            return new ActionForward(mapping.getInput() +
                "?subsetUpdate" + subsetUpdateIndex, true);
        }

        // The cast happens only after cancel and subset refresh are ruled out, so those two paths
        // never depend on the form type.
        EditSubscriberForm esForm = (EditSubscriberForm) form;

        // Inter-form forward for editing container values for subscriber--only for lists
        if (request.getParameter(PARAM_EDIT_CONTAINER_VALUES) != null)
        {
            // Redirects to subscriber selection for container-value editing without saving the
            // current form. For sequence number 42 from manageListSubscriptions the URL is
            // "/hostedList/selectSubscriber.do?editContainerValuesForSubscriber=true&manageMemberListSubscriptions=true&subsSeqNo=42".
            return new ActionForward(
                "/hostedList/selectSubscriber.do?editContainerValuesForSubscriber=true&"
                +(returnType == ReturnType.MANAGE_LIST_SUBSCRIPTIONS ?
                    "manageMemberListSubscriptions=true&" : "")
                +"subsSeqNo=" + esForm.getmSubscriberSeqNo(),
                true);
        }
        
        // Call the processing method
        if (returnType == ReturnType.LIST_SUBSCRIBERS_LIST ||
            returnType == ReturnType.MANAGE_LIST_SUBSCRIPTIONS)
        {
            // Only the two list return types save list values; all three container return types go
            // to handleSaveContainerValues.
            handleSaveListValues(mapping,
                session,
                esForm);
        }
        else
        {
            // Container values are saved for the EDIT_MEMBER_VALUES_FOR_LIST,
            // EDIT_LIST_SUBSCRIBER_PAGE and CONTAINER_MEMBERS_LIST contexts.
            handleSaveContainerValues(mapping,
                session,
                esForm);
        }

        // Clear form from session upon successful edit and forward back to caller
        session.removeAttribute(returnType.mForm);
        // Reached only when the save returned normally. Any exception thrown by a save skips the
        // removal above, so the session form survives for redisplay or a retry.
        return mapping.findForward(returnType.mReturnForward);
    }

    /**
     * Saves list-level subscriber values under a read lock on the container and on the list, plus
     * the container's database write lock for the update. In SINGLE membership mode it also
     * updates the container member record, and both updates share one connection and one commit.
     */
    private void handleSaveListValues(ActionMapping mapping,
        HttpSession session,
        EditSubscriberForm esForm)
            throws ActionException, ActionUserInputException, InvalidUsageException,
                InternalServerException
    {
        // Container is taken from the session; the read lock below is keyed on this object.
        ListContainer listContainer =
            (ListContainer) LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
        try
        {
            // Resources close in reverse order, so the container read lock is released before the
            // gatekeeper is left.
            try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
                Sync.Lock containerLock = Sync.getReadLock(listContainer))
            {
                // Verify container
                User user = verifyUserHasRight(session,
                    ListContainerCollaboration.Right.MODIFY,
                    listContainer);
                // The container check ignores completion and conversion state; the stricter
                // completion check is applied to the list below.
                verifyExistsAndHandleExceptions(listContainer,
                    CompletionVerification.IGNORE,
                    ConversionVerification.IGNORE,
                    user,
                    mapping);

                // In SINGLE mode the list comes from the container, which can throw
                // RequiredListForSingleListModeNotFoundException (mapped to LIST_DELETED below).
                // In other modes it comes from the session.
                HostedListBase list =
                    (listContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE) ?
                    listContainer.getListForSingleListMode() :
                    (HostedListBase) LUIMain.getFromSessionSafely(session,
                        HostedListBase.SESSION_KEY);

                // Verify list
                try (Sync.Lock listLock = Sync.getReadLock(list))
                {
                    // The list must be complete (CompletionVerification.YES) before its subscriber
                    // values can be changed.
                    verifyExistsAndHandleExceptions(list,
                        CompletionVerification.YES,
                        ConversionVerification.NONE,
                        mapping);
                    
                    // A list without a created table is treated as no longer holding the
                    // subscriber. The edit stops with a forward to explorer, and the first user
                    // column value and the list name fill the message.
                    if (!list.ismTableCreated())
                    {
                        throw new ActionException(
                            new ActionError(
                                "hosted/editSubscriberListValues.err.subscriberNoLongerInList",
                                esForm.getmUserColumnValue(0),
                                Util.encodeHTMLString(list.getDisplayName())),
                            mapping.findForward("explorer"));
                    }

                    // Edit the profile values
                    try (Connection connection = LUIMain.getMainDBConnection();
                        Sync.Lock dbLock = listContainer.getDatabaseWriteLock())
                    {
                        // Runs after the database write lock is taken, so the external-change
                        // check and the update that follows happen under the same lock.
                        esForm.verifyExternalListChanges(list,
                            "hosted/editSubscriberListValues.err",
                            mapping);

                        // Validate address
                        ActionErrors errors =
                            esForm.validateUserColumnValues(esForm.getmUserColumns(),
                                listContainer,
                                connection,
                                SubscriberBaseForm.AddressFieldValidation.EMAIL_PRESENT_YES_VALIDATE)
                                .getActionErrors();
                        // Any validation error sends the user back to the form under the
                        // list-values error key, before anything is written.
                        if (!errors.empty())
                        {
                            throw new ActionUserInputException(
                                "hosted/editSubscriberListValues.err",
                                errors);
                        }

                        // In SINGLE mode the update always runs; in other modes it runs only when
                        // areProfileValuesChanged reports a difference against the list on this
                        // connection.
                        if (listContainer.getMembershipAreaMode() ==
                            MembershipAreaMode.SINGLE ||
                            esForm.areProfileValuesChanged(list,
                                connection,
                                true))
                        {
                            if (listContainer.getMembershipAreaMode() ==
                                MembershipAreaMode.SINGLE)
                            {
                                // In SINGLE mode the container member row is updated before the
                                // list subscriber row, both on the same connection, so the commit
                                // below covers both.
                                listContainer.updateMember(esForm.getmSubscriberSeqNo(),
                                    esForm.getCalculatedSubscriberValues(),
                                    ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN,
                                    false,
                                    connection);
                            }
                            // Updates the subscriber's values on the list with the calculated
                            // values and the additional user values, using the same connection as
                            // the member update.
                            listContainer.updateSubscriber(list,
                                esForm.getmSubscriberSeqNo(),
                                esForm.getCalculatedSubscriberValues(),
                                esForm.getmAdditionalUserValues(),
                                ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN,
                                connection,
                                null);
                        }

                        // Reached only when every step above succeeded; any exception skips the
                        // commit.
                        connection.commit();
                    }
                    catch (HostedUtil.ZXAddressOnSuppressionListException ex)
                    {
                        // Suppression-list rejection returns to the same form with a general error
                        // naming the address and the container. It also adds a field marker on the
                        // first user column input.
                        ActionErrors errors = new ActionErrors();
                        errors.add("errors",
                            new ActionError("hosted/editSubscriberContainerValues.err" +
                                ".addressOnSuppressionList",
                                esForm.getmUserColumnValue(0),
                                Util.encodeHTMLString(
                                    listContainer.getmName())));
                        // The property "mUserColumnValue_String[0]" attaches the marker to the
                        // first user column field, the one the messages treat as the address.
                        errors.add("mUserColumnValue_String[0]",
                            new ActionError("app.err.fieldMarker"));
                        // Exception forwards to same form
                        throw new ActionUserInputException(
                            "hosted/editSubscriberContainerValues.err.forContainer",
                            errors);
                    }
                    catch (HostedUtil.ZXAddressAlreadyInContainer ex)
                    {
                        // Duplicate-address rejection builds the same two errors as the
                        // suppression case, with a different message key.
                        ActionErrors errors = new ActionErrors();
                        errors.add("errors",
                            new ActionError("hosted/editSubscriberContainerValues.err" +
                                ".addressAlreadyInContainer",
                                esForm.getmUserColumnValue(0),
                                Util.encodeHTMLString(
                                    listContainer.getmName())));
                        errors.add("mUserColumnValue_String[0]",
                            new ActionError("app.err.fieldMarker"));
                        // Exception forwards to same form
                        throw new ActionUserInputException(
                            "hosted/editSubscriberContainerValues.err.forContainer",
                            errors);
                    }
                    catch (HostedUtil.ZXNotSubscribedToList ex)
                    {
                        // The subscriber left the list during the edit, so the user is sent to
                        // explorer rather than back to the form.
                        throw new ActionException(new ActionError(
                            "hosted/editSubscriberListValues.err.subscriberNoLongerInList",
                            esForm.getmUserColumnValue(0),
                            Util.encodeHTMLString(
                                list.getDisplayName())),
                                mapping.findForward("explorer"));
                    }
                    catch (HostedUtil.ZXSubscriberSeqNoChanged ex)
                    {
                        // The subscriber's sequence number no longer matches, so the form's data
                        // is out of date and the user is sent to explorer.
                        throw new ActionException(
                            new ActionError("hosted/editSubscriberListValues" +
                                ".err.subscriberSeqNoHasChanged",
                                esForm.getmUserColumnValue(0)),
                            mapping.findForward("explorer"));
                    }
                    catch (HostedUtil.ZXSeqNoNotInContainer ex)
                    {
                        // The sequence number is no longer in the container; the message names the
                        // container instead of the list.
                        throw new ActionException(
                            new ActionError(
                                "hosted/editSubscriberListValues.err.subscriberNoLongerInContainer",
                                esForm.getmUserColumnValue(0),
                                Util.encodeHTMLString(
                                    listContainer.getmName())),
                            mapping.findForward("explorer"));
                    }
                    catch (ZXObjectStoreException | SQLException ex)
                    {
                        // Object store and SQL failures are not user errors and are rethrown as
                        // InternalServerException with the cause kept.
                        throw new InternalServerException("Error editing subscriber", ex);
                    }
                }
            }
        }
        catch (HostedListActionException ex)
        {
            // Any HostedListActionException in the block above becomes an ActionException using
            // its error type's message key and its own forward.
            throw new ActionException(new ActionError(ex.mErrorType.mErrorKey), ex.mErrorForward);
        }
        catch (ListContainer.RequiredListForSingleListModeNotFoundException ex)
        {
            // A SINGLE-mode container whose required list is missing is reported as a deleted list
            // and sent to explorer.
            throw new ActionException(
                new ActionError(HostedListActionErrorType.LIST_DELETED.mErrorKey),
                mapping.findForward("explorer"));
        }
    }

    /**
     * Saves container-level values under a write lock on the container, unlike the read lock in
     * the list path. It checks the container, picks the needed right from whether the address
     * changes, verifies it, then forks on whether a list form is in the session.
     */
    private void handleSaveContainerValues(ActionMapping mapping,
        HttpSession session,
        EditSubscriberForm esForm)
            throws ActionException, ActionUserInputException,
                InvalidUsageException, InternalServerException
    {
        // Container from the session; it is the object write-locked below and passed to both
        // sub-handlers.
        ListContainer container =
            (ListContainer) LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
        try
        {
            try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
                Sync.Lock containerWLock = Sync.getWriteLock(container))
            {
                // Verify container
                User user = (User) LUIMain.getFromSessionSafely(session, User.SESSION_KEY);
                // The container must be complete; verification failures are converted right here,
                // since this method has no outer HostedListActionException handler.
                try
                {
                    verifyExistsAndHandleExceptions(container,
                        CompletionVerification.YES,
                        ConversionVerification.NONE,
                        user,
                        mapping);
                }
                catch (HostedListActionException ex)
                {
                    throw new ActionException(
                            new ActionError(ex.mErrorType.mErrorKey), ex.mErrorForward);
                }
                
                // Make sure user has appropriate rights for operation.
                ListContainerCollaboration.Right rightNeeded =
                    ListContainerCollaboration.Right.MODIFY;
                // Both addresses stay null when the stored values cannot be found; they are passed
                // on to the sub-handlers for the address-change log.
                String oldAddress = null;
                String newAddress = null;
                try
                {
                    // Reads the stored user values for this sequence number; element 0 is compared
                    // with the form's first user column as the address.
                    Object[] values =
                        container.getSubscriberValues(esForm.getmSubscriberSeqNo(),
                            SubscriberValuesType.USER_SINGLE,
                            DummyConnection.GET_INTERNAL_CONNECTION);
                    if (values != null)
                    {
                        oldAddress = (String) values[0];
                        newAddress = (String) esForm.getmUserColumnValue(0);
                        if (!newAddress.equals(oldAddress))
                        {
                            rightNeeded = ListContainerCollaboration.Right.ADD_REMOVE;
                        }
                    }
                }
                catch (SQLException ex)
                {
                    // Failure reading stored values aborts before the rights check, since the
                    // needed right is unknown.
                    throw new InternalServerException("Unable to check user right", ex);
                }
                // The right is checked only after the stored address is read, because the address
                // comparison decides which right applies.
                verifyUserHasRight(session, rightNeeded, container);

                // Fork depending on whether container is being edited from within a list
                EditSubscriberForm listForm = (EditSubscriberForm)
                    session.getAttribute("editSubscriberListValuesForm");
                // The session list form is present only when the container edit started from a
                // list page; it decides both the handler and which list gets updated values.
                if (listForm == null)
                {
                    // No list context, so only the container is checked and updated.
                    handleSaveContainerValuesForContainer(mapping,
                        esForm,
                        container,
                        newAddress,
                        oldAddress);
                }
                else
                {
                    // List context: the list must still be valid, and the list form receives the
                    // new values for redisplay.
                    handleSaveContainerValuesForList(mapping,
                        esForm,
                        listForm,
                        session,
                        container,
                        newAddress,
                        oldAddress);
                }
            }
        }
        catch (ZXObjectStoreException | SQLException ex)
        {
            // Store and SQL failures from either sub-handler surface here as
            // InternalServerException.
            throw new InternalServerException("Error editing subscriber", ex);
        }
    }

    /**
     * Runs with the container write lock already held by the caller, and adds the database write
     * lock and a connection. It checks the table and external changes, validates, updates only
     * changed values, logs an address change and commits.
     */
    private void handleSaveContainerValuesForContainer(ActionMapping mapping,
        EditSubscriberForm esForm,
        ListContainer container,
        String newAddress,
        String oldAddress)
            throws ActionException, ActionUserInputException, InternalServerException,
                SQLException, ZXObjectStoreException, InvalidUsageException
    {
        try
        {
            // Edit the profile values
            try (Connection connection = LUIMain.getMainDBConnection();
                Sync.Lock dbLock = container.getDatabaseWriteLock())
            {
                // Without a created container table the subscriber is treated as gone; the error
                // names the new address and the container and forwards to explorer.
                if (!container.ismTableCreated())
                {
                    throw new ActionException(
                        new ActionError("hosted/editSubscriberContainerValues" +
                            ".err.forContainer.subscriberNoLongerInContainer",
                            newAddress,
                            Util.encodeHTMLString(
                                container.getmName())),
                        mapping.findForward("explorer"));
                }

                // Make sure the container wasn't changed externally
                esForm.verifyExternalContainerChanges(container,
                    "hosted/editSubscriberContainerValues.err.forContainer",
                    mapping);

                // Validate address
                ActionErrors errors =
                    esForm.validateUserColumnValues(esForm.getmUserColumns(),
                        container,
                        connection,
                        SubscriberBaseForm.AddressFieldValidation.EMAIL_PRESENT_YES_VALIDATE)
                        .getActionErrors();
                // Validation errors return to the same form before any write.
                if (errors.size() > 0)
                {
                    throw new ActionUserInputException(
                        "hosted/editSubscriberContainerValues.err.forContainer", errors);
                }

                // Update the profile values
                if (esForm.areProfileValuesChanged(container, connection))
                {
                    // The member is updated only when the profile values differ from the stored
                    // ones; unchanged submissions write nothing but are still committed.
                    container.updateMember(esForm.getmSubscriberSeqNo(),
                        esForm.getCalculatedSubscriberValues(),
                        ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN,
                        false,
                        connection);
                    // An address change is logged only inside the changed-values branch and only
                    // when the first value differs from the stored one.
                    if (!newAddress.equals(oldAddress))
                    {
                        LUIMain.sChangeLogger.logAddressChange(ZSubscriptionChangeSourceDetails.ADMIN_ADDRESS_CHANGE,
                            container.getmSeqNo(),
                            oldAddress,
                            newAddress);
                    }
                }

                // Commit is skipped by any exception above, including those mapped to user errors
                // below.
                connection.commit();
            }
        }
        catch (HostedUtil.ZXAddressOnSuppressionListException ex)
        {
            // Suppression rejection returns to the form with a general message and a marker on the
            // first user column.
            ActionErrors errors = new ActionErrors();
            errors.add("errors",
                new ActionError("hosted/editSubscriberContainerValues.err.addressOnSuppressionList",
                    esForm.getmUserColumnValue(0),
                    Util.encodeHTMLString(
                        container.getmName())));
            // Marks the first user column field so the form highlights the address input.
            errors.add("mUserColumnValue_String[0]", new ActionError("app.err.fieldMarker"));
            // Exception forwards to same form
            throw new ActionUserInputException("hosted/editSubscriberContainerValues.err.forContainer", errors);
        }
        catch (HostedUtil.ZXSeqNoNotInContainer ex)
        {
            // The subscriber left the container during the edit; the user is sent to explorer.
            throw new ActionException(
                new ActionError(
                    "hosted/editSubscriberContainerValues.err.forContainer.subscriberNoLongerInContainer",
                    esForm.getmUserColumnValue(0),
                    Util.encodeHTMLString(
                        container.getmName())),
                mapping.findForward("explorer"));
        }
        catch (HostedUtil.ZXAddressAlreadyInContainer ex)
        {
            // Duplicate-address rejection mirrors the suppression case with a different message
            // key.
            ActionErrors errors = new ActionErrors();
            errors.add("errors",
                new ActionError(
                    "hosted/editSubscriberContainerValues.err.addressAlreadyInContainer",
                    esForm.getmUserColumnValue(0),
                    Util.encodeHTMLString(
                        container.getmName())));
            errors.add("mUserColumnValue_String[0]", new ActionError("app.err.fieldMarker"));
            // Exception forwards to same form
            throw new ActionUserInputException("hosted/editSubscriberContainerValues.err.forContainer", errors);
        }
    }

    /**
     * Like the container-only path, but the table is checked before any list lock or connection is
     * taken. The session list is read-locked and verified, external list changes are checked
     * against listForm, and after commit the new values are copied into listForm.
     */
    private void handleSaveContainerValuesForList(ActionMapping mapping,
        EditSubscriberForm esForm,
        EditSubscriberForm listForm,
        HttpSession session,
        ListContainer container,
        String newAddress,
        String oldAddress)
            throws ActionException, ActionUserInputException, InternalServerException,
                SQLException, ZXObjectStoreException, InvalidUsageException
    {
        // Checked before the list is read from the session, so a missing table fails without
        // taking the list lock.
        if (!container.ismTableCreated())
        {
            throw new ActionException(
                new ActionError("hosted/editSubscriberContainerValues.err.forList" +
                    ".subscriberNoLongerInContainer",
                    newAddress,
                    Util.encodeHTMLString(
                        container.getmName())),
                    mapping.findForward("explorer"));
        }

        // Verify the list
        HostedListBase list = (HostedListBase)
            LUIMain.getFromSessionSafely(session, HostedListBase.SESSION_KEY);
        // The list read lock nests inside the container write lock held by the caller, and the
        // database lock is taken inside it.
        try (Sync.Lock listRLock = Sync.getReadLock(list))
        {
            try
            {
                // The list must be complete; any HostedListActionException is converted locally
                // into an ActionException.
                verifyExistsAndHandleExceptions(list,
                    CompletionVerification.YES,
                    ConversionVerification.NONE,
                    mapping);
            }
            catch (HostedListActionException ex)
            {
                // Uses the error type's key and forward, as in the other paths.
                throw new ActionException(
                    new ActionError(ex.mErrorType.mErrorKey), ex.mErrorForward);
            }
            // Make sure the list wasn't changed externally
            listForm.verifyExternalListChanges(list,
                "hosted/editSubscriberContainerValues.err.forList",
                mapping);

            // Edit the profile values
            try (Connection connection = LUIMain.getMainDBConnection();
                Sync.Lock dbLock = container.getDatabaseWriteLock())
            {
                // Validate address
                ActionErrors errors =
                    esForm.validateUserColumnValues(esForm.getmUserColumns(),
                        container,
                        connection,
                        SubscriberBaseForm.AddressFieldValidation.EMAIL_PRESENT_YES_VALIDATE)
                        .getActionErrors();
                // Validation errors use the forList key and return to the same form before any
                // write.
                if (errors.size() > 0)
                {
                    throw new ActionUserInputException(
                        "hosted/editSubscriberContainerValues.err.forList", errors);
                }

                // Update the profile values
                if (esForm.areProfileValuesChanged(container, connection))
                {
                    // Same conditional update and address-change logging as the container-only
                    // path, on this connection.
                    container.updateMember(esForm.getmSubscriberSeqNo(),
                        esForm.getCalculatedSubscriberValues(),
                        ZProfileChangeSourceDetails.MANUAL_CHANGE_ADMIN,
                        false,
                        connection);
                    if (!newAddress.equals(oldAddress))
                    {
                        LUIMain.sChangeLogger.logAddressChange(ZSubscriptionChangeSourceDetails.ADMIN_ADDRESS_CHANGE,
                            container.getmSeqNo(),
                            oldAddress,
                            newAddress);
                    }
                }

                // Values are copied into listForm only after a successful commit, so a failed save
                // leaves the list page showing its old values.
                connection.commit();

                // Index i of the calculated values is written to user column i of listForm, so
                // both forms must use the same column order.
                Object[] calculatedVals = esForm.getCalculatedSubscriberValues();
                for (int i = 0; i < calculatedVals.length; i++)
                {
                    // Save the new values so they appear correctly on the list page
                    listForm.setmUserColumnValue(i, calculatedVals[i]);
                }
            }
            catch (HostedUtil.ZXAddressOnSuppressionListException ex)
            {
                // Suppression rejection returns to the form with the forList key and a marker on
                // the first user column.
                ActionErrors errors = new ActionErrors();
                errors.add("errors",
                    new ActionError("hosted/editSubscriberContainerValues.err.addressOnSuppressionList",
                        esForm.getmUserColumnValue(0),
                        Util.encodeHTMLString(
                            container.getmName())));
                errors.add("mUserColumnValue_String[0]", new ActionError("app.err.fieldMarker"));
                // Exception forwards to same form
                throw new ActionUserInputException("hosted/editSubscriberContainerValues.err.forList", errors);
            }
            catch (HostedUtil.ZXSeqNoNotInContainer ex)
            {
                // The subscriber left the container; the message uses the forList key and forwards
                // to explorer.
                throw new ActionException(
                    new ActionError("hosted/editSubscriberContainerValues.err.forList" +
                        ".subscriberNoLongerInContainer",
                        esForm.getmUserColumnValue(0),
                        Util.encodeHTMLString(
                            container.getmName())),
                    mapping.findForward("explorer"));
            }
            catch (HostedUtil.ZXAddressAlreadyInContainer ex)
            {
                // Duplicate-address rejection, handled like the suppression case with its own
                // message key.
                ActionErrors errors = new ActionErrors();
                errors.add("errors",
                    new ActionError(
                        "hosted/editSubscriberContainerValues.err.addressAlreadyInContainer",
                        esForm.getmUserColumnValue(0),
                        Util.encodeHTMLString(
                            container.getmName())));
                // Marks the first user column input, the address field the messages refer to.
                errors.add("mUserColumnValue_String[0]", new ActionError("app.err.fieldMarker"));
                // Exception forwards to same form
                throw new ActionUserInputException("hosted/editSubscriberContainerValues.err.forList", errors);
            }
        }
    }
}
