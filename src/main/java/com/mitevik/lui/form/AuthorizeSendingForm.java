/*
 * Captures a read-only snapshot of a mail job for the page where a user authorizes its sending.
 * The constructor takes everything it needs in one pass: the job id, the forward to return to, the
 * modification timestamps of the job's recipients, content, tracking, sender and test-send parts,
 * plus header names, sample rows and staggered-sending settings when the recipient type offers
 * them. Two notify-recipient editors are built from the session's user preferences. Afterwards
 * only the auto-repeat flag and the editors' selections can change.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lui.model.NotifyRecipientsEditor;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.NotifyRecipient;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ListRecipients;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.StaggerableRecipients;
import com.mitevik.lui.recipients.model.it019.ZStaggeredSendingSettings;

import java.util.Vector;

import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionForm;

/**
 * This is the Struts form class, which presents all the information needed for the user to
 * authorize the sending of a MailJob.
 *
 */
public class AuthorizeSendingForm extends ActionForm { //CHK_COMPONENTS_OK - this is only a data class
	/**
	 * Holds the simple class name, "AuthorizeSendingForm".
	 */
	public static final String NAME = AuthorizeSendingForm.class.getSimpleName();

	/**
	 * Each timestamp is read once in the constructor and is final, so it reflects the job as it
	 * was when the form was built.
	 */
	private final long mRecipientsTimestamp;
	private final long mContentTimestamp;
	private final long mTrackingInfoTimestamp;
	private final long mSenderInfoTimestamp;
	private final long mTestSendInfoTimestamp;

	private final boolean mDynamicJob;
	private boolean mContinueInPreviousAutoRepeatChain;
	/**
	 * Stays null unless the recipients are ListRecipients or ABSplitJobVariantRecipients.
	 */
	private Vector<String> mHeaderValues;
	private Vector<Vector<String>> mSampleRecipients;

	private final NotifyRecipientsEditor mDeliveryNotifyRecipientsEditor;
	private final NotifyRecipientsEditor mStatisticsNotifyRecipientsEditor;
	/**
	 * Stays null unless the recipients implement StaggerableRecipients.
	 */
	private ZStaggeredSendingSettings mStaggeredSendingSettings;
	private final String mReturnForward;
	private final String mJobID;

	public AuthorizeSendingForm(
			@NotNull MailJob job,
			@NotNull User user,
			@NotNull HttpSession session,
			@NotNull String returnForward)
					throws InternalServerException {

		mJobID = job.getmID();
		mReturnForward = returnForward;

		Recipients recipients = (Recipients) job.getmRecipients();
		// Header names are read through the common Recipients type. Each subclass has its own
		// getmSampleRecipients, so the sample rows need a separate cast per type. Any other
		// recipient type leaves both fields null.
		if (recipients instanceof ListRecipients || recipients instanceof ABSplitJobVariantRecipients) {
			mHeaderValues = recipients.getmHeaders().getHeaderFields().getMergeFieldNames();
		}
		if (recipients instanceof ListRecipients) {
			mSampleRecipients = ((ListRecipients) recipients).getmSampleRecipients();
		} else if (recipients instanceof ABSplitJobVariantRecipients) {
			mSampleRecipients = ((ABSplitJobVariantRecipients) recipients).getmSampleRecipients();
		}
		mRecipientsTimestamp = recipients.getmModificationTimestamp();

		// Sets the field to null explicitly, so a recipient type that is not staggerable yields
		// null settings.
		mStaggeredSendingSettings = null;
		if (recipients instanceof StaggerableRecipients) {
			StaggerableRecipients staggerableRecipients = (StaggerableRecipients) recipients;
			mStaggeredSendingSettings = staggerableRecipients.getmStaggeredSendingSettings();
		}

		mContentTimestamp = job.getmContent().getmModificationTimestamp();
		mTrackingInfoTimestamp = job.getmTrackingInfo().getmModificationTimestamp();
		mSenderInfoTimestamp = job.getmSender().getmModificationTimestamp();
		mTestSendInfoTimestamp = job.getmTestSendInfo().getmModificationTimestamp();

		// The job counts as dynamic if either its recipient source is just-in-time or its content
		// reports user drop-ins.
		mDynamicJob = ((Recipients) job.getmRecipients()).getmSource().isJustInTime()
				|| job.getmContent().isUserDropInsPresent(true);

		// Starts as true; only the setter below changes it.
		mContinueInPreviousAutoRepeatChain = true;

		// Both editors share the same user and preferences but use different preference keys, so
		// delivery and statistics recipients are kept as separate lists.
		PreferencesUser preferences = PreferencesUser.getFromSession(session);
		mDeliveryNotifyRecipientsEditor = new NotifyRecipientsEditor(
				user,
				preferences,
				PreferencesUser.Key.PUSH_SERVICE__JOB_DELIVERY_NOTIFY_RECIPIENTS);
		mStatisticsNotifyRecipientsEditor = new NotifyRecipientsEditor(
				user,
				preferences,
				PreferencesUser.Key.PUSH_SERVICE__JOB_STATISTICS_NOTIFY_RECIPIENTS);
	}

