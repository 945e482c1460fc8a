/*
 * Completes the second subscribe step, where a visitor either joins a list container or joins it
 * and subscribes to one of its lists. doPerform holds the gatekeeper, a container read lock and
 * the container's database write lock for the whole request. It picks a handler by whether the
 * form names a list and whether the form's subscriber sequence number is -1. Each handler returns
 * early for the back button, a refused action or invalid input, then runs a LISTSERV check before
 * writing through the base-class helpers. An address that raises
 * ZXAddressWithValidLISTSERVPasswordNotInContainer is instead added straight in as a member and
 * logged in.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lib.util.function.BiConsumerXA;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.ZProfileChangeSourceDetails;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.CustomizableListAwareForm;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeCompleteSubscriptionForm;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class OutsideSubscribeCompleteSubscriptionAction extends SubscriberBaseAction
{
	/**
	 * Request parameter whose presence, with any value, means the visitor pressed back; each
	 * handler then returns to Step 1 before any validation or write.
	 */
	public static final String BACK_TO_STEP_1_NAME = "back";

	@Override
	public ActionForward doPerform(
		ActionMapping mapping,
		ContainerAwareForm form,
		HttpServletRequest request,
		HttpServletResponse response )
		throws SubscriberInputException, SubscriberActionException, InvalidUsageException, InternalServerException
	{
		ListContainer container = getContainerFromForm(form);

		User.determineRunModeIfNecessary(container.getmOwner());

		// Both resources and the nested database write lock are released in reverse order when the
		// blocks exit, including on exceptions.
		try (Gatekeeper g = LUIMain.GATEKEEPER.enter();
			 Sync.Lock c = Sync.getReadLock(container);)
		{
			try (Sync.Lock db = container.getDatabaseWriteLock())
			{
				// Checked after the locks are held, so this check and the work below run under the
				// same locks.
				verifyContainerStillExists(container);

				OutsideSubscribeCompleteSubscriptionForm completeForm = (OutsideSubscribeCompleteSubscriptionForm) form;

				// A submit that only changed the shown subset of fields re-renders the input page
				// for the same list, without redirect, and writes nothing.
				if (completeForm.isSubmitForSubsetUpdateParamHandled(request))
				{
					return new ActionForward(
						addListIdToURL(
							mapping.getInput(),
							container,
							((CustomizableListAwareForm) form).getmListCustomizationId(),
							request),
						false);
				}

				// A form flagged with an invalid session becomes an INVALID_SESSION message whose
				// link leads back to Step 1 for this container.
				if (completeForm.ismSessionWasInvalid())
				{
					throw new SubscriberActionException(
						new MessageDetails(
							MessageDetails.INVALID_SESSION,
							null,
							addContainerToURL(
								mapping.findForward("subscribe").getPath(),
								container,
								request)
								.toString()));
				}

				// With no list id the visitor only joins the container; otherwise the list must
				// exist in this container or the request counts as misuse.
				if (completeForm.getmListCustomizationId() == null)
				{
					return handleJoinContainer(
						mapping,
						completeForm,
						request,
						container);
				}
				else
				{
					HostedListBase list = container.getList(completeForm.getmListCustomizationId());
					if (list == null)
					{
						throw new InvalidUsageException();
					}

					// The list read lock is a try-with-resources resource, so it is already
					// released when the catch below runs, while the container and database locks
					// are still held.
					try (Sync.Lock l = Sync.getReadLock(list);)
					{
						checkListStillExists(list, request);

						// A sequence number of -1 sends the address through joining the container
						// as well as the list; any other number is handled as a member who only
						// subscribes. The callback writes a login it is handed into user column 0
						// of the form.
						if (completeForm.getmSubscriberSeqNo() == -1)
						{
							return handleJoinContainerAndSubscribeToList(
								mapping,
								completeForm,
								request,
								container,
								list);
						}
						else
						{
							return
								handleSubscribeToList(
									mapping,
									completeForm,
									request,
									response,
									list,
									container,
									(ignored, login) ->
										completeForm.setmUserColumnValue(0, login));
						}
					}
					catch (HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer e)
					{
						// Either list handler may raise this. The address is then added as a
						// member and to the list in one call, recorded as an admin add, and logged
						// in as a manual login under the new sequence number. The commit runs only
						// after the login, so a failure in either step leaves nothing committed.
						try (Connection con = LUIMain.getMainDBConnection();)
						{
							long newSeqNo =
								container.addMemberAndAddToList(
									container.getList(completeForm.getmListCustomizationId()),
									completeForm.getCalculatedSubscriberValues(),
									new ListContainer.ZMemberInfo(-1),
									completeForm.getmAdditionalUserValues(),
									ZProfileChangeSourceDetails.PROFILE_NEUTRAL_CHANGE,
									ZSubscriptionChangeSourceDetails.ADMIN_ADD,
									con);

							LoginAction.logInSubscriberForContainer(
								request.getSession(),
								container,
								completeForm.getmSubscriberAddress(),
								completeForm.getLoginPassword(),
								newSeqNo)
								.setManualLoginBySubscriber(true);

							con.commit();

							return addContainerToForward(
								mapping.findForward("area"),
								container,
								request);
						}
						catch (HostedListBase.ZXCreateHostedListException x)
						{
							// The create failure is expected to carry an InternalServerException
							// as its cause, and that cause is rethrown unchanged.
							throw (InternalServerException) x.getCause();
						}
						catch (ZXObjectStoreException | SQLException x)
						{
							throw new InternalServerException(x);
						}
						catch (
							HostedUtil.ZXAlreadySubscribedToList |
							HostedUtil.ZXAddressAlreadyInContainer |
							HostedUtil.ZXAddressAlreadyPendingForConfirmation |
							HostedUtil.ZXAddressOnSuppressionListException e2)
						{
							// The address was just reported as outside the container, so these
							// conflicts are treated as impossible and surface as an Error.
							throw new Error("Not supposed to happen", e2);
						}
					}
				}
			}
		}
	}

	/**
	 * Joins the container without a list. It checks the back button, the container's permission
	 * for an external join, and form validation with no list. The LISTSERV check then runs with
	 * neither list nor password. Any step in the try may raise the not-in-container exception,
	 * which is handled here rather than in doPerform.
	 */
	private static ActionForward handleJoinContainer(
		ActionMapping mapping,
		OutsideSubscribeCompleteSubscriptionForm form,
		HttpServletRequest request,
		ListContainer container)
		throws SubscriberInputException, InternalServerException, InvalidUsageException
	{
		if (request.getParameter(BACK_TO_STEP_1_NAME) != null)
		{
			return addContainerToForward(
				mapping.findForward("subscribe"),
				container,
				request);
		}

		ActionForward verifyAllowsAction =
			verifyContainerAllowsMemberAction(
				container,
				request,
				SubscriberActionType.EXT_JOIN_CONTAINER);
		if (verifyAllowsAction != null)
		{
			return verifyAllowsAction;
		}

		try
		{
			SubscriberInputErrors errors =
				form.validateForm(
					null,
					container,
					mapping,
					request);
			if (!errors.isEmpty())
			{
				throw new SubscriberInputException(errors);
			}

			// When p.mSecond is set it is a forward returned unchanged; otherwise p.mFirst is the
			// LISTSERV password handed to performJoinContainer.
			Pair<String, ActionForward> p =
				OutsideSubscribeWithListservPasswordAction.checkSubscriptionWithListserv(
					mapping,
					request,
					container,
					null,
					form.getmSubscriberAddress(),
					null);
			if (p.mSecond != null)
			{
				return p.mSecond;
			}

			// The member lookup uses its own connection; performJoinContainer opens a second one
			// while this one is still open.
			try (Connection con = LUIMain.getMainDBConnection();)
			{
				ListContainer.ZMemberInfo info = container.getMemberInfo(
					form.getmSubscriberAddress(),
					con);

				return performJoinContainer(
					mapping,
					request,
					container,
					form,
					info,
					p.mFirst);
			}
			catch (SQLException x)
			{
				throw new InternalServerException("Unable to join", x);
			}
		}
		catch (HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer e)
		{
			// The address becomes a member directly, with a random token and the current time, and
			// is logged in under its new sequence number. The insert is committed only after that
			// login.
			try (Connection con = LUIMain.getMainDBConnection();)
			{
				ListContainer.ZMemberInfo memberInfo =
					container.addMember(
						form.getCalculatedSubscriberValues(),
						new ListContainer.ZMemberInfo(-1),
						HostedUtil.createRandomToken(),
						ZProfileChangeSourceDetails.PROFILE_NEUTRAL_CHANGE,
						con,
						System.currentTimeMillis());

				LoginAction.logInSubscriberForContainer(
					request.getSession(),
					container,
					form.getmSubscriberAddress(),
					form.getLoginPassword(),
					memberInfo.getSeqNo());

				con.commit();

				return addContainerToForward(
					mapping.findForward("area"),
					container,
					request);
			}
			catch (ZXObjectStoreException | SQLException x)
			{
				throw new InternalServerException(x);
			}
			catch (
				HostedUtil.ZXAddressAlreadyInContainer |
				HostedUtil.ZXAddressAlreadyPendingForConfirmation |
				HostedUtil.ZXAddressOnSuppressionListException e2)
			{
				throw new Error("Not supposed to happen", e2);
			}
		}
	}

	/**
	 * Conversion data is removed from the session first, so it is consumed even when the address
	 * is already registered and the visitor is simply sent to the area. The stored password
	 * depends on the container: if ismPasswordDefinedBySystem() is true, listservPassword is used;
	 * if false, the form's subscribe password is used and listservPassword is ignored.
	 */
	private static ActionForward performJoinContainer(
		ActionMapping mapping,
		HttpServletRequest request,
		ListContainer container,
		OutsideSubscribeCompleteSubscriptionForm form,
		ListContainer.ZMemberInfo info,
		String listservPassword)
		throws InternalServerException
	{
		String conversionData = ForwardToFriendAction
			.getAndRemoveConversionDataFromSession(request.getSession());

		if (OutsideSubscribeCompleteSubscriptionForm
			.isAddressRegistered(container, form.getmSubscriberAddress()))
		{
			return addContainerToForward(mapping.findForward("area"), container, request);
		}

		try (Connection con = LUIMain.getMainDBConnection();)
		{
			return addOrUpdateCandidate(
				container,
				form.getCalculatedSubscriberValues(),
				info,
				container.ismPasswordDefinedBySystem() ? listservPassword : form.getSubscribePassword(),
				mapping,
				request,
				conversionData,
				con);
		}
		catch (SQLException x)
		{
			throw new InternalServerException("Unable to join", x);
		}
	}

	/**
	 * Follows the same checks as handleJoinContainer, but against the list. The back button
	 * redirects to the list's Step 1 page, and the LISTSERV check also receives the typed login
	 * password. The not-in-container exception is declared rather than caught, so doPerform's
	 * handler deals with it.
	 */
	private static ActionForward handleJoinContainerAndSubscribeToList(
		ActionMapping mapping,
		OutsideSubscribeCompleteSubscriptionForm form,
		HttpServletRequest request,
		ListContainer container,
		HostedListBase list)
		throws SubscriberInputException, InternalServerException, InvalidUsageException,
		HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer
	{
		if (request.getParameter(BACK_TO_STEP_1_NAME) != null)
		{
			return new ActionForward(
				addListToURL(
					mapping.findForward("subscribe").getPath(),
					list,
					request),
				true);
		}

		ActionForward verifyAllowsAction =
			checkListAllowsSubscriberAction(
				container,
				list,
				request,
				SubscriberActionType.EXT_SUBSCRIBE_TO_LIST);
		if (verifyAllowsAction != null)
		{
			return verifyAllowsAction;
		}

		SubscriberInputErrors errors =
			form.validateForm(
				list,
				container,
				mapping,
				request);
		if (!errors.isEmpty())
		{
			throw new SubscriberInputException(errors);
		}

		Pair<String, ActionForward> p =
			OutsideSubscribeWithListservPasswordAction.checkSubscriptionWithListserv(
				mapping,
				request,
				container,
				list,
				form.getmSubscriberAddress(),
				form.getLoginPassword());
		if (p.mSecond != null)
		{
			return p.mSecond;
		}

		return performJoinAndSubscribeToList(
			mapping,
			request,
			form,
			container,
			list,
			p.mFirst);
	}

	/**
	 * Like performJoinContainer, but it also adds the address to the list and has no
	 * registered-address shortcut; the member lookup and the write share one connection.
	 */
	private static ActionForward performJoinAndSubscribeToList(
		ActionMapping mapping,
		HttpServletRequest request,
		OutsideSubscribeCompleteSubscriptionForm form,
		ListContainer container,
		HostedListBase list,
		String listservPassword)
		throws InternalServerException
	{
		String conversionData = ForwardToFriendAction
			.getAndRemoveConversionDataFromSession(request.getSession());

		try (Connection con = LUIMain.getMainDBConnection();)
		{
			ListContainer.ZMemberInfo info = container.getMemberInfo(form.getmSubscriberAddress(), con);

			return addOrUpdateCandidateAndAddToList(
				container,
				list,
				form.getCalculatedSubscriberValues(),
				info,
				form.getmAdditionalUserValues(),
				container.ismPasswordDefinedBySystem() ? listservPassword : form.getSubscribePassword(),
				conversionData,
				mapping,
				request);
		}
		catch (SQLException x)
		{
			throw new InternalServerException("Unable to join", x);
		}
	}

	/**
	 * Subscribes an existing member to the list and updates their profile. It then logs them in
	 * with the form's subscribe password and sequence number, and marks the session as a fresh
	 * subscriber of this list. subscriberInfoRetriever is passed on to addSubscriberToList
	 * unchanged.
	 */
	private static ActionForward handleSubscribeToList(
		ActionMapping mapping,
		OutsideSubscribeCompleteSubscriptionForm form,
		HttpServletRequest request,
		HttpServletResponse response,
		HostedListBase list,
		ListContainer container,
		BiConsumerXA<String, String> subscriberInfoRetriever)
		throws SubscriberInputException, InternalServerException, InvalidUsageException,
		HostedUtil.ZXAddressWithValidLISTSERVPasswordNotInContainer
	{
		HttpSession session = request.getSession();

		if (request.getParameter(BACK_TO_STEP_1_NAME) != null)
		{
			// go back to Step 1
			return new ActionForward(
				addListToURL(
					mapping.findForward("subscribe").getPath(),
					list,
					request),
				true);
		}

		ActionForward verifyAllowsAction = checkListAllowsSubscriberAction(
			container,
			list,
			request,
			SubscriberActionType.EXT_SUBSCRIBE_TO_LIST);
		if (verifyAllowsAction != null)
		{
			return verifyAllowsAction;
		}

		SubscriberInputErrors errors =
			form.validateForm(
				list,
				container,
				mapping,
				request);
		// Unlike the other handlers, this one treats a null error set the same as an empty one.
		if (errors != null && !errors.isEmpty())
		{
			throw new SubscriberInputException(errors);
		}

		// Computed once so the list subscription and the member update receive the same values.
		Object[] values = form.getCalculatedSubscriberValues();

		try (Connection con = LUIMain.getMainDBConnection();)
		{
			String conversionData = ForwardToFriendAction.getAndRemoveConversionDataFromSession(session);

			ListContainer.ZMemberInfo info = container.getMemberInfo(form.getmSubscriberAddress(), con);
			SubscriberResultPage outcome1 = addSubscriberToList(
				info,
				list,
				values,
				form.getmAdditionalUserValues(),
				conversionData,
				mapping,
				request,
				true,
				subscriberInfoRetriever);

			SubscriberResultPage outcome2 = updateMember(
				form,
				container,
				request,
				response,
				mapping,
				values,
				Integer.parseInt(list.getmSeqNo()));

			// The update's page wins unless subscribing failed: an outcome1 of ERROR gives ERROR
			// whatever outcome2 is, and any other outcome1 gives outcome2.
			SubscriberResultPage outcome = outcome1;
			if (outcome1 != SubscriberResultPage.ERROR)
				outcome = outcome2;

			LoginAction.logInSubscriberForContainer(
				session,
				container,
				form.getmSubscriberAddress(),
				form.getSubscribePassword(),
				form.getmSubscriberSeqNo());

			session.setAttribute(AreaAction.FRESH_SUBSCRIBER_SESSION_KEY, list.getCustomizationId());

			return addContainerToForward(
				mapping.findForward(outcome.mForward),
				container,
				request);
		}
		catch (UnableToPerformSubscriberUpdateException e)
		{
			// The exception's own forward is returned as is, without adding the container, and no
			// login happens.
			return e.mReturnForward;
		}
		catch (SQLException x)
		{
			throw new InternalServerException("Error subscribing to list", x);
		}
		catch (HostedUtil.ZXAlreadySubscribedToList e)
		{
			// another browser window has been logged in for this subscriber while we were still on Step 2 screen
			if (LoginAction.isLoggedInForContainer(request, container))
			{
				// -> switch to the area for this address
				LoginAction.updateLoginAddressForContainer(
					request,
					container,
					form.getmSubscriberAddress());

				return addContainerToForward(
					mapping.findForward("area"),
					list.getListContainer(), request);
			}
			else
			{
				// The address and list name go into the message HTML-encoded, with a link back to
				// this list's Step 1 page.
				session.setAttribute(
					MessageDetails.SESSION_KEY,
					new MessageDetails(
						MessageDetails.SUBSCRIBED_IN_THE_MEANTIME,
						new String[]{
							Util.encodeHTMLString(form.getmSubscriberAddress()),
							Util.encodeHTMLString(list.getDisplayName()),
						},
						addListToURL(
							mapping.findForward("subscribe").getPath(),
							list,
							request)));

				return addContainerToForward(
					mapping.findForward("message"),
					list.getListContainer(), request);
			}
		}
	}
}
