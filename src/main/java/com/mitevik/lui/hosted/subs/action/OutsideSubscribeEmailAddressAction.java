/*
 * Handles the first subscribe step, where a visitor enters an address for one list. Unless the
 * quick-subscribe parameter is present, the request's sessionId must match the session. Under the
 * gatekeeper, a container read lock, the database write lock and a list read lock, it validates
 * the address and looks up the member. isStep2PageNeeded then decides the next move. If Step 2 is
 * needed, a prepared completion form is stored in the session and the visitor is redirected.
 * Otherwise the address is subscribed at once with default column values and no password, and an
 * existing member is logged in.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.CustomizationId;
import com.mitevik.lui.hosted.model.ExposedHLLUserValuesForAdmin;
import com.mitevik.lui.hosted.model.ExposedHRLUserValues;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeCompleteSubscriptionForm;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeEmailAddressForm;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.ScopeLevelListservConnector;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class OutsideSubscribeEmailAddressAction extends SubscriberBaseAction
{
	/**
	 * Presence of this parameter, with any value, marks a quick subscribe from outside. It skips
	 * the session id check, and the flag is copied onto this form and later onto the Step 2 form.
	 */
	public static final String BYPASS_SESSION_CHECK_PARAM = "L-Soft.outsideSubscribe";

	@Override
	public ActionForward doPerform(
		ActionMapping mapping,
		ContainerAwareForm f,
		HttpServletRequest request,
		HttpServletResponse response)
		throws SubscriberInputException, SubscriberActionException, InvalidUsageException, InternalServerException
	{
		boolean outsideQuickSubscribe =
			request.getParameter(BYPASS_SESSION_CHECK_PARAM) != null;

		// This runs before any lock or lookup, so a stale page fails early with SESSION_INVALID.
		if (!outsideQuickSubscribe &&
			!request.getSession().getId().equals(request.getParameter("sessionId")))
		{
			throw new SubscriberInputException(
				new SubscriberInputError(SubscriberInputErrorType.SESSION_INVALID));
		}

		ListContainer container = getContainerFromForm(f);

		User.determineRunModeIfNecessary(container.getmOwner());

		OutsideSubscribeEmailAddressForm form = (OutsideSubscribeEmailAddressForm) f;
		form.setOutsideQuickSubscribe(outsideQuickSubscribe);

		// One connection serves the whole request; resources close in reverse order, so the
		// container lock is released before the connection and the gatekeeper.
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter();
			 Connection con = LUIMain.getMainDBConnection();
			 Sync.Lock c = Sync.getReadLock(container);)
		{
			try (Sync.Lock db = container.getDatabaseWriteLock())
			{
				verifyContainerStillExists(container);

				CustomizationId listId = form.getmListCustomizationId();
				// A missing list id and an unknown list are both treated as misuse.
				HostedListBase list = (listId == null ? null : container.getList(listId));
				if (list == null)
				{
					throw new InvalidUsageException();
				}

				try (Sync.Lock l = Sync.getReadLock(list);)
				{
					checkListStillExists(list, request);

					ActionForward verifyAllowsAction = checkListAllowsSubscriberAction(
						container,
						list,
						request,
						SubscriberActionType.EXT_SUBSCRIBE_TO_LIST);
					if (verifyAllowsAction != null)
					{
						return verifyAllowsAction;
					}

					form.validateEmailAddressInput(
						container,
						mapping,
						request);

					ListContainer.ZMemberInfo memberInfo = container.getMemberInfo(form.getmAddress(), con);

					boolean isStep2PageNeeded = isStep2PageNeeded(form, list, request);

					if (isStep2PageNeeded)
					{
						// LISTSERV lists get the admin variant of exposed user values and every
						// other list the HRL one; the direct path below makes the same choice.
						ExposedUserValues uv;
						if (list instanceof HostedListservList)
							uv = new ExposedHLLUserValuesForAdmin();
						else
							uv = new ExposedHRLUserValues();

						// need to go to Step 2 page
						OutsideSubscribeCompleteSubscriptionForm stepTwoForm =
							new OutsideSubscribeCompleteSubscriptionForm(
								list,
								memberInfo.getSeqNo(),
								form.getmAddress(),
								uv);

						stepTwoForm.setOutsideQuickSubscribe(form.isOutsideQuickSubscribe());
						// a registered address logs in on Step 2; a new one chooses its password unless the system defines it
						stepTwoForm.setAddressRegistered(
							OutsideSubscribeCompleteSubscriptionForm.isAddressRegistered(container, form.getmAddress()));
						stepTwoForm.setSubscribePasswordFieldsShown(
							!stepTwoForm.isAddressRegistered() && !container.ismPasswordDefinedBySystem());

						// the Step 2 page serves this form, not the one of the other subscribe flow
						request.getSession().removeAttribute("subscribeStep2Form");
						// Stored in the session so the prepared form, with the member's sequence
						// number, is still there after the redirect below.
						request.getSession().setAttribute(
							"completeSubscriptionForm",
							stepTwoForm);

						return new ActionForward(
							addListToURL(
								mapping.findForward("subscribeStep2").getPath(),
								list,
								request),
							true);
					}
					else
					{
						String emailAddress = form.getmAddress();

						// address first, then "F" for each non-derived boolean column the subscriber can't edit
						UserColumns uc = HostedUtil.joinUserColumns(list);
						Object[] subscriberValues = new Object[1 + uc.countColumnsNotEditableForSubscriber()];
						subscriberValues[0] = emailAddress;
						int j = 1;
						for (int i = 0; i < uc.sizeOfAll(); ++i)
						{
							UserColumnDefinition ucd = uc.getFromAll(i);
							if (!ucd.isDerivedColumn() &&
								!ucd.isEditableForSubscriber() &&
								ucd.getmType().isBoolean())
							{
								// j advances only on a match, so the defaults sit packed right
								// after the address, in column order.
								subscriberValues[j++] = "F";
							}
						}

						ExposedUserValues uv;
						if (list instanceof HostedListservList)
							uv = new ExposedHLLUserValuesForAdmin();
						else
							uv = new ExposedHRLUserValues();

						HttpSession session = request.getSession();

						String conversionData = ForwardToFriendAction.getAndRemoveConversionDataFromSession(session);

						// A sequence number of -1 or less means no member exists for the address,
						// so it is added as a candidate and to the list in one call, with no
						// password.
						if (memberInfo.getSeqNo() <= -1L)
						{
							return addOrUpdateCandidateAndAddToList(
								container,
								list,
								subscriberValues,
								memberInfo,
								uv,
								null,   // no password
								conversionData,
								mapping,
								request);
						}

						try
						{
							// An existing member who is already on the list and already logged in
							// for this container is switched to this address and sent to the area;
							// the fresh-subscriber marker is removed.
							if (list.isSubscribed(memberInfo.getSeqNo(), con) &&
								LoginAction.isLoggedInForContainer(request, container))
							{
								LoginAction.updateLoginAddressForContainer(
									request,
									container,
									emailAddress);

								session.removeAttribute(AreaAction.FRESH_SUBSCRIBER_SESSION_KEY);

								return addContainerToForward(
									mapping.findForward("area"),
									container,
									request);
							}

							// The callback throws, so any attempt by addSubscriberToList to pass
							// back a login fails the request with InternalServerException.
							SubscriberResultPage outcome =
								addSubscriberToList(
									memberInfo,
									list,
									subscriberValues,
									uv,
									conversionData,
									mapping,
									request,
									true,
									(ignored, login) ->
									{
										// this doesn't make sense in this context
										throw new InternalServerException("Subscriber address not correct");
									});

							LoginAction.logInSubscriberForContainer(
								session,
								container,
								emailAddress,
								null,
								memberInfo.getSeqNo());                 // we don't know the user's password

							session.setAttribute(
								AreaAction.FRESH_SUBSCRIBER_SESSION_KEY,
								list.getCustomizationId());

							return addContainerToForward(
								mapping.findForward(outcome.mForward),
								container,
								request);
						}
						catch (HostedUtil.ZXAlreadySubscribedToList e)
						{
							// Another request subscribed the address first. The visitor gets a
							// message with the HTML-encoded address and list name, and a link back
							// to this list's Step 1 page.
							session.setAttribute(
								MessageDetails.SESSION_KEY,
								new MessageDetails(
									MessageDetails.SUBSCRIBED_IN_THE_MEANTIME,
									new String[]{
										Util.encodeHTMLString(emailAddress),
										Util.encodeHTMLString(list.getDisplayName()),
									},
									addListToURL(
										mapping.findForward("subscribe").getPath(),
										list,
										request)));

							return addContainerToForward(
								mapping.findForward("message"),
								list.getListContainer(),
								request);
						}
					}
				}
			}
		}
		catch (SQLException x)
		{
			// Covers SQL failures from the connection, the member lookup and the subscribe calls
			// alike.
			throw new InternalServerException("Unable to subscribe", x);
		}
	}

	/**
	 * Step 2 is needed when the container does not define passwords itself or the list requires
	 * two steps. Otherwise two further checks run in order: a WA-linked container where LISTSERV
	 * reports anything but NO_PASSWORD for the address, or a registered address whose visitor is
	 * not logged in for the container. For example, a system-password container with a one-step
	 * list, no WA link and an unregistered address stays on the one-step path.
	 */
	private boolean isStep2PageNeeded(
		OutsideSubscribeEmailAddressForm form,
		HostedListBase list,
		HttpServletRequest request)
		throws InternalServerException
	{
		ListContainer listContainer = list.getListContainer();

		boolean isStep2PageNeeded =
			!listContainer.ismPasswordDefinedBySystem() ||
			HostedUtil.checkIfListRequiresTwoSteps(list, listContainer);

		if (!isStep2PageNeeded)
		{
			if (listContainer.isLinkedToWA())
			{
				ListservConnection connection =
					ScopeLevelListservConnector.getConnector(listContainer.getmOwner())
						.getmListAdminConnection();
				try
				{
					// an existing LISTSERV password for the address requires Step 2
					if (connection.checkListservPasswordForAddress(
						form.getmAddress(),
						HostedUtil.createRandomPassword()) != ListservConnection.ListservPasswordState.NO_PASSWORD)
					{
						isStep2PageNeeded = true;
					}
				}
				catch (
					ListservConnection.NoListservDefinedException |
					ListservConnection.BadListservCommandException |
					ListservConnection.ListservIOException x)
				{
					// Any LISTSERV failure ends the request instead of falling back to the
					// one-step path.
					throw new InternalServerException("Unable to communicate with LISTSERV", x);
				}
			}

			if (!isStep2PageNeeded &&
				OutsideSubscribeCompleteSubscriptionForm.isAddressRegistered(
					listContainer,
					form.getmAddress()) &&
				!LoginAction.isLoggedInForContainer(
					request,
					listContainer))
			{
				isStep2PageNeeded = true;
			}
		}

		return isStep2PageNeeded;
	}
}
