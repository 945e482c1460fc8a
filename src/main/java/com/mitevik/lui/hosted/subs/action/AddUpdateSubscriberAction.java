/*
 * Handles a subscriber's profile form for a list container. It either toggles the advanced
 * subscription options, cancels, saves the container-level member profile, or subscribes the
 * member to a list or updates their list profile. doPerform holds the gatekeeper, a read lock on
 * the container and the container's database write lock for the whole request, then picks a path.
 * For a list, addUpdateListValues verifies, validates, and then adds the subscriber or calls
 * updateSubscriberInList; in a V2 layout or outside MULTIPLE mode it then also runs updateMember.
 * A failed check inside the list path travels out as UnableToPerformSubscriberUpdateException
 * carrying its forward, and doPerform returns that forward.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.form.CustomizationStatus;
import com.mitevik.lui.hosted.form.SubscriberBaseForm;
import com.mitevik.lui.hosted.model.CustomizationVersion;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.CustomizableListAwareForm;
import com.mitevik.lui.hosted.subs.form.SubscriberProfileForm;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Add or update the profile of a subscriber to a list or to a container membership area.
 *
 */
public class AddUpdateSubscriberAction extends SubscriberBaseAction {

    /* (non-Javadoc)
     * @see com.mitevik.lui.hosted.subs.action.SubscriberBaseAction#doPerform(org.apache.struts.action.ActionMapping, com.mitevik.lui.hosted.subs.form.ContainerAwareForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ActionForward doPerform(ActionMapping mapping,
                                   ContainerAwareForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response
    )
        throws SubscriberInputException, SubscriberActionException, InvalidUsageException, InternalServerException {

        // The container is resolved before any lock is taken, because both locks in the try header
        // are obtained from it.
        ListContainer container = getContainerFromForm(form);

        User.determineRunModeIfNecessary(container.getmOwner());

        // Try-with-resources closes these in reverse order (write lock, container read lock,
        // gatekeeper), so every return and every thrown exception below releases all three.
        try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
             Sync.Lock parentLock = Sync.getReadLock(container);
             Sync.Lock lock = container.getDatabaseWriteLock()){

            // Checked only once the locks are held, so this check and all work below happen under
            // the same locks.
            verifyContainerStillExists(container);

            // The cast assumes this action is mapped only to a SubscriberProfileForm; any other
            // form type fails here with a ClassCastException.
            SubscriberProfileForm subscriberForm = (SubscriberProfileForm) form;

            // A subset-update submission goes back to the input page with the list ID added, as a
            // server-side forward (redirect false) rather than a redirect, and nothing is saved.
            if (subscriberForm.isSubmitForSubsetUpdateParamHandled(request)) {
                String path = addListIdToURL(
                    mapping.getInput(),
                    container,
                    ((CustomizableListAwareForm) form).getmListCustomizationId(),
                    request
                );
                return new ActionForward(path, false);
            }

            // Cancel goes to the "area" page; a container-level edit (no customization ID) also
            // gets tab index "1", while a list edit uses the plain area forward.
            if (isCancelled(request)) {
                if (subscriberForm.getmListCustomizationId() == null) {
                    return AreaAction.addTabIndexToForward(addContainerToForward(mapping.findForward("area"), container, request), "1");
                }
                return addContainerToForward(mapping.findForward("area"), container, request);
            }

            // We need to do this early on, in order to be able to preserve the
            // the list customization ID when needed, to be able to redirect
            // to the appropriate customized pages.

            StringBuilder urlBuilder = new StringBuilder(mapping.findForward("list").getPath());
            addListIdToURL(urlBuilder, container, subscriberForm.getmListCustomizationId(), request);

            // Find out which parameters are specifying an "Advanced Subscription"
            // Options request and which ones are specifying an "Update Subscriber"
            // request.

            CustomizationStatus customizer = DisplayPageAction.getCustomizationStatus(request);
            // Hide is tested before show, so a request that carries both parameters hides the
            // options. With a customization status (preview), visibility is stored on it and the
            // preview parameters are appended; otherwise the session attribute is removed or set.
            // Every branch ends in a redirect, so no profile change is made.
            if (request.getParameter("hideAdvancedSubscriptionOptions") != null) {
                if (customizer != null) {
                    customizer.setmAdvancedSubscriptionOptionsVisible(false);
                    DisplayPageAction.addCustomizationPreviewParametersToPath(request, urlBuilder);
                    return new ActionForward(urlBuilder.toString(), true);
                }
                HttpSession session = request.getSession();
                session.removeAttribute(ADVANCED_SUBSCRIPTION_OPTIONS_VISIBLE);
                return new ActionForward(urlBuilder.toString(), true);
            }
            if (request.getParameter("showAdvancedSubscriptionOptions") != null) {
                if (customizer != null) {
                    customizer.setmAdvancedSubscriptionOptionsVisible(true);
                    DisplayPageAction.addCustomizationPreviewParametersToPath(request, urlBuilder);
                    return new ActionForward(urlBuilder.toString(), true);
                }
                HttpSession session = request.getSession();
                // The attribute's value is a bare Object, so it carries no data beyond its
                // presence in the session.
                session.setAttribute(ADVANCED_SUBSCRIPTION_OPTIONS_VISIBLE, new Object());
                return new ActionForward(urlBuilder.toString(), true);
            }

            // A null customization ID selects the container-level profile; any other value names
            // the list whose profile is saved.
            if (subscriberForm.getmListCustomizationId() == null) {
                return updateContainerValues(subscriberForm, container, request, response, mapping);
            }

            // This exception only wraps a forward produced by a failed check in the list path, so
            // that forward becomes the response.
            try {
                return addUpdateListValues(subscriberForm, container, request, response, mapping);
            }
            catch (UnableToPerformSubscriberUpdateException e) {
                return e.mReturnForward;
            }
        }
    }

    /**
     * Update the user column values of a container member.
     *
     * @param form Model for the "update subscriber" request.
     * @param container List container to be used for updating the account profile.
     * @param request Object encapsulating the client request.
     * @param response Object encapsulating the response to the client.
     * @param mapping Struts mapping instance.
     *
     * @return Forward to the result page.
     *
     * @throws InternalServerException
     * @throws SubscriberInputException
     * @throws InvalidUsageException
     * @throws SubscriberActionException
     */
    private ActionForward
    updateContainerValues(
        SubscriberProfileForm form,
        ListContainer container,
        HttpServletRequest request,
        HttpServletResponse response,
        ActionMapping mapping
    )
        throws InternalServerException, SubscriberInputException, InvalidUsageException, SubscriberActionException {

        // The connection is used only for the membership check and validation; it is closed before
        // updateMember runs below.
        try (
            Connection connection = LUIMain.getMainDBConnection();
        ) {

            // The first user column value is passed as the address. A non-null forward means the
            // member check failed, and that page is returned without any change.
            ActionForward forward = ListContainerBaseAction.verifyContainerMembership(
                form.getmSubscriberSeqNo(),
                form.getmUserColumnValue_String(0),
                container,
                request,
                mapping
            );
            if (forward != null) {
                return forward;
            }

            boolean importedSubscriberChanged = false;

            // External changes are handled first; the submitted values are
            // only validated when there are none.

            SubscriberInputErrors errors = form.handleExternalChanges(container);
            // Submitted values are validated only when handleExternalChanges reports no errors; in
            // that case importedSubscriberChanged stays false.
            if (errors.isEmpty()) {
                errors = form.validateUserColumnValues(
                    form.getmUserColumns(),
                    container,
                    connection,
                    SubscriberBaseForm.AddressFieldValidation.EMAIL_PRESENT_YES_VALIDATE
                );
            } else {
                importedSubscriberChanged = true;
            }

            if (!errors.isEmpty()) {

                // The session is prepared for the general profile edit page only when the errors
                // came from external changes; plain validation errors leave the session unchanged
                // before the exception is thrown.
                if (importedSubscriberChanged) {
                    AreaAction.prepareSessionForEditGeneralProfilePage(
                        request.getSession(),
                        container,
                        LoginAction.getSubscriberAddressForContainer(request, container),
                        form.getmSubscriberSeqNo());
                }

                throw new SubscriberInputException(errors);
            }
        } catch (SQLException e) {
            // An SQL failure during the check or validation becomes an InternalServerException, so
            // no values are written.
            throw new InternalServerException("Error updating container values of subscriber", e);
        }

        // Empty strings in the calculated values are replaced in place with null, and other types
        // are left alone; for example {"a@b", "", 5} becomes {"a@b", null, 5}.
        Object values[] = form.getCalculatedSubscriberValues();
        for (int i = 0; i < values.length; ++i) {
            Object value = values[i];
            if (value instanceof String) {
                String stringValue = (String) value;
                if (stringValue.isEmpty()) {
                    values[i] = null;
                }
            }
        }

        try {
            // updateMember gets -1 where the list path passes a list sequence number. The forward
            // name of its result page is looked up in the mapping, and then the container
            // parameters and tab index "1" are added.
            return AreaAction.addTabIndexToForward(addContainerToForward(
                mapping.findForward(
                    updateMember(
                        form,
                        container,
                        request,
                        response,
                        mapping,
                        values,
                        -1).mForward),
                container,
                request),
            "1");
        } catch (UnableToPerformSubscriberUpdateException e) {
            return e.mReturnForward;
        }
    }

