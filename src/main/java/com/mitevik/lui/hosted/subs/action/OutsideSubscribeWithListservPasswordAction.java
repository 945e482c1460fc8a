package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Pair;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputError;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.WAAccessManager;
import com.mitevik.lui.hosted.model.it019.SubscriberInputErrorType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeStep2Form;
import com.mitevik.lui.hosted.subs.form.OutsideSubscribeWithListservPasswordForm;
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

/**
 * Action that handles a <code>OutsideSubscribeWithListservPasswordForm</code> for a subscriber submitting their listserv password.
 *
 */
public class OutsideSubscribeWithListservPasswordAction extends SubscriberBaseAction
{

	/**
	 * Handles the LISTSERV password page submit. The session is checked first, then cancel, then
	 * (for lists) existence, all under the same locks as step 2, except that the list is only
	 * read-locked.
	 */
	@Override
	public ActionForward doPerform(ActionMapping mapping,
			ContainerAwareForm rawForm, HttpServletRequest request,
			HttpServletResponse response) throws SubscriberInputException, SubscriberActionException,
			InvalidUsageException, InternalServerException
	{
		final ListContainer container = getContainerFromForm(rawForm);
		final OutsideSubscribeWithListservPasswordForm form = (OutsideSubscribeWithListservPasswordForm) rawForm;
		User.determineRunModeIfNecessary(container.getmOwner());

		// Same lock order as the step-2 action: gatekeeper, container read, database write,
		// released in reverse.
		try (final Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
			 final Sync.Lock lock_container_read = Sync.getReadLock(container);
			 final Sync.Lock lock_database = container.getDatabaseWriteLock()) {
			verifyContainerStillExists(container);
			// if this is a join container action ...
			if (form.getmListCustomizationId() == null)
			{
				// An invalid session is reported before cancel, so an expired session wins over a
				// cancel.
				if (form.ismSessionWasInvalid())
					throw new SubscriberActionException(new MessageDetails(MessageDetails.INVALID_SESSION, null, addContainerToURL(mapping.findForward("subscribe").getPath(), container, request).toString()));

				if (ListContainerBaseAction.isRequestCancelled(request))
					throw new SubscriberActionException(new MessageDetails(MessageDetails.JOIN_CONTAINER_CANCELLED, new String[] { Util.encodeHTMLString(container.getmName()) }, addContainerToURL(mapping.findForward("subscribe").getPath(), container, request).toString()));

				return handleJoinContainer(mapping, request, container, form);
			} else {
				// if this is a subscribe to list action ...
				HostedListBase list = container.getList(form.getmListCustomizationId());
				// An unknown list id becomes a subscriber-facing message with a back link.
				if (list == null)
					throw new SubscriberActionException(MessageDetails.LIST_NOT_FOUND, getBackURL(request, container));
				try (final Sync.Lock lock_list_read = Sync.getReadLock(list)) {
					if (form.ismSessionWasInvalid())
						throw new SubscriberActionException(new MessageDetails(MessageDetails.INVALID_SESSION, null, addListToURL(mapping.findForward("subscribe").getPath(), list, request)));

					if (ListContainerBaseAction.isRequestCancelled(request))
						throw new SubscriberActionException(new MessageDetails(MessageDetails.SUBSCRIBE_LIST_CANCELLED, new String[]{Util.encodeHTMLString(list.getDisplayName())}, addListToURL(mapping.findForward("subscribe").getPath(), list, request)));

					// Checked only after the session and cancel checks, under the list read lock.
					checkListStillExists(list, request);

					return handleJoinContainerAndSubscribeToList(mapping, request, container, list, form);
				}
			}
		}
	}

