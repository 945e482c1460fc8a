/*
 * Deletes subscribers from a hosted list or list container on a background thread and reports
 * progress through a reporter kept in the session. performAction checks the user's ADD_REMOVE
 * right on the session's list container, then picks one of four handlers by which request
 * parameter is present. Each handler reads its targets from the session, sets success and failure
 * forwards on a WriteableProgressReporter, and starts a named thread that does the deletion while
 * holding LUIMain.GATEKEEPER. It then stores the reporter under ProgressReporter.SESSION_KEY and
 * returns the progress forward. The two filter handlers also read SubscribersFilterViewData from
 * the session and go straight to the explorer forward when it has no leaf list.
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.ProgressReporter;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.actions2.SubscribersFilterViewData;
import com.mitevik.lui.hosted.model.ProfileStructureChangedByOtherUserException;
import com.mitevik.lui.hosted.model.SubscriberModifyDetails;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.ZSubscriptionChangeSourceDetails;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Handle deletion of subscribers.
 *
 */
public class DeleteSubscribersAction
extends HostedListActionBase
{
	public static final String DELETE = "delete";
	/**
	 * Only the presence of these parameters matters, not their values; if several are sent, the
	 * first one tested in performAction wins, in the order list, container, filter-from-container,
	 * filter-from-list.
	 */
	public static final String PARAM_ALL_FROM_LIST = "allFromList";
	public static final String PARAM_ALL_FROM_CONTAINER = "allFromContainer";
	public static final String PARAM_MATCHED_BY_FILTER_FROM_CONTAINER = "matchedByFilterFromContainer";
	public static final String PARAM_MATCHED_BY_FILTER_FROM_LIST = "matchedByFilterFromList";
	public static final String PARAM_SELECTED_COUNT = "count";



	/**
	 * Carries out the delete operation selected by the request parameters.
     *
     * @param pMapping The ActionMapping used to select this instance
     * @param pForm The ActionForm bean for this request (if any)
     * @param pRequest The HTTP request we are processing
     * @param pResponse The HTTP response we are creating
     *
     * @return an {@link ActionForward} classes to drive the flow
     *
     * @exception IOException if an input/output error occurs
     * @exception ServletException if a servlet exception occurs
     */
	public ActionForward performAction(ActionMapping pMapping, ActionForm pForm, HttpServletRequest pRequest, HttpServletResponse pResponse) throws IOException, ServletException, ActionException, ActionUserInputException, InvalidUsageException, InternalServerException
	{
		HttpSession session = pRequest.getSession();
		// The same session container is used for the rights check and for the membership-area mode
		// test below.
		ListContainer lc = (ListContainer)LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
		// Runs before any branch, so none of the handlers starts a thread unless this check
		// returns normally.
		verifyUserHasRight(session, ListContainerCollaboration.Right.ADD_REMOVE, lc);

		if (pRequest.getParameter(PARAM_ALL_FROM_LIST)!=null)
		{
			// In SINGLE membership-area mode an all-from-list request is routed to the container
			// handler, so for example a SINGLE container gets deleteAllMembers rather than the
			// list's deleteAllSubscribers.
			return (lc.getMembershipAreaMode() != MembershipAreaMode.SINGLE)
			? handleDeleteAllSubscribersFromList(pMapping, pRequest)
		    : handleDeleteAllSubscribersFromContainer(pMapping, pRequest);
		}
		else if (pRequest.getParameter(PARAM_ALL_FROM_CONTAINER)!=null)
		{
			return handleDeleteAllSubscribersFromContainer(pMapping, pRequest);
		}
		else if (pRequest.getParameter(PARAM_MATCHED_BY_FILTER_FROM_CONTAINER)!=null)
		{
			return handleDeleteMatchedSubscribersFromContainer(pMapping, pRequest);
		}
		else if (pRequest.getParameter(PARAM_MATCHED_BY_FILTER_FROM_LIST)!=null)
		{
			return handleDeleteMatchedSubscribersFromList(pMapping, pRequest);
		}
		else
		{
			// Reached when none of the four recognised parameters is present.
			throw new InvalidUsageException();
		}
	}


	/**
	 * Returns as soon as the thread has started, so the caller gets the progress forward while the
	 * deletion is still running. The list is final so the anonymous thread can capture it.
	 */
	private ActionForward handleDeleteAllSubscribersFromList(ActionMapping pMapping, HttpServletRequest pRequest)
	throws InvalidUsageException 
	{
		HttpSession session = pRequest.getSession();

		// Identify list, on which to operate
		final HostedListBase list = (HostedListBase)LUIMain.getFromSessionSafely(session, HostedListBase.SESSION_KEY);
		
		// Start background thread for removal, create progress reporter object and start the thread
		final SubscriberModifyDetails.WriteableProgressReporter reporter
			= new SubscriberModifyDetails.WriteableProgressReporter("hosted/listDetails.msg.deletingSubscribers");
		// The reporter carries the forwards for success and failure, since this method has already
		// returned when the outcome is known.
		reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, pMapping.findForward("explorer"));
		reporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, pMapping.findForward("error"));
		// The thread captures list and reporter. The gatekeeper is entered for the whole deletion
		// and released in finally, whether the work completes or throws.
		new Thread("DeleteAllSubscribersFromList")
		{
			public void run()
			{
				try
				{
					// The container is looked up inside the thread, and its sequence number,
					// e-mail column name and charset are passed to the list's deletion.
					LUIMain.GATEKEEPER.enter();
					// Find the owner LC, whose structure will be used
					ListContainer lc = list.getListContainer();
					// Do delete all subscribers
					list.deleteAllSubscribers(reporter, DummyConnection.GET_INTERNAL_CONNECTION, lc.getmSeqNo(), lc.getUEMailColumnName(), lc.getmCharset());

					// Signal completion
					reporter.setInternalComplete();
				}
				catch(Throwable t)
				{
					// Any Throwable, Errors included, ends the progress as failed, with this log
					// message and the exception attached to the reporter.
					reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error deleting all subscribers from list");
					reporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, t);
					reporter.fail();
				}
				finally
				{
					LUIMain.GATEKEEPER.exit();
				}
			}
		}.start();
		
		// Store to session (needed by the progress forward)
		session.setAttribute(ProgressReporter.SESSION_KEY, reporter);

		// The reporter is stored in the session before this return, so the progress page it leads
		// to can find it under ProgressReporter.SESSION_KEY.
		return reporter.getCompletionForward(pMapping.findForward("progress"));
	}


	/**
	 * Deletes every member of the session's list container through deleteAllMembers on a
	 * background thread. It is used for an all-from-container request and for an all-from-list
	 * request in SINGLE mode.
	 */
	private ActionForward handleDeleteAllSubscribersFromContainer(ActionMapping pMapping, HttpServletRequest pRequest)
	throws InvalidUsageException
	{
		HttpSession session = pRequest.getSession();
		
		// Identify list container, on which to operate
		final ListContainer container = (ListContainer)LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);

		// The title is chosen by mode: in SINGLE mode it reads as deleting subscribers, otherwise
		// as deleting members, matching how the container is presented.
		String progressTitleKey = (container.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
	    ? "hosted/listDetails.msg.deletingSubscribers"
	    : "hosted/listContainerInfo.msg.deletingMembers";
		
		// Start background thread for removal, create progress reporter object and start the thread
		final SubscriberModifyDetails.WriteableProgressReporter reporter 
			= new SubscriberModifyDetails.WriteableProgressReporter(progressTitleKey);
		reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, pMapping.findForward("explorer"));
		reporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, pMapping.findForward("error"));
		// Follows the same pattern as the list handler: enter the gatekeeper, delete, mark the
		// reporter complete, and exit the gatekeeper in finally.
		new Thread("DeleteAllSubscribersFromContainer")
		{
			public void run()
			{
				try
				{
					LUIMain.GATEKEEPER.enter();

					// Do delete all subscribers from the container
					container.deleteAllMembers(reporter, DummyConnection.GET_INTERNAL_CONNECTION);

					// Signal completion
					reporter.setInternalComplete();
				}
				catch(Throwable t)
				{
					// Catches any Throwable, so even an Error leaves the reporter failed rather
					// than still in progress.
					reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error deleting all members from container");
					reporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, t);
					reporter.fail();
				}
				finally
				{
					LUIMain.GATEKEEPER.exit();
				}
			}
		}.start();
		
		// Store to session (needed by the progress forward)
		session.setAttribute(ProgressReporter.SESSION_KEY, reporter);
		
		// Return progress forward
		return reporter.getCompletionForward(pMapping.findForward("progress"));		
	}


	/**
	 * Deletes only the container members matched by the filter held in the session. If no filter
	 * result list exists, nothing is deleted.
	 */
	private ActionForward handleDeleteMatchedSubscribersFromContainer(ActionMapping pMapping, HttpServletRequest pRequest)
	throws InvalidUsageException
	{
		HttpSession session = pRequest.getSession();
	
		// Identify list container and filter, on which to operate
		final ListContainer container = (ListContainer)LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
		// The filter data is looked up under the session key provided by
		// SubscribersFilterCreateType.NONE, whatever create type the stored filter actually has.
		SubscribersFilterViewData filterViewData = (SubscribersFilterViewData)session.getAttribute(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey());
		// The create type and leaf list are read into final locals now, so the thread works on
		// these values rather than on the session.
		final SubscribersFilterCreateType subscribersFilterCreateType = filterViewData.getCreateType();
		final SubscribersLeafThroughList leafList = filterViewData.getmLeafList();
		
		// A null leaf list means there is nothing to match against, so no thread or reporter is
		// created.
		if (leafList != null)
		{
			String progressTitleKey
				= (container.getMembershipAreaMode() == MembershipAreaMode.SINGLE)
				? "hosted/listDetails.msg.deletingSubscribers"
			    : "hosted/listContainerInfo.msg.deletingMembers";
			
			// Start background thread for removal, create progress reporter object and start the thread
			final SubscriberModifyDetails.WriteableProgressReporter reporter 
				= new SubscriberModifyDetails.WriteableProgressReporter(progressTitleKey);
			reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, pMapping.findForward("explorer"));
			reporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, pMapping.findForward("error"));
			new Thread("DeleteMembersFromContainerMatchedByFilter")
			{
				public void run()
				{
					// With try-with-resources the connection closes first and the gatekeeper is
					// released last, on success and on failure alike. The iterator reads through
					// the streaming connection, while the deletion gets the non-streaming view of
					// the same wrapper.
					try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
							StreamingConnectionWrapper connection = new StreamingConnectionWrapper())
					{
						// Create recipient list iterator
						HostedRecipientsIterator i = leafList.getRecipientsIterator((User)container.getmOwner(), connection, subscribersFilterCreateType);
						// Do delete filtered members
						container.deleteFilteredMembers(i, reporter, connection.asNonStreaming());
						// Signal completion
						reporter.setInternalComplete();
					}
					catch(
						HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException
						| ProfileStructureChangedByOtherUserException
						| HostedListBase.ListNotFoundException
						| SubscribersLeafThroughList.ZHostedObjectClosedBecauseOfConversionException
						| ListContainer.DatasetNotFoundException
						| DatasetMembersSource.SelectedDatasetIncompleteException
						| JobResponseRecipients.OriginalJobDeletedException
						| HostedRecipientListSource.SelectedHostedListIncompleteException e)
					{
						// ends the progress as failed, without a log message of its own
						reporter.fail(e);
					}
					catch(Throwable t)
					{
						// The listed checked exceptions are handled above with fail(e) and no log
						// message. Anything else falls here and is logged under this message.
						reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error deleting members from container");
						reporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, t);
						reporter.fail();
					}
				}
			}.start();
			
			// Store to session (needed by the progress forward)
			session.setAttribute(ProgressReporter.SESSION_KEY, reporter);
			
			// Return progress forward
			return reporter.getCompletionForward(pMapping.findForward("progress"));		
		}
		else
		{
			// This is the same forward the reporter uses on success, so an empty filter ends where
			// a finished deletion would.
			return pMapping.findForward("explorer");
		}
	}
	
	
	/**
	 * Deletes only the subscribers of the session's list that match the stored filter. The
	 * container is taken from the list itself rather than from the session.
	 */
	private ActionForward handleDeleteMatchedSubscribersFromList(ActionMapping pMapping, HttpServletRequest pRequest)
	throws InvalidUsageException
	{
		HttpSession session = pRequest.getSession();
		// Identify list and filter, on which to operate
		final HostedListBase hostedListBase = (HostedListBase)LUIMain.getFromSessionSafely(session, HostedListBase.SESSION_KEY);
		// The container is resolved here on the request thread; inside the thread it is used for a
		// read lock and for its sequence number.
		final ListContainer listContainer = hostedListBase.getListContainer();
		// The filter data is looked up under the same NONE-based session key as in the container
		// handler.
		SubscribersFilterViewData filterViewData = (SubscribersFilterViewData)session.getAttribute(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey());
		final SubscribersFilterCreateType subscribersFilterCreateType = filterViewData.getCreateType();
		final SubscribersLeafThroughList leafList = filterViewData.getmLeafList();
		
		if (leafList != null)
		{
			// Start background thread for removal, create progress reporter object and start the thread
			final SubscriberModifyDetails.WriteableProgressReporter reporter 
				= new SubscriberModifyDetails.WriteableProgressReporter("hosted/listDetails.msg.deletingSubscribers");
			reporter.setAttribute(ProgressReporter.SUCCESS_FORWARD_KEY, pMapping.findForward("explorer"));
			reporter.setAttribute(ProgressReporter.FAILURE_FORWARD_KEY, pMapping.findForward("error"));
			new Thread("DeleteSubscribersFromListMatchedByFilter")
			{
				public void run()
				{
					try (Gatekeeper gatekeeper = LUIMain.GATEKEEPER.enter();
							StreamingConnectionWrapper connection = new StreamingConnectionWrapper())
					{
						// Create recipient list iterator
						HostedRecipientsIterator i = leafList.getRecipientsIterator((User)hostedListBase.getmOwner(), connection, subscribersFilterCreateType);
						// Read locks are taken on the container and then the list, and released in
						// reverse order. They cover the deletion and the completion signal, but
						// not the creation of the iterator before them.
						try (Sync.Lock lc = Sync.getReadLock(listContainer);
								Sync.Lock l = Sync.getReadLock(hostedListBase))
						{
							// The container's sequence number is passed in, and ADMIN_DELETE is
							// recorded as the source of each subscription change.
							hostedListBase.deleteFilteredSubscribers(i, reporter, connection.asNonStreaming(),
								listContainer.getSeqNo(), ZSubscriptionChangeSourceDetails.ADMIN_DELETE);
							// Signal completion
							reporter.setInternalComplete();
						}
					}
					catch(
						HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException
						| ProfileStructureChangedByOtherUserException
						| HostedListBase.ListNotFoundException
						| SubscribersLeafThroughList.ZHostedObjectClosedBecauseOfConversionException
						| ListContainer.DatasetNotFoundException
						| DatasetMembersSource.SelectedDatasetIncompleteException
						| JobResponseRecipients.OriginalJobDeletedException
						| HostedRecipientListSource.SelectedHostedListIncompleteException e)
					{
						// ends the progress as failed, without a log message of its own
						reporter.fail(e);
					}
					catch(Throwable t)
					{
						// Only exceptions outside the listed checked types reach here, with this
						// log message and the exception attached.
						reporter.setAttribute(ProgressReporter.FAILURE_LOG_MESSAGE, "Error deleting subscribers from list");
						reporter.setAttribute(ProgressReporter.FAILURE_EXCEPTION_KEY, t);
						reporter.fail();
					}
				}
			}.start();
			
			// Store to session (needed by the progress forward)
			session.setAttribute(ProgressReporter.SESSION_KEY, reporter);
			
			// Return progress forward
			return reporter.getCompletionForward(pMapping.findForward("progress"));		
		}
		else
		{
			// Returned directly when there is no leaf list, so no progress reporter is put in the
			// session.
			return pMapping.findForward("explorer");
		}
	}
}
