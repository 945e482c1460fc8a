package com.mitevik.lui.model.sender;

import com.mitevik.lib.io.ByteCountingOutputStream;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.TestRecipientsForm;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.ListservConnection;
import com.mitevik.lui.model.UserLevelListservConnector;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.MultiSpamFilterCheckResults;
import com.mitevik.lui.model.it019.User;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Checks the mail job content for spam by sending it to LISTSERV's SPAMREPT command. The outcome
 * is stored on the job's test send info as either a report or an error. Nothing is delivered to
 * recipients.
 */
public class SpamChecker extends MailJobSender {

	/**
	 * Creates a spam checker for the mail job, using the test recipients defined in the form parameter.
	 * 
	 * @param job
	 * @param form
	 * @param senderAuthorizer
	 * @param jobNumber
	 */
	public SpamChecker(MailJob job, TestRecipientsForm form, User senderAuthorizer, int jobNumber) {
		super(job, form, senderAuthorizer, jobNumber, false, false, null, null, null);
	}

	/**
	 * Returns whether spam filtering is enabled in LISTSERV.
	 * 
	 * @param listservConnector
	 * @return
	 * @throws MissingListservPasswordException 
	 * @throws ListservIOException 
	 * @throws BadListservPasswordException 
	 * @throws NoListservDefinedException 
	 * @throws BadListservCommandException 
	 */
	public static boolean isSpamFilterEnabledAtLISTSERV(UserLevelListservConnector listservConnector) throws ListservConnection.NoListservDefinedException, ListservConnection.ListservIOException, ListservConnection.BadListservPasswordException, ListservConnection.BadListservCommandException, ListservConnection.MissingListservPasswordException {
		// The INI switch turns the check off without contacting LISTSERV at all.
		if ( LUIMain.sIniValues.getIniBoolean(LUIIni.Entry.DISABLE_SPAM_CHECK, false) )
			return false;
		
		// send command
		String response = listservConnector.getmSendConnection().doTCPGUISendWithTicket("SPAMREPT()", 0);
		
		// The response must be a bare integer, where 0 means enabled. Any other text throws the
		// unchecked NumberFormatException to the caller.
		return ( Integer.parseInt(response) == 0);
	}
	
	/**
	 * Runs the spam check in the calling thread.
	 */
	public void startCheckAndWait() {
		// No new thread is started. Because run is synchronized, concurrent calls on the same
		// instance are serialized.
		this.run();
	}
	
