package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.LoginForm;
import com.mitevik.lui.hosted.subs.form.LoginInfo;
import com.mitevik.lui.model.ScopeLevelListservConnector;

import java.sql.SQLException;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Logs in a subscriber for a certain site. Verifies the
 * username (address) and password given in the LoginForm. For this to succeed,
 * the password must be the correct one for the given address. If login succeeds,
 * information on the logged-in user is stored in the session.
 *
* @see com.mitevik.lui.hosted.subs.form.LoginForm
 */
public class LoginAction extends ListContainerBaseAction {
    protected static final String LOGIN_HASHTABLE_SESSION_KEY = LoginAction.class + "#logins";

    protected static final String WA_X_PARAM_SESSION_KEY = LoginAction.class + "#xParam";

    public static final String WA_PARAM = "wa";
    public static final String ADDRESS_PARAM = "addr";
    public static final String TICKET_PARAM = "ticket";

    public static final String WA_X_PARAM = "X";


    @Override
    public ActionForward doPerform(
            final ActionMapping mapping,
            final ContainerAwareForm form,
            final HttpServletRequest request,
            final HttpServletResponse response) throws SubscriberInputException, SubscriberActionException, InvalidUsageException, InternalServerException {

        ListContainer container = this.getContainerFromForm(form);

        // if login was canceled, forward to previous page (if any)
        if (this.isCancelled(request)) {
            String referer = (String) request.getSession().getAttribute(DisplayPageAction.REFERER_URL_SESSION_KEY);

            // if there was no stored referer, forward to standard "login cancelled" page
            if (referer != null) {
                return new ActionForward(referer, true);
            } else {
                throw new SubscriberActionException(
                        new MessageDetails(
                                MessageDetails.LOGIN_CANCELLED,
                                new String[]{Util.encodeHTMLString(container.getListOrGroupNameForDisplay())},
                                this.addContainerToURL(mapping.findForward("login").getPath(), container, request).toString()
                        )
                );
            }
        }

        try (Gatekeeper gate = LUIMain.GATEKEEPER.enter();
             Sync.Lock l = Sync.getWriteLock(container)) {

            verifyContainerStillExists(container);

            ActionForward returnByError = verifyContainerAllowsMemberAction(
                    container,
                    request,
                    SubscriberActionType.EXT_LOGIN);
            if (returnByError != null) {
                return returnByError;
            }

            LoginForm aform;
            //try to perform WA-login
            if (request.getParameter(WA_PARAM) != null) {
                aform = handleWALogin(request, container);
            } else {
                //perform regular manual login
                aform = handleManualLogin(form, container, request, response);
            }

            if (aform == null) {
                return new ActionForward(
                        this.addContainerToURL(mapping.findForward("subscribe").getPath() + "?mAddress=" + request.getParameter("addr"), container, request).toString(),
                        true);
            }

            // if we get here, login succeeded. Mark user as logged in for this container in session
            logInSubscriberForContainer(request.getSession(), container, aform);

            // forward to listing page
            return addContainerToForward(
                    mapping.findForward("area"),
                    container,
                    request);
        }
    }


    /**
     * logic for WA login using address and ticket request parameters
     */
    private LoginForm handleWALogin(final HttpServletRequest request,
                                    final ListContainer container) throws InternalServerException, SubscriberInputException {
        final String mAddress = request.getParameter(LoginAction.ADDRESS_PARAM);
        String mWATicket = request.getParameter(LoginAction.TICKET_PARAM);
        String xParam = request.getParameter(WA_X_PARAM);
        if (xParam != null) {
            final int i = xParam.indexOf('-');
            if (i > -1) {
                xParam = xParam.substring(i);

                request.getSession().setAttribute(WA_X_PARAM_SESSION_KEY, xParam);
            }
        }

        if (mAddress == null || mAddress.isEmpty() || mWATicket == null || mWATicket.isEmpty()) {
            throw new SubscriberInputException(new SubscriberInputErrors());
        }

        if (! ScopeLevelListservConnector.getConnector(container.getmOwner()).getmListAdminConnection()
                .validateListservTicketForAddress(mAddress, mWATicket)) {
            throw new SubscriberInputException(new SubscriberInputErrors());
        }

        try {
            final ListContainer.ZMemberInfo _info = container.getMemberInfo(mAddress, DummyConnection.GET_INTERNAL_CONNECTION);
            if (_info.mConfirmed) {
                final LoginForm aform = new LoginForm();
                aform.setmSeqNo(_info.getSeqNo());
                aform.setmAddress(mAddress);
                aform.setmPassword(null); //not applicable
                aform.setmWATicket(mWATicket);
                aform.setManualLoginBySubscriber(true);

                return aform;
            } else if (container.ismRestrictedToSubscribedUsers() || container.hasListWithConsentField() || _info.getSeqNo() > -1){
                //The site is restricted to subscribers only or has a list with consent field
                //and this guy is not subscribed or this guy is not confirmed
                //so we should restrict him

                throw new SubscriberInputException(new SubscriberInputErrors());
            } else {
                //The site is not restricted to subscribers only or site has no list with consent field
                //and this guy is not subscribed to the site
                return null;
            }
        } catch (final SQLException e) {
            throw new InternalServerException("Error looking up address or password in container", e);
        }

    }