    /**
     * Add or update the list profile of a list or group subscriber. The list or group that the subscriber is added to
     * or updated for is specifed by the current values form.
     *
     * @param form Current values form containing the subscriber type and the form fields specified for the updated or
     *     added subscriber.
     * @param container The container whose profile is being updated.
     * @param request Object encapsulating the client request.
     * @param response Object encapsulating the server's response to the client.
     * @param mapping Struts mapping instance.
     *
     * @return Forward to the result page.
     *
     * @throws InternalServerException
     * @throws SubscriberInputException
     * @throws SubscriberActionException
     * @throws InvalidUsageException
     * @throws  UnableToPerformSubscriberUpdateException
     */
    private ActionForward addUpdateListValues(SubscriberProfileForm form,
                                              ListContainer container,
                                              HttpServletRequest request,
                                              HttpServletResponse response,
                                              ActionMapping mapping)
        throws InternalServerException, 
               SubscriberInputException, 
               SubscriberActionException, 
               InvalidUsageException,
               UnableToPerformSubscriberUpdateException {

        // An unknown customization ID ends the request with a LIST_NOT_FOUND message that links
        // back to the container.
        HostedListBase list = container.getList(form.getmListCustomizationId());
        if (list == null) {
            throw new SubscriberActionException(MessageDetails.LIST_NOT_FOUND,
                ListContainerBaseAction.getBackURL(request, container));
        }
        
        // Computed once; this flag, together with the membership area mode, decides the email
        // validation, the layout of listOnlyValues, the address swap and the extra updateMember
        // call below.
        boolean v2Layout = container.getDefaultLayoutVersion(false) == DefaultLayoutVersion.V2;

        try (
            Connection connection = LUIMain.getMainDBConnection();
        ) {
            // The list's read lock is taken inside the container locks already held by doPerform
            // and is kept until the result is built.
            try (Sync.Lock lock = Sync.getReadLock(list)) {

                // Rechecked under the list lock, so the rest of the method works on a list that
                // still existed after locking.
                checkListStillExists(list, request);
                
                ActionForward forward;
                // An existing subscription is verified against the list itself. A new
                // subscription, or a member who is not yet subscribed, is verified against
                // container membership instead.
                if (!form.ismNewSubscription()
                    && list.isSubscribed(form.getmSubscriberSeqNo(), connection)
                ) {
                    forward = verifyListSubscription(
                        form.getmSubscriberSeqNo(),
                        form.getmSubscriberAddress(),
                        list,
                        request,
                        mapping
                    );
                }
                else {
                    forward = ListContainerBaseAction.verifyContainerMembership(
                        form.getmSubscriberSeqNo(),
                        form.getmSubscriberAddress(),
                        container,
                        request,
                        mapping
                    );
                }

                // Thrown rather than returned so that any failed check leaves by the same route;
                // doPerform unwraps the forward.
                if (forward != null) {
                    throw new UnableToPerformSubscriberUpdateException(forward);
                }

                // External changes are handled first; the submitted values are
                // only validated when there are none.

                SubscriberInputErrors errors = form.handleExternalChanges(list);
                boolean importedSubscriberChanged;
                if (errors.isEmpty()) {
                    importedSubscriberChanged = false;
                    // In a V1 layout with MULTIPLE mode the email address is expected to be absent
                    // from the submitted columns; in every other combination it must be present
                    // and is validated.
                    errors = form.validateUserColumnValues(
                        form.getmUserColumns(),
                        container,
                        connection,
                        !v2Layout && (container.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE)
                         ? SubscriberBaseForm.AddressFieldValidation.EMAIL_NOT_PRESENT
                         : SubscriberBaseForm.AddressFieldValidation.EMAIL_PRESENT_YES_VALIDATE
                    );
                } else {
                    importedSubscriberChanged = true;
                }
                
                if (!errors.isEmpty()) {
                 
                    // The list profile edit page is prepared only for an existing subscription
                    // whose errors came from external changes; a new subscription never changes
                    // the session here.
                    if (importedSubscriberChanged && !form.ismNewSubscription()) {
                        AreaAction.prepareSessionForEditHostedListProfilePage(
                            request.getSession(),
                            container,
                            list,
                            LoginAction.getSubscriberAddressForContainer(request, container),
                            form.getmSubscriberSeqNo()
                        );
                    }
                    
                    throw new SubscriberInputException(errors);
                }

                // Same empty-string-to-null step as the container path, applied before the values
                // are placed in listOnlyValues.
                Object values[] = form.getCalculatedSubscriberValues();
                for (int i = 0; i < values.length; ++i) {
                    Object value = values[i];
                    if (value instanceof String) {
                        String stringValue = (String) value;
                        if (stringValue.isEmpty()) {
                            values[i] = null;
                        }
                    }
                }

                // Make sure the list allows the subscriber to edit the list
                // profile.

                ActionForward returnForward = checkListAllowsSubscriberAction(
                    container,
                    list,
                    request,
                    SubscriberActionType.INT_EDIT_LIST_PROFILE
                );
                // The permission to edit the list profile is checked only after validation has
                // passed, and a refusal leaves through the same exception as the other failed
                // checks.
                if (returnForward != null) {
                    throw new UnableToPerformSubscriberUpdateException(returnForward);
                }

                Object listOnlyValues[];
                if (!v2Layout
                    && (container.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE)
                ) {
                    // Holds the container columns followed by the list columns. For example, with
                    // 3 container columns and 2 list columns the array has length 5: index 0 gets
                    // the address, 1 and 2 stay null, and the submitted values are copied into 3
                    // and 4.
                    listOnlyValues
                        = new Object[list.getUserColumnCount() + container.getUserColumnCount()];
                    listOnlyValues[0] = form.getmSubscriberAddress();
                    System.arraycopy(values, 0, listOnlyValues, container.getUserColumnCount(), values.length);
                } else {
                    // In every other layout the values are copied as they are, so index 0 is the
                    // first submitted value.
                    listOnlyValues = new Object[values.length];
                    System.arraycopy(values, 0, listOnlyValues, 0, values.length);
                }

                SubscriberResultPage result;
                // isSubscribed is asked again here, so the add or update choice matches the state
                // seen under the list lock.
                if (form.ismNewSubscription()
                    || !list.isSubscribed(form.getmSubscriberSeqNo(), connection)
                ) {
                    try {
                        // Member info is read by the submitted address. The callback updates the
                        // container's login state if the subscriber's address changes during the
                        // add.
                        result = addSubscriberToList(
                            container.getMemberInfo(form.getmSubscriberAddress(), connection),
                            list,
                            listOnlyValues,
                            form.getmAdditionalUserValues(),
                            null,
                            mapping,
                            request,
                            false,
                            (oldAddress, newAddress) -> LoginAction.changeSubscriberAddressForContainer(newAddress, request, response, container)
                        );

                        // The guard-table row is deleted on the same connection before the single
                        // commit, so the new subscription and the deletion are committed together.
                        ListGuardTable.deleteUnsubscribedEmailAddress(
                            list,
                            form.getmSubscriberAddress(),
                            connection);

                        connection.commit();
                    } catch (HostedUtil.ZXAlreadySubscribedToList e) {

                        // We should not get this exception, since we have already
                        // verified that the subscriber is not already subscribed.

                        throw new Error("not supposed to happen", e);
                    }
                } else {

                    // Unless the membership mode is set to multiple subscriptions
                    // with a V1 layout, the address stored for the member is used
                    // for the list update instead of the submitted one.

                    String originalSubscriberAddress = (String) listOnlyValues[0];
                    if (v2Layout 
                        || (container.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE)
                    ){
                        // The first element of the stored USER_SINGLE values replaces the
                        // submitted address for this update only.
                        listOnlyValues[0] = container.getSubscriberValues(
                            form.getmSubscriberSeqNo(),
                            SubscriberValuesType.USER_SINGLE,
                            connection
                        )[0];
                    }

                    // updateSubscriberInList opens its own connection and commits on it; it does
                    // not use this method's connection.
                    result = updateSubscriberInList(
                        form,
                        list,
                        listOnlyValues,
                        form.getmAdditionalUserValues(),
                        mapping,
                        request,
                        response
                    );

                    // Restore the submitted subscriber address.
                    
                    if (v2Layout 
                        || (container.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE)
                    ) {
                        listOnlyValues[0] = originalSubscriberAddress;
                    }
                }

                // Update the coarser (or the same) layer of the user profile
                // as well.

                if (v2Layout 
                    || (container.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE)
                ) {
                    // The member's container-level values are updated with the list's sequence
                    // number, which must parse as an int, or a NumberFormatException is thrown.
                    SubscriberResultPage internalResult = updateMember(
                        form,
                        container,
                        request,
                        response,
                        mapping,
                        values,
                        Integer.parseInt(list.getmSeqNo())
                    );

                    // If an error is encountered, that error demands
                    // priority.

                    if (result != SubscriberResultPage.ERROR) {
                        // An ERROR from the list step is kept. Otherwise the member update's
                        // result wins, so SUCCESS followed by an ERROR from updateMember gives
                        // ERROR.
                        result = internalResult;
                    }
                }

                // The result page's forward name is looked up in the mapping, and then the
                // container parameters are added.
                forward = mapping.findForward(result.mForward);
                return addContainerToForward(forward, container, request);
            }
        } catch (SQLException e) {
            // An SQL failure anywhere in the list path, including the commit, becomes an
            // InternalServerException.
            throw new InternalServerException("Error adding/updating list values of subscriber", e);
        }
    }

