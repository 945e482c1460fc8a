/*
 * Handles deprecated one-click unsubscribe links that carry an address and a system password.
 * Request parameters pick the step. action=unreg hands over to unregistering, a cancel throws a
 * cancellation message, doUnsubscribe performs the removal, ok redirects to the confirmation page,
 * and anything else is a usage error. In non-MULTIPLE containers the member is deleted outright
 * and logged out. In MULTIPLE mode each selected list is left, then the member is asked about
 * staying registered if no list remains.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.SubscriptionChangeSource;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.QuickUnsubscribeForm;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

@Deprecated
public class QuickUnsubscribeAction extends ListContainerBaseAction {

	public static final String ADDRESS_PARAM = "address";
	public static final String SYSPASSWORD_PARAM = "val";

	public static final String SYSPASSWORD_FOR_SHARED_EMAIL = "-shared-";

	/**
	 * Parameter names of the confirmation page's OK and cancel buttons.
	 */
	public static final String REALLY_UNSUBSCRIBE_OK_NAME = "doUnsubscribe";
	public static final String NOT_REALLY_UNSUBSCRIBE_CANCEL_NAME = "cancel";

	@Override
	public ActionForward doPerform(ActionMapping mapping, ContainerAwareForm contForm, HttpServletRequest request, HttpServletResponse response)
		throws SubscriberInputException, SubscriberActionException, InvalidUsageException, InternalServerException {

		if ("unreg".equals(request.getParameter("action")))
			return UnregisterAction.handleExternalUnregisterAfterLastListUnsubscribed(mapping, request, "quickUnsubscribeForm");

		final QuickUnsubscribeForm form = (QuickUnsubscribeForm)contForm;

		// Both the address and the system password must be present before any URL is built from
		// them.
		if (form.getmAddress() == null || form.getmSystemPassword() == null)
			throw new InvalidUsageException();

		// The link back to this action's own page, with the address and password URL-encoded into
		// the "address" and "val" parameters. Every later message and redirect uses it.
		String backUrl = mapping.findForward("quickUnsubscribe").getPath() + "?" + ADDRESS_PARAM + "=" + Util.encodeURLString(form.getmAddress()) + "&" + SYSPASSWORD_PARAM + "=" + Util.encodeURLString(form.getmSystemPassword());
		ListContainer cont = getContainerFromForm(form);

		// always throws
		if (isCancelled(request) || request.getParameter(NOT_REALLY_UNSUBSCRIBE_CANCEL_NAME) != null)
			handleNoListsUnsubscribed(cont, request, backUrl);

		// Cancel is checked first, so a request carrying both cancel and doUnsubscribe is treated
		// as cancelled.
		if (request.getParameter(REALLY_UNSUBSCRIBE_OK_NAME) != null)
			return handleUnsubscribe(mapping, request, form, cont, backUrl);

		else if (request.getParameter("ok") != null)
			return handleConfirmUnsubscribe(cont, form, mapping, request, backUrl);

		throw new InvalidUsageException();
	}

	/**
	 * Performs the removal inside the gatekeeper and a container read lock. The password is
	 * checked before any deletion.
	 */
	private ActionForward handleUnsubscribe(ActionMapping mapping, HttpServletRequest request, QuickUnsubscribeForm form, ListContainer cont, String backUrl)
		throws InternalServerException, SubscriberActionException {

		User.determineRunModeIfNecessary(cont.getmOwner());
		HttpSession sess = request.getSession();

		try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
			try (Sync.Lock c_lock = Sync.getReadLock(cont)) {
				verifyContainerStillExists(cont);
				// While the container or a list is being converted, no unsubscribe is attempted
				// and the user gets a message instead.
				if (cont.noAccessBecauseOfConversionOfContainerOrList())
					throw new SubscriberActionException(new MessageDetails(
						MessageDetails.UNSUBSCRIBE_NOT_POSSIBLE_BECAUSE_OF_CONVERSION,
						null,
						addContainerToURL(backUrl, cont, request).toString()
					));

				form.validatePassword(cont, request);

				try {
					// In any mode other than MULTIPLE the whole member is deleted, then the
					// address is recorded against the single list. A missing single list skips
					// only that record, and the logout and success page still follow.
					if (cont.getMembershipAreaMode() != MembershipAreaMode.MULTIPLE) {
						try {
							cont.deleteSingleMember(form.getmSubscriberSeqNo(), new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.SUBSCRIBER_DELETE, request.getRemoteAddr(), null));
						}
						catch (SQLException sqle) {
							throw new InternalServerException("Error during quick-unsubscribe", sqle);
						}
						try (Connection conn = LUIMain.getMainDBConnection()) {
							ListGuardTable.addUnsubscribedEmailAddress(cont.getListForSingleListMode(), form.getmAddress(), conn);
							conn.commit();
						}
						catch (ListContainer.RequiredListForSingleListModeNotFoundException rlfslmnfe) {}

						return UnregisterAction.logOutAndShowUnregisterSuccessMessage(mapping, request, cont, form.getmAddress(), sess);
					}

					// Each selected list is handled with its own connection and database write
					// lock. Ids with no matching list are skipped. An SQL failure midway leaves
					// the lists already processed committed.
					for (@SuppressWarnings("unchecked") Iterator<String> itor = form.getListsToUnsubscribe(); itor.hasNext(); ) {
						CustomizationId cust_id = new CustomizationId(itor.next());

						HostedListBase list = cont.getList(cust_id);
						if (list == null) continue;

						try (Connection conn = LUIMain.getMainDBConnection(); Sync.Lock db_lock = cont.getDatabaseWriteLock()) {
							list.deleteSubscriber(form.getmSubscriberSeqNo(), conn, cont, new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.SUBSCRIBER_DELETE, request.getRemoteAddr(), null));
							ListGuardTable.addUnsubscribedEmailAddress(list, form.getmAddress(), conn);
							conn.commit();
							list.cleanupAfterSubscriberDelete(conn);
						}
					}
				}
				catch (CustomizationId.InvalidFullListIdException ilie) {
					throw new InternalServerException("Error during quick-unsubscribe", ilie);
				}
				catch (SQLException sqle) {
					throw new InternalServerException("Error during quick-unsubscribe", sqle);
				}

				// The membership check runs after every deletion, so it sees the final state.
				if (!form.isSubscribedToAnyList(cont)) {
					sess.setAttribute(SubscriberInfo.SESSION_KEY, new SubscriberInfo(form));

					MessageDetails.MessagePageWithYesNoButtons type = cont.ismRestrictedToSubscribedUsers() ? MessageDetails.STAY_REGISTERED_IN_RESTRICTED_CONTAINER : MessageDetails.STAY_REGISTERED;

					StringBuilder the_no_url = addContainerToURL("/action/quickUnsubscribe.do?action=unreg", cont, request);
					String no_url = the_no_url.toString();
					StringBuilder the_yes_url = addContainerToURL(backUrl, cont, request);
					String yes_url = the_yes_url.toString();
					String containerName = Util.encodeHTMLString(cont.getmName());
					sess.setAttribute(MessageDetails.SESSION_KEY, new MessageDetails(
						type,
						containerName,
						new String[] {  Util.encodeHTMLString(form.getmAddress()), containerName },
						yes_url,
						no_url
					));

					return addContainerToForward(mapping.findForward("message"), cont, request);
				}
				// When lists remain, the session form is dropped and the user is redirected back
				// to the one-click page.
				sess.removeAttribute("quickUnsubscribeForm");
				return addContainerToPath(backUrl, true, cont, request);
			}
		}
	}

	/**
	 * The confirmation step is reached only if at least one selected list id is non-empty.
	 * Otherwise the request counts as cancelled. The redirect repeats the address and password
	 * parameters.
	 */
	private ActionForward handleConfirmUnsubscribe(ListContainer cont, QuickUnsubscribeForm form, ActionMapping mapping, HttpServletRequest request, String backUrl)
		throws InternalServerException, SubscriberActionException {

		boolean hasLists = false;
		for (@SuppressWarnings("unchecked") Iterator<String> itor = form.getListsToUnsubscribe(); itor.hasNext(); ) {
			String reg_emp = itor.next();
			if (reg_emp.isEmpty()) continue;
			hasLists = true;
			break;
		}
		if (!hasLists) return handleNoListsUnsubscribed(cont, request, backUrl);
		return addContainerToPath(mapping.findForward("quickUnsubscribeConfirm").getPath() + "?address=" + Util.encodeURLString(form.getmAddress()) + "&" + SYSPASSWORD_PARAM
		 + "=" + Util.encodeURLString(form.getmSystemPassword()), true, cont, request);
	}

	/**
	 * Although declared to return a forward, it always throws. It shows an unregister cancellation
	 * in MULTIPLE mode and a list-unsubscribe cancellation otherwise, after clearing the session
	 * form.
	 */
	private ActionForward handleNoListsUnsubscribed(ListContainer cont, HttpServletRequest request, String backUrl)
		throws InternalServerException, SubscriberActionException {

		request.getSession().removeAttribute("quickUnsubscribeForm");

		String containerName = Util.encodeHTMLString(cont.getListOrGroupNameForDisplay());
		throw new SubscriberActionException(cont.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE ? new MessageDetails(
			MessageDetails.UNREGISTER_CANCELLED,
			new String[]{ containerName },
			addContainerToURL(backUrl, cont, request).toString()
		) : new MessageDetails(
			MessageDetails.UNSUBSCRIBE_LIST_CANCELLED,
			new String[]{ containerName },
			addContainerToURL(backUrl, cont, request).toString()
		));
	}
}