	@Override
	public synchronized void run() {

		try {
			LUIMain.GATEKEEPER.enter();
			LUIMain.sLogger.log(mJob, mSendAuthorizer, "Checking mail job content for spam");

			/*
			 * Prepare HTML and text versions
			 */
			mMessage.prepare();

			/*
			 * Create input to spamreport
			 */
			mWriter.startNewDDPart(null);
			try {
				final ByteArrayOutputStream bytesOut = new ByteArrayOutputStream();
				final ByteCountingOutputStream byteCount = new ByteCountingOutputStream(bytesOut);
				// The whole message is rendered into memory first, so its size can be checked
				// before anything is sent to LISTSERV.
				mMessage.writeTo(byteCount);

				// also bail out before transmission if message is way too long.
				if( byteCount.getmByteCount() > mUserHubSettings.getmMaxMessageSize() ) {
					throw new ByteCountingOutputStream.TooManyBytesException("Too many bytes written to output stream", mUserHubSettings.getmMaxMessageSize());			
				}

				byteCount.flush();
				mWriter.writeToDDMultiLineAsISO1(new InputStreamReader(new ByteArrayInputStream(bytesOut.toByteArray()), "ISO8859_1"));
			}
			catch( ByteCountingOutputStream.TooManyBytesException e ) {
				// Rethrown unchanged so it reaches the outer size-error handler, not the
				// IOException wrapping below.
				throw e;
			} catch (IOException e) {
				throw new InternalServerException("Unable to prepare conditional block message", e);
			}
			// Set only once the DD part is complete. The finally block deletes the DD file only
			// when this is non-null.
			mDDIdentifierDATA = mWriter.finishDDPart();

			/*
			 * Invoke SPAMREPT
			 */
			String result = mWriter.getmSendConnection().doTCPGUISendWithTicket("SPAMREPT(" + mDDIdentifierDATA + ")", 0, ListservConnection.PrivilegeLevel.STANDARD_USER);

			// extract spam check result
			boolean spamFound = false;
			try {
				// The response has the form "<code> <encoded report>", e.g. "2 14_***TAB***
				// Body...". Without a space, the whole response is the code.
				int firstSpaceIndex = result.indexOf(' ');
				if( firstSpaceIndex < 0) {
					firstSpaceIndex = result.length();
				}
				int errorCode = Integer.parseInt(result.substring(0, firstSpaceIndex));
				// Code 2 means spam and 0 means clean. The codes 1 and -2, any other code, and a
				// non-numeric code all end the check with an UnableToPerformSpamCheckException.
				if (errorCode == 2) {
					spamFound = true;
				}
				else if (errorCode == 1) {
					throw new UnableToPerformSpamCheckException("Spam filter not configured properly at LISTSERV");
				}
				else if (errorCode == -2) {
					throw new UnableToPerformSpamCheckException("Spam filter unexpectedly not configured at LISTSERV", "testSend/checkSpam.err.spamFilterNotEnabledAtLISTSERV");
				}
				else if (errorCode != 0) {
					throw new UnableToPerformSpamCheckException("Unable to perform spam check, LISTSERV response was: " + result);
				}
			}
			catch( NumberFormatException e ) {
				throw new UnableToPerformSpamCheckException("Unable to perform spam check, LISTSERV response was: " + result);
			}

			TabbedSpamCheckerReport report = new TabbedSpamCheckerReport(spamFound);

			// advance beyond the LISTSERV error code
			int start = result.indexOf(' ') + 1;

			// indexOf gives -1 when there is no space, so start is 0. A valid code with no report
			// text is therefore treated as an I/O error.
			if (start <= 0) {
				throw new ListservConnection.ListservIOException("Unable to parse spam report result", mUserHubSettings.getSendConnection());
			}

			// decode the encoded spam report into tabs
			decodeEncodedSpamAssassinReport(start, result, report);

			/*
			 * Update test send info to include the spam check report
			 */
			try(final Sync.Lock lock = Sync.getWriteLock((MailJob) mJob);) {

				((MailJob)mJob).getmTestSendInfo().setmSpamCheckResults(new MultiSpamFilterCheckResults(report));	 

				// Setting the results, logging and storing all happen under the job's write lock,
				// so the stored job includes the new report.
				LUIMain.sLogger.log(mJob, mSendAuthorizer, spamFound ? "SPAM found in mail job content":"spam check passed, no spam found");

				((MailJob)mJob).store();
			}

		} catch (DropInElementCache.DropInReplacementException e) {
			((MailJob)mJob).getmTestSendInfo().setmSpamCheckError(e);
		} catch (ByteCountingOutputStream.TooManyBytesException e) {
			((MailJob)mJob).getmTestSendInfo().setmSpamCheckError(e);
		} catch (Throwable e) {
			// Any other failure is logged with a notification and recorded as the spam check
			// error. It is not rethrown.
			LUIMain.sLogger.logAndNotify(mJob, mSendAuthorizer, "Unable to perform spam check, problem was: " + Util.getStackTrace(e));
			((MailJob)mJob).getmTestSendInfo().setmSpamCheckError(e);
		} finally {
			// Always runs, pairing the enter call above even when the check fails.
			LUIMain.GATEKEEPER.exit();

			// A failed DD file deletion is only logged. It never changes the recorded check
			// result.
			if (mDDIdentifierDATA != null) {
				String response = null;
				try {
					// delete file from container
					response = mWriter.getmSendConnection().doTCPGUISendAnonymous("X-MAKEDD DELETE " + mDDIdentifierDATA, 0);
					mWriter.getmSendConnection().checkResponseForOK(response);
				} catch (ListservConnection.ListservIOException e) {
					LUIMain.sLogger.logAndNotify("Problem deleting DD-file with identifier " + mDDIdentifierDATA + " in LISTSERV: " + Util.getStackTrace(e));
				} catch (ListservConnection.NoListservDefinedException e) {
					LUIMain.sLogger.logAndNotify("Problem deleting DD-file with identifier " + mDDIdentifierDATA + " in LISTSERV: " + Util.getStackTrace(e));
				} catch (ListservConnection.BadListservCommandException e) {
					LUIMain.sLogger.logAndNotify("Problem deleting DD-file with identifier " + mDDIdentifierDATA + " in LISTSERV. Response: " + response + "\r\n" + Util.getStackTrace(e) );
				}
			}

		}
	}
	