	public String getmReturnForward() {
		return mReturnForward;
	}

	public String getmJobID() {
		return mJobID;
	}

	public Vector<Vector<String>> getmSampleRecipients() {
		return mSampleRecipients;
	}

	public Vector<String> getmHeaderValues() {
		return mHeaderValues;
	}

	public long getmRecipientsTimestamp() {
		return mRecipientsTimestamp;
	}

	public long getmContentTimestamp() {
		return mContentTimestamp;
	}

	public long getmTrackingInfoTimestamp() {
		return mTrackingInfoTimestamp;
	}

	public long getmSenderInfoTimestamp() {
		return mSenderInfoTimestamp;
	}

	public long getmTestSendInfoTimestamp() {
		return mTestSendInfoTimestamp;
	}

	public boolean ismDynamicJob() {
		return mDynamicJob;
	}

	public boolean ismContinueInPreviousAutoRepeatChain() {
		return mContinueInPreviousAutoRepeatChain;
	}

	public void setmContinueInPreviousAutoRepeatChain(boolean pIsContinueInPreviousAutoRepeatChain) {
		mContinueInPreviousAutoRepeatChain = pIsContinueInPreviousAutoRepeatChain;
	}

	/**
	 * Returns whatever the delivery editor currently holds as selected.
	 */
	public Vector<NotifyRecipient> getDeliveryNotifyRecipients() {
		return mDeliveryNotifyRecipientsEditor.getSelectedRecipients();
	}

	/**
	 * Passes the list and both flags to the editor unchanged; an InternalServerException from the
	 * editor propagates to the caller.
	 */
	public void setDeliveryNotifyRecipients(
			Vector<NotifyRecipient> mDeliveryNotifyRecipients,
			boolean includeDisabled, boolean includeSelected)
		throws InternalServerException {

		mDeliveryNotifyRecipientsEditor.initializeSelectedRecipients(mDeliveryNotifyRecipients, includeDisabled, includeSelected);
	}

	public NotifyRecipientsEditor getDeliveryNotifyRecipientsEditor() {
		return mDeliveryNotifyRecipientsEditor;
	}

	public Vector<NotifyRecipient> getStatisticsNotifyRecipients() {
		return mStatisticsNotifyRecipientsEditor.getSelectedRecipients();
	}

	/**
	 * Mirrors the delivery setter, but acts on the statistics editor.
	 */
	public void setStatisticsNotifyRecipients(
			Vector<NotifyRecipient> mStatisticsNotifyRecipients,
			boolean includeDisabled, boolean includeSelected)
		throws InternalServerException {

		mStatisticsNotifyRecipientsEditor.initializeSelectedRecipients(mStatisticsNotifyRecipients, includeDisabled, includeSelected);
	}

	public NotifyRecipientsEditor getStatisticsNotifyRecipientsEditor() {
		return mStatisticsNotifyRecipientsEditor;
	}

	public ZStaggeredSendingSettings getmStaggeredSendingSettings() {
		return mStaggeredSendingSettings;
	}
}