    /**
     * logic for regular non-WA login
     */
    private LoginForm handleManualLogin(final ContainerAwareForm form,
                                        final ListContainer container,
                                        final HttpServletRequest request,
                                        final HttpServletResponse response) throws InternalServerException, InvalidUsageException, SubscriberInputException, SubscriberActionException {
        SubscriberInputErrors errors;
        LoginForm aform = (LoginForm) form;

        try {
            // validate form
            errors = aform.validateForm(container, request);
            if (! errors.isEmpty()) {
                // validation failed
                aform.setmPassword("");

                throw new SubscriberInputException(errors);
            }

        } catch (ListContainer.RequiredListForSingleListModeNotFoundException re) {
            throw new SubscriberActionException(
                    MessageDetails.PAGE_NOT_FOUND_DETAILS);
        }

        aform.setmWATicket(null); //not applicable

        if (aform.ismQuickLoginEnabled() && container.ismQuickLoginAllowed()) {
            aform.getmLoginInfo().addCookie(response, request);
        } else {
            aform.getmLoginInfo().deleteCookie(response, request);
        }

        //manual login by subscriber
        aform.setManualLoginBySubscriber(true);

        return aform;
    }

    /**
     * Stores a form with user information in the session
     */
    public static void logInSubscriberForContainer(
            final HttpSession session,
            final ListContainer container,
            final LoginForm form
    ) {
        @SuppressWarnings("unchecked")
        Hashtable<String, LoginForm> logins =
                (Hashtable<String, LoginForm>) session.getAttribute(LoginAction.LOGIN_HASHTABLE_SESSION_KEY);
        if (logins == null) {
            logins = new Hashtable<>();
            session.setAttribute(LoginAction.LOGIN_HASHTABLE_SESSION_KEY, logins);
        }

        logins.put(container.getmSeqNo(), form);
    }

    /**
     * Stores user information in the session.
     * Calling this method is equivalent to logging the subscriber in
     * for the given container.
     *
     * @return <code>LoginForm</code> instance containing supplied user info.
    */
    public static LoginForm logInSubscriberForContainer(
            final HttpSession session,
            final ListContainer container,
            final String address,
            final String password,
            final long seqNo
    ) {
        LoginForm aform = new LoginForm();
        aform.setmAddress(address);
        aform.setmPassword(password);
        aform.setmWATicket(null); //not applicable
        aform.setmSeqNo(seqNo);

        logInSubscriberForContainer(session, container, aform);

        return aform;
    }


    /**
     * Used from other actions to find out if user is logged in or not
     */
    public static boolean isLoggedInForContainer(
            final HttpServletRequest req, final ListContainer container
    ) {
        assert (container != null) : "Container must not be null";

        if (DisplayPageAction.getCustomizationStatus(req) != null) {
            // if we're in test mode, treat as logged in
            return true;
        }

        @SuppressWarnings("unchecked")
        Hashtable<String, LoginForm> logins =
                (Hashtable<String, LoginForm>) req.getSession().getAttribute(LoginAction.LOGIN_HASHTABLE_SESSION_KEY);

        return (
                container != DEFAULT_CONTAINER &&
                logins != null &&
                logins.get(container.getmSeqNo()) != null
            );
    }


    /**
     * Updates the address associated with the current login session for the
     * current container / site (if any)
     */
    public static void updateLoginAddressForContainer(
            final HttpServletRequest req, final ListContainer container, final String newAddress
    ) {
        assert (container != null) : "Container must not be null";

        @SuppressWarnings("unchecked")
        Hashtable<String, LoginForm> logins =
                (Hashtable<String, LoginForm>) req.getSession().getAttribute(LoginAction.LOGIN_HASHTABLE_SESSION_KEY);

        LoginForm f = (logins == null ? null : logins.get(container.getmSeqNo()));
        if (f != null) {
            f.setmAddress(newAddress);
        }
    }