	@Override
	public synchronized boolean isNormalDeliveryOfUnhandledJob() {

		// Always false for spam checks.
		return false;

	}
	
	/*
	 * Simple data structure to hold information on a single tab in a #TabbedSpamCheckerReport 
	 */
	public static class ZSpamCheckerReport {

		/**
		 * The fields are final, but the builders can still be changed. createTab replaces the
		 * whole entry to change the flags while keeping the same builders.
		 */
		public final boolean mFlaggedAsSpam;
		public final boolean mSelected;
		public final StringBuilder mReport;
		public final StringBuilder mHTMLSafeReport;

		private ZSpamCheckerReport(final boolean pFlaggedAsSpam, final boolean pSelected, final StringBuilder pReport, final StringBuilder pHTMLSafeReport) {

			mFlaggedAsSpam = pFlaggedAsSpam;
			mSelected = pSelected;
			mReport = pReport;
			mHTMLSafeReport = pHTMLSafeReport;

		}

	}

	/**
	 * Tab order is kept in mTabLabels and tab content by label in mTabs. A duplicate label adds a
	 * second entry to mTabLabels but overwrites the single mTabs entry.
	 */
	public static class TabbedSpamCheckerReport {

		private boolean mSpamFound;
		private Vector<String> mTabLabels = new Vector<String>();
		private Hashtable<String, ZSpamCheckerReport> mTabs = new Hashtable<String, ZSpamCheckerReport>();
		/**
		 * -1 means no explicit selection, so getIndexOfSelectedTab works out the index from the
		 * tab flags.
		 */
		private int mSelectedTabIndex = -1;

		private boolean mLastTabForMultipleSpamCheckers;


		public TabbedSpamCheckerReport(boolean pSpamFound) {

			mSpamFound = pSpamFound;

		}

		/*
		 * Creates a new tab, or, once 7 tabs exist, appends the new tab's
		 * content to the last tab instead.
		 * 
		 * Returns the label of the tab that receives the content when tabs
		 * are combined, or null if a new tab was created.
		 */
		private String createTab(String pLabel, boolean pFlaggedAsSpam, boolean pSelected) {

			String tabReturn = null;

			// At most 7 tabs exist. The 8th and any later tabs are merged into the 7th.
			if (mTabLabels.size() < 7) {

				mTabLabels.add(pLabel);
				mTabs.put(pLabel, new ZSpamCheckerReport(pFlaggedAsSpam, pSelected, new StringBuilder(), new StringBuilder()));

			} else {
				// combine into the last tab
				String labelNextPurportedLevel = mTabLabels.elementAt(mTabLabels.size() -1);

				StringBuilder reportElement = mTabs.get(labelNextPurportedLevel).mReport;
				StringBuilder reportElementHTML = mTabs.get(labelNextPurportedLevel).mHTMLSafeReport;

				// if this is the first combined tab, update its content of text and HTML fields
				if( ! mLastTabForMultipleSpamCheckers ) {

					// insert a few CRLF and the very original tab label
					reportElement.insert(0, "\r\n");
					reportElement.insert(0, "\r\n");
					// All three inserts go at index 0, so the text ends up as "<label>:\r\n\r\n"
					// followed by the earlier content.
					reportElement.insert(0,labelNextPurportedLevel + ':');

					/*
					 * Repeat operation on HTML report, make sure text inserted is HTML-safe
					 */
					final StringBuilder lIntroTitle = Util.escapeConsecutiveSpaces(Util.encodeHTMLString(new StringBuilder(labelNextPurportedLevel)));
					lIntroTitle.append(":<br><br>");
					reportElementHTML.insert(0,lIntroTitle);

				}

				// separate the combined reports in the HTML version
				reportElementHTML.append("<br><hr>");

				// Set after the first merge so the original label heading is inserted only once.
				mLastTabForMultipleSpamCheckers = true;

				// update report in this level with the new chunks to add
				addChunkToTab(labelNextPurportedLevel, "");  
				// Each merged report is introduced by a blank line, a "<label>:" line and another
				// blank line.
				addChunkToTab(labelNextPurportedLevel, pLabel + ":");
				addChunkToTab(labelNextPurportedLevel, "");

				ZSpamCheckerReport oldElement = mTabs.get(labelNextPurportedLevel);
				// A merged tab counts as spam or selected if any of its parts was.
				mTabs.put(labelNextPurportedLevel, new ZSpamCheckerReport(pFlaggedAsSpam || oldElement.mFlaggedAsSpam, pSelected || oldElement.mSelected, oldElement.mReport, oldElement.mHTMLSafeReport));

				tabReturn = labelNextPurportedLevel;

			}

			return tabReturn;

		}

