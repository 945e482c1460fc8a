/*
 * Handles a two-step forward-to-friend flow for a list container. doPerform reads the form's
 * forward-now flag. Without it, handleFirstPageSubmit validates the input, decodes the job
 * reference from the form data, and stores a confirmation message in the session whose link
 * requests forwarding. With it, the container is rechecked under a read lock and handleForwarding
 * sends the mail, either as public content directly or through a background MailJobSender, then
 * records the forward on a separate thread. Most failures are logged and shown as message pages
 * through handleForwardingFailed.
 */
package com.mitevik.lui.hosted.subs.action;

import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.SocialSharingCountsTable;
import com.mitevik.lui.hosted.model.ForwardToFriendData;
import com.mitevik.lui.hosted.model.ForwardToFriendMailData;
import com.mitevik.lui.hosted.model.ForwardToFriendRecipientList;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.SubscriberInputErrors;
import com.mitevik.lui.hosted.model.SubscriberInputException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.SubscriberListSegment;
import com.mitevik.lui.hosted.subs.form.ContainerAwareForm;
import com.mitevik.lui.hosted.subs.form.ForwardToFriendForm;
import com.mitevik.lui.model.LoginStatusProcessor;
import com.mitevik.lui.model.SimpleForwardToFriendHTMLMailData;
import com.mitevik.lui.model.ZRecipientID;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sender.MailJobSender;
import com.mitevik.lui.model.v06.MailJobVariant;
import com.mitevik.lui.model.v06.MailJobVariantCollection;
import com.mitevik.lui.recipients.model.HostedObjectSourceRecipientsIterator;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListRecipients;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Description:
 * <pre>
 * Serves forward-to-friend requests.
 * </pre>
 */
