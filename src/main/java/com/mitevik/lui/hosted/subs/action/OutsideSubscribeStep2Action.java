/*
 * Handles the submit of the second page of a two-step outside subscription and routes it to one of
 * three paths: joining the container only, joining the container and subscribing to a list, or
 * subscribing a known subscriber to a list. doPerform holds the gatekeeper, the container read
 * lock and the database write lock for the whole request, and adds a list write lock when a list
 * is involved. Each handler checks, in order, the cancel button, the back button, whether the
 * action is allowed and form validation before it writes anything. performJoinContainer and
 * performJoinAndSubscribeToList are public so the listserv-password action can finish the same
 * join once the password is settled.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.CustomizableListAwareForm;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeStep2Form;
import com.mitevik.lui.model.it019.User;

import java.sql.Connection;
import java.sql.SQLException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This Action handles the second step of the two-step outside subscribe process.
 *
 */
public class OutsideSubscribeStep2Action extends SubscriberBaseAction
{
	/**
	 * Name of the back-button parameter; the handlers below compare the request with the same
	 * literal "back".
	 */
	public static final String BACK_TO_STEP_1_NAME = "back";

	@Override
	public ActionForward doPerform(final ActionMapping mapping, ContainerAwareForm rawForm, final HttpServletRequest request, HttpServletResponse response)
	throws SubscriberInputException, SubscriberActionException, InvalidUsageException, InternalServerException
	{
		final ListContainer container = getContainerFromForm(rawForm);
		// Called before any lock is taken, using the container's owner.
		User.determineRunModeIfNecessary(container.getmOwner());

		// Resources close in reverse order: database lock, then container read lock, then
		// gatekeeper.
		try (final Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
			final Sync.Lock lock_container_read = Sync.getReadLock(container);
			final Sync.Lock lock_database = container.getDatabaseWriteLock())
		{
			// The container may have been removed after the form was shown, so this is rechecked
			// under the lock.
			verifyContainerStillExists(container);
			OutsideSubscribeStep2Form form = (OutsideSubscribeStep2Form) rawForm;
			// A subset-update submit only redisplays the input page for the same list, without
			// redirecting, and writes nothing.
			if(form.isSubmitForSubsetUpdateParamHandled(request)) {
				String containerURL = mapping.getInput();
				containerURL = addListIdToURL(containerURL, container, ((CustomizableListAwareForm) rawForm).getmListCustomizationId(), request);
				return new ActionForward(containerURL, false);
			}
			// An invalid session stops the submit and links back to the container's subscribe
			// page.
			if (form.ismSessionWasInvalid())
				throw new SubscriberActionException(new MessageDetails(MessageDetails.INVALID_SESSION, null, addContainerToURL(mapping.findForward("subscribe").getPath(), container, request).toString()));

			// A null list customization id means the form only joins the container.
			if (form.getmListCustomizationId() == null)
			{
				return handleJoinContainer(mapping, form, request, container);
			}
			else
			{
				HostedListBase list = container.getList(form.getmListCustomizationId());
				if (list == null)
					throw new InvalidUsageException();
				// The list write lock nests inside the container read lock and stays held until
				// the list handler returns.
				try (final Sync.Lock lock_list_write = Sync.getWriteLock(list)) {
					checkListStillExists(list, request);
					// A sequence number of -1 means the subscriber is not yet a container member,
					// so the join and the list subscription happen together.
					if (form.getmSubscriberSeqNo() == -1)
						// submitting second step of 2-step join container and subscribe to list process
						return handleJoinContainerAndSubscribeToList(mapping, form, request, container, list);
					else
						// submitting second step of 2-step subscribe to list process
						return handleSubscribeToList(mapping, form, request, list, container);
				}
			}
		}
	}