		private void addChunkToTab(String pLabel, String pChunk) {

			// A null label means no tab is current. Chunks then go to a tab with an empty label,
			// which is created as selected.
			if( pLabel == null ) {

				pLabel = "";
				if (mTabs.get(pLabel) == null) {
					createTab("", false, true);
				}

			}

			StringBuilder reportElement = mTabs.get(pLabel).mReport;

			reportElement.append(pChunk);
			reportElement.append("\r\n");

			/*
			 * repeat operation on HTML report, make sure text inserted is HTML-safe
			 */
			StringBuilder reportElementHTML = mTabs.get(pLabel).mHTMLSafeReport;

			// The HTML copy of each chunk is HTML-encoded, has consecutive spaces escaped and ends
			// with "<br>" instead of CRLF.
			final StringBuilder lHTMLSafe = Util.escapeConsecutiveSpaces(Util.encodeHTMLString(new StringBuilder(pChunk)));

			reportElementHTML.append(lHTMLSafe);
			reportElementHTML.append("<br>");

		}

		public boolean ismSpamFound() {
			return mSpamFound;
		}

		public int getTabCount() {
			return mTabLabels.size();
		}

		public String getTabLabel(int pIndex) {

			return mTabLabels.elementAt(pIndex);

		}

		public String getReportForTab(String pTabLabel) {

			// The label must exist in mTabs, otherwise this throws NullPointerException. The same
			// applies to the two methods below.
			return mTabs.get(pTabLabel).mReport.toString();

		}

		public String getHTMLReportForTab(String pTabLabel) {

			return mTabs.get(pTabLabel).mHTMLSafeReport.toString();

		}

		public boolean isTabFlaggedAsSpam(String pTabLabel) {

			return mTabs.get(pTabLabel).mFlaggedAsSpam;

		}

		public int getIndexOfSelectedTab() {

			// An explicit selection takes priority. Otherwise the last tab flagged as selected
			// wins, or 0 when none is flagged.
			if (mSelectedTabIndex > -1) {
				return mSelectedTabIndex;
			}

			int lIndexSelected = 0;
			for (int i=0; i<mTabLabels.size(); i++) {
				String lLabel = mTabLabels.elementAt(i);
				if (mTabs.get(lLabel).mSelected) {
					lIndexSelected = i;
				}
			}

			return lIndexSelected;
		}

		public void setIndexOfSelectedTab(int pIndexOfSelectedTab) {

			mSelectedTabIndex = pIndexOfSelectedTab;

		}

		public boolean ismLastTabForMultipleSpamCheckers() {

			return mLastTabForMultipleSpamCheckers;

		}

	}

