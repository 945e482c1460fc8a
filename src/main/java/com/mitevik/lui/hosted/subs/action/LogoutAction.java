package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.LoginForm;
import com.mitevik.lui.model.sysdropin.SysDropInSubscriberWebsiteURL;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Log out user from a certain container/site. When this action is
 * entered, the LoginForm data saved in the session for a particular
 * container will be cleared.
 *
 */
public class LogoutAction extends ListContainerBaseAction {

    @Override
    public ActionForward doPerform(
            final ActionMapping mapping,
            final ContainerAwareForm form,
            final HttpServletRequest request,
            final HttpServletResponse response) throws SubscriberInputException, SubscriberActionException, InvalidUsageException, InternalServerException {

        ListContainer container = this.getContainerFromRequest(request);

        logOutSubscriberForContainer(container, request.getSession());

        final HttpSession session = request.getSession();

        String backURL;
        if (container.getDefaultLayoutVersion(false) == DefaultLayoutVersion.V2) {
            // the subscriber website's page itself (the drop-in's URL is a placeholder that only a mail's links resolve)
            backURL = SysDropInSubscriberWebsiteURL.getURL(container);
        }
        else {
            backURL = (String) session.getAttribute(DisplayPageAction.REFERER_URL_SESSION_KEY);
        }

        throw new SubscriberActionException(
                new MessageDetails(
                        MessageDetails.LOGOUT_SUCCESS,
                        new String[]{Util.encodeHTMLString(container.getListOrGroupNameForDisplay())},
                        backURL != null ? backURL : "<NO_BACK>"
                )
        );
    }


    /**
     * Clears logged-in user info for a certain container
     */
    public static void logOutSubscriberForContainer(
            final ListContainer container,
            final HttpSession session
    ) {
        // remove from session
        @SuppressWarnings("unchecked")
        Hashtable<Long, LoginForm> logins =
                (Hashtable<Long, LoginForm>) session.getAttribute(LoginAction.LOGIN_HASHTABLE_SESSION_KEY);

        String referer = (String) session.getAttribute(DisplayPageAction.REFERER_URL_SESSION_KEY);

        // in order to retain referer for the logout page, remove all user
        // information by clearing the session before storing the referer again
        if (logins != null) {
            logins.remove(container.getmSeqNo());
        }

        for (Enumeration<String> e = session.getAttributeNames(); e.hasMoreElements(); ) {
            session.removeAttribute(e.nextElement());
        }

        if (logins != null) {
            session.setAttribute(LoginAction.LOGIN_HASHTABLE_SESSION_KEY, logins);
        }

        if (referer != null) {
            session.setAttribute(DisplayPageAction.REFERER_URL_SESSION_KEY, referer);
        }


    } //end of logOutSubscriberForContainer()


}