	/**
	 * Order matters: cancel and back are honoured before the permission check, and validation runs
	 * before LISTSERV is contacted.
	 */
	private static ActionForward handleJoinContainer(ActionMapping mapping, OutsideSubscribeStep2Form form, HttpServletRequest request, ListContainer container)
	throws SubscriberInputException, InternalServerException, SubscriberActionException, InvalidUsageException
	{
		if (ListContainerBaseAction.isRequestCancelled(request))
			throw new SubscriberActionException(new MessageDetails(MessageDetails.JOIN_CONTAINER_CANCELLED, new String[] { Util.encodeHTMLString(container.getmName()) }, addContainerToURL(mapping.findForward("subscribe").getPath(), container, request).toString()));

		if (request.getParameter("back") != null)
			return addContainerToForward(mapping.findForward("subscribe"), container, request);

		ActionForward forward;
		// A non-null forward from the permission check replaces the normal result.
		if ((forward = verifyContainerAllowsMemberAction(container, request, SubscriberActionType.EXT_JOIN_CONTAINER)) != null)
			return forward;

		try
		{
			// A null list is passed because no list fields take part in a plain container join.
			SubscriberInputErrors validationErrors = form.validateForm(null, container);
			if (!validationErrors.isEmpty())
				throw new SubscriberInputException(validationErrors);
		}
		catch (PasswordDefinedBySystemFlagChangedException e)
		{
			// Thrown when the container's system-defined-password setting changed after the form
			// was built, so the subscriber starts again from the subscribe page.
			throw new SubscriberActionException(new MessageDetails(MessageDetails.CONTAINER_STRUCTURE_CHANGED, new String[] { Util.encodeHTMLString(container.getmName()) }, addContainerToURL(mapping.findForward("subscribe").getPath(), container, request).toString()));
		}

		// A null password makes the check generate a random one; mFirst is the password to store,
		// and mSecond is a forward to the LISTSERV password page when one is needed.
		Pair<String, ActionForward> pwCheckResult = OutsideSubscribeWithListservPasswordAction.checkSubscriptionWithListserv( mapping, request, container, null, form.getmSubscriberAddress(), null );
		if( pwCheckResult.mSecond != null ) {
			return pwCheckResult.mSecond;
		}

		return performJoinContainer( mapping, request, container, form, pwCheckResult.mFirst );
	}

	/**
	 * Performs the "join container" action.
	 */
	public static ActionForward performJoinContainer(ActionMapping mapping, HttpServletRequest request, ListContainer container, OutsideSubscribeStep2Form form, String listservPassword )
		throws InternalServerException
	{
		// The conversion data is removed from the session before the database work, so it is taken
		// even if the join then fails.
		String conversionData = ForwardToFriendAction.getAndRemoveConversionDataFromSession(request.getSession());

		try (final Connection connection = LUIMain.getMainDBConnection())
		{
			// The member info lets addOrUpdateCandidate update an existing candidate for this
			// address instead of adding a duplicate.
			ListContainer.ZMemberInfo mi = container.getMemberInfo(form.getmSubscriberAddress(), connection);

			// second step submit: calculated
			return addOrUpdateCandidate(container, form.getCalculatedSubscriberValues(), mi, container.ismPasswordDefinedBySystem() ? listservPassword : form.getmPassword(), mapping, request, conversionData, connection);
		}
		catch (SQLException se)
		{
			throw new InternalServerException("Unable to join", se);
		}
	}


	/**
	 * Same sequence as handleJoinContainer, but the back and cancel targets and the permission
	 * check refer to the list.
	 */
	public static ActionForward handleJoinContainerAndSubscribeToList(ActionMapping mapping, OutsideSubscribeStep2Form form, HttpServletRequest request, ListContainer container, HostedListBase list)
	throws SubscriberInputException, InternalServerException, SubscriberActionException, InvalidUsageException
	{
		// submitting second step of 2-step join container and subscribe to list process
		if (ListContainerBaseAction.isRequestCancelled(request))
			throw new SubscriberActionException(new MessageDetails(MessageDetails.SUBSCRIBE_LIST_CANCELLED, new String[] { Util.encodeHTMLString(list.getDisplayName()) }, addListToURL(mapping.findForward("subscribe").getPath(), list, request)));
		
		if (request.getParameter("back") != null)
			return new ActionForward(addListToURL(mapping.findForward("subscribe").getPath(), list, request), true);

		ActionForward forward;
		if ((forward = checkListAllowsSubscriberAction(container, list, request, SubscriberActionType.EXT_SUBSCRIBE_TO_LIST)) != null)
			return forward;

		try
		{
			SubscriberInputErrors validationErrors = form.validateForm(list, container);
			if (!validationErrors.isEmpty())
				throw new SubscriberInputException(validationErrors);
		}
		catch (PasswordDefinedBySystemFlagChangedException e)
		{
			String name = Util.encodeHTMLString(container.getListOrGroupNameForDisplay());
			// In MULTIPLE membership-area mode the message names a container change, otherwise a
			// list change; both link to the container's subscribe page.
			throw new SubscriberActionException(
					container.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE ?
							new MessageDetails(MessageDetails.CONTAINER_STRUCTURE_CHANGED, new String[] { name }, addContainerToURL(mapping.findForward("subscribe").getPath(), container, request).toString()) :
							new MessageDetails(MessageDetails.LIST_STRUCTURE_CHANGED, new String[] { name }, addContainerToURL(mapping.findForward("subscribe").getPath(), container, request).toString())
							);
		}

		// The list is passed so that a redirect to the password page carries the list in its URL.
		Pair<String, ActionForward> pwCheckResult = OutsideSubscribeWithListservPasswordAction.checkSubscriptionWithListserv( mapping, request, container, list, form.getmSubscriberAddress(), null );
		if( pwCheckResult.mSecond != null ) {
			return pwCheckResult.mSecond;
		}

		return performJoinAndSubscribeToList( mapping, request, form, container, list, pwCheckResult.mFirst );
	}