	/**
	 * Decodes the encoded SpamAssassin report as returned by SPAMREPT
	 * into individual report tabs. Each chunk is encoded as {length}_{chunk};
	 * chunks starting with ***TAB*** start a new tab.
	 *
	 * @param pStartIndex the location in <code>pInput</code> where the report starts
	 * @param pInput the full raw spam report result
	 * @param pReportResult the result
	 */
	public static void decodeEncodedSpamAssassinReport(int pStartIndex, String pInput, TabbedSpamCheckerReport pReportResult) {

		final String TOKEN_TAB = "***TAB***";
		final String TOKEN_SPAM = "***SPAM***";
		final String TOKEN_SELECTED = "***SELECTED***";

		// the tab under which the next chunk should write its result
		String crtTab = null;

		int start = pStartIndex;

		try {
			// advance through each chunk: {length of chunk}_{chunk}
			while( start < pInput.length() ) {

				// find the underscore ending the chunk length
				int firstColon = pInput.indexOf('_', start + 1);

				if( firstColon <= start ) {

					/*
					 * No further chunk length, append the rest to the current tab and quit
					 */
					pReportResult.addChunkToTab(crtTab, pInput.substring(start));

					return;
				}

				// parse chunk length, handle '_'
				String chunkLengthStr = pInput.substring(start, firstColon);
				// A non-numeric length ends decoding, and the rest of the input is appended as raw
				// text.
				int chunkLength = Integer.parseInt(chunkLengthStr);

				if (chunkLength > 0) {

					// For "5_hello" at start, the chunk is "hello" and the next chunk begins 7
					// characters later. A zero length skips just "0_".
					String proposedPrefix = pInput.substring(start + chunkLengthStr.length() + 1, start + chunkLengthStr.length() + 1 + chunkLength);

					// inspect if the chunk contains expected commands
					if( proposedPrefix.startsWith(TOKEN_TAB) ) {

						final boolean lTabFlaggedAsSpam;
						int lStartIndexToRemove = TOKEN_TAB.length();
						int lIndexOfSpamToken = proposedPrefix.indexOf(TOKEN_SPAM);

						/*
						 * The tab should be flagged as spam 
						 */
						if (lIndexOfSpamToken > -1) {

							lTabFlaggedAsSpam = true;
							lStartIndexToRemove = lIndexOfSpamToken + TOKEN_SPAM.length();

						} else {

							lTabFlaggedAsSpam = false;

						}

						final boolean lTabSelected;
						int lIndexOfSelectedToken = proposedPrefix.indexOf(TOKEN_SELECTED);

						/*
						 * The tab should be flagged as selected
						 */
						if (lIndexOfSelectedToken > -1) {
							lTabSelected = true;
							// The tab name starts after whichever token ends last, plus one
							// separator character. For example, "***TAB******SPAM*** Body" gives a
							// spam tab named "Body".
							lStartIndexToRemove = Math.max(lStartIndexToRemove, lIndexOfSelectedToken + TOKEN_SELECTED.length());
						} else {
							lTabSelected = false;
						}

						String tabName = proposedPrefix.substring(lStartIndexToRemove + 1);
						String tabReturn = pReportResult.createTab(tabName, lTabFlaggedAsSpam, lTabSelected);
						// the next chunks go to the new tab, or to the existing tab it was combined into
						crtTab = tabReturn != null ? tabReturn : tabName;
					}
					else {

						/*
						 * Last piece read doesn't look like a TAB commands,
						 * just append to current tab
						 */
						pReportResult.addChunkToTab(crtTab, proposedPrefix);

					}

				}

				// advance to the next chunk
				start += (chunkLength + chunkLengthStr.length() + 1);

			}

		} catch (NumberFormatException e) {

			/*
			 * Report is wrong somehow, append the rest as is.
			 */
			pReportResult.addChunkToTab(crtTab, pInput.substring(start));

		}

	}

	public static class UnableToPerformSpamCheckException extends Exception {

		/**
		 * An optional message key for the error, null when only the text message is given.
		 */
		public final String mErrorKey;

		public UnableToPerformSpamCheckException(final String pMessage) {

			super(pMessage);
			mErrorKey = null;

		}

		public UnableToPerformSpamCheckException(final String pMessage, final String pErrorKey) {

			super(pMessage);
			mErrorKey = pErrorKey;

		}

	}

}