    /**
     * Returns the subscriber sequence number associated with the current login
     * session for a given container/site, or -1 if not logged in
     */
    public static long getSubscriberSeqNoForContainer(
            final HttpSession session, final ListContainer container
    ) {
        @SuppressWarnings("unchecked")
        Hashtable<String, LoginForm> logins =
                (Hashtable<String, LoginForm>) session.getAttribute(LoginAction.LOGIN_HASHTABLE_SESSION_KEY);

        LoginForm f = (logins != null ? logins.get(container.getmSeqNo()) : null);

        return (f != null ? f.getmSeqNo() : -1);
    }

    /**
     * Returns the address associated with the current login session for a
     * given container/site
     */
    public static String getSubscriberAddressForContainer(
            final HttpSession session, final ListContainer container
    ) {
        @SuppressWarnings("unchecked")
        Hashtable<String, LoginForm> logins =
                (Hashtable<String, LoginForm>) session.getAttribute(LoginAction.LOGIN_HASHTABLE_SESSION_KEY);

        LoginForm f = (logins == null ? null : logins.get(container.getmSeqNo()));

        return (f == null ? null : f.getmAddress());
    }

    /**
     * Returns the address associated with the current login session for a
     * given container/site
     */
    public static String getSubscriberAddressForContainer(
            final HttpServletRequest req, final ListContainer container
    ) {
        // special case - if we're in test mode, use the CST address as the address
        if (DisplayPageAction.getCustomizationStatus(req) != null) {
            return container.getAdministrationMailFromAddress();
        } else {
            return getSubscriberAddressForContainer(req.getSession(), container);
        }
    }

    public static boolean isUserLoggedInManually(
            final HttpServletRequest req,
            final ListContainer container
    ) {
        @SuppressWarnings("unchecked")
        final Hashtable<String, LoginForm> logins =
                (Hashtable<String, LoginForm>) req.getSession().getAttribute(LoginAction.LOGIN_HASHTABLE_SESSION_KEY);

        final LoginForm f = (logins == null ? null : logins.get(container.getmSeqNo()));

        return f != null && f.isManualLoginBySubscriber();
    }


    /**
     * Changes subscriber address
     */
    public static void changeSubscriberAddressForContainer(
         final String newAddress,
         final HttpServletRequest req,
         final HttpServletResponse res,
         final ListContainer container
    ) {

        Hashtable<?, ?> logins = (Hashtable<?, ?> ) req.getSession().getAttribute(LoginAction.LOGIN_HASHTABLE_SESSION_KEY);
        LoginForm f = (LoginForm) logins.get(container.getmSeqNo());

        if (container.ismQuickLoginAllowed()) {
            LoginInfo.updateAddress(f.getmAddress(), newAddress, container, req, res);
        }

        f.setmAddress(newAddress);

    } //end of changeSubscriberAddressForContainer()

    /**
     * Returns the password associated with the current login session for a
     * given container/site
     */
    public static String getSubscriberPasswordForContainer(
            final HttpSession session,
            final ListContainer container
    ) {
        Hashtable <?, ?> logins =
                (Hashtable<?, ?>) session.getAttribute(LoginAction.LOGIN_HASHTABLE_SESSION_KEY);

        LoginForm lform = (LoginForm) logins.get(container.getmSeqNo());

        return lform.getmPassword();
    }

    /**
     * Returns the WA ticket associated with the current login session for a
     * given container/site
     */
    public static String getWATicketForContainer(
            final HttpSession session,
            final ListContainer container
    ) {
        final Hashtable <?, ?> logins =
                (Hashtable<?, ?>) session.getAttribute(LoginAction.LOGIN_HASHTABLE_SESSION_KEY);

        final LoginForm lform = (LoginForm) logins.get(container.getmSeqNo());

        return lform.getmWATicket();
    }

    /**
     * Changes subscriber password in current login session
     */
    public static void changeSubscriberPasswordForContainer(
         final String newPassword,
         final String address,
         final String password,
         final HttpServletRequest req,
         final HttpServletResponse res,
         final ListContainer container
    ) {

        Hashtable<?, ?> logins = (Hashtable<?, ?> ) req.getSession().getAttribute(LoginAction.LOGIN_HASHTABLE_SESSION_KEY);
        LoginForm f = (LoginForm) logins.get(container.getmSeqNo());

        if (container.ismQuickLoginAllowed()) {
            LoginInfo.updatePassword(address, password, container, req, res);
        }
        f.setmPassword(newPassword);
    } //end of changeSubscriberPasswordForContainer()


}
