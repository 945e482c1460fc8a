/*
 * Runs one test delivery, or only a spam check, for the mail job held in the HTTP session, on its
 * own thread. The constructor takes the job, user, form wrapper and resource bundle from the
 * session, and run() works on those. run() enters the global gatekeeper and may register the job
 * for tracking. It then copies the test recipients form into the job and stores it under the job's
 * write lock, and either sends test mails through MailJobSender or runs a SpamChecker. Most
 * outcomes are recorded through endTestSendThread on the job's test send info, but a few early
 * failures are left in mError instead. Threads waiting on this object are notified once the send
 * is marked running and again when run() ends.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.io.ByteCountingOutputStream;
import com.mitevik.lib.logging.ActivityBacklog;
import com.mitevik.lib.logging.SessionActivityBacklog;
import com.mitevik.lib.struts.ActionException;
import com.mitevik.lib.struts.ActionFormModelBase;
import com.mitevik.lib.struts.ActionUserInputException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Gatekeeper;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobsTable;
import com.mitevik.lui.form.TestRecipientsForm;
import com.mitevik.lui.form.TestSendFormWrapper;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.ZErrorInfo;
import com.mitevik.lui.model.sender.MailJobSender;
import com.mitevik.lui.model.sender.SpamChecker;

import java.sql.SQLException;
import java.util.ResourceBundle;

import javax.mail.MessagingException;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionMapping;

public class TestSendThread extends Thread {

	/**
	 * Each pass of a test send: NORMAL sends the job as it is, while PLAIN forces plain content
	 * and appends a localized subject suffix read from mKey.
	 */
	private enum TestSendType {
		NORMAL(null, false),
		PLAIN("testSend.msg.testMailSubjectSuffix.plain", true);

		public final String mKey;
		public final boolean mActAsPlainContent;

		TestSendType(String key, boolean actAsPlainContent) {
			mKey = key;
			mActAsPlainContent = actAsPlainContent;
		}
	}

	private ActionMapping 		mMapping;
	private MailJob 			mJob;
	private User				mUser;
	private TestRecipientsForm 	mTestRecipForm;
	private TestSendFormWrapper	mFormWrapper;
	private ResourceBundle		mBundle;
	private HttpSession 		mSession;
	private boolean				mOnlySpamCheck;
	/**
	 * Stays null unless one of the early-exit paths sets it; failures after sending has started
	 * are written to the job's test send info instead.
	 */
	private Throwable			mError;

	public TestSendThread(ActionMapping 		mapping,
						  TestRecipientsForm 	testRecipForm,
						  HttpSession 			session,
						  boolean				onlySpamCheck) throws InvalidUsageException {
		super("TestSendThread");
		// The session must also be non-null, since the constructor reads attributes from it
		// directly.
		if (testRecipForm == null) {
			throw new InvalidUsageException();
		}
		mMapping = mapping;
		mJob = (MailJob) LUIMain.getFromSessionSafely(session, MailJob.SESSION_KEY);
		mUser = (User) session.getAttribute(User.SESSION_KEY);
		mTestRecipForm = testRecipForm;
		mFormWrapper = (TestSendFormWrapper) LUIMain.getFromSessionSafely(session, "testSendFormWrapper");
		mBundle = LUIMain.getBundle(session);
		mSession = session;
		mOnlySpamCheck = onlySpamCheck;
	}

	/**
	 * Returns the failure stored by run(), or null when run() has not finished, succeeded, or
	 * recorded its failure only in the test send info.
	 */
	public Throwable getmError() {
		return mError;
	}

	@Override
	public void run() {

		try (Gatekeeper mGK = LUIMain.GATEKEEPER.enter()) {

			// Refuses to start when the form wrapper is stale against the model, before any
			// tracking registration or store happens.
			if (mFormWrapper.isOlderThanModel()) {
				mError = new ActionException(
						"testSend.err.notSentNotStored",
						new ActionError("testSend.err.jobModifiedBeforeSend"),
						mMapping.findForward("explorer"));
				return;
			}

			long start = System.currentTimeMillis();

			try {
				// Registers a new tracking entry or updates the existing one, using the reference
				// kept in the form, and writes the returned reference back so later runs reuse it.
				if (mFormWrapper.isTrackingOn()) {
					int trackerJobRef;
					try {
						trackerJobRef = mTestRecipForm.getmTrackerJobRef();
						trackerJobRef =
								JobsTable.get().registerOrUpdateTrackingInfoForJob(
														trackerJobRef,
														mFormWrapper.getmID(),
														mFormWrapper.getmIDPrefix() + "-" + mFormWrapper.getmID(),
														System.currentTimeMillis(),
														mFormWrapper.getTrackingType());
						mTestRecipForm.setmTrackerJobRef(trackerJobRef);
					} catch (SQLException e) {
						// The tracker host appears only in the log text and falls back to
						// "localhost" when the ini entry is missing.
						final String trackerHost = LUIMain.sIniValues.getIniString(LUIIni.Entry.TRACKER_HOST, "localhost");
						LUIMain.sLogger.logAndNotify(mJob, mUser, "Error while registering job for tracking at host " + trackerHost + ": " + Util.getStackTrace(e));
						mError = new ActionUserInputException(
								"testSend.err.notSent",
								new ActionError("testSend.err.registerAtTrackerFailed", Util.encodeHTMLString(e.getMessage())),
								mMapping.findForward("editRecipients"));
						return;
					}
				}
				// Keeps at least three input rows; for example, 1 recipient gives 3 rows and 5
				// recipients give 5.
				mTestRecipForm.setmTestRecipientRows(Math.max(3, mTestRecipForm.getmTestRecipients().size()));

				mTestRecipForm.adjustDownloadEncoding();

				// Reset the result message for this run.
				mTestRecipForm.setmTestSendResult("");

				try {
					// The form is copied into the model, the view password is initialised and the
					// job is stored under one write lock. Another thread therefore never sees a
					// half-applied form.
					try (Sync.Lock mJobLock = Sync.getWriteLock(mJob)) {
						mJob.getmTestSendInfo().beanToModel(mTestRecipForm, mUser, false);
						mJob.initViewInBrowserPassword();
						mJob.store(mJob.getmID());
					}
					// Runs only after a successful store, so the wrapper's subject matches what
					// was saved.
					mFormWrapper.setContentSubject(mTestRecipForm.getmSubject());
				} catch (ActionFormModelBase.ModelExternallyModifiedException e) {
					mError = new ActionUserInputException("testSend.err.notSentNotStored", new ActionError(e.getMessageKey()));
					return;
				}

				if (!mOnlySpamCheck) {
					String demoLinePlain = null;
					String demoLineHTML = null;
					// In demo mode both demo lines come from the bundle and are passed through to
					// every sender; a missing line aborts with an internal error.
					if (User.getStandardServerStatus(mSession).mRunMode == StandardServerRunMode.DEMO) {
						demoLinePlain = mBundle.getString("runmode.msg.demoLinePlain");
						demoLineHTML = mBundle.getString("runmode.msg.demoLineHTML");
						if (demoLinePlain == null || demoLineHTML == null) {
							mError = new InternalServerException("Illegal State", "testSend.err.notSent.header", mMapping.findForward("home"));
							return;
						}
						// Each demo line must contain at least 50 letters. A line with 49 letters
						// plus punctuation fails this check and ends the run with an internal
						// error.
						int letterCount = 0;
						for (int i = 0; i < demoLinePlain.length(); i++) {
							if (Character.isLetter(demoLinePlain.charAt(i))) {
								letterCount++;
							}
						}
						if (letterCount < 50) {
							mError = new InternalServerException("Illegal State", "testSend.err.notSent.header", mMapping.findForward("home"));
							return;
						}
						letterCount = 0;
						for (int i = 0; i < demoLineHTML.length(); i++) {
							if (Character.isLetter(demoLineHTML.charAt(i))) {
								letterCount++;
							}
						}
						if (letterCount < 50) {
							mError = new InternalServerException("Illegal State", "testSend.err.notSent.header", mMapping.findForward("home"));
							return;
						}
					}

					try {
						// Marks the test send as running before the notify below, so a woken
						// waiter already sees the running state.
						try (Sync.Lock mJobLock = Sync.getWriteLock(mJob)) {
							mJob.getmTestSendInfo().startTestSendThread(start);
						}
						synchronized (this) {
							// The test send is now marked as running; wake up threads waiting for that
							notifyAll();
						}
						try {
							// A DKIM failure is turned into a MessageForUserException and handled
							// by the user-friendly handler below.
							new UserHubSettings(mUser).validateDKIM(mUser, mJob);
						} catch (CacheScopeHubSettings.DKIMValidationException e) {
							throw new MessageForUserException(e.getMessageKey(), new String[] { e.getMergeValue() });
						}
						String parentABSplitID = mJob.getParentABSplitJobID();
						// For a child of an A/B split job, validation runs while holding the
						// user's multi-job lock and then the parent's write lock, always in that
						// order.
						if (parentABSplitID != null) {
							ABSplitJob parent = LUIMain.getJobCache().getABSplitJob(parentABSplitID);
							try (Sync.Lock mABSplitListLock = Sync.getLock(JobCache.MULTI_JOB_LOCK, mUser)) {
								try (Sync.Lock mParentLock = Sync.getWriteLock(parent)) {
									mJob.validateBeforeTestDelivery(mSession);
								}
							}
						} else {
							mJob.validateBeforeTestDelivery(mSession);
						}
						mFormWrapper.prepareSenderBeforeDelivery();
						ZErrorInfo result = sendTestMails(demoLinePlain, demoLineHTML);
						// Sending has already happened, so a model change during the send cannot
						// be undone. The ActionException thrown then falls into the generic
						// Exception handler, gets wrapped as an InternalServerException and is
						// recorded as an internal server error.
						if (!mFormWrapper.isOlderThanModel()) {
							try (Sync.Lock mJobLock = Sync.getWriteLock(mJob)) {
								mJob.getmTestSendInfo().endTestSendThread(true, start, result, mUser, mFormWrapper.getActionTrackingCookieInfo() != null);
							}
						} else {
							// Actually, we can't roll back at this point, since the sending has started.
							throw new ActionException(
									"testSend.err.noVerify",
									new ActionError("testSend.err.jobModifiedAfterSend"),
									mMapping.findForward("explorer"));
						}
						return;
					// Handle as many errors as possible in a user-friendly way.
					} catch (MessageForUserException e) {
						LUIMain.sLogger.logSessionActivity(mSession, mJob, "Error while sending test emails: " + Util.format(mBundle, e.getMessageKey(), e.getMergeValues()));
						try (Sync.Lock mJobLock = Sync.getWriteLock(mJob)) {
							mJob.getmTestSendInfo().endTestSendThread(	false,
																		start,
																		new ZErrorInfo(e.getMessageKey(), e.getMergeValues()),
																		mUser,
																		false);
						}
					} catch (DropInElementCache.ListservConditionReplacementException e) {
						// The merge value is turned into a message through prepareMessage before
						// it is logged and recorded. The log prefix depends on whether the failing
						// condition belongs to a widget.
						String replacementKey = e.getHTMLSafeMergeValue();
						replacementKey = DropInElementCache.prepareMessage(mBundle, replacementKey, e);
						LUIMain.sLogger.logSessionActivity(mSession, mJob, (e.mForWidgetCondition ? "Widget condition error: " : "LISTSERV conditional block error: ") + Util.format(mBundle, e.getMessageKey(), new Object[] { replacementKey }));
						try (Sync.Lock mJobLock = Sync.getWriteLock(mJob)) {
							mJob.getmTestSendInfo().endTestSendThread(	false,
																		start,
																		new ZErrorInfo(e.getMessageKey(), replacementKey),
																		mUser,
																		false);
						}
					} catch (DropInElementCache.DropInReplacementException e) {
						String message = e.getHTMLSafeMergeValue();
						// Only replacement-related keys get their value prepared; other drop-in
						// keys keep the HTML-safe merge value as it is.
						if (e.getMessageKey().startsWith("dropIns/dropInReplacement.err.replacement.")) {
							message = DropInElementCache.prepareMessage(mBundle, message, null);
						}
						LUIMain.sLogger.logSessionActivity(mSession, mJob, "Drop-in replacement error: " + Util.format(mBundle, e.getMessageKey(), new Object[] { message }));
						try (Sync.Lock mJobLock = Sync.getWriteLock(mJob)) {
							mJob.getmTestSendInfo().endTestSendThread(	false,
																		start,
																		new ZErrorInfo(e.getMessageKey(), message),
																		mUser,
																		false);
						}
					} catch (Exception e) {
						// The size limit may be hit directly or reported as the next exception of
						// a MessagingException. Either way, the limit's maximum is recorded as the
						// merge value.
						ByteCountingOutputStream.TooManyBytesException t = null;
						if (e instanceof ByteCountingOutputStream.TooManyBytesException) {
							t = (ByteCountingOutputStream.TooManyBytesException) e;
						} else if (e instanceof MessagingException && ((MessagingException)e).getNextException() instanceof ByteCountingOutputStream.TooManyBytesException) {
							t = (ByteCountingOutputStream.TooManyBytesException) ((MessagingException)e).getNextException();
						}
						if (t != null) {
							String messageKey = "app.err.sendSizeLimitExceeded";
							String maxSize = String.valueOf(t.mMax);
							LUIMain.sLogger.logSessionActivity(mSession, mJob, "Error while sending test emails: " + Util.format(mBundle, messageKey, new Object[] { maxSize }));
							try (Sync.Lock mJobLock = Sync.getWriteLock(mJob)) {
								mJob.getmTestSendInfo().endTestSendThread(	false,
																			start,
																			new ZErrorInfo(messageKey, maxSize),
																			mUser,
																			false);
							}
						// Other exception should be reported here
						} else {
							// Other failures reach the outer InternalServerException handler;
							// wrapping first means that handler logs them and records the generic
							// error.
							if (e instanceof InternalServerException) {
								throw (InternalServerException) e;
							}
							throw new InternalServerException("Error during test delivery", e);
						}
					}
				} else {
					// Clear any previous spam check error before checking again.
					try (Sync.Lock mJobLock = Sync.getWriteLock(mJob)) {
						mJob.getmTestSendInfo().setmSpamCheckError(null);
					}
					// The spam check runs and is awaited within this thread, so run() ends only
					// after it finishes.
					new SpamChecker(mJob, mTestRecipForm, mUser, mTestRecipForm.getmTrackerJobRef()).startCheckAndWait();
				}
			} catch (InternalServerException e) {
				// Logs to the session's activity backlog, then records a generic internal server
				// error. If storing that result also fails, the second failure is only logged.
				e.logException(
						LUIMain.sLogger,
						(ActivityBacklog) mSession.getAttribute(SessionActivityBacklog.SESSION_KEY),
						"Exception while sending test emails");
				// Record the failure in the test send info.
				try {
					try (Sync.Lock mJobLock = Sync.getWriteLock(mJob)) {
						mJob.getmTestSendInfo().endTestSendThread(false, start, new ZErrorInfo("testSend/result.err.internalServerError"), mUser, false);
					}
				} catch (InternalServerException e2) {
					e2.logException(
							LUIMain.sLogger,
							(ActivityBacklog) mSession.getAttribute(SessionActivityBacklog.SESSION_KEY),
							"Error while trying to store failure reason");
				}
			} catch (Throwable e) {
				// Last resort for anything else, including runtime errors: it notifies with the
				// stack trace and records the same generic failure as above.
				LUIMain.sLogger.logAndNotify(
						mJob,
						"Error while sending test emails: " + Util.getStackTrace(e),
						(ActivityBacklog) mSession.getAttribute(SessionActivityBacklog.SESSION_KEY));
				// Record the failure in the test send info.
				try {
					try (Sync.Lock mJobLock = Sync.getWriteLock(mJob)) {
						mJob.getmTestSendInfo().endTestSendThread(false, start, new ZErrorInfo("testSend/result.err.internalServerError"), mUser, false);
					}
				} catch (InternalServerException e2) {
					e2.logException(
							LUIMain.sLogger,
							(ActivityBacklog) mSession.getAttribute(SessionActivityBacklog.SESSION_KEY),
							"Error while trying to store failure reason");
				}
			}

		} finally {
			// Always wake up waiting threads, whatever path was taken.
			synchronized (this) {
				// Runs on every path, including the early returns, so a thread waiting on this
				// object is never left blocked.
				notifyAll();
			}
		}
	}

	private ZErrorInfo sendTestMails(String demoLinePlain, String demoLineHTML)
	throws Exception {
		// The NORMAL pass alone decides the count. The PLAIN pass is sent only for HTML content
		// with alternative text when separate plain mails are enabled, and it changes only the
		// message key.
		int testMailsSent = sendTestMailsForType(TestSendType.NORMAL, demoLinePlain, demoLineHTML);
		String resultMsg = "testSend/result.msg.testMailsSent";
		if (mJob.isContentHTML() && mJob.getContentAltText() != null && mJob.getmTestSendInfo().ismSendSeparatePlainTextMail()) {
			sendTestMailsForType(TestSendType.PLAIN, demoLinePlain, null);
			resultMsg += ".plain";
		}
		// No mails from the NORMAL pass is a user-facing failure, even if the PLAIN pass sent
		// some.
		if (testMailsSent == 0) {
			throw new MessageForUserException("testSend/result.err.noTestMailsDeliveredPossiblySuppressed");
		}
		// For example, 5 test recipients with 3 mails sent gives the merge values "3" and "2".
		int mailsNotSentEstimate = mTestRecipForm.getmTestRecipients().size() - testMailsSent;
		return new ZErrorInfo(resultMsg, String.valueOf(testMailsSent), String.valueOf(mailsNotSentEstimate));
	}

	private int sendTestMailsForType(TestSendType type, String demoLinePlain, String demoLineHTML)
	throws Exception {
		// The flag and suffix are set on the shared form wrapper before the sender is built. After
		// a PLAIN pass they stay in that state until the next pass resets them.
		mFormWrapper.setmActAsPlainContent(type.mActAsPlainContent);
		if (type != TestSendType.NORMAL) {
			mFormWrapper.setContentSubjectSuffix(" " + mBundle.getString(type.mKey));
		} else {
			mFormWrapper.setContentSubjectSuffix(null);
		}
		MailJobSender sender = new MailJobSender(
										mFormWrapper,
										mTestRecipForm,
										mUser,
										mTestRecipForm.getmTrackerJobRef(),
										User.getStandardServerStatus(mSession).mAntiVirusSupported,
										false,
										mTestRecipForm.getmTestLine(),
										demoLinePlain,
										demoLineHTML);
		// Blocks until delivery to this pass's recipients is finished, then reports how many
		// recipients were counted.
		sender.startSendingAndWait();
		return sender.getRecipientsCount();
	}

}
