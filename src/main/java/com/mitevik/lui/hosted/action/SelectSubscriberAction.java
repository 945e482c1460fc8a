/*
 * Loads one subscriber's values, identified by subsSeqNo, into an EditSubscriberForm in the
 * session, either for the container-level columns or for one list's columns. An explicit list ID
 * selects that list's values, the editContainerValuesForSubscriber parameter selects container
 * values, and otherwise the node selected in the explorer tree decides. Both handlers hold read
 * locks, check the BROWSE right and existence, and turn a vanished subscriber, list or table into
 * an ActionException that forwards to "explorer".
 */
package com.mitevik.lui.hosted.action;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.jdbc.ExConnection;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.form.EditSubscriberForm;
import com.mitevik.lui.hosted.model.CompletionVerification;
import com.mitevik.lui.hosted.model.ConversionVerification;
import com.mitevik.lui.hosted.model.DatasetTreeAnchorNodeContent;
import com.mitevik.lui.hosted.model.ExposedHLLUserValuesForSubscriber;
import com.mitevik.lui.hosted.model.ExposedHRLUserValues;
import com.mitevik.lui.hosted.model.ExposedUserValues;
import com.mitevik.lui.hosted.model.SubscriberValuesType;
import com.mitevik.lui.hosted.model.it019.ListContainerCollaboration;
import com.mitevik.lui.hosted.model.it019.ListservListSubscriberOptions;
import com.mitevik.lui.hosted.model.it030.HostedListActionErrorType;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.HostedListservList;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;
import com.mitevik.lui.hosted.model.it030.SubscribersListSegmentTreeNodeContent;
import com.mitevik.lui.model.ExplorerTreeUtil;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.it019.User;

