/*
 * Runs a two-step unsubscribe of one address from one hosted list. A request with no recognized
 * action validates the form, stores a SubscriberInfo in the session and shows a confirmation whose
 * confirm link carries action=unsubs. That request, run inside the global gatekeeper and the
 * container write lock, deletes the subscription and records the address in the list guard table.
 * It then either reports success or, when the member is left on no list, asks whether to stay
 * registered. action=succeeded only shows the success message, and action=unreg hands over to the
 * unregister flow.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUILogger;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.ListGuardTable;
import com.mitevik.lui.hosted.form.MemberAreaCustomizationStatus;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.SubscriptionChangeSource;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.OutsideUnsubscribeListForm;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class OutsideUnsubscribeListAction extends ListBaseAction {

	/**
	 * Action value that only shows the success message. It is also the target of the "yes" link
	 * built after an unsubscribe when the session holds no referer URL.
	 */
	private static final String ACTION_SHOW_SUCCEEDED_MESSAGE = "succeeded";

	@Override
	public ActionForward doPerform(ActionMapping mapping, ContainerAwareForm contForm, HttpServletRequest request, HttpServletResponse response)
		throws SubscriberInputException, SubscriberActionException, InvalidUsageException, InternalServerException {

		final String action = request.getParameter("action");
		if ("unreg".equals(action))
			return UnregisterAction.handleExternalUnregisterAfterLastListUnsubscribed(mapping, request, "unsubscribeListForm");

		final OutsideUnsubscribeListForm form = (OutsideUnsubscribeListForm)contForm;

		// Any other action value, including a missing parameter, shows the confirmation page, so
		// only "unsubs" and "succeeded" reach the session-validated code below.
		if (!"unsubs".equals(action) && !ACTION_SHOW_SUCCEEDED_MESSAGE.equals(action))
			return handleShowConfirmationForUnsubscribe(mapping, request, form);

		try {
			// Runs before anything is changed, against the session that the confirmation step
			// filled with a SubscriberInfo.
			form.validateSubscriberInfo(request.getSession());
			ListContainer cont = getContainerFromForm(form);

			// In MULTIPLE mode the list id comes from the mListId parameter, and a malformed id
			// becomes an InvalidUsageException below. Otherwise the container's single list is
			// used, and a missing one becomes a page-not-found message.
			CustomizationId custId = cont.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE ?
				new CustomizationId(request.getParameter("mListId")) :
				cont.getListForSingleListMode().getCustomizationId();

			// This branch takes no lock and touches no database; it only puts the success message
			// into the session.
			if (ACTION_SHOW_SUCCEEDED_MESSAGE.equals(action)) {
				HostedListBase list = cont.getHostedList(custId.mID);
				if (list == null)
					throw new SubscriberActionException(MessageDetails.LIST_NOT_FOUND, getBackURL(request, cont));

				request.getSession().setAttribute(MessageDetails.SESSION_KEY, new MessageDetails(
					MessageDetails.UNSUBSCRIBE_SUCCESS,
					new String[]{ Util.encodeHTMLString(form.getmAddress()), Util.encodeHTMLString(list.getDisplayName())},
					"<NO_BACK>"
				));
				return addContainerToForward(mapping.findForward("message"), cont, request);
			}

			// The owner's run mode is settled before the gatekeeper and the lock are taken.
			User.determineRunModeIfNecessary(cont.getmOwner());
			try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
				try (Sync.Lock lock = Sync.getWriteLock(cont)) {
					// The container may have been removed between the form lookup and acquiring
					// the write lock.
					verifyContainerStillExists(cont);
					return handleUnsubscribeFromHostedList(mapping, request, cont, custId.mID, form);
				}
			}
		}
		catch (CustomizationId.InvalidFullListIdException ilie) {
			throw new InvalidUsageException();
		} catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
			throw new SubscriberActionException(MessageDetails.PAGE_NOT_FOUND_DETAILS);
		}
	}

	/**
	 * Builds the confirmation step under a container write lock and a list read lock. It handles
	 * cancel, applies the change to a customization preview if one is active, and otherwise stores
	 * a yes/no message in the session and forwards to the message page.
	 */
	private ActionForward handleShowConfirmationForUnsubscribe(ActionMapping mapping, HttpServletRequest request, OutsideUnsubscribeListForm form)
		throws SubscriberActionException, InternalServerException, InvalidUsageException, SubscriberInputException {

		ListContainer cont = getContainerFromForm(form);
		try (Sync.Lock wl = Sync.getWriteLock(cont)) {
			verifyContainerStillExists(cont);
			// The list comes from the form's customization id, and an unknown id is treated as
			// misuse rather than shown as a message.
			HostedListBase list = cont.getList(form.getmListCustomizationId());
			if (list == null)
				throw new InvalidUsageException();

			try (Sync.Lock list_lock = Sync.getReadLock(list)) {
				checkListStillExists(list, request);

				HttpSession sess = request.getSession();
				String backUrl = (String)sess.getAttribute(DisplayPageAction.REFERER_URL_SESSION_KEY);

				// On cancel the user goes back to the stored referer URL. Without one, a
				// cancellation message links back to the list's input page.
				if (isCancelled(request)) {
					if (backUrl != null)
						return new ActionForward(backUrl, true);

					throw new SubscriberActionException(new MessageDetails(
						MessageDetails.UNSUBSCRIBE_LIST_CANCELLED,
						new String[]{ Util.encodeHTMLString(list.getDisplayName()) },
						addListToURL(mapping.getInput(), list, request)
					));
				}

				form.validateForm(cont);

				// The later "unsubs" request validates against this session entry.
				sess.setAttribute(SubscriberInfo.SESSION_KEY, new SubscriberInfo(form));

				// In preview mode nothing is unsubscribed for real; the preview status drops the
				// list and the user is redirected to the area page with the preview parameters
				// kept.
				MemberAreaCustomizationStatus cm = (MemberAreaCustomizationStatus)DisplayPageAction.getCustomizationStatus(request);
				if (cm != null) {
					cm.unsubscribeFromList(list);
					StringBuilder redirect = addContainerToURL(mapping.findForward("area").getPath(), cont, request);
					DisplayPageAction.addCustomizationPreviewParametersToPath(request, redirect);

					return new ActionForward(redirect.toString());
				}

				// Yes goes to action=unsubs for this list. No goes to the referer URL, or to the
				// input page when there is none.
				sess.setAttribute(MessageDetails.SESSION_KEY, new MessageDetails(
					MessageDetails.REALLY_UNSUBSCRIBE,
					null,
					new String[]{ Util.encodeHTMLString(list.getDisplayName()), Util.encodeHTMLString(form.getmAddress()) },
					addListToURL("/action/unsubscribeList.do?action=unsubs", list, request),
					backUrl != null ? backUrl : addListToURL(mapping.getInput(), list, request)
				));
				return addContainerToForward(mapping.findForward("message"), cont, request);
			}
		}
	}

	/**
	 * Performs the unsubscribe on one connection while holding a container read lock and the
	 * container's database write lock. SQL failures are wrapped as InternalServerException.
	 */
	private ActionForward handleUnsubscribeFromHostedList(ActionMapping mapping, HttpServletRequest request, ListContainer cont, String listId, OutsideUnsubscribeListForm form)
		throws InternalServerException, SubscriberActionException {

		HostedListBase list = cont.getHostedList(listId);
		if (list == null)
			throw new SubscriberActionException(MessageDetails.LIST_NOT_FOUND, getBackURL(request, cont));

		try (Connection conn = LUIMain.getMainDBConnection()) {
			try (Sync.Lock list_lock = Sync.getReadLock(cont); Sync.Lock c_lock = cont.getDatabaseWriteLock()) {
				checkListStillExists(list, request);
				HttpSession sess = request.getSession();

				String backUrl = (String)sess.getAttribute(DisplayPageAction.REFERER_URL_SESSION_KEY);
				// The member lookup uses the address the user typed, so an address with no member
				// entry still gets a guard entry and a success message.
				ListContainer.ZMemberInfo member = cont.getMemberInfo(form.getmAddress(), conn);

				// -1 means the address has no member entry in this container
				if (member.getSeqNo() != -1L && list.isSubscribed(member.getSeqNo(), conn))
					list.deleteSubscriber(member.getSeqNo(), conn, cont, new ZSubscriptionChangeSourceDetails(SubscriptionChangeSource.SUBSCRIBER_DELETE, request.getRemoteAddr(), null));

				// The address is recorded as unsubscribed even when it had no subscription, and it
				// is committed before the cleanup step.
				ListGuardTable.addUnsubscribedEmailAddress(list, form.getmAddress(), conn);
				conn.commit();

				// The cleanup runs only after the delete is committed and gets its own commit, so
				// a cleanup failure leaves the deletion in place.
				list.cleanupAfterSubscriberDelete(conn);
				conn.commit();

				MessageDetails mes;
				// A plain success message is shown when there was no member entry or the member
				// still belongs to some list. Only a member left on no list is asked whether to
				// stay registered.
				if (member.getSeqNo() == -1L || cont.isSubscribedToAnyList(member.getSeqNo(), DummyConnection.GET_INTERNAL_CONNECTION)) {
					mes = new MessageDetails(
						MessageDetails.UNSUBSCRIBE_SUCCESS,
						new String[]{ Util.encodeHTMLString(form.getmAddress()), Util.encodeHTMLString(list.getDisplayName()) },
						backUrl != null ? backUrl : "<NO_BACK>"
					);
				}
				else {
					// Restricted containers use a separate variant of the stay-registered
					// question.
					MessageDetails.MessagePageWithYesNoButtons type = cont.ismRestrictedToSubscribedUsers() ? MessageDetails.STAY_REGISTERED_IN_RESTRICTED_CONTAINER : MessageDetails.STAY_REGISTERED;

					// "No" goes on to unregistering the member. "Yes" keeps the registration and
					// goes to the referer URL or to the success message for this list.
					String no_url = addContainerToURL("/action/unsubscribeList.do?action=unreg", cont, request).toString();
					String yes_url = backUrl != null ? backUrl : addListToURL("/action/unsubscribeList.do?action=succeeded", list, request);
					String containerName = Util.encodeHTMLString(cont.getmName());

					mes = new MessageDetails(
						type,
						containerName,
						new String[] {  Util.encodeHTMLString(form.getmAddress()), containerName },
						yes_url,
						no_url
					);
				}
				sess.setAttribute(MessageDetails.SESSION_KEY, mes);
				return addContainerToForward(mapping.findForward("message"), cont, request);
			}
		}
		catch (SQLException sqle) {
			// Covers failures from the lookups, the deletes, both commits and closing the
			// connection.
			throw new InternalServerException(
				LUILogger.getMessage(list, null, "Could not unsubscribe from list"),
				sqle
			);
		}
	}
}