	/*
	 * Handle the case of Join Container action after the person has entered the matching LISTSERV password.
	 * Two-step containers join through OutsideSubscribeStep2Action, one-step containers through OutsideSubscribeStep1Action.
	 */
	private ActionForward handleJoinContainer(ActionMapping mapping, HttpServletRequest request, ListContainer container, OutsideSubscribeWithListservPasswordForm form) throws SubscriberInputException, InternalServerException, SubscriberActionException {
		// The password typed on this page is passed, so a mismatch raises an input error instead
		// of showing this page again.
		Pair<String, ActionForward> pwCheckResult = checkSubscriptionWithListserv( mapping, request, container, null, form.getmAddress(), form.getmPassword() );
		if( pwCheckResult.mSecond != null ) {
			return pwCheckResult.mSecond;
		}

		// abort if the container's two-step setting no longer matches the one the form was built for
		boolean isTwoStepContainer = HostedUtil.checkIfContainerRequiresTwoSteps(container);
		// The container's two-step setting may have changed since the form was built; a mismatch
		// restarts the subscriber from the container's subscribe page.
		if( form.ismTwoStepSubscription() != isTwoStepContainer ) {
			throw new SubscriberActionException(new MessageDetails(
				MessageDetails.CONTAINER_STRUCTURE_CHANGED,
				new String[] { Util.encodeHTMLString( container.getmName() ) },
				addContainerToURL(mapping.findForward("subscribe").getPath(), container, request).toString() ));
		}
		if( isTwoStepContainer ) {
			// The two-step path needs the step-2 form kept in the session under
			// "subscribeStep2Form"; its calculated values and password feed the join.
			return OutsideSubscribeStep2Action.performJoinContainer(mapping, request, container, (OutsideSubscribeStep2Form)request.getSession().getAttribute("subscribeStep2Form"), pwCheckResult.mFirst);
		} else {
			return OutsideSubscribeStep1Action.performJoinContainer(mapping, request, container, form.getmAddress(), null, pwCheckResult.mFirst);
		}
	}
	/*
	 * Handle the case of Join Container and Subscribe action after the person has entered the matching LISTSERV password.
	 * This is almost identical to the above method.
	 */
	private ActionForward handleJoinContainerAndSubscribeToList(ActionMapping mapping, HttpServletRequest request, ListContainer container, HostedListBase list, OutsideSubscribeWithListservPasswordForm form) throws InternalServerException, SubscriberInputException, SubscriberActionException {
		Pair<String, ActionForward> pwCheckResult = checkSubscriptionWithListserv( mapping, request, container, null, form.getmAddress(), form.getmPassword() );
		if( pwCheckResult.mSecond != null ) {
			return pwCheckResult.mSecond;
		}

		// abort if the list's two-step setting no longer matches the one the form was built for
		boolean isTwoStepSubscription = HostedUtil.checkIfListRequiresTwoSteps(list, container);
		if( form.ismTwoStepSubscription() != isTwoStepSubscription ) {
			throw new SubscriberActionException(new MessageDetails(
				MessageDetails.LIST_STRUCTURE_CHANGED,
				new String[] { Util.encodeHTMLString( list.getmName() ) },
				addListToURL(mapping.findForward("subscribe").getPath(), list, request) ));
		}
		if( isTwoStepSubscription ) {
			return OutsideSubscribeStep2Action.performJoinAndSubscribeToList(mapping, request, (OutsideSubscribeStep2Form)request.getSession().getAttribute("subscribeStep2Form"), container, list, pwCheckResult.mFirst);
		} else {
			// The one-step path takes the member info as an argument, so it is looked up here on
			// its own connection.
			try (final Connection connection = LUIMain.getMainDBConnection()) {
				ListContainer.ZMemberInfo mi = container.getMemberInfo(form.getmAddress(), connection);
				return OutsideSubscribeStep1Action.performJoinAndSubscribeToList(mapping, request, container, list, form.getmAddress(), null, pwCheckResult.mFirst, mi);
			} catch (SQLException se) {
				throw new InternalServerException("Unable to join", se);
			}
		}
	}


	/**
	 *
	 * @param container - required
	 * @param list - null indicates this is a join container action.
	 * @param address - required
	 * @param password - null to have a random password generated
	 * @return Pair. first = password to use. second = ActionForward (null unless page change is required, in which case we've put a session object for this page so people can redo it.)
	 */
	public static Pair<String, ActionForward> checkSubscriptionWithListserv( ActionMapping mapping, HttpServletRequest request, ListContainer container, HostedListBase list, String address, String password ) throws InternalServerException, SubscriberInputException {
		// Only containers linked to WA whose admin host has an interface link are checked.
		// Otherwise the password comes back unchanged, null included, with no forward.
		if( container.isLinkedToWA() ) {
			ListservConnection listAdminConnection = ScopeLevelListservConnector.getConnector( container.getmOwner() ).getmListAdminConnection();
			if( WAAccessManager.isInterfaceLinkDefined( listAdminConnection.getmConnectionInfo().mHost ) ) {
				// okay, let's check it.
				boolean userGivePassword = password != null;
				// With no password given, a random one is used for the check and returned if
				// accepted.
				if( !userGivePassword ) {
					// then use one we make up for them.
					password = HostedUtil.createRandomPassword();
				}

				try {
					switch( listAdminConnection.checkListservPasswordForAddress( address, password ) ) {
					// NO_PASSWORD: the address has no LISTSERV password yet, so one is set. A
					// password the user typed is replaced by a random one first.
					case NO_PASSWORD:
						if( userGivePassword ) {
							// okay, they should not have given us a password.
							password = HostedUtil.createRandomPassword();
						}
						listAdminConnection.setListservPasswordForAddress( address, password, false );
						return new Pair<String, ActionForward>( password, null );
					// BAD_PASSWORD with a user-given password is an input error. With a random
					// one, the subscriber is sent to the page asking for their LISTSERV password.
					case BAD_PASSWORD:
						if( userGivePassword ) {
							// the submitted password doesn't match
							throw new SubscriberInputException( new SubscriberInputError( SubscriberInputErrorType.INVALID_LISTSERV_PASSWORD, address ));
						}
						// no password was given, so send the subscriber to the page asking for their LISTSERV password
						HttpSession session = request.getSession();
						OutsideSubscribeWithListservPasswordForm stepForm = new OutsideSubscribeWithListservPasswordForm( container, list );
						stepForm.setmAddress(address);
						// Stored in the session so the password page can be shown and resubmitted;
						// the password half of the returned pair is null.
						session.setAttribute("subscribeWithListservPasswordForm", stepForm);
						ActionForward forward = mapping.findForward("subscribeWithListservPassword");
						// A null list means a container join, which forwards to the container
						// page; otherwise the subscriber is redirected to the list URL.
						if( list == null ) {
							return new Pair<String, ActionForward>( null, addContainerToForward(forward, container, request) );
						} else {
							return new Pair<String, ActionForward>( null, new ActionForward(addListToURL(forward.getPath(), list, request), true) );
						}
					// VALID keeps the checked password, given or random, and falls through to the
					// final return.
					case VALID:
						break;
					}
				} catch (ListservConnection.NoListservDefinedException | ListservConnection.BadListservCommandException | ListservConnection.ListservIOException e) {
					// Any LISTSERV communication failure becomes an internal server error.
					throw new InternalServerException("Unable to communicate with LISTSERV", e);
				}
			}
		}
		return new Pair<String, ActionForward>( password, null );
	}
}
