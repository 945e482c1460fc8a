/*
 * Runs the first step of an outside subscription: joining a list container, and optionally
 * subscribing to one of its lists in the same request. doPerform checks the session id unless the
 * bypass parameter is present, takes the gatekeeper and the container's write lock (plus the
 * list's write lock when a list is chosen), and hands off to handleJoinContainer or
 * handleJoinContainerAndSubscribeToList. Each handler deals with cancel, permission checks and
 * form validation. It then either stores an OutsideSubscribeStep2Form in the session under
 * "subscribeStep2Form" and redirects, or runs checkSubscriptionWithListserv and calls the matching
 * perform method. The perform methods build default user values and add the subscriber through the
 * inherited candidate and list helpers.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.ExposedHLLUserValuesForAdmin;
import com.mitevik.lui.hosted.model.ExposedHRLUserValues;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeStep1Form;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeStep2Form;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class OutsideSubscribeStep1Action extends SubscriberBaseAction {
    /**
     * Request parameter whose presence alone marks a quick subscribe; any value, even an empty
     * one, skips the session-id check below.
     */
    public static final String BYPASS_SESSION_CHECK_PARAM = "L-Soft.outsideSubscribe";

    @Override
    public ActionForward doPerform(
        ActionMapping pMapping,
        ContainerAwareForm pForm,
        HttpServletRequest pRequest,
        HttpServletResponse pResponse
    ) throws SubscriberInputException, SubscriberActionException, InvalidUsageException, InternalServerException {
        boolean outsideQuickSubscribe = pRequest.getParameter(BYPASS_SESSION_CHECK_PARAM) != null;
        if (!outsideQuickSubscribe) {
            // A missing sessionId parameter also fails, because equals(null) is false;
            // getSession() creates a session when none exists, and its new id will not match the
            // parameter either.
            String sessionId = pRequest.getSession().getId();
            if (!sessionId.equals(pRequest.getParameter("sessionId"))) {
                throw new SubscriberInputException(
                    new SubscriberInputError(
                        SubscriberInputErrorType.SESSION_INVALID
                    )
                );
            }
        }

        ListContainer co = getContainerFromForm(pForm);
        User.determineRunModeIfNecessary(co.getmOwner());
        OutsideSubscribeStep1Form form = (OutsideSubscribeStep1Form) pForm;
        // Stored on the form so both handlers, and any step-2 form built from it, carry the
        // quick-subscribe flag forward.
        form.setOutsideQuickSubscribe(outsideQuickSubscribe);

        // try-with-resources releases the container lock and then the gatekeeper, in reverse
        // order, on return and on every thrown exception; the handlers therefore run entirely
        // under both.
        try (
            Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter()
        ) {
            try (
                Sync.Lock lock = Sync.getWriteLock(co)
            ) {
                // Checked only after the write lock is held, so the container is known to exist
                // for the rest of this block.
                verifyContainerStillExists(co);

                // A null list customization id selects a join of the container alone; otherwise a
                // list subscription is made as well.
                if (form.getmListCustomizationId() == null) {
                    // subscription to container itself
                    if (form.isOutsideQuickSubscribe()) {
                        // A quick subscribe collects no password, so it is accepted only when the
                        // container defines passwords itself; otherwise this branch always throws.
                        // An invalid address yields only the address error; a valid address yields
                        // only MISSING_SUBSCRIBE_PASSWORD on the mPassword field.
                        if (!co.ismPasswordDefinedBySystem()) {
                            SubscriberInputErrors errors = new SubscriberInputErrors();
                            // The display name of user column 0 is passed as the field label for
                            // the address error.
                            errors.verifyEMailAddress(
                                form.getmAddress(),
                                "mAddress",
                                co.getmUserColumns().getFromAll(0).getmDisplayName()
                            );
                            if (errors.isEmpty()) {
                                errors.add(
                                    new SubscriberInputError(
                                        "mPassword",
                                        SubscriberInputErrorType.MISSING_SUBSCRIBE_PASSWORD
                                    )
                                );
                            }
                            throw new SubscriberInputException(errors);
                        }
                        // Records that the password comes from the system, so validation and any
                        // step-2 form know no user password is expected.
                        form.setmPasswordDefinedBySystemInStep1(true);
                    }

                    // No listserv password is known at this point, so null is passed.
                    return handleJoinContainer(pMapping, form, pRequest, co, null);
                }
                else {
                    // subscription to container and list
                    HostedListBase li;
                    try {
                        // The list is looked up from the raw "mListId" request parameter, not from
                        // the form's customization id. A malformed id and an unknown list both end
                        // as InvalidUsageException.
                        li = co.getList(new CustomizationId(pRequest.getParameter("mListId")));
                    }
                    catch (CustomizationId.InvalidFullListIdException e) {
                        throw new InvalidUsageException();
                    }
                    if (li == null) {
                        throw new InvalidUsageException();
                    }
                    // The list lock is taken while the container lock is held, so locks are
                    // acquired in container-then-list order.
                    try (
                        Sync.Lock lockList = Sync.getWriteLock(li)
                    ) {
                        // Same quick-subscribe rule as the container-only branch, applied here
                        // while both locks are held.
                        if (form.isOutsideQuickSubscribe()) {
                            if (!co.ismPasswordDefinedBySystem()) {
                                SubscriberInputErrors errors = new SubscriberInputErrors();
                                errors.verifyEMailAddress(
                                    form.getmAddress(),
                                    "mAddress",
                                    co.getmUserColumns().getFromAll(0).getmDisplayName()
                                );
                                if (errors.isEmpty()) {
                                    errors.add(
                                        new SubscriberInputError(
                                            "mPassword",
                                            SubscriberInputErrorType.MISSING_SUBSCRIBE_PASSWORD
                                        )
                                    );
                                }
                                throw new SubscriberInputException(errors);
                            }
                            form.setmPasswordDefinedBySystemInStep1(true);
                        }

                        // Re-checked under the list lock, for the same reason as the container
                        // check above.
                        checkListStillExists(li, pRequest);
                        return handleJoinContainerAndSubscribeToList(
                            pMapping,
                            form,
                            pRequest,
                            co,
                            li,
                            null
                        );
                    } // list lock
                }
            } // container lock
        }
    }

    /**
     * Joins the container only. It returns a redirect or a forward, or throws with a message for
     * the user. The listserv password is passed through to checkSubscriptionWithListserv.
     */
    public static ActionForward handleJoinContainer(
        ActionMapping pMapping,
        OutsideSubscribeStep1Form pForm,
        HttpServletRequest pRequest,
        ListContainer pContainer,
        String pListservPassword
    ) throws SubscriberInputException, InternalServerException, SubscriberActionException, InvalidUsageException {

        // On cancel, the referer URL saved in the session wins; without one, a cancellation
        // message is shown with a link back to this container's subscribe page.
        if (ListContainerBaseAction.isRequestCancelled(pRequest)) {
            String refererURL = (String) pRequest.getSession().getAttribute(DisplayPageAction.REFERER_URL_SESSION_KEY);
            if (refererURL != null) {
                return new ActionForward(refererURL, true);
            }
            throw new SubscriberActionException(
                new MessageDetails(
                    MessageDetails.JOIN_CONTAINER_CANCELLED,
                    new String[] {
                        Util.encodeHTMLString(pContainer.getmName())
                    },
                    addContainerToURL(
                        pMapping.findForward("subscribe").getPath(),
                        pContainer,
                        pRequest
                    ).toString()
                )
            );
        }

        // A non-null forward means the container refuses this member action; that forward is
        // returned unchanged.
        ActionForward forward = verifyContainerAllowsMemberAction(
            pContainer,
            pRequest,
            SubscriberActionType.EXT_JOIN_CONTAINER
        );
        if (forward != null) {
            return forward;
        }

        try {
            pForm.validateFormForJoinOfContainer(
                pContainer,
                pMapping,
                pRequest
            );
        }
        catch (PasswordDefinedBySystemFlagChangedException e) {
            // Validation detected that the container's password-defined-by-system setting changed
            // since the form was shown. This is reported as a structure change with a link to
            // start over.
            throw new SubscriberActionException(
                new MessageDetails(
                    MessageDetails.CONTAINER_STRUCTURE_CHANGED,
                    new String[] {
                        Util.encodeHTMLString(pContainer.getmName())
                    },
                    addContainerToURL(
                        pMapping.findForward("subscribe").getPath(),
                        pContainer,
                        pRequest
                    ).toString()
                )
            );
        }

        // For a two-step container, the address, password and system-password flag are copied into
        // a step-2 form kept in the session, and the user is sent to the "subscribeStep2" forward.
        // No join happens yet.
        if (HostedUtil.checkIfContainerRequiresTwoSteps(pContainer)) {
            try {
                OutsideSubscribeStep2Form step2Form = new OutsideSubscribeStep2Form(
                    pContainer,
                    pForm.getmAddress(),
                    pForm.getmPassword(),
                    pForm.ismPasswordDefinedBySystemInStep1()
                );
                step2Form.setOutsideQuickSubscribe(pForm.isOutsideQuickSubscribe());
                pRequest.getSession().setAttribute(
                    "subscribeStep2Form",
                    step2Form
                );
            }
            catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
                // A single-list container whose required list is missing is reported as page not
                // found.
                throw new SubscriberActionException(MessageDetails.PAGE_NOT_FOUND_DETAILS);
            }
            return addContainerToForward(
                pMapping.findForward("subscribeStep2"),
                pContainer,
                pRequest
            );
        }

        // A non-null mSecond is a forward to return instead of joining; otherwise mFirst holds the
        // password string handed on to performJoinContainer.
        Pair checkedPair = OutsideSubscribeWithListservPasswordAction.checkSubscriptionWithListserv(
            pMapping,
            pRequest,
            pContainer,
            null,
            pForm.getmAddress(),
            pListservPassword
        );
        if (checkedPair.mSecond != null) {
            return (ActionForward) checkedPair.mSecond;
        }

        return performJoinContainer(
            pMapping,
            pRequest,
            pContainer,
            pForm.getmAddress(),
            pForm.getmPassword(),
            (String) checkedPair.mFirst
        );
    }

    /**
     * Adds the address as a container candidate, or updates an existing one, using the member info
     * read on a fresh main-database connection. Any SQLException is wrapped as
     * InternalServerException.
     */
    public static ActionForward performJoinContainer(
        ActionMapping pMapping,
        HttpServletRequest pRequest,
        ListContainer pContainer,
        String pAddress,
        String pPassword,
        String pListservPassword
    ) throws InternalServerException {
        UserColumns uc = pContainer.getmUserColumns();
        // Slot 0 holds the address. Only non-derived, non-editable boolean columns get "F", filled
        // into consecutive slots because i advances only for them; remaining slots stay null.
        // Example: if the count is 2 and the non-editable columns are one text and one boolean,
        // the array is {address, "F", null} whatever their column order.
        Object[] userValues = new Object[1 + uc.countColumnsNotEditableForSubscriber()];
        userValues[0] = pAddress;
        int i = 1;
        for (int iCol = 0; iCol < uc.sizeOfAll(); ++iCol) {
            UserColumnDefinition ucd = uc.getFromAll(iCol);
            if (!ucd.isDerivedColumn()) {
                if (!ucd.isEditableForSubscriber()) {
                    if (ucd.getmType().isBoolean()) {
                        userValues[i++] = "F";
                    }
                }
            }
        }

        // Taken and removed from the session, so the conversion data is used by one join only.
        String conversionData = ForwardToFriendAction.getAndRemoveConversionDataFromSession(pRequest.getSession());

        try (
            Connection conn = LUIMain.getMainDBConnection()
        ) {
            ListContainer.ZMemberInfo info = pContainer.getMemberInfo(
                pAddress,
                conn
            );

            // A container with system-defined passwords gets the password from the listserv check;
            // otherwise the user's own password is used.
            return addOrUpdateCandidate(
                pContainer,
                userValues,
                info,
                pContainer.ismPasswordDefinedBySystem() ? pListservPassword : pPassword,
                pMapping,
                pRequest,
                conversionData,
                conn
            );
        }
        catch (SQLException e) {
            throw new InternalServerException("Unable to join", e);
        }
    }


    /**
     * Joins the container if needed and subscribes to pList. It follows the same cancel,
     * permission and validation order as handleJoinContainer, but the redirects and messages point
     * at the list.
     */
    public static ActionForward handleJoinContainerAndSubscribeToList(
        ActionMapping pMapping,
        OutsideSubscribeStep1Form pForm,
        HttpServletRequest pRequest,
        ListContainer pContainer,
        HostedListBase pList,
        String pListservPassword
    ) throws SubscriberInputException, InvalidUsageException, InternalServerException, SubscriberActionException {

        if (ListContainerBaseAction.isRequestCancelled(pRequest)) {
            String refererURL = (String) pRequest.getSession().getAttribute(DisplayPageAction.REFERER_URL_SESSION_KEY);
            if (refererURL != null) {
                return new ActionForward(refererURL, true);
            }
            throw new SubscriberActionException(
                new MessageDetails(
                    MessageDetails.SUBSCRIBE_LIST_CANCELLED,
                    new String[] {
                        Util.encodeHTMLString(pList.getDisplayName())
                    },
                    addListToURL(
                        pMapping.findForward("subscribe").getPath(),
                        pList,
                        pRequest
                    )
                )
            );
        }

        ActionForward forward = checkListAllowsSubscriberAction(
            pContainer,
            pList,
            pRequest,
            SubscriberActionType.EXT_SUBSCRIBE_TO_LIST
        );
        if (forward != null) {
            return forward;
        }

        // Unlike the container-only path, no PasswordDefinedBySystemFlagChangedException is caught
        // here; validation failures propagate as declared.
        pForm.validateFormForSubscribeToList(
            pContainer,
            pMapping,
            pRequest
        );

        try (Connection conn = LUIMain.getMainDBConnection()) {
            // Member info is read before the two-step decision, so the step-2 form receives the
            // current seqNo.
            ListContainer.ZMemberInfo info = pContainer.getMemberInfo(pForm.getmAddress(), conn);

            // The exposed-values type depends on the list class: HostedListservList gets
            // ExposedHLLUserValuesForAdmin, and every other list gets ExposedHRLUserValues. Then
            // the step-2 form is stored in the session and the user is redirected to the list's
            // step-2 page.
            if (HostedUtil.checkIfListRequiresTwoSteps(pList, pContainer)) {
                ExposedUserValues exposedUserValues;
                if (pList instanceof HostedListservList) {
                    exposedUserValues = new ExposedHLLUserValuesForAdmin();
                }
                else {
                    exposedUserValues = new ExposedHRLUserValues();
                }
                OutsideSubscribeStep2Form form = new OutsideSubscribeStep2Form(
                    pList,
                    info.getSeqNo(),
                    pForm.getmAddress(),
                    pForm.getmPassword(),
                    pForm.ismPasswordDefinedBySystemInStep1(),
                    exposedUserValues
                );
                form.setOutsideQuickSubscribe(pForm.isOutsideQuickSubscribe());
                pRequest.getSession().setAttribute(
                    "subscribeStep2Form",
                    form
                );
                return new ActionForward(
                    addListToURL(
                        pMapping.findForward("subscribeStep2").getPath(),
                        pList,
                        pRequest
                    ),
                    true
                );
            }

            Pair checkedPair = null;
            // Only a seqNo of -1, which is handled as not yet a container member, triggers the
            // listserv check. Existing members skip it and pass a null listserv password to the
            // perform method.
            if (info.getSeqNo() == -1) {
                checkedPair = OutsideSubscribeWithListservPasswordAction.checkSubscriptionWithListserv(
                    pMapping,
                    pRequest,
                    pContainer,
                    pList,
                    pForm.getmAddress(),
                    pListservPassword
                );

                if (checkedPair.mSecond != null) {
                    return (ActionForward) checkedPair.mSecond;
                }
            }

            return performJoinAndSubscribeToList(
                pMapping,
                pRequest,
                pContainer,
                pList,
                pForm.getmAddress(),
                pForm.getmPassword(),
                checkedPair != null
                    ? (String) checkedPair.mFirst
                    : null,
                info
            );
        }
        catch (SQLException e) {
            throw new InternalServerException("Unable to check subscriber address for new subscription", e);
        }
    }

    /**
     * Completes the list subscription. An existing member (seqNo above -1) is added to the list
     * directly and logged in; anyone else is created as a candidate and added to the list in one
     * call.
     */
    public static ActionForward performJoinAndSubscribeToList(
        ActionMapping pMapping,
        HttpServletRequest pRequest,
        ListContainer pContainer,
        HostedListBase pList,
        String pAddress,
        String pPassword,
        String pListservPassword,
        ListContainer.ZMemberInfo pInfo
    ) throws InternalServerException {
        // The column set comes from joinUserColumns for the list; the default values are built
        // exactly as in performJoinContainer.
        UserColumns uc = HostedUtil.joinUserColumns(pList);
        Object[] userValues = new Object[1 + uc.countColumnsNotEditableForSubscriber()];
        userValues[0] = pAddress;
        int i = 1;
        for (int iCol = 0; iCol < uc.sizeOfAll(); ++iCol) {
            UserColumnDefinition ucd = uc.getFromAll(iCol);
            if (!ucd.isDerivedColumn()) {
                if (!ucd.isEditableForSubscriber()) {
                    if (ucd.getmType().isBoolean()) {
                        userValues[i++] = "F";
                    }
                }
            }
        }

        ExposedUserValues exposedUserValues;
        if (pList instanceof HostedListservList) {
            exposedUserValues = new ExposedHLLUserValuesForAdmin();
        }
        else {
            exposedUserValues = new ExposedHRLUserValues();
        }

        String conversionData = ForwardToFriendAction.getAndRemoveConversionDataFromSession(pRequest.getSession());

        // For an existing member, any failure from the resubscribe callback or an
        // already-subscribed result is turned into an exception rather than a page, since the
        // address has already been matched to a member.
        if (pInfo.getSeqNo() > -1) {
            try {
                SubscriberResultPage resPage = addSubscriberToList(
                    pInfo,
                    pList,
                    userValues,
                    exposedUserValues,
                    conversionData,
                    pMapping,
                    pRequest,
                    false,
                    (pAddressToResubscribe, pPasswordToResubscribe) -> {
                        // should never happen
                        throw new InternalServerException(
                            "Subscriber address not correct");
                    });

                // Login happens only after the list add succeeded, using the member's existing
                // seqNo.
                LoginAction.logInSubscriberForContainer(
                    pRequest.getSession(),
                    pContainer,
                    pAddress,
                    pPassword,
                    pInfo.getSeqNo()
                );

                // The fresh-subscriber session key stores the list's customization id, and the
                // forward named by the result page is resolved against the container.
                pRequest.getSession().setAttribute(
                    AreaAction.FRESH_SUBSCRIBER_SESSION_KEY,
                    pList.getCustomizationId()
                );

                return addContainerToForward(
                    pMapping.findForward(resPage.mForward),
                    pContainer,
                    pRequest
                );
            }
            catch (HostedUtil.ZXAlreadySubscribedToList e) {
                // should never happen
                throw new Error("not supposed to happen", e);
            }
        }

        // A new member is created as a candidate and added to the list together. The password rule
        // is the same as for a container join: the listserv password when the system defines
        // passwords, otherwise the user's.
        return
            addOrUpdateCandidateAndAddToList(
                pContainer,
                pList,
                userValues,
                pInfo,
                exposedUserValues,
                pContainer.ismPasswordDefinedBySystem() ? pListservPassword : pPassword,
                conversionData,
                pMapping,
                pRequest
            );
    }
}
