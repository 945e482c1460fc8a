/*
 * Session-held view data for manual welcome email delivery. When built, it captures the user, the
 * container and the list from the session, and it validates itself against the explorer selection.
 * sendJob checks the welcome job, resolves the user's server status and gives
 * ListContainer.sendWelcomeEmail a callback that builds the recipient set and starts a
 * MailJobSender. The one mutable setting, mSendToManuallySelectedSubscribers, chooses between the
 * session's manual subscriber selection and all members of the unfiltered subscriber list.
 */
package com.mitevik.lui.hosted.actions2;

import com.mitevik.lib.gui.TreeViewNodeContent;
import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lib.util.ExceptionAwareIterator;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StreamingConnectionWrapper;
import com.mitevik.lui.hosted.model.ListSubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.ProfileStructureChangedByOtherUserException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotPersonallyTrackedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobNotSentToSameDatasetException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobWasDeletedException;
import com.mitevik.lui.hosted.model.SourceOfFollowUpJobYetUndeliveredException;
import com.mitevik.lui.hosted.model.SubscribersFilterCreateType;
import com.mitevik.lui.hosted.model.SubscribersLeafThroughList;
import com.mitevik.lui.hosted.model.SubscribersOrMembersListSelectionState;
import com.mitevik.lui.hosted.model.TrackedLinkNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.UrlRefNotFoundInSourceOfFollowUpJobException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedListWarehouseTreeNodeContent;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.model.it030.SubscribersListSegmentTreeNodeContent;
import com.mitevik.lui.model.ExplorerTreeViewState;
import com.mitevik.lui.model.LoginStatusProcessor;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sender.MailJobSender;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.HostedRecipientsIterator;
import com.mitevik.lui.recipients.model.OnDemandRecipientList;
import com.mitevik.lui.recipients.model.OnDemandRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.SimpleHostedRecipients;

import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;

public class SendWelcomeMailViewData extends Struts2ViewData
{
	public static final String SESSION_KEY = SendWelcomeMailViewData.class.getSimpleName() + ".sessionKey";
	private final HttpSession mSession;
	private final String mListContainerSeqNo;
	private final String mListSeqNo;
	private final ListContainer mListContainer;
	private final User mCurrentUser;
	/**
	 * Set by the UI and read only when the delivery callback runs.
	 */
	private boolean mSendToManuallySelectedSubscribers;

	/**
	 * Valid only while the selected tree node is a list warehouse node or a segment node carrying
	 * the same container and list numbers captured at construction. For any other node type, both
	 * compared numbers stay null.
	 */
	public boolean isValid(ExplorerTreeViewState explorerTreeViewState)
	{
		TreeViewNodeContent nodeContent = explorerTreeViewState.getmSelectedNode().getmNodeContent();
		String listContainerSeqNo = null;
		String listSeqNo = null;
		if (nodeContent instanceof HostedListWarehouseTreeNodeContent)
		{
			listContainerSeqNo = ((HostedListWarehouseTreeNodeContent)nodeContent).getListContainerSeqNo();
			listSeqNo = ((HostedListWarehouseTreeNodeContent)nodeContent).getListSeqNo();
		}
		else if (nodeContent instanceof SubscribersListSegmentTreeNodeContent)
		{
			listContainerSeqNo = ((SubscribersListSegmentTreeNodeContent)nodeContent).getListContainerSeqNo();
			listSeqNo = ((SubscribersListSegmentTreeNodeContent)nodeContent).getListSeqNo();
		}
		return Util.areObjectsEqual(mListContainerSeqNo, listContainerSeqNo) && Util.areObjectsEqual(this.mListSeqNo, listSeqNo);
	}

	public SendWelcomeMailViewData(ResourceBundle bundle, HttpSession session) throws InvalidUsageException {
		super(bundle);

		mSession = session;
		mCurrentUser = (User) LUIMain.getFromSessionSafely(mSession, User.SESSION_KEY);

		// The container is taken from the list stored in the session, so container and list always
		// belong together.
		final HostedListBase baseHostedList = (HostedListBase) LUIMain.getFromSessionSafely(mSession, HostedListBase.SESSION_KEY);
		mListContainer = baseHostedList.getListContainer();
		mListContainerSeqNo = mListContainer.getSeqNo();
		mListSeqNo = baseHostedList.getmSeqNo();
	}