import java.io.IOException;
import java.sql.SQLException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class SelectSubscriberAction
	extends HostedListActionBase
{
	public static final String PARAM_SUBSCRIBER_SEQNO = "subsSeqNo";
	public static final String EDIT_CONTAINER_VALUES_FOR_SUBSCRIBER = "editContainerValuesForSubscriber";
	public static final String SEQ_NO_OF_LIST_TO_EDIT_VALUES_FOR = "seqNoOfListToEditValuesFor";

	public ActionForward performAction(
			ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response
	)
			throws
			IOException, ServletException,
			ActionException, ActionUserInputException,
			InvalidUsageException, InternalServerException
	{
		long subscriberSeqNo;
		try {
			// Long.parseLong throws NumberFormatException for a missing parameter as well as for a
			// non-numeric one, so both end as invalid usage.
			subscriberSeqNo = Long.parseLong(request.getParameter(PARAM_SUBSCRIBER_SEQNO));
		} catch (NumberFormatException e) {
			throw new InvalidUsageException();
		}
		String listID = request.getParameter(SEQ_NO_OF_LIST_TO_EDIT_VALUES_FOR);
		if (listID != null) {
			HttpSession session = request.getSession();
			ListContainer listContainer = (ListContainer) LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
			HostedListBase list = listContainer.getHostedList(listID);

			// The list is stored as the selected list first because the list handler reads it from
			// the session unless the container is in single-list mode.
			session.setAttribute(HostedListBase.SESSION_KEY, list);
			session.removeAttribute("editSubscriberContainerValuesForm");
			// The handler's forward is discarded and editMemberValuesForList is always used,
			// although its exceptions still propagate.
			handleSelectForEditingListValues(mapping, request, subscriberSeqNo);
			return mapping.findForward("editMemberValuesForList");
		} else {
			if (request.getParameter(EDIT_CONTAINER_VALUES_FOR_SUBSCRIBER) != null) {
				return handleSelectForEditingContainerValues(mapping, request, subscriberSeqNo);
			} else {
				HttpSession session = request.getSession();
				ExplorerTreeViewState tree = ExplorerTreeUtil.getTreeViewFromSession(session);
				TreeViewNodeContent tc = tree.getmSelectedNode().getmNodeContent();
				if (tc instanceof DatasetTreeAnchorNodeContent) {
					// The form for the other kind of editing is removed so that only one
					// subscriber edit form stays in the session.
					session.removeAttribute("editSubscriberListValuesForm");
					return handleSelectForEditingContainerValues(mapping, request, subscriberSeqNo);
				} else if (tc instanceof HostedListWarehouseTreeNodeContent || tc instanceof SubscribersListSegmentTreeNodeContent) {
					session.removeAttribute("editSubscriberContainerValuesForm");
					return handleSelectForEditingListValues(mapping, request, subscriberSeqNo);
				} else {
					// Any other selected tree node has no subscriber values to edit.
					throw new InvalidUsageException();
				}
			}
		}
	}


	private ActionForward handleSelectForEditingContainerValues(
			ActionMapping mapping,
			HttpServletRequest request,
			long subscriberSeqNo
	)
			throws ActionException, InvalidUsageException, InternalServerException
	{
		HttpSession session = request.getSession();
		ListContainer listContainer = (ListContainer) LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
		// The read lock covers the rights check, the existence check and the value read, and it is
		// released before the forward is chosen.
		try (Sync.Lock lock = Sync.getReadLock(listContainer)) {
			User user = verifyUserHasRight(session, ListContainerCollaboration.Right.BROWSE, listContainer);
			try {
				// Unlike the list handler, this requires the container to be complete.
				verifyExistsAndHandleExceptions(listContainer, CompletionVerification.YES, ConversionVerification.NONE, user, mapping);
			} catch (HostedListActionException e) {
				throw new ActionException(new ActionError(e.mErrorType.mErrorKey), e.mErrorForward);
			}
			// A container without its table is reported like a subscriber who is no longer a
			// member.
			if (!listContainer.ismTableCreated()) {
				throw new ActionException(
						new ActionError("hosted.err.selectedMemberIsNoLongerAContainerMember", listContainer.getmName()),
						mapping.findForward("explorer")
				);
			}
			Object[] values;
			try {
				// A null result means the subscriber is no longer in the container.
				values = listContainer.getSubscriberValues(subscriberSeqNo, SubscriberValuesType.USER_ALL, DummyConnection.GET_INTERNAL_CONNECTION);
				if (values == null) {
					throw new ActionException(
							new ActionError("hosted.err.selectedMemberIsNoLongerAContainerMember", listContainer.getmName()),
							mapping.findForward("explorer")
					);
				}
				session.setAttribute("editSubscriberContainerValuesForm", new EditSubscriberForm(listContainer, subscriberSeqNo, values));
			} catch (SQLException e) {
				throw new InternalServerException("Error selecting subscriber for edit", e);
			}
		}

		// The same form feeds two pages; the manageMemberListSubscriptions parameter picks which
		// one.
		if (request.getParameter("manageMemberListSubscriptions") != null) {
			return mapping.findForward("editMemberContainerValues");
		} else {
			return mapping.findForward("editSubscriberContainerValues");
		}
	}

	private ActionForward handleSelectForEditingListValues(
			ActionMapping mapping,
			HttpServletRequest request,
			long subscriberSeqNo
	)
			throws ActionException, InvalidUsageException, InternalServerException
	{
		HttpSession session = request.getSession();
		ListContainer listContainer = (ListContainer) LUIMain.getFromSessionSafely(session, ListContainer.SESSION_KEY);
		// The container lock is taken before the list lock, and the list lock is nested inside it.
		try (Sync.Lock lock = Sync.getReadLock(listContainer)) {
			try {
				User user = verifyUserHasRight(session, ListContainerCollaboration.Right.BROWSE, listContainer);
				verifyExistsAndHandleExceptions(listContainer, CompletionVerification.IGNORE, ConversionVerification.IGNORE, user, mapping);
				// In SINGLE mode the container's one list is used regardless of the session; if it
				// is missing, the exception is mapped to LIST_DELETED below.
				HostedListBase list = listContainer.getMembershipAreaMode() == MembershipAreaMode.SINGLE ? listContainer.getListForSingleListMode() : (HostedListBase) LUIMain.getFromSessionSafely(session, HostedListBase.SESSION_KEY);
				try (Sync.Lock lock2 = Sync.getReadLock(list)) {
					verifyExistsAndHandleExceptions(list, CompletionVerification.YES, ConversionVerification.NONE, mapping);
					if (!list.ismTableCreated()) {
						throw new ActionException(new ActionError("hosted.err.selectedSubscriberIsNoLongerSubscribed", list.getDisplayName()), mapping.findForward("explorer"));
					}
					ExConnection con = null;
					try {
						// One connection serves both reads and is released in finally with errors
						// ignored; con is still null there if getMainDBConnection throws.
						con = LUIMain.getMainDBConnection();

						Object[] userValues = list.getListContainer().getSubscriberValues(subscriberSeqNo, SubscriberValuesType.USER_ALL, con);
						if (userValues == null) {
							throw new ActionException(
									new ActionError("hosted.err.selectedSubscriberIsNoLongerAContainerMember", listContainer.getmName()),
									mapping.findForward("explorer")
							);
						}

						// The list row holds the list's user columns followed by extra fields,
						// which are read by index below.
						Object[] exposedValues = list.getSubscriberValues(
								subscriberSeqNo,
								SubscriberValuesType.ALL,
								list.getListContainer().getmUserColumns(),
								list.getListContainer().getmCharset(),
								list.getListContainer().getmOwner(),
								con
						);
						if (exposedValues == null) {
							throw new ActionException(new ActionError("hosted.err.selectedSubscriberIsNoLongerSubscribed", list.getDisplayName()), mapping.findForward("explorer"));
						}
						ExposedUserValues euv;
						if (list instanceof HostedListservList) {
							// For a listserv list the element just after the user columns plus two
							// holds an options string, and for other lists a boolean string sits
							// at user columns plus four; with 3 list columns these are indexes 5
							// and 7.
							ListservListSubscriberOptions lso = new ListservListSubscriberOptions((String) exposedValues[list.getUserColumnCount() + 2]);
							euv = new ExposedHLLUserValuesForSubscriber(lso.getmTopics(), lso.ismNoMail(), lso.getmSubscriptionType(), lso.getmMailHeaderLayout(), lso.getmAcknowledgeType(), lso.ismConceal());
						} else {
							euv = new ExposedHRLUserValues(Boolean.parseBoolean((String) exposedValues[list.getUserColumnCount() + 4]));
						}
						// The container columns come first, then the list's columns; with 4
						// container and 2 list columns the array has length 6, container values at
						// 0 to 3 and list values at 4 to 5.
						Object[] values = new Object[list.getUserColumnCount() + list.getListContainer().getUserColumnCount()];
						System.arraycopy(userValues, 0, values, 0, list.getListContainer().getUserColumnCount());
						System.arraycopy(exposedValues, 0, values, list.getListContainer().getUserColumnCount(), list.getUserColumnCount());
						session.setAttribute("editSubscriberListValuesForm", new EditSubscriberForm(list, subscriberSeqNo, values, euv));
					} catch (SQLException e) {
						throw new InternalServerException("Error selecting subscriber for edit", e);
					} finally {
						try {
							LUIMain.releaseMainDBConnection(con);
						} catch (Exception e) {
							// ignore
						}
					}
				}
			} catch (HostedListActionException e) {
				throw new ActionException(new ActionError(e.mErrorType.mErrorKey), e.mErrorForward);
			} catch (ListContainer.RequiredListForSingleListModeNotFoundException e) {
				// A missing single-mode list is reported as a deleted list and leads back to the
				// explorer.
				throw new ActionException(new ActionError(HostedListActionErrorType.LIST_DELETED.mErrorKey), mapping.findForward("explorer"));
			}
		}

		return mapping.findForward("editSubscriberListValues");
	}
}