    /**
     * Worker function to update a subscriber in a list.
     *
     * @return The result page to show based on the success or failure of the update operation.
     *
     * @throws InternalServerException
     */
    private SubscriberResultPage updateSubscriberInList(
        SubscriberProfileForm form,
        HostedListBase list,
        Object listOnlyValues[],
        ExposedUserValues additionalUserValues,
        ActionMapping mapping,
        HttpServletRequest request,
        HttpServletResponse response) throws InternalServerException {
        
        // result is set on the first pass, so the loop body runs once; any failure leaves through
        // the catch blocks.
        SubscriberResultPage result = null;
        ListContainer listContainer = list.getListContainer();
        HttpSession session = request.getSession();
        try (Connection connection = LUIMain.getMainDBConnection()){
            
            while (result == null) {

                // Nothing is written when the submitted values match the stored profile, and the
                // result is still SUCCESS.
                if (form.areProfileValuesChanged(list, connection, false)) {
                    
                    // When non-editable values were reset, the recalculated values are copied back
                    // at the same offset used when listOnlyValues was built: after the container
                    // columns for a V1 production layout, otherwise at 0.
                    if (form.adjustUserValuesNotEditableForSubscribers(list, connection)) {
                        Object allValues[] = form.getCalculatedSubscriberValues();
                        System.arraycopy(
                            allValues, 
                            0, 
                            listOnlyValues, 
                            listContainer.getDefaultLayoutVersion(CustomizationVersion.PRODUCTION) == DefaultLayoutVersion.V1
                             ? listContainer.getUserColumnCount() 
                             : 0, 
                            allValues.length
                        );
                    }

                    // The change source records the client's remote address and User-Agent header.
                    // The callback updates the container login state if the address changes.
                    listContainer.updateSubscriber(
                        list,
                        form.getmSubscriberSeqNo(),
                        listOnlyValues,
                        additionalUserValues,
                        new ZProfileChangeSourceDetails(request.getRemoteAddr(), request.getHeader("user-agent")),
                        connection,
                        (oldAddress, newAddress) -> LoginAction.changeSubscriberAddressForContainer(newAddress, request, response, listContainer)
                    );

                    connection.commit();
                }
                
                // Finished our work.

                result = SubscriberResultPage.SUCCESS;
            }
        } catch (HostedUtil.ZXNotSubscribedToList e) {
            // The subscriber stays logged in to the container. The message names the escaped
            // address and list name and links back to the area page.
            session.setAttribute(
                MessageDetails.SESSION_KEY,
                new MessageDetails(
                    MessageDetails.NO_LONGER_SUBSCRIBED,
                    new String[]{
                        Util.encodeHTMLString(e.mAddress),
                        Util.encodeHTMLString(list.getDisplayName())
                    },
                    addContainerToURL(
                        mapping.findForward("area").getPath(),
                        listContainer,
                        request
                    ).toString()
                )
            );
            result = SubscriberResultPage.ERROR;
        } catch (HostedUtil.ZXSubscriberSeqNoChanged e) {
            // When the sequence number has changed, the subscriber is logged out of the container
            // before the message is stored.
            LogoutAction.logOutSubscriberForContainer(listContainer, request.getSession());
            session.setAttribute(
                MessageDetails.SESSION_KEY,
                new MessageDetails(
                    MessageDetails.NO_LONGER_SUBSCRIBED,
                    new String[]{
                        Util.encodeHTMLString(e.mAddress),
                        Util.encodeHTMLString(listContainer.getListOrGroupNameForDisplay())
                    },
                    ListContainerBaseAction.getBackURL(request, listContainer)));
            result = SubscriberResultPage.ERROR;
        } catch (HostedUtil.ZXSeqNoNotInContainer e) {
            // listOnlyValues[0] holds the address used for the update, which the caller swapped
            // for the stored address unless the container is V1 with MULTIPLE mode.
            LogoutAction.logOutSubscriberForContainer(listContainer, request.getSession());
            session.setAttribute(
                MessageDetails.SESSION_KEY,
                new MessageDetails(
                    MessageDetails.NO_LONGER_SUBSCRIBED,
                    new String[]{
                            Util.encodeHTMLString((String) listOnlyValues[0]),
                        Util.encodeHTMLString(listContainer.getmName())
                    },
                    ListContainerBaseAction.getBackURL(request, listContainer)));
            result = SubscriberResultPage.ERROR;
        } catch (ZXObjectStoreException | SQLException e) {
            // Storage and SQL failures are not turned into a result page; they end the request as
            // an internal error.
            throw new InternalServerException("Could not update subscriber in list", e);
        }

        return result;
    }
}