	public MailJob sendJob() throws InternalServerException, ActionException
    {
		// A container without a welcome job id, and a job that is missing from the cache or
		// deleted, are all reported with the same jobDeleted error.
		String jobId = mListContainer.getWelcomeMailJobId();
        final MailJob job = jobId == null ? null : LUIMain.getJobCache().getJob(jobId);
		if (job == null || job.isDeleted())
        {
			throw new ActionException(new ActionError("explorer/hosted/datasets/sendWelcomeMail.err.jobDeleted"));
        }

		// The member list is taken from the unfiltered subscriber view data in the session now,
		// while the request runs, but it is iterated only inside the callback.
		ListSubscribersLeafThroughList memberList = ((ListSubscribersLeafThroughList) ((SubscribersFilterViewData) mSession.getAttribute(SubscribersFilterCreateType.NONE.getFilterViewDataSessionKey())).getmLeafList());
        {
			// A null status means the run mode is not known yet. determineRunMode is then called:
			// a non-null result aborts with an internal error, and otherwise the status is read
			// again.
			LoginStatusProcessor.ZStandardServerStatus status = mCurrentUser.getStandardServerStatus();
			if (status == null) {
				if (mCurrentUser.determineRunMode() != null) {
					throw new InternalServerException("Cannot execute external delivery action because runmode of job owner could not be determined.");
				}
				// else: we were able to perform a lazy init of run mode
				status = mCurrentUser.getStandardServerStatus();
			}

			// Both flags come from the user's server status, and background sending also needs the
			// global foreground override to be off.
			boolean useAntiVirus = status.mAntiVirusSupported;
			boolean useSendmailWs = status.mBackgroundDistributeSupported && !LUIMain.isForceForegroundDistribute();

			ListContainer.sendWelcomeEmail(
					job.getmID(),
					mListContainer,
					mCurrentUser,
					mBundle,
					() -> {
						try {
							// The job's recipients must be SimpleHostedRecipients; the on-demand
							// list built below wraps them rather than replacing them.
							SimpleHostedRecipients recipientSpec = (SimpleHostedRecipients) job.getmRecipients();
							OnDemandRecipients onDemandRecipientSpec;
							// With manual selection, the session's selection state is read as it
							// stands when the callback runs, not when sendJob was called.
							if (mSendToManuallySelectedSubscribers) {
								// on-demand list of email addresses
								OnDemandRecipientList onDemandList = new OnDemandRecipientList(SubscribersOrMembersListSelectionState.get(mSession), null);
								onDemandRecipientSpec = new OnDemandRecipients(recipientSpec, onDemandList, false);
							} else {
								// as above, but extracted from subscribers/members of given list container or list: the
								// welcome job's recipients are the dataset's members, which take them as an on-demand list
								SubscribersOrMembersListSelectionState subscribers = new SubscribersOrMembersListSelectionState();
								// The callback runs later on the task thread, so it opens (and closes) its own connection.
								try (StreamingConnectionWrapper c = new StreamingConnectionWrapper();
									 HostedRecipientsIterator it = memberList.getRecipientsIterator(mCurrentUser, c, SubscribersFilterCreateType.NONE)) {
									// Every member yielded by the iterator is marked selected by
									// subscriber number, which turns the whole list into an
									// explicit selection.
									while (it.hasNext())
										subscribers.setSubscriberSelected(it.next().getSubscriberSeqNo());
								}
								onDemandRecipientSpec = new OnDemandRecipients(recipientSpec, new OnDemandRecipientList(subscribers, null), false);
							}

							// The list is looked up again by number at send time; if it has gone,
							// the exception is caught below and only logged.
							HostedListBase list = mListContainer.getHostedList(mListSeqNo);
							if (list == null) {
								throw new HostedListBase.ListNotFoundException();
							}

							// The original job, the on-demand recipients and the two sender flags
							// are passed in, and list-specific details reach the delivery through
							// the list info provider.
							new MailJobSender(
									job, // original job
									onDemandRecipientSpec,
									mCurrentUser, // session user
									job.getmTrackerJobRef(),
									useAntiVirus,
									useSendmailWs,
									null,
									null,
									null
							).startSendingAndContinue(new ListContainer.ListInfoProviderForMailJobDeliveryImpl(list));
						} catch (HostedListBase.ListNotFoundException
								| SubscribersLeafThroughList.ZHostedObjectClosedBecauseOfConversionException
								| ProfileStructureChangedByOtherUserException
								| SubscribersLeafThroughList.InvalidCyclicSegmentReferenceException
								| HostedRecipientListSource.SelectedHostedListIncompleteException
								| UrlRefNotFoundInSourceOfFollowUpJobException
								| SourceOfFollowUpJobWasDeletedException
								| SourceOfFollowUpJobYetUndeliveredException
								| SourceOfFollowUpJobNotPersonallyTrackedException
								| TrackedLinkNotFoundInSourceOfFollowUpJobException
								| SourceOfFollowUpJobNotSentToSameDatasetException
								| JobResponseRecipients.OriginalJobDeletedException
								| ListContainer.DatasetNotFoundException
								| SubscriberListSegment.SegmentNoLongerAvailableException
								| HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException
								| DatasetMembersSource.SelectedDatasetIncompleteException
								| ExceptionAwareIterator.IteratorException
								| ZXObjectStoreException
								| SQLException
								| InternalServerException e) {
							(new InternalServerException("Unable to send welcome email job " + job.getmID(), e)).logException(LUIMain.sLogger, "");
						}
					}
			);
        }

        // The job is returned once the callback has been handed over. Any failure inside the
        // callback is wrapped and logged but never reaches the caller.
        return job;
    }

	@SuppressWarnings("unused") //by UI via introspection
	public void setSendToManuallySelectedSubscribers(boolean sendToManuallySelectedSubscribers) {
		// Bound by the UI form; it affects only callbacks that run after the value has been set.
		mSendToManuallySelectedSubscribers = sendToManuallySelectedSubscribers;
	}

	@SuppressWarnings("unused") //by UI via introspection
	public boolean isSendToManuallySelectedSubscribers() {
		return mSendToManuallySelectedSubscribers;
	}
}