public class ForwardToFriendAction
	extends ListContainerBaseAction
{
	public static final String	DATA_PARAM					= "d";

	/**
	 * Only the presence of this request parameter is tested, not its value; any value makes the
	 * first page refuse to forward.
	 */
	public static final String	TEST_DELIVERY_PARAM			= "test";

	public static final String	FTF_URL_VIB_PLACEHOLDER_NAME_PARAM = "ftf";

	/**
	 * Holds carriage return, line feed, tab, space, comma and semicolon.
	 */
	public static final String	ALLOWED_ADDRESS_SEPARATORS	= "\r\n\t ,;";

	/**
	 * The key is the class's toString plus a suffix, i.e. "class
	 * com.mitevik.lui.hosted.subs.action.ForwardToFriendAction#ConvData".
	 */
	public static final String	CONVERSION_DATA_SESSION_KEY	= ForwardToFriendAction.class
																	+ "#ConvData";

	/**
	 * Dispatches on the forward-now flag. On that path the read lock covers only the permission
	 * check and is released before handleForwarding runs, so the sending itself happens without
	 * the container lock.
	 */
	@Override
	public ActionForward doPerform(
		ActionMapping mapping,
		ContainerAwareForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws SubscriberInputException, SubscriberActionException, InvalidUsageException, InternalServerException
	{
		// The cast requires the mapping to be configured with a ForwardToFriendForm; any other
		// form type raises ClassCastException here.
		ForwardToFriendForm myForm = (ForwardToFriendForm) form;

		ListContainer container = getContainerFromForm(myForm);

		if (myForm.ismForwardNow()) {
			try (Sync.Lock readLock = Sync.getReadLock(container)) {
				ActionForward result = verifyContainerAllowsForwarding(container, request);
				if (result != null)
					return result;
			}
			return handleForwarding(container, mapping, myForm, request);
		}
		else
			return handleFirstPageSubmit(container, mapping, myForm, request);
	}

	/**
	 * Steps run in this order: cancel check, form validation, decoding of the data, job lookup,
	 * test-mail refusal, building the address list, then the permission check and storing the
	 * confirmation under the read lock. Nothing is sent here.
	 */
	private ActionForward handleFirstPageSubmit(
		ListContainer container,
		ActionMapping mapping,
		ForwardToFriendForm form,
		HttpServletRequest request)
		throws SubscriberInputException, SubscriberActionException, InvalidUsageException,
		InternalServerException
	{
		ForwardToFriendData data;

		// A cancel throws instead of returning, and the exception carries the cancelled message
		// with a back URL to the forwardToFriend page of this container.
		if (isCancelled(request)) {
			throw new SubscriberActionException(
				new MessageDetails(
					MessageDetails.FORWARD_TO_FRIEND_CANCELLED,
					null,
					addContainerToURL(mapping.findForward("forwardToFriend").getPath(), container, request).toString()));
		}

		// Field errors are reported before the data parameter is decoded, so bad user input
		// produces input errors even when the data is also malformed.
		SubscriberInputErrors errors = form.validateForm();

		if (!errors.isEmpty())
			throw new SubscriberInputException(errors);

		try {
			// A data string that cannot be decoded is treated as misuse of the action, not as a
			// user error.
			data = new ForwardToFriendData(form.getmData());
		}
		catch (ForwardToFriendData.IllegalDataException ex) {
			throw new InvalidUsageException();
		}

		String jobID = data.getmJobID();

		MailJob job = LUIMain.getJobCache().getJob(jobID);

		// A job that is missing from the cache or marked deleted is treated the same way as bad
		// data.
		if (job == null || job.getmState() == StateType.DELETED)
			throw new InvalidUsageException();

		// The link of a test mail (TEST_DELIVERY_PARAM) names the test recipient's row, no subscriber, and the job may
		// not be authorized yet: there is nothing to forward
		if (request.getParameter(TEST_DELIVERY_PARAM) != null)
			return handleForwardingFailed(MessageDetails.FORWARD_TO_FRIEND_NOT_POSSIBLE, container, mapping, request);

		// The subject is HTML-encoded because it is inserted into the confirmation message page.
		String jobSubject = Util.encodeHTMLString(job.getmContent().getmSubject());

		StringBuilder addresses = new StringBuilder();

		Iterator<String> iter = form.getValidatedAddresses();
		while (iter.hasNext()) {

			// The separator is added only between entries: addresses a and b give "a<br>b", one
			// address gives just that address, and none gives an empty string.
			if (!addresses.isEmpty())
				addresses.append("<br>");
			addresses.append(Util.encodeHTMLString(iter.next()));
		}

		// Leaving the block by either return releases the read lock through try-with-resources.
		try (Sync.Lock readLock = Sync.getReadLock(container)) {

			ActionForward result = verifyContainerAllowsForwarding(container, request);

			if (result != null)
				return result;

			// This URL sets mForwardNow=true, which makes doPerform route the confirmed request to
			// handleForwarding.
			String forwardAction = "/action/forwardToFriend.do?mForwardNow=true";
			String messageAbstractDetailsPage = addContainerToURL(forwardAction, container, request).toString();

			String abstractPage = addContainerToURL(mapping.findForward("forwardToFriend").getPath(), container, request).toString();

			// The message page receives the encoded subject and address list as its parameters,
			// the forward-now URL as its details page, and the forwardToFriend page as its
			// abstract page.
			request.getSession().setAttribute(
				MessageDetails.SESSION_KEY,
				new MessageDetails(
					MessageDetails.REALLY_FORWARD_TO_FRIEND,
					null,
					new String[] {jobSubject, addresses.toString()},
					messageAbstractDetailsPage,
					abstractPage));

			return addContainerToForward(mapping.findForward("message"), container, request);
		}
	}

	/**
	 * Checks, under the caller's read lock on the container, that the container still exists and allows forwarding to a
	 * friend; a non-null result is the page of its refusal.
	 */
	private static ActionForward verifyContainerAllowsForwarding(ListContainer container, HttpServletRequest request)
		throws SubscriberActionException, InternalServerException
	{
		verifyContainerStillExists(container);
		return verifyContainerAllowsMemberAction(container, request, SubscriberActionType.EXT_FORWARD_TO_FRIEND);
	}

	/**
	 * Decodes the data again and repeats the job checks, because this is a separate request from
	 * the first page. It then sends by one of two paths chosen by the subscriber sequence number.
	 * Recognised exceptions become logged message pages, and the resulting InvalidUsageException
	 * propagates.
	 */
	private ActionForward handleForwarding(
		ListContainer container,
		ActionMapping mapping,
		ForwardToFriendForm form,
		HttpServletRequest request)
		throws InvalidUsageException
	{
		// Starts as an empty string so the log lines in the catch blocks can use it even when
		// decoding fails before the job ID is assigned.
		String jobID = "";

		try {
			ForwardToFriendData data = new ForwardToFriendData(form.getmData());
			jobID = data.getmJobID();

			MailJob job = LUIMain.getJobCache().getJob(jobID);

			if (job == null || job.getmState() == StateType.DELETED)
				throw new InvalidUsageException();

			// Forwarding needs a job whose recipients come from a hosted list or a dataset; a job
			// with neither is rejected.
			if (job.getRecipientsHostedList() == null
				&& job.getRecipientsDataset() == null)
				throw new InvalidUsageException();

			String jobSubject = Util.encodeHTMLString(job.getmContent().getmSubject());

			// Plain addresses are collected for sending, and HTML-encoded copies joined by "<br>"
			// are built for the completion page.
			Vector<String> toAddresses = new Vector<String>();
			StringBuilder htmlPageAddressList = new StringBuilder();

			Iterator<String> iter = form.getValidatedAddresses();
			while (iter.hasNext()) {
				if (!htmlPageAddressList.isEmpty())
					htmlPageAddressList.append("<br>");
				String address = iter.next();
				htmlPageAddressList.append(Util.encodeHTMLString(address));
				toAddresses.add(address);
			}

			String senderAddress = form.getmSenderAddress();

			MailJobSender backgroundSender = null;

			// The mail is sent on behalf of the user who authorized the job's sending. If that
			// user no longer exists, the request ends with the system-error page.
			User user = LUIMain.getUserCache().getUser(job.getmAuthorizeSendData().mSendAuthorizerUserRef);

			if (user == null) {
				    LUIMain.sLogger.log(
				        "Unable to serve forward-to-friend request for job "
				            + data.getmJobID()
				            + " because the original sender authorizer of the job has been deleted.");
				
				return handleForwardingFailed(MessageDetails.FORWARD_TO_FRIEND_SYSTEM_ERROR, container, mapping, request);
			}

			LoginStatusProcessor.ZStandardServerStatus serverStatus = user.getStandardServerStatus();
			// The server status is filled in lazily. Non-null errors from determineRunMode mean
			// it failed; on success the status is read again.
			if (serverStatus == null) {
				ActionErrors userRunModeError = user.determineRunMode();

				if (userRunModeError != null) {
				    LUIMain.sLogger.log(
				        "Unable to serve forward-to-friend request for job "
				            + data.getmJobID()
				            + " because the run mode of the sender authorizer could not be determined.");
					
					return handleForwardingFailed(MessageDetails.FORWARD_TO_FRIEND_SYSTEM_ERROR, container, mapping, request);
				}
				
				serverStatus = user.getStandardServerStatus();
			}

			// A sequence number of -1 selects the public-content path: the mail is built from the
			// job's content variant instead of a subscriber's recipient list.
			if (data.getmSubscriberSeqNo() == -1) {
				// public mail content

				data = new ForwardToFriendData(
					data.getmJobID(),
					data.getContentVariantRef(),
					data.getmRecipientID(),
					-1,
					data.getmForwardLevel(),
					data.getmOnDemandValues());

				// When the job defines no view-in-browser charset, the ISO1 charset name is used.
				String jobCharset = job.getViewInBrowserCharset();
				if (jobCharset == null)
					jobCharset = LUIMain.Encoding.ISO1.mCharsetName;

				MailJobVariantCollection contentVariants = job.getContentVariants();

				MailJobVariant.ContentData contentData = contentVariants.getContentForViB(data.getContentVariantRef());
				// If the content variant recorded in the data is no longer in the job, the failure
				// is logged and the not-possible page is shown.
				if (contentData == null) {
					LUIMain.sLogger.log("Unable to serve forward-to-friend request for job "
							+ jobID
							+ " because the original content variant "
							+ data.getContentVariantRef() + " is no longer present in the job.");

					return handleForwardingFailed(MessageDetails.FORWARD_TO_FRIEND_NOT_POSSIBLE, container, mapping, request);
				}
				// The page is built with an empty binary table, so no binaries are attached to it.
				HTMLPage htmlPage = new HTMLPage(contentData.mainContent(), new Hashtable<String, HTMLBinary>());

				SimpleForwardToFriendHTMLMailData simpleMailData = new SimpleForwardToFriendHTMLMailData(
					senderAddress,
					htmlPage,
					contentData.altText(),
					contentVariants.getSubjectWithUserDropInsReplaced(data.getContentVariantRef()),
					jobCharset,
					job,
					form.getmMessage(),
					 data.getmForwardLevel() ,
					 data.getContentVariantRef());

				simpleMailData.processContent(data, form.getmForwardToFriendVIBPlaceholder());

				try {
					String[] toList = new String[toAddresses.size()];
					// The array is presized to the address count, so toArray fills and returns
					// that same array.
					MailJobSender.sendSimpleMailData(simpleMailData, user, toAddresses.toArray(toList));
				}
				catch (MailJobSender.ZXNotificationMailSendException e) {
					throw new InternalServerException("Unable to forward published content", e);
				}
				catch (ListRecipients.InvalidZeroRecipientsException e) {
					throw new InternalServerException("Unable to forward published content", e);
				}
			}
			else {

				// The recipient-based path builds the recipient list from the original recipient's
				// ID, sequence number and on-demand values together with the target addresses.
				// Exceptions about lists, datasets or segments that no longer match are handled by
				// the catch blocks below.
				ForwardToFriendRecipientList recipientList =
					new ForwardToFriendRecipientList(
						job,
						data.getmRecipientID(),
						data.getmOnDemandValues(),
						data.getmSubscriberSeqNo(),
						toAddresses,
						senderAddress);

				// The personal message is trimmed, and a null message stays null.
				ForwardToFriendMailData mailData =

					new ForwardToFriendMailData(
						job,
						data.getContentVariantRef(),
						recipientList.getmHeaders(),
						senderAddress,
						((form.getmMessage() != null) ? form.getmMessage().trim() : null),
						data.getmForwardLevel(),
						data.getmOnDemandValues());

				// Virus-check support comes from the sender authorizer's server status, which was
				// read or determined above.
				backgroundSender =

					new MailJobSender(
						mailData,
						recipientList,
						user,
						job.getmTrackerJobRef(),
						serverStatus.mAntiVirusSupported,
						false,
						null,
						null,
						null);

				backgroundSender.startSendingAndContinue();
			}

			/*
			 * register data
			 */
			
			// make some locals for thread safety
			final MailJobSender fbackgroundSender = backgroundSender;
			// These final copies are captured by the registration thread, so it does not read the
			// request after this handler returns.
			final ForwardToFriendData fdata = data;
			final String remoteAddr = request.getRemoteAddr();
			final String userAgent = request.getHeader("User-Agent");
			// Registration runs on its own thread, so the response does not wait for sending to
			// finish. On the public-content path the sender is null and the forward is registered
			// at once; otherwise it is registered only if waitForSendSuccess returns true.
			Thread registerProcess = new Thread(() -> {
				try (Gatekeeper gk = LUIMain.GATEKEEPER.enter()) {
				
					if (fbackgroundSender == null || fbackgroundSender.waitForSendSuccess()) {
						String recipientID = fdata.getmRecipientID();
						// A missing recipient ID is recorded as "DEF".
						if (recipientID == null)
							recipientID = "DEF";
						// Counts one forward per target address and passes the forward level minus
						// one; for example, level 1 is stored as 0.
						SocialSharingCountsTable.registerForward(
							toAddresses.size(),
							job, 
							fdata.getContentVariantRef(),
							new ZRecipientID(recipientID, fdata.getmForwardLevel() - 1),
							remoteAddr,
							DummyConnection.GET_INTERNAL_CONNECTION, 
							userAgent);
					}
				} 
				catch (Throwable e) {
					// Any failure in registration is only logged. It cannot reach the user, whose
					// response may already have been sent.
					new InternalServerException("Error was: ", e).logException(
						LUIMain.sLogger,
						"Error registering forward-to-friend event");
				}
			}); 
			registerProcess.start();

			// The address field is cleared once sending has been started or completed, so the form
			// does not show the old targets again.
			form.setmAddresses("");

			// The completion page shows the encoded subject and address list and links back to the
			// forwardToFriend page.
			request.getSession().setAttribute(
				MessageDetails.SESSION_KEY,
				new MessageDetails(
					MessageDetails.FORWARD_TO_FRIEND_COMPLETED,
					new String[] {
						jobSubject, htmlPageAddressList.toString()},
					addContainerToURL(mapping.findForward("forwardToFriend").getPath(), container, request).toString()));

			return addContainerToForward(mapping.findForward("message"), container, request);
		}
		catch (ForwardToFriendData.IllegalDataException e) {
			throw new InvalidUsageException();
		}
		catch (HostedListBase.ListNotFoundException e) {
			throw new Error();
		}
		catch (HostedUtil.ZXSeqNoNotInContainer e) {
			// The catch blocks from here on log a specific reason with the job ID and show the
			// not-possible page. Only InternalServerException leads to the system-error page
			// instead.
			LUIMain.sLogger.log(
				"Unable to serve forward-to-friend request for job "
					+ jobID
					+ " because the original recipient is no longer member of the subscriber dataset that the job is based on.");

			return handleForwardingFailed(MessageDetails.FORWARD_TO_FRIEND_NOT_POSSIBLE, container, mapping, request);
		}
		catch (DatasetMembersSource.SelectedDatasetIncompleteException e) {
			LUIMain.sLogger.log("Unable to serve forward-to-friend request for job "
				+ jobID
				+ " because the subscriber dataset that the job is based on is no longer completely defined.");

			return handleForwardingFailed(MessageDetails.FORWARD_TO_FRIEND_NOT_POSSIBLE, container, mapping, request);
		}
		catch (ListContainer.DatasetNotFoundException e) {
			LUIMain.sLogger.log("Unable to serve forward-to-friend request for job "
				+ jobID
				+ " because the subscriber dataset that the job is based on has been deleted.");

			return handleForwardingFailed(MessageDetails.FORWARD_TO_FRIEND_NOT_POSSIBLE, container, mapping, request);
		}
		catch (SubscriberListSegment.SegmentNoLongerAvailableException e) {
			LUIMain.sLogger.log("Unable to serve forward-to-friend request for job "
				+ jobID
				+ " because the subscriber segment that the job is based on has been deleted.");

			return handleForwardingFailed(MessageDetails.FORWARD_TO_FRIEND_NOT_POSSIBLE, container, mapping, request);
		}
		catch (HostedRecipientListSource.SelectedHostedListIncompleteException e) {
			LUIMain.sLogger.log("Unable to serve forward-to-friend request for job "
				+ jobID
				+ " because the subscriber list that the job is based on is no longer completely defined.");

			return handleForwardingFailed(MessageDetails.FORWARD_TO_FRIEND_NOT_POSSIBLE, container, mapping, request);
		}
		catch (HostedObjectSourceRecipientsIterator.HostedObjectSourceTableNotCreatedException e) {
			LUIMain.sLogger.log("Unable to serve forward-to-friend request for job "
				+ jobID
				+ " because the subscriber list that the job is based on is no longer completely defined.");

			return handleForwardingFailed(MessageDetails.FORWARD_TO_FRIEND_NOT_POSSIBLE, container, mapping, request);
		}
		catch (HostedUtil.ZXNotSubscribedToList e) {
			LUIMain.sLogger.log(
				"Unable to serve forward-to-friend request for job "
					+ jobID
					+ " because the original recipient is no longer subscribed to the subscriber list that the job is based on.");

			return handleForwardingFailed(MessageDetails.FORWARD_TO_FRIEND_NOT_POSSIBLE, container, mapping, request);
		}
		catch (InternalServerException e) {
			// This also catches the wrapped send failures from the public-content path and the
			// InternalServerException thrown inside the try.
			e.logException(LUIMain.sLogger, "Error during forward-to-friend request");

			return handleForwardingFailed(MessageDetails.FORWARD_TO_FRIEND_SYSTEM_ERROR, container, mapping, request);
		}
		catch (HostedObjectSourceRecipientsIterator.IncompatibleUserColumnStructureException e) {
			// The exception's mIsList flag selects whether the log names a subscriber list or a
			// subscriber dataset.
			LUIMain.sLogger.log(
				"Unable to serve forward-to-friend request for job " + jobID
				+ " because the column structure of the " + 
				(e.mIsList
						?
					"subscriber list"
					:
					"subscriber dataset")
			 + " that the job is based on is no longer compatible.");

			return handleForwardingFailed(MessageDetails.FORWARD_TO_FRIEND_NOT_POSSIBLE, container, mapping, request);
		}
		catch (JobResponseRecipients.OriginalJobDeletedException e) {
			LUIMain.sLogger.log("Unable to serve forward-to-friend request for job "
				+ jobID
				+ " because the originally delivered mail job that this job is based on has been deleted.");

			return handleForwardingFailed(MessageDetails.FORWARD_TO_FRIEND_NOT_POSSIBLE, container, mapping, request);
		}
	}

	/**
	 * A MessagePageWithoutControls always stores the fixed not-possible details page, whatever its
	 * value. Any other message must be a MessagePageWithBackURL and is stored with a back URL to
	 * the forwardToFriend page. Both cases store the message in the session and return the
	 * "message" forward.
	 */
	private ActionForward handleForwardingFailed(MessageDetails.MessagePage failMessage, ListContainer container, ActionMapping mapping, HttpServletRequest request)
	{
		if (failMessage instanceof MessageDetails.MessagePageWithoutControls) {
			request.getSession().setAttribute(MessageDetails.SESSION_KEY, MessageDetails.FORWARD_TO_FRIEND_NOT_POSSIBLE_DETAILS);
		}
		else {
			request.getSession().setAttribute(
				MessageDetails.SESSION_KEY,
				new MessageDetails(
					(MessageDetails.MessagePageWithBackURL) failMessage,
					null,
					addContainerToURL(mapping.findForward("forwardToFriend").getPath(), container, request).toString()));
		}
		return addContainerToForward(mapping.findForward("message"), container, request);
	}

	/**
	 * Retrieves and <em>removes</em> the conversion data stored in the given session.
	 * The return value may be null in case there is no such data associated with the session.
	 */
	@Nullable
	public static String getAndRemoveConversionDataFromSession(@NotNull HttpSession session)
	{
		// The cast requires that any value stored under this key is a String. Removing the
		// attribute right after reading it makes the data readable only once per session.
		String data = (String) session.getAttribute(CONVERSION_DATA_SESSION_KEY);

		session.removeAttribute(CONVERSION_DATA_SESSION_KEY);

		return data;
	}
}