	/**
	 * Performs the "join container and subscribe to list" action.
	 */
	public static ActionForward performJoinAndSubscribeToList(
			ActionMapping mapping, HttpServletRequest request,
			OutsideSubscribeStep2Form form, ListContainer container,
			HostedListBase list, String listservPassword)
	throws InternalServerException
	{
		String conversionData = ForwardToFriendAction.getAndRemoveConversionDataFromSession(request.getSession());

		try (final Connection connection = LUIMain.getMainDBConnection())
		{
			ListContainer.ZMemberInfo mi = container.getMemberInfo(form.getmSubscriberAddress(), connection);

			// Additional user values from the form are passed so list-specific fields are saved
			// along with the join.
			return addOrUpdateCandidateAndAddToList(container, list, form.getCalculatedSubscriberValues(), mi, form.getmAdditionalUserValues(), container.ismPasswordDefinedBySystem() ? listservPassword : form.getmPassword(), conversionData, mapping, request);
		}
		catch (SQLException se)
		{
			throw new InternalServerException("Unable to join", se);
		}
	}


	/**
	 * No LISTSERV check here: the subscriber already has a sequence number and is logged in with
	 * the password from the form.
	 */
	public static ActionForward handleSubscribeToList(ActionMapping mapping, OutsideSubscribeStep2Form form, HttpServletRequest request, HostedListBase list, ListContainer container)
	throws SubscriberInputException, InternalServerException, SubscriberActionException, InvalidUsageException
	{
		// submitting second step of 2-step subscribe to list process
		HttpSession session = request.getSession();

		if (ListContainerBaseAction.isRequestCancelled(request))
			throw new SubscriberActionException(new MessageDetails(MessageDetails.SUBSCRIBE_LIST_CANCELLED, new String[] { Util.encodeHTMLString(list.getDisplayName()) }, addListToURL(mapping.findForward("subscribe").getPath(), list, request)));

		if (request.getParameter("back") != null)
			return new ActionForward(addListToURL(mapping.findForward("subscribe").getPath(), list, request), true);

		ActionForward forward;
		if ((forward = checkListAllowsSubscriberAction(container, list, request, SubscriberActionType.EXT_SUBSCRIBE_TO_LIST)) != null)
			return forward;

		try
		{
			SubscriberInputErrors validationErrors = form.validateForm(list, container);
			if (!validationErrors.isEmpty())
				throw new SubscriberInputException(validationErrors);
		}
		catch (PasswordDefinedBySystemFlagChangedException e)
		{
			throw new SubscriberActionException(new MessageDetails(MessageDetails.CONTAINER_STRUCTURE_CHANGED, new String[] { Util.encodeHTMLString(container.getmName()) }, addContainerToURL(mapping.findForward("subscribe").getPath(), container, request).toString()));
		}

		int subscriberValueCount = form.getSubscriberValuesCount();

		// The leading slots are reserved for user columns. Example: 1 user column and 3 form
		// values give length 4, with the address in slot 0 and the calculated values copied into
		// slots 1 to 3.
		Object[] subscriberValues = new Object[subscriberValueCount + container.getUserColumnCount()];
		subscriberValues[0] = form.getmSubscriberAddress();

		try (final Connection connection = LUIMain.getMainDBConnection())
		{
			ListContainer.ZMemberInfo mi = container.getMemberInfo(form.getmSubscriberAddress(), connection);

			String conversionData = ForwardToFriendAction.getAndRemoveConversionDataFromSession(session);

			// The calculated values start at offset userColumnCount, after the reserved slots.
			System.arraycopy(form.getCalculatedSubscriberValues(), 0, subscriberValues, container.getUserColumnCount(), subscriberValueCount);

			// the user column value entered by the subscriber is kept on the form
			SubscriberResultPage resultPage = addSubscriberToList( mi, list, subscriberValues, form.getmAdditionalUserValues(), conversionData, mapping, request, false,
					(ignored, userColumnValue) -> form.setmUserColumnValue(0, userColumnValue));

			// log the subscriber into the container
			LoginAction.logInSubscriberForContainer( session, container, form.getmSubscriberAddress(), form.getmPassword(), form.getmSubscriberSeqNo() );

			// set fresh user on session
			session.setAttribute(AreaAction.FRESH_SUBSCRIBER_SESSION_KEY, list.getCustomizationId());

			// The result page names the forward to use, and the container is added to its URL so
			// the page knows which container it belongs to.
			ActionForward ret = mapping.findForward(resultPage.mForward);
			ret = addContainerToForward(ret, container, request);
			return ret;
		}
		catch (SQLException se)
		{
			throw new InternalServerException("Unable to join", se);
		}
		catch (HostedUtil.ZXAlreadySubscribedToList e)
		{
			// An already-subscribed result is treated as impossible on this path and surfaces as
			// an Error rather than a user message.
			throw new Error("not supposed to happen", e);
		}
	}
}
