/*
 * Changes a logged-in container member's password, and the new password applies to both list and
 * container membership. Inside the gatekeeper and the container locks, the action checks that the
 * container still exists and that the member may use the member area, then validates the form. It
 * reads the stored password digest before and after the change and passes both digests, with the
 * new password, to LoginAction to update the login state. Success is reported by throwing
 * SubscriberActionException with a PASSWORD_CHANGED message that links to tab 1 of the area page.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.ChangePasswordForm;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;

import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Change the password of a container member. The password change forms used by this action apply both to a member of a
 * list and to a container membership area.
 *
 */
public class ChangePasswordAction extends ListContainerBaseAction {

    /* (non-Javadoc)
     * @see com.mitevik.lui.hosted.subs.action.ListContainerBaseAction#doPerform(org.apache.struts.action.ActionMapping, com.mitevik.lui.hosted.subs.form.ContainerAwareForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
     */
    @Override
    public ActionForward doPerform(ActionMapping mapping,
                                   ContainerAwareForm form,
                                   HttpServletRequest request,
                                   HttpServletResponse response)
            throws SubscriberInputException, SubscriberActionException, InvalidUsageException, InternalServerException {

        ListContainer container = getContainerFromForm(form);
        // The locks are the same as in the subscriber profile action and are released in reverse
        // order on every exit, including the exceptions thrown below.
        try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
             Sync.Lock parentLock = Sync.getReadLock(container);
             Sync.Lock lock = container.getDatabaseWriteLock();){

            verifyContainerStillExists(container);

            if (isCancelled(request)) {
                return AreaAction.addTabIndexToForward(addContainerToForward(mapping.findForward("area"), container, request), "1");
            }

            HttpSession session = request.getSession();

            // The member's sequence number comes from the session's login state for this
            // container, not from the form.
            long memberSeqNo = LoginAction.getSubscriberSeqNoForContainer(session, container);

            // A member whose container does not allow member area access gets the returned
            // forward, and no validation or change takes place.
            ActionForward returnForward = verifyContainerAllowsMemberAction(container, request, SubscriberActionType.INT_ACCESS_MEMBER_AREA);
            if (returnForward != null) {
                return returnForward;
            }

            ChangePasswordForm changePasswordForm = (ChangePasswordForm) form;
            // Validation uses both the request and the container; any error is shown again as
            // input errors, and the password stays unchanged.
            SubscriberInputErrors errors = changePasswordForm.validateForm(request, container);
            if (!errors.isEmpty()) {
                throw new SubscriberInputException(errors);
            }

            String oldPassword;
            String newPassword;
            try {
                // Digests are read before and after the change so that LoginAction receives the
                // old and the new stored values.
                oldPassword
                    = container.getSubscriberPasswordDigest(memberSeqNo, DummyConnection.GET_INTERNAL_CONNECTION);

                container.changeMemberAndListservPassword(
                    memberSeqNo,
                    changePasswordForm.getmNewPassword(),
                    DummyConnection.GET_INTERNAL_CONNECTION);

                newPassword
                    = container.getSubscriberPasswordDigest(memberSeqNo, DummyConnection.GET_INTERNAL_CONNECTION);
            } catch (ListContainer.UnableToChangeListservPasswordException e) {
                // If the listserv password cannot be changed, the message links back to the
                // password page so the member can try again.
                throw new SubscriberActionException(new MessageDetails(
                    MessageDetails.UNABLE_TO_CHANGE_LISTSERV_PASSWORD,
                    null,
                    ListContainerBaseAction.addContainerToURL(
                        mapping.findForward("password").getPath(),
                        container,
                        request).toString()));
            } catch (HostedUtil.ZXSeqNoNotInContainer e) {
                // A member no longer in the container is logged out before the message is built;
                // the address shown is the one stored in the session's login state.
                LogoutAction.logOutSubscriberForContainer(container, request.getSession());
                throw new SubscriberActionException(
                    new MessageDetails(
                        MessageDetails.NO_LONGER_SUBSCRIBED,
                        new String[]{
                            Util.encodeHTMLString(LoginAction.getSubscriberAddressForContainer(session, container)),
                            Util.encodeHTMLString(container.getListOrGroupNameForDisplay())
                        },
                        getBackURL(request, container)));
            } catch (SQLException e) {
                throw new InternalServerException("Error changing member password", e);
            }

            // Runs only after the change succeeded, because it needs the new digest read just
            // above.
            LoginAction.changeSubscriberPasswordForContainer(
                changePasswordForm.getmNewPassword(),
                oldPassword,
                newPassword,
                request,
                response,
                container);

            // Success also leaves by an exception; its message names the container and links to
            // area tab "1".
            throw new SubscriberActionException(
                new MessageDetails(
                    MessageDetails.PASSWORD_CHANGED,
                    new String[]{
                        Util.encodeHTMLString(container.getListOrGroupNameForDisplay())
                    },
                    AreaAction.addTabIndexToURL(
                        addContainerToURL(mapping.findForward("area").getPath(), container, request).toString(),
                        "1")));
        }
    }
}
