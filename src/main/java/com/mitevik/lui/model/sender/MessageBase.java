/*
 * Builds the MIME message for one delivery of a mail job, test send, forward-to-friend or spam
 * check, and provides the text-rewriting helpers its subclasses use while composing content.
 * prepare() creates mMessage, sets sender, reply and unsubscribe headers, and chooses a
 * single-part or multipart layout; the body and subject come from the abstract setContent, called
 * under a job lock with one database connection. getViewInBrowserURLs fills the
 * merge-field-to-placeholder map, which replaceRecipientSpecificDropIns extends and
 * replaceMergeFieldPlaceholders reads, so it must run before them. Other helpers rewrite listserv
 * conditional blocks, build tracking URLs, pick charsets and decide whether content from an
 * earlier delivery is reused.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.mail.ByteArrayDataSource;
import com.mitevik.lib.mail.IdPrefixedMimeMessage;
import com.mitevik.lib.mail.MailUtil;
import com.mitevik.lib.parser.CalculateException;
import com.mitevik.lib.parser.ParseException;
import com.mitevik.lib.parser.ResultType;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.DevelopmentUtilLib;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobURLMapTable;
import com.mitevik.lui.form.TestRecipientsForm;
import com.mitevik.lui.form.TestSendFormWrapper;
import com.mitevik.lui.form.TestSendWrapperBase;
import com.mitevik.lui.hosted.model.ForwardToFriendMailData;
import com.mitevik.lui.hosted.model.ForwardToFriendUserMessageProvider;
import com.mitevik.lui.hosted.model.HostedUtil;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.SimpleForwardToFriendHTMLMailData;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.URLProcessingInfo;
import com.mitevik.lui.model.it019.ABSplitJob;
import com.mitevik.lui.model.it019.MailAttachment;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.XHeaderField;
import com.mitevik.lui.model.sysdropin.CalculateErrorHandlerDuringDropInCreation;
import com.mitevik.lui.model.sysdropin.ParseErrorHandlerDuringDropInCreation;
import com.mitevik.lui.model.sysdropin.RecipientSpecificDataProviderWrapper;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInBase;
import com.mitevik.lui.model.sysdropin.SysDropInSubscribeURL;
import com.mitevik.lui.model.sysdropin.SysDropInUnsubscribeURL;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.v06.JobListType;
import com.mitevik.lui.model.v06.MailJobVariant;
import com.mitevik.lui.model.v06.MailJobVariantCollection;
import com.mitevik.lui.parser.LUIFormulaTree;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListRecipients;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListTopicsType;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.report.model.it012.ActionTrackingSettings;
import com.mitevik.lui.servlet.LandingPageServlet;
import com.mitevik.lui.servlet.ViewInBrowserServlet;
import com.mitevik.trk.TrackingReferenceIDs;
import com.mitevik.trk.servlet.EventServletBase;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.rmi.NotBoundException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.StringTokenizer;
import java.util.TreeSet;
import java.util.Vector;
import java.util.function.BiFunction;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;
import javax.mail.internet.MimePart;

/**
 * Each instance builds one message in mMessage; setSentDate, writeTo and getSubject dereference
 * it, so prepare() must have run first.
 */
public abstract class MessageBase {

	/**
	 * Copied into a StringBuilder and escaped in the private setContent only when non-null and
	 * non-empty; otherwise null reaches the subclass.
	 */
	@Nullable
	private final String mTestLine;
	/**
	 * The constructor stores the caller's map reference as given, so later changes by the caller
	 * are visible here.
	 */
	protected final HashMap<String, String> mOverrideDropInValues;
	protected final String mCustomVariantTitle;

	/**
	 * Names the job whose body and the job whose subject are reused: the same job when it holds
	 * its own replaced content, or two A/B-split variant jobs otherwise.
	 */
	protected record JobsForContentReuse(MailJob jobForMessageBody, MailJob jobForSubject) {
	}

	/**
	 * Null until prepare() runs; each prepare() call replaces it with a new IdPrefixedMimeMessage.
	 */
	protected MimeMessage mMessage;
	/**
	 * The index of the contentVariant based on which the mMessage was composed
	 */
	protected Integer mContentVariantRef;

	protected @NotNull MailJobSender mMySender;
	protected @NotNull SendableMailData mJob;
	/**
	 * Its runtime type drives behaviour: escapeAddressAndNameMergeFields casts it to
	 * TestRecipientsForm for test sends, and only a SendableRecipientsInfo gets the duplicate
	 * check in makeMergeFieldUnique and subject merge-field tracking.
	 */
	protected @NotNull Object mRecipients;	// SendableRecipientsInfo or TestRecipientsForm
	/**
	 * Used as the job_ref key when the private setContent deletes this job's JobURLMapTable rows.
	 */
	protected int mJobRef;
	protected @NotNull User mSendAuthorizer;
	/**
	 * Set by the private setContent to the job's configured charset; an AUTO-NO-UTF-8 or
	 * AUTO-YES-UTF-8 value is replaced by a real charset before the subclass runs, and the final
	 * value is stored as the view-in-browser charset.
	 */
	protected String mCharset;
	/**
	 * The name of the merge field used as "recipient ID"
	 */
	protected String mRecipientIDMergeField;
	/**
	 * Reset to null at the start of each replaceRecipientSpecificDropIns call and left null when
	 * no system drop-in replacer is given.
	 */
	protected Hashtable<String, RecipientSpecificDataProviderWrapper> mCachedRecipientSpecificDropInDataProviders;

	/**
	 * mDemoLinePlain plain text demo line. if null then not used.
	 */
	protected @Nullable String mDemoLinePlain;

	/**
	 * The baseURL for tracking. Null only if a problem was reported and an exception thrown.
	 */
	protected String mTrackingBaseURL;
	/**
	 * The InstanceID of the tracker.
	 */
	protected String mTrkInstanceID;

	/**
	 * Reset to null for each content build and filled only when the recipients are a
	 * SendableRecipientsInfo.
	 */
	private HashMap<String, String> mMergeFieldsInSubject;

	/**
	 * Maps a merge field name to the numeric index used in "a<n>" URL parameters and "b<n>"
	 * drop-in placeholders. getViewInBrowserURLs clears and rebuilds it,
	 * replaceRecipientSpecificDropIns adds entries after the highest index, and
	 * replaceMergeFieldPlaceholders looks names up in upper case.
	 */
	private final Hashtable<String, Integer> mMergeFieldToVIBPlaceholderMapping = new Hashtable<>();

	/**
	 * Only stores the references; mMessage, mCharset, mContentVariantRef and the tracking fields
	 * stay null until the methods that set them run.
	 */
	protected MessageBase(
		@NotNull MailJobSender sender,
		@NotNull SendableMailData job,
		@NotNull Object selectedRecipients, // SendableRecipientsInfo or TestRecipientsForm
		int jobRef,
		@NotNull User user, // this is the send authorizer
		@Nullable String testLine,
		@Nullable String demoLinePlain,
		final HashMap<String, String> overrideDropInValues,
		final String customVariantTitle
	) {
		mMySender = sender;
		mJob = job;
		mRecipients = selectedRecipients;
		mJobRef = jobRef;
		mSendAuthorizer = user;
		mTestLine = testLine;
		mDemoLinePlain = demoLinePlain;
		mOverrideDropInValues = overrideDropInValues;
		mCustomVariantTitle = customVariantTitle;
	}

	/**
	 * Returns the live key set of the placeholder map, so it reflects later additions and the
	 * clearing done by getViewInBrowserURLs.
	 */
	protected Collection<String> getIllegallyEncodedMergeFields() {
		return mMergeFieldToVIBPlaceholderMapping.keySet();
	}

	/**
	 * Called from the private setContent, which passes the burst key as localizationKey, a
	 * possibly null escaped test line and an open connection that it commits after this returns.
	 * The returned string is the subject before the suffix and topic prefix are added.
	 */
	protected abstract String setContent(
		MimePart parent,
		boolean inMultipartBody,
		boolean autoCharset,
		boolean autoYesUtf8,
		String localizationKey,
		StringBuilder testLine,
		Connection mainDbConnection
	) throws SQLException, NotBoundException, MessageForUserException, DropInElementCache.DropInReplacementException, InternalServerException, MessagingException, ZXObjectStoreException, InvalidRecursiveReplacementException, ZXRemoteException;

	/**
	 * The index of the contentVariant based on which the mMessage was composed
	 */
	public Integer getContentVariantRef() {
		// Stays null unless a subclass or getNewContentVariantDataForReusedContent has set it.
		return mContentVariantRef;
	}

	/**
	 * Initializes the message.
	 */
	public void prepare() throws MessagingException, NotBoundException, MessageForUserException, DropInElementCache.DropInReplacementException, InternalServerException, UnsupportedEncodingException, ZXObjectStoreException {
		// With the job-ID option on, a job with prefix "P" and ID 42 gives "P-42-&*INDEX;-", and a
		// job without prefix gives "42-&*INDEX;-"; otherwise only "&*INDEX;-" is used.
		String headerForIdPrefixedMimeMessage = "&*INDEX;-";
		if (LUIMain.sIniValues.getIniBoolean(LUIIni.Entry.ADD_JOB_ID_TO_ALL_MESSAGES, false)) {
			headerForIdPrefixedMimeMessage = (mJob.getmIDPrefix() != null ? mJob.getmIDPrefix() + "-" : "") + mJob.getmID() + "-" + headerForIdPrefixedMimeMessage;
		}
		mMessage = new IdPrefixedMimeMessage(headerForIdPrefixedMimeMessage);

		// sender headers
		String senderName = mJob.getSenderName();

		// An empty sender name gives a bare address; otherwise the name is encoded with a charset
		// from findCharset, which may use UTF-8 only when the job is configured as UTF-8 or
		// AUTO-YES-UTF-8.
		if (senderName.isEmpty()) {
			mMessage.setHeader("From", mJob.getSenderAddress());
		} else {
			String confCharset = mJob.getContentCharset();
			boolean isUTF8Charset = confCharset.equals("UTF-8") || confCharset.equals("AUTO-YES-UTF-8");
			mMessage.setHeader("From", MailUtil.encodeAndQuoteName(senderName, LUIMain.findCharset(senderName, isUTF8Charset)) + " <" + mJob.getSenderAddress() + '>');
		}

		String replyTo = mJob.getSenderReplyToAddress();
		// The reply-to address must be non-null, since isEmpty is called on it directly; an empty
		// value adds no header.
		if (!replyTo.isEmpty()) {
			mMessage.setHeader("Reply-To", replyTo);
		}

		PetrifiableVector senderXHeaders = mJob.getSenderXHeaders();

		// addHeader is used, so several sender X-headers with the same name are all kept, in
		// vector order.
		if (senderXHeaders != null) {
			for (int i = 0; i < senderXHeaders.size(); i++) {
				XHeaderField header = (XHeaderField)senderXHeaders.elementAt(i);
				mMessage.addHeader(header.getmName(), header.getmBody());
			}
		}

		// List-Unsubscribe header from the unsubscribe URL system drop-in
		SysDropInUnsubscribeURL sdi = SysDropInBase.createUnsubscribeURLSystemDropInForListUnsubscribeEmailHeader(mJob);
		// The unsubscribe URL drop-in wins over the sender's own List-Unsubscribe header; its
		// plain-text form is wrapped in angle brackets.
		if (sdi != null) {
			mMessage.addHeader("List-Unsubscribe", "<" + sdi.getReplacementContent(null, mSendAuthorizer, SysDropInReplacer.ContentPart.ALT_TEXT, false) + ">");
		} else {
			// otherwise use the sender's List-Unsubscribe header, if any
			String listUnsubscribeHeader = mJob.getSenderListUnsubscribeHeader();
			if (listUnsubscribeHeader != null) {
				mMessage.addHeader("List-Unsubscribe", listUnsubscribeHeader);
			}
		}
		// main part
		Vector contentMailAttachments = mJob.getContentMailAttachments();
		// An RSS abstract counts only for the STANDARD list contribution type, even when abstract
		// text is set.
		boolean hasRSSAbstract = mJob.getRecipientsListContributionType() == ListContributionType.STANDARD && mJob.getContentRSSAbstract() != null;

		// Without attachments or abstract, the message itself is the single body part; otherwise
		// the body becomes part 0 of a multipart, and the abstract and attachments follow it.
		if ((contentMailAttachments == null || contentMailAttachments.isEmpty()) && !hasRSSAbstract) {
			setContent(mMessage, false);
		} else {
			MimeMultipart multiPart = new MimeMultipart();
			MimeBodyPart bodyPart = new MimeBodyPart();

			setContent(bodyPart, true);
			multiPart.addBodyPart(bodyPart, 0);

			if (hasRSSAbstract) {
				/*
					for non-HTML content the existing multipart is enclosed in a new
					multipart, so that the abstract part is added at the root level.
				 */
				if (!mJob.isContentHTML()) {
					MimeBodyPart bodyPartWrapper = new MimeBodyPart();
					bodyPartWrapper.setContent(multiPart);
					multiPart = new MimeMultipart();
					multiPart.addBodyPart(bodyPartWrapper);
				}
				MimeBodyPart bodyPartAbstract = new MimeBodyPart();
				// The abstract is sent as a text/plain part named abstract.txt in the job's
				// charset, with the text between <abstract> and </abstract> lines joined by CRLF.
				ByteArrayDataSource ds = new ByteArrayDataSource(
					"<abstract>" + "\r\n" + mJob.getContentRSSAbstract() + "\r\n" + "</abstract>",
					mJob.getContentCharset(),
					"text/plain",
					"abstract.txt"
				);
				DataHandler dh = new DataHandler(ds);
				bodyPartAbstract.setDataHandler(dh);
				multiPart.addBodyPart(bodyPartAbstract);
			}

			if (contentMailAttachments != null && !contentMailAttachments.isEmpty()) {
				for (int i = 0; i < contentMailAttachments.size(); i++) {
					MailAttachment ma = (MailAttachment)contentMailAttachments.elementAt(i);

					// Test-send wrappers skip the lock on the attachment's transient reference;
					// all other job types lock it before the attachment data is read.
					if (!(mJob instanceof TestSendFormWrapper)) {
						// Lock the current transient ref of the attachment.
						ma.lockTransientRef();
					}

					MimeBodyPart bodyPart2 = new MimeBodyPart();
					DataHandler dh = new DataHandler(ma.getDataSource());

					bodyPart2.setDataHandler(dh);
					bodyPart2.setDisposition("attachment; filename=\"" + ma.getmFilename() + "\"");

					String contentTypeString = ma.getmContentType();

					// Non-text attachments are forced to base64; for text parts the transfer
					// encoding is left to JavaMail.
					if (!contentTypeString.startsWith("text/")) {
						bodyPart2.setHeader("Content-Transfer-Encoding", "base64");
					}

					multiPart.addBodyPart(bodyPart2);
				}
			}
			mMessage.setContent(multiPart);
			// The preamble line is added only after setContent(multiPart) has made the message
			// multipart.
			mMessage.addHeaderLine("\r\nThis is a multi-part message in MIME format.");
		}

		// The spam checker gets fixed To, Date and Received headers, so its result does not depend
		// on the recipient or the send time.
		if (mMySender instanceof SpamChecker) {
			// fixed To:, Date: and Received: headers for the spam check
			mMessage.addHeader("To", "foo@example.com");
			mMessage.addHeader("Date", "Fri, 17 Dec 2004 12:33:57 +0100 (CET)");
			mMessage.addHeader("Received", "from europe.example.com (europe.example.com [203.0.113.20])\n" +
				"\tby mail.example.com (Postfix) with ESMTP id 392E1114061\n" +
				"\tfor <foo@example.com>; Fri, 17 Dec 2004 12:34:57 +0100 (CET)");
		}


	}

	private void setContent(MimePart part, boolean inMultipartBody) throws MessagingException, NotBoundException, MessageForUserException, DropInElementCache.DropInReplacementException, InternalServerException {
		// The write lock is taken on the MailJob only for mail-job sender types; other types pass
		// null. The lock and the connection are both released by try-with-resources, even when
		// content building fails.
		try (final Sync.Lock lock = Sync.getWriteLock(mMySender.getType().mForMailJob ? (MailJob) mMySender.getmJob() : null)) {
			try (Connection dbCon = LUIMain.getMainDBConnection()) {

				/*
				 * Delete old entries of this job from JobURLMapTable
				 */

				if (!mMySender.getType().mForHandledJob) {
					try (PreparedStatement ps = dbCon.prepareStatement("delete from " + JobURLMapTable.name() + " where job_ref=?")) {
						ps.setInt(1, mJobRef);
						ps.executeUpdate();
					}
				}

				/*
				 * Process test line: escape address and name merge fields.
				 */

				StringBuilder testLine = null;
				if (mTestLine != null && !mTestLine.isEmpty()) {
					testLine = new StringBuilder(mTestLine);
					escapeAddressAndNameMergeFields(testLine);
				}

				/*
				 * Process topics: either set an X-LSVTopics header or prepend
				 * the topic names to the subject.
				 */

				String topicPrefix = null;
				// Topics apply only to LISTSERV_LIST recipients with the STANDARD contribution
				// type; the X-LSVTopics header is only ever set for mail jobs.
				if (mJob.getRecipientsType() == RecipientsType.LISTSERV_LIST && mJob.getRecipientsListContributionType() == ListContributionType.STANDARD) {
					if (mJob.getRecipientsListservListTopicsType() == ListservListTopicsType.ALL_TOPIC) {
						if (mMySender.getType().mForMailJob) { // only for mail jobs
							part.setHeader("X-LSVTopics", "All");
						}
					} else if (mJob.getRecipientsListservListTopicsType() == ListservListTopicsType.SPECIFIED_TOPICS) {
						String[] ta = mJob.getRecipientsSelectedTopics();

						// Joins the selected topics with commas, for example {"A","B"} gives
						// "A,B"; when topics are not meant for the X-LSVTopics header, this
						// becomes the subject prefix "A,B: ".
						StringBuilder sb = new StringBuilder(ta[0]);
						for (int i = 1; i < ta.length; i++) {
							sb.append(',');
							sb.append(ta[i]);
						}

						if (!mJob.isRecipientsTopicsDefinedInXLSVHeader()) {
							topicPrefix = sb.append(": ").toString();
						} else if (mMySender.getType().mForMailJob) {
							// only for mail jobs
							part.setHeader("X-LSVTopics", sb.toString());
						}
					}
				}

				/*
				 * Determine whether the charset is selected automatically.
				 */

				mCharset = mJob.getContentCharset();
				// AUTO-YES-UTF-8 sets both flags, AUTO-NO-UTF-8 sets only autoCharset, and any
				// other value is used as the charset unchanged.
				boolean autoCharset = mCharset.equals("AUTO-NO-UTF-8") || mCharset.equals("AUTO-YES-UTF-8");
				boolean autoYesUtf8 = mCharset.equals("AUTO-YES-UTF-8");

				if (autoCharset) {
					// The starting automatic charset comes from the topic prefix when there is
					// one, else "US-ASCII"; the flags passed to the subclass let it pick another
					// charset for the content.
					mCharset = topicPrefix != null ? LUIMain.findCharset(topicPrefix, autoYesUtf8) : "US-ASCII";
				}

				/*
				 * Load the message.
				 */
				mMergeFieldsInSubject = null;
				final String burstKey;

				// The burst key names the error message for failed drop-in replacement: spam
				// check, final delivery or test delivery, in that order of precedence.
				if (mMySender instanceof SpamChecker) {
					burstKey = "dropIns/dropInReplacement.err.replacement.spamCheck";
				} else if (mMySender.getType().mForMailJob) {
					burstKey = "dropIns/dropInReplacement.err.replacement.finalDelivery";
				} else {
					burstKey = "dropIns/dropInReplacement.err.replacement.testDelivery";
				}

				String subject;
				try {
					subject = setContent(part, inMultipartBody, autoCharset, autoYesUtf8, burstKey, testLine, dbCon);
				} catch (final InvalidRecursiveReplacementException e) {
					// A recursive drop-in replacement is reported to the user under the same burst
					// key, with the exception message as its argument.
					throw new MessageForUserException(burstKey, new String[]{e.getMessage()});
				}
				StringBuilder subjectWithSuffix = new StringBuilder(subject);
				// The suffix is appended before escaping, so merge fields in the suffix are
				// escaped too, while the topic prefix is inserted afterwards and is never escaped.
				subjectWithSuffix.append(mJob.getContentSubjectSuffix());

				// escape address and name merge fields in the subject
				escapeAddressAndNameMergeFields(subjectWithSuffix);

				// prepend the topic prefix, if any
				if (topicPrefix != null) {
					subjectWithSuffix.insert(0, topicPrefix);
				}
				// Only real recipient lists get the variant that takes the sender and returns the
				// merge fields found in the subject; test recipients use the plain variant and
				// leave mMergeFieldsInSubject null.
				if (mRecipients instanceof SendableRecipientsInfo) {
					mMergeFieldsInSubject = MailUtil.setSubjectMergeFieldAware(mMessage, subjectWithSuffix.toString(), mCharset, mMySender);
				} else {
					MailUtil.setSubjectMergeFieldAware(mMessage, subjectWithSuffix.toString(), mCharset);
				}

				/*
				 * Remember the character set that was used for the view in browser.
				 */

				mJob.setViewInBrowserCharset(mCharset);
				// One commit covers the URL-mapping delete and whatever the subclass wrote through
				// dbCon, so a failure before this point commits neither.
				dbCon.commit();

				if (mJob instanceof MailJob) {
					// Landing-page tracked links are added only for real MailJobs, after the
					// commit.
					LandingPageServlet.addAllTrackedLinksOnLandingPagesToJobDuringDelivery((MailJob) mJob);
				}
			} catch (SQLException | ZXObjectStoreException | ZXRemoteException e) {
				throw new InternalServerException("Unable to set content", e);
			}
		}
	}

	protected void escapeAddressAndNameMergeFields(StringBuilder contentStringBuilder) {
		/*
		 * If we are doing a test send, and the test recipients are from a listserv list and
		 * do not use mail merge headers, every &*TO; and recipient name merge field that is
		 * not already preceded by another & gets an & prepended.
		 */
		if (mMySender.getType() == MailJobSender.Type.TEST_SEND) {
			if (mJob.getRecipientsType() == RecipientsType.LISTSERV_LIST &&
				mJob.getRecipientsListContributionType() == ListContributionType.STANDARD &&
				mJob.getRecipientsHeaders().getmHeaderUsageType() != HeaderUsageType.MAILMERGE) {
				// For these test sends mRecipients must be a TestRecipientsForm; its name field is
				// matched as "&NAME;".
				String recipientName = "&" + ((TestRecipientsForm) mRecipients).getRecipientNameField() + ";";
				int lastCharPos = contentStringBuilder.length();
				int ampInTOPos;
				// Scans backwards: each round finds the later of the last "&*TO;" and the last
				// name token before lastCharPos, so an insertion never shifts text that is still
				// to be scanned. For example, "Hi &*TO;" becomes "Hi &&*TO;".
				while ((ampInTOPos = Math.max(Util.lastIndexIn(contentStringBuilder, "&*TO;", lastCharPos - 1, true),
					Util.lastIndexIn(contentStringBuilder, recipientName, lastCharPos - 1, true))) > -1) {
					// The position-zero check avoids reading before the start; a token already
					// preceded by '&' is left as is.
					if ((ampInTOPos == 0) || (contentStringBuilder.charAt(ampInTOPos - 1) != '&')) {
						contentStringBuilder.insert(ampInTOPos, '&');
					}
					// The next search starts just before this hit, which also skips the '&' just
					// inserted there, so the loop ends once no earlier token is left.
					lastCharPos = ampInTOPos;
				}
			}
		}
	}

	/**
	 * define the field name to be used for the "recipient ID" merge field
	 */
	public void defineRecipientIDMergeField() {
		// PERSONAL tracking on a mail-job sender also clears the job's
		// permission-based-at-send-time flag.
		TrackingType trackingType = mJob.getTrackingType();
		mRecipientIDMergeField = getRecipientIDMergeField(trackingType, mJob.getRecipientsType(), mRecipients);
		if (trackingType == TrackingType.PERSONAL && mMySender.getType().mForMailJob) {
			((MailJob) mJob).getmTrackingInfo().setmPermissionBasedAtSendtime(false);
		}
	}

	/**
	 * @return the name of the MergeField that can be used for the "recipient ID" field
	 */
	public static @NotNull String getRecipientIDMergeField(final @NotNull TrackingType trackingType, final @NotNull RecipientsType recipientsType, final @NotNull Object recipients) {
		// Cases in order: BLIND gives "", which means no ID field. Test recipients, ANONYMOUS
		// tracking, or recipients that are neither a listserv list or select nor a standard-post
		// hosted list get a unique "LUIID". The rest get "*INDEX" for UNIQUE or the URL-encoded
		// address for PERSONAL.
		if (trackingType == TrackingType.BLIND) {
			return "";
		} else if (recipients instanceof TestRecipientsForm || trackingType == TrackingType.ANONYMOUS ||
			!((recipientsType == RecipientsType.LISTSERV_LIST) || (recipientsType == RecipientsType.LISTSERV_SELECT) ||
				(recipients instanceof HostedRecipientListRecipients && ((HostedRecipientListRecipients) recipients).getSource().isStandardPost()))) {
			return makeMergeFieldUnique("LUIID", recipients);
		} else if (trackingType == TrackingType.UNIQUE) {
			return "*INDEX";
		} else if (trackingType == TrackingType.PERSONAL) {
			return "*URLENCODE(&*TO;)";
		} else {
			// Reached only for a tracking type other than BLIND, ANONYMOUS, UNIQUE and PERSONAL.
			throw new Error();
		}
	}

	/**
	 * checks if a field with that name already exists in the current recipient list
	 * and adds further "x"s until the name does not occur in the list anymore.
	 *
	 * @param base the merge field name
	 */
	public String makeMergeFieldUnique(final @NotNull String base) {
		// Checks the name against this message's own recipients.
		return makeMergeFieldUnique(base, mRecipients);
	}

	/**
	 * checks if a field with that name already exists in the current recipient list
	 * and adds further "x"s until the name does not occur in the list anymore.
	 *
	 * @param base the merge field name
	 */
	public static String makeMergeFieldUnique(
		@NotNull String base,
		@NotNull final Object recipients
	) {
		// Compares case-insensitively and restarts the full scan after each "x" is added. For
		// example, with fields {"LUIID","luiidx"}, "LUIID" becomes "LUIIDx", then "LUIIDxx", which
		// matches nothing and is returned. Recipients of any other type get the base unchanged.
		if (recipients instanceof SendableRecipientsInfo) {
			boolean alreadyExists;
			Vector mergeFieldNames = ((SendableRecipientsInfo) recipients).getHeaderFields().getMergeFieldNames();
			do {
				alreadyExists = false;
				for (int i = 0; !alreadyExists && i < mergeFieldNames.size(); i++) {
					if (((String) mergeFieldNames.elementAt(i)).equalsIgnoreCase(base)) {
						alreadyExists = true;
						base += "x";
					}
				}
			} while (alreadyExists);
		}

		return base;
	}

	public void setSentDate(Date date) throws MessagingException {
		mMessage.setSentDate(date);
	}

	public void writeTo(OutputStream os) throws IOException, MessagingException {
		mMessage.writeTo(os);
	}

	public String getSubject() throws MessagingException {
		return mMessage.getSubject();
	}

	public Hashtable<String, RecipientSpecificDataProviderWrapper> getmCachedRecipientSpecificDropInDataProviders() {
		// Null until replaceRecipientSpecificDropIns has run with a non-null replacer.
		return mCachedRecipientSpecificDropInDataProviders;
	}

	/**
	 * Replaces every mapped merge field in the given bodies with prefix + "a" + index + suffix. A
	 * *URLENCODE(...) call becomes its URL-encoded text, with mapped nested fields turned into
	 * prefix + "b" + index + suffix. Lines that start with ".*" are skipped, and null bodies are
	 * ignored. The placeholder map must already be filled by getViewInBrowserURLs.
	 */
	public void replaceMergeFieldPlaceholders(StringBuilder[] bodies, String placeholderPrefix, String placeholderSuffix) {
		for (StringBuilder body : bodies) {
			if (body == null) {
				continue;
			}
			int i = 0;
			/* skip a commented-out first line (.*) */
			if (body.length() > 2 && body.charAt(0) == '.' && body.charAt(1) == '*') {
				i += 2;
				while (i < body.length() && body.charAt(i) != '\r' && body.charAt(i) != '\n') {
					i++;
				}
			}

			while (i < body.length()) {
				if (body.charAt(i) != '&') {
					// CRLF counts as one line break. After a break, a following ".*" line is
					// skipped up to its line end, and that line end is handled as a break again,
					// so consecutive comment lines are all skipped.
					boolean lineBreak = body.charAt(i) == '\r';
					if (lineBreak) {
						if ((i < body.length() - 1) && (body.charAt(i + 1) == '\n')) {
							i++;
						}
					} else {
						lineBreak = body.charAt(i) == '\n';
					}
					i++;
					/* skip a commented-out line (.*) */
					if (lineBreak && i < body.length() - 1 && body.charAt(i) == '.' && body.charAt(i + 1) == '*') {
						while (i < body.length() && body.charAt(i) != '\r' && body.charAt(i) != '\n') {
							i++;
						}
					}
					continue;
				}
				int endOfMF = ViewInBrowserServlet.findEndOfMergeField(i, body.length(), body);
				// Only an '&' that starts a merge field with a non-empty name, ending before the
				// end of the text, is looked at; a name is matched in upper case.
				if (endOfMF < body.length() && endOfMF > i + 1) {
					String mergeField = body.substring(i + 1, endOfMF).toUpperCase();
					final boolean endsWithSemicolon = body.charAt(endOfMF) == ';';
					Integer vibPlaceholder = mMergeFieldToVIBPlaceholderMapping.get(mergeField);
					// With *TO mapped to 2, prefix "{" and suffix "}", "&*TO;" becomes "{a2}".
					// "&*TO" without ';' is left as is, while other mapped fields are replaced
					// with or without a semicolon, and the semicolon is consumed when present.
					if (vibPlaceholder != null && (!"*TO".equals(mergeField) || endsWithSemicolon)) {
						String toReplace = placeholderPrefix + "a" + vibPlaceholder + placeholderSuffix;
						body.replace(i, endOfMF + (endsWithSemicolon ? 1 : 0), toReplace);
						// Skipping past the inserted text keeps the placeholder from being scanned
						// again.
						i += toReplace.length();
						continue;
					}
					if ("*URLENCODE".equals(mergeField) && body.charAt(endOfMF) == '(') {
						int endOfParen = endOfMF + 1;
						// The argument ends at the first ')' or line break, so the URLENCODE
						// argument cannot contain ')' or span lines.
						while (endOfParen < body.length()) {
							char ch = body.charAt(endOfParen);
							if (ch == ')' || ch == '\n' || ch == '\r') {
								break;
							}
							endOfParen++;
						}
						StringBuilder content = new StringBuilder();
						StringBuilder part = new StringBuilder();
						int pos = endOfMF + 1;
						// Literal text is collected in part and URL-encoded in chunks, at each
						// nested '&' and once at the end.
						while (pos < endOfParen) {
							if (body.charAt(pos) == '&') {
								content.append(Util.encodeURLString(part.toString()));
								part = new StringBuilder();

								// The nested field's end is bounded by the closing parenthesis, so
								// it cannot run past the argument.
								int endOfNestedMF = ViewInBrowserServlet.findEndOfMergeField(pos, endOfParen, body);
								String nestedMergeField = body.substring(pos + 1, endOfNestedMF).toUpperCase();
								Integer nestedPlaceholder = mMergeFieldToVIBPlaceholderMapping.get(nestedMergeField);
								if (nestedPlaceholder != null) {
									// A nested *INDEX keeps its own text, upper-cased and
									// URL-encoded; its ';' is not consumed and is encoded with the
									// following literal part.
									if ("*INDEX".equals(nestedMergeField)) {
										content.append(Util.encodeURLString(body.substring(pos, endOfNestedMF).toUpperCase()));
										pos = endOfNestedMF;
									} else {
										// For example "&*URLENCODE(&EMAIL;);" with EMAIL mapped to
										// 5 gives prefix + "b5" + suffix, where "b" marks a value
										// used inside a URL and "a" a direct field.
										content.append(placeholderPrefix).append('b').append(nestedPlaceholder).append(placeholderSuffix);
										pos = endOfNestedMF;
										if (pos < body.length() && body.charAt(pos) == ';') {
											pos++;
										}
									}
								} else {
									// An unmapped nested field is kept as raw text with its
									// original case, URL-encoded.
									content.append(Util.encodeURLString(body.substring(pos, endOfNestedMF)));
									pos = endOfNestedMF;
								}
							} else {
								part.append(body.charAt(pos++));
							}
						}
						// The closing ')' and an optional ';' are consumed so the whole call is
						// replaced.
						if (endOfParen < body.length() && body.charAt(endOfParen) == ')') {
							endOfParen++;
							if (endOfParen < body.length() && body.charAt(endOfParen) == ';') {
								endOfParen++;
							}
						}
						content.append(Util.encodeURLString(part.toString()));
						body.replace(i, endOfParen, content.toString());
						i += content.length();
						continue;
					}
				}
				// An unmapped field or a lone '&' is left in place, and scanning resumes at the
				// merge field's end.
				i = endOfMF;
			}
		}
	}

	/**
	 * Creates the view-in-browser URLs and the mapping of merge fields to placeholders.
	 */
	public @NotNull ViewInBrowserURLs getViewInBrowserURLs(String recipientOrTestRecipient) throws InternalServerException, ZXObjectStoreException {
		// Builds two parallel URLs. The one for email recipients carries merge fields such as
		// &*URLENCODE(&NAME;); that are resolved per recipient, and the one for view-in-browser
		// content carries drop-in placeholders "b<n>" between the job's drop-in tags. Both use
		// parameter names "a<n>".
		String jobViewInBrowserPath = mJob.getViewInBrowserPath(-1);
		Vector mergeFieldNames = mJob.getRecipientsHeaders().getHeaderFields().getMergeFieldNames();
		String contentDropInOpeningTag = mJob.getContentDropInOpeningTag();
		String contentDropInClosingTag = mJob.getContentDropInClosingTag();
		String passwordMergeFieldName = "";

		try {
			// The password column comes from the hosted list, or else from the dataset; with
			// neither, the name stays "", and "" still gets index 1.
			HostedObjectBase recipients = mJob.getRecipientsHostedList();
			if (recipients == null) {
				recipients = mJob.getRecipientsDataset();
			}
			if (recipients != null) {
				passwordMergeFieldName = recipients.getListContainer().getSysPasswordColumnName();
			}
		} catch (HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException e) {
			throw new InternalServerException("Problem preparing view-in-browser data", e);
		}

		// Clearing drops any recipient-specific entries from an earlier call, so each call starts
		// the indexes from scratch.
		mMergeFieldToVIBPlaceholderMapping.clear();
		if (recipientOrTestRecipient != null) { // field with index 0
			mMergeFieldToVIBPlaceholderMapping.put(recipientOrTestRecipient, 0);
		}
		int c = 1; // starting with 1, leaving 0 for the field above
		// A header field with the same name as an earlier key later overwrites that key's index
		// while the counter still advances, so indexes can have gaps.
		mMergeFieldToVIBPlaceholderMapping.put(passwordMergeFieldName, c++);
		mMergeFieldToVIBPlaceholderMapping.put("*TO", c++);
		mMergeFieldToVIBPlaceholderMapping.put("*INDEX", c++);
		for (Object o : mergeFieldNames) {
			String mergeFieldName = (String) o;
			mMergeFieldToVIBPlaceholderMapping.put(mergeFieldName, c++);
		}
		ViewInBrowserURLs viewInBrowserURLs = new ViewInBrowserURLs(HostedUtil.getSubscriberPagesServerContext(mJob.getmOwner()), "/" + jobViewInBrowserPath + ".vib");

		final boolean testMode = (mJob instanceof TestSendWrapperBase);
		// In test mode the URL already starts with "?test", so every parameter uses "&"; otherwise
		// the first one uses "?&".
		if (testMode) {
			viewInBrowserURLs.appendForEmail("?").appendForEmail("test");
		}
		boolean firstPlaceholder = true;
		// Hashtable key order is unspecified, so the parameter order does not follow the indexes.
		for (String mergeFieldName : mMergeFieldToVIBPlaceholderMapping.keySet()) {
			Integer placeholder = mMergeFieldToVIBPlaceholderMapping.get(mergeFieldName);
			if (firstPlaceholder && !testMode) {
				viewInBrowserURLs.append("?&");
				firstPlaceholder = false;
			} else {
				viewInBrowserURLs.append("&");
			}
			final String tmpPlaceholder = "a" + placeholder;
			viewInBrowserURLs.append(tmpPlaceholder).append("=");
			// The *INDEX parameter carries the raw &*INDEX; merge field in the email URL.
			if ("*INDEX".equals(mergeFieldName)) {
				viewInBrowserURLs.appendForEmail("&*INDEX;")
					.addToUrlParameters(tmpPlaceholder, "&*INDEX;");
			} else if (recipientOrTestRecipient == null && mergeFieldName.isEmpty()) {
				viewInBrowserURLs.appendForEmail("0")
					.appendForEmail("DEF")
					.addToUrlParameters(tmpPlaceholder, "0DEF");
			} else {
				viewInBrowserURLs.appendForEmail("&*URLENCODE(&")
					.appendForEmail(mergeFieldName)
					.appendForEmail(";);")
					.addToUrlParameters(tmpPlaceholder, "&*URLENCODE(&" + mergeFieldName + ";);");
				// Remembering the password parameter lets getUrlParameters mask its value.
				if (passwordMergeFieldName.equals(mergeFieldName)) { // remember the name of the URL parameter for the password
					viewInBrowserURLs.setSysPasswordParamName(tmpPlaceholder);
				}
			}
			// Every parameter's view-in-browser value is the drop-in placeholder for its index;
			// with tags "{" and "}", index 3 gives "a3={b3}".
			viewInBrowserURLs.appendForViB(contentDropInOpeningTag).appendForViB("b").appendForViB(String.valueOf(placeholder)).appendForViB(contentDropInClosingTag);
		}

		return viewInBrowserURLs;
	}

	public void replaceRecipientSpecificDropIns(
		@NotNull final StringBuilder headerBuilder,
		@Nullable final StringBuilder textBodyBuilder,
		@Nullable final StringBuilder htmlBodyBuilder,
		@Nullable final ViewInBrowserURLs viewInBrowserURLs,
		@Nullable final SysDropInReplacer mySysDropInReplacer,
		@NotNull final String burstKey
	) throws MessageForUserException, InternalServerException, DropInElementCache.DropInReplacementException, InvalidRecursiveReplacementException {
		// The previous message's providers are dropped first, so a call without a replacer leaves
		// the cache null.
		mCachedRecipientSpecificDropInDataProviders = null;

		// replacing the recipient specific system drop-ins
		if (mySysDropInReplacer == null) {
			return;
		}
		try {
			// The sender's getNextSysDropInFieldName supplies the field names given to the
			// recipient-specific data.
			mySysDropInReplacer.replaceRecipientSpecificDropIns(headerBuilder, textBodyBuilder, htmlBodyBuilder, burstKey, mMySender::getNextSysDropInFieldName);
		} catch (ZXObjectStoreException e) {
			throw new InternalServerException("Unable to replace system drop-ins", e);
		}
		mCachedRecipientSpecificDropInDataProviders = mySysDropInReplacer.getmRecipientSpecificDataProviders();
		if (viewInBrowserURLs == null) {
			return;
		}

		// Collect the field names of all recipient specific data providers (sorted)
		TreeSet<String> recipientContentReplacerWrappersUniqueNames = new TreeSet<>();
		// The TreeSet removes duplicate field names across providers and sorts them, so their
		// indexes are assigned in name order.
		for (RecipientSpecificDataProviderWrapper rsdpw : mCachedRecipientSpecificDropInDataProviders.values()) {
			Iterator iter = rsdpw.getFieldNames();
			while (iter.hasNext()) {
				recipientContentReplacerWrappersUniqueNames.add((String) iter.next());
			}
		}
		// find the highest placeholder index used so far
		int nextFreePlaceholderIdx = 0;
		// The new fields continue after the highest index in use; with a maximum of 5, the first
		// new field gets 6.
		for (Integer tmp : mMergeFieldToVIBPlaceholderMapping.values()) {
			nextFreePlaceholderIdx = Math.max(nextFreePlaceholderIdx, tmp);
		}

		// The copy keeps the URLs as they were before the new parameters are appended, so
		// URLProcessor receives both the old and the extended versions.
		ViewInBrowserURLs viewInBrowserURLsCopy = new ViewInBrowserURLs(viewInBrowserURLs);
		// add a new placeholder for each field name
		String contentDropInOpeningTag = mJob.getContentDropInOpeningTag();
		String contentDropInClosingTag = mJob.getContentDropInClosingTag();
		for (String fieldName : recipientContentReplacerWrappersUniqueNames) {
			nextFreePlaceholderIdx++;
			String tmpPlaceholder = "a" + nextFreePlaceholderIdx;
			viewInBrowserURLs.append("&").append(tmpPlaceholder).append("=").appendForEmail("&*URLENCODE(&").appendForEmail(fieldName).appendForEmail(";);")
				.appendForViB(contentDropInOpeningTag).appendForViB("b").appendForViB(String.valueOf(nextFreePlaceholderIdx)).appendForViB(contentDropInClosingTag)
				.addToUrlParameters(tmpPlaceholder, "&*URLENCODE(&" + fieldName + ";);");

			// Adding the new fields to the map lets replaceMergeFieldPlaceholders find them later.
			mMergeFieldToVIBPlaceholderMapping.put(fieldName, nextFreePlaceholderIdx);
		}

		URLProcessor.applyRecipientSpecificViewInBrowserURLs(headerBuilder, textBodyBuilder, viewInBrowserURLsCopy, viewInBrowserURLs, mJob.isContentHTML());
	}

	public Hashtable<String, Integer> getmMergeFieldToVIBPlaceholderMapping() {
		return mMergeFieldToVIBPlaceholderMapping;
	}

	public HashMap<String, String> getmMergeFieldsInSubject() {
		return mMergeFieldsInSubject;
	}

	public String getmRecipientIDMergeField() {
		return mRecipientIDMergeField;
	}

	public String getmCharset() {
		return mCharset;
	}

	/**
	 * @return true if the message was "marked" for demo
	 */
	public boolean isDemo() {
		// A demo message is one created with a demo line; the text itself is not checked here.
		return mDemoLinePlain != null;
	}

	/**
	 * Formulas that are true and false at any time; they stand in for constant or missing
	 * conditions in rewritten ".BB" lines.
	 */
	public static final String BB_CONDITION_CONSTANT_TRUE = "CurrentMillis>0";
	public static final String BB_CONDITION_CONSTANT_FALSE = "CurrentMillis<0";

	/**
	 * Rewrites the ".BB" lines of textBody whose condition is a CALCULATE drop-in
	 * into listserv conditional blocks.
	 *
	 * @param textBody the text body containing the listserv conditional blocks
	 */
	protected void prepareListservConditionalBlocks(@NotNull StringBuilder textBody, @NotNull final DropInReplacer.DropInNotEmptyChecker dropInEmptiness) throws DropInElementCache.ListservConditionReplacementException, InternalServerException {
		// The pattern matches a whole line made of ".BB" in any letter case, the opening tag, the
		// CALCULATE drop-in name, a formula on one line without the closing tag, and the closing
		// tag, with trailing whitespace allowed. The comment line shows ".BB " plus the condition
		// text.
		prepareListservConditionalBlockFormulas(
			textBody,
			Pattern.compile("(?m)^(\\.(BB|bb|Bb|bB)\\s+" + Pattern.quote(mJob.getContentDropInOpeningTag()) + "\\s*" + Pattern.quote(SysDropIn.CALCULATE.mName) + "\\s+(?" + "<formula>((?!" + Pattern.quote(mJob.getContentDropInClosingTag()) + ").)+)" + Pattern.quote(mJob.getContentDropInClosingTag()) + ")\\s*$"),
			matcher -> matcher.group("formula"),
			(matcher, text) -> ".BB " + text,
			(matcher, replacement) -> {
				int start = matcher.start();
				int end = matcher.end();
				textBody.replace(start, end, replacement);
				// Returns the change in length, so the caller can move its search position from
				// the old end of the match to the new one.
				return replacement.length() - (end - start);
			},
			dropInEmptiness,
			false);
	}

	/**
	 * Finds all matches of the pattern, validates each condition formula and replaces
	 * the match by a condition comment line followed by a ".BB" CALCULATE line.
	 * All errors are collected and thrown together.
	 */
	protected void prepareListservConditionalBlockFormulas(
		@NotNull final StringBuilder listserveCommand,
		@NotNull final Pattern listservCommandPattern,
		@NotNull final Function<Matcher, String> listservFormulaTransformator,
		@NotNull final BiFunction<Matcher, String, String> listservFormulaPreparator,
		@NotNull final BiFunction<Matcher, String, Integer> listservCommandStatement,
		@NotNull final DropInReplacer.DropInNotEmptyChecker dropInEmptiness,
		boolean rawContent
	) throws DropInElementCache.ListservConditionReplacementException, InternalServerException {
		DropInElementCache.DropInErrorsContainer dropInErrorsContainer = null;
		Matcher listservConditionCalculateCommandMatcher = listservCommandPattern.matcher(listserveCommand);
		int matchPosition = 0;
		// find(int) resets the matcher, so each search sees the text as changed by the previous
		// replacement.
		while (listservConditionCalculateCommandMatcher.find(matchPosition)) {
			matchPosition = listservConditionCalculateCommandMatcher.end();
			try {
				String condition = listservFormulaTransformator.apply(listservConditionCalculateCommandMatcher);
				String conditionAsString;
				String conditionDescription;
				if (condition != null) {
					// Line breaks in a condition become spaces, so the rewritten ".BB" line stays
					// on one line; a null condition is treated as constant true and described as
					// "true:none".
					conditionAsString = condition.replace('\r', ' ').replace('\n', ' ');
					conditionDescription = conditionAsString;
				} else {
					conditionAsString = BB_CONDITION_CONSTANT_TRUE;
					conditionDescription = "true:none";
				}

				LUIFormulaTree luiFormulaTree = null;
				try {
					luiFormulaTree = SysDropInBase.getLUIFormulaTree(mJob, mSendAuthorizer, conditionAsString, dropInEmptiness);
				} catch (ParseException e) {
					ParseErrorHandlerDuringDropInCreation errorHandler = new ParseErrorHandlerDuringDropInCreation(
						getDropInPlaceholderForFormula(conditionAsString, rawContent),
						getDropInTextForFormula(conditionAsString, rawContent)
					);
					// Parse errors, and missing hosted lists or datasets, become drop-in errors
					// showing the whole drop-in, or only the formula for raw content; these are
					// collected below rather than thrown at once.
					throw (DropInElementCache.DropInErrorsException) errorHandler.handleError(e);
				} catch (HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException e) {
					throw new DropInElementCache.DropInErrorsException(getDropInTextForFormula(conditionAsString, rawContent), DropInElementCache.DropInError.HOSTED_LIST_NOT_FOUND, getDropInPlaceholderForFormula(conditionAsString, rawContent));
				} catch (ZXObjectStoreException e) {
					throw new InternalServerException("Unable to create system drop-in", e);
				}

				final ResultType resultType = (ResultType) luiFormulaTree.getResultType();
				// A formula whose result is a set is rejected, since a ".BB" condition needs a
				// single value.
				if (ResultType.isSetType(resultType)) {
					CalculateErrorHandlerDuringDropInCreation errorHandler = new CalculateErrorHandlerDuringDropInCreation(
						getDropInPlaceholderForFormula(conditionAsString, rawContent),
						getDropInTextForFormula(conditionAsString, rawContent)
					);
					throw (DropInElementCache.DropInErrorsException) errorHandler.handleResultOfTypeSetNotSupported(0, conditionAsString.length());
				}

				Boolean mConstantValue = null;

				// A constant formula is evaluated now. A string counts as true only when
				// Boolean.parseBoolean accepts it, a number when it is non-zero, and any other
				// type is read as a boolean; the formula is then replaced by the matching constant
				// formula.
				if (luiFormulaTree.ismConstant()) {
					try {
						if (ResultType.isStringType(resultType)) {
							mConstantValue = Boolean.parseBoolean(luiFormulaTree.getResultAsString(null));
						} else if (ResultType.isNumberType(resultType)) {
							mConstantValue = luiFormulaTree.getResultAsLong(null) != 0;
						} else {
							mConstantValue = luiFormulaTree.getResultAsBoolean(null);
						}
					} catch (CalculateException e) {
						CalculateErrorHandlerDuringDropInCreation errorHandler = new CalculateErrorHandlerDuringDropInCreation(
							getDropInPlaceholderForFormula(conditionAsString, rawContent),
							getDropInTextForFormula(conditionAsString, rawContent)
						);
						throw (DropInElementCache.DropInErrorsException) errorHandler.handleError(e);
					}

					if (mConstantValue) {
						conditionAsString = BB_CONDITION_CONSTANT_TRUE;
					} else {
						conditionAsString = BB_CONDITION_CONSTANT_FALSE;
					}
				} else if (!ResultType.isBooleanType(resultType)) {
					// A non-constant, non-boolean formula is wrapped, so "x+1" becomes
					// "ToBool(x+1)".
					conditionAsString = "ToBool(" + conditionAsString + ")";
				}
				// For a constant condition, the comment gets "true:" or "false:" after the prefix.
				StringBuilder as = new StringBuilder(".* ").append("L-Soft-LMA-Condition:");
				if (mConstantValue != null) {
					as.append(mConstantValue).append(':');
				}
				as.append(listservFormulaPreparator.apply(listservConditionCalculateCommandMatcher, conditionDescription));
				as.append("\r\n");

				// The match becomes the comment line, CRLF, then a ".BB" line holding the
				// CALCULATE drop-in with the final condition followed by "=true"; the returned
				// length change keeps the search position at the end of the new text.
				matchPosition += listservCommandStatement.apply(listservConditionCalculateCommandMatcher, as + ".BB " + mJob.getContentDropInOpeningTag() + SysDropIn.CALCULATE.mName + " " + conditionAsString + mJob.getContentDropInClosingTag() + "=true");
			} catch (DropInElementCache.DropInErrorsException e) {
				// The search position has already moved past a failed match, so its line is left
				// unchanged and not matched again; all errors are thrown together after the loop.
				if (dropInErrorsContainer == null) {
					dropInErrorsContainer = new DropInElementCache.DropInErrorsContainer();
				}
				dropInErrorsContainer.add(e.getDropInErrors());
			}
		}

		if (dropInErrorsContainer != null) {
			throw new DropInElementCache.ListservConditionReplacementException(dropInErrorsContainer, rawContent);
		}
	}

	/**
	 * Returns the text to be shown for a formula within an error
	 *
	 * @param formula the formula
	 * @return the formula itself for raw content, else the whole drop-in including its tags
	 */
	private @NotNull String getDropInPlaceholderForFormula(@NotNull String formula, boolean rawContent) {
		// For the formula "a>1" outside raw content, this gives the opening tag, the CALCULATE
		// drop-in name, " a>1" and the closing tag.
		return rawContent ? formula : mJob.getContentDropInOpeningTag() + getDropInTextForFormula(formula, false) + mJob.getContentDropInClosingTag();
	}

	/**
	 * Returns the text to be shown for a formula within an error
	 *
	 * @param formula the formula
	 * @return the formula itself for raw content, else the drop-in content (CALCULATE ...)
	 */
	private @NotNull String getDropInTextForFormula(@NotNull String formula, boolean rawContent) {
		return rawContent ? formula : SysDropIn.CALCULATE.mName + " " + formula;
	}

	public static String createTrackingURL(String messageBaseHostPort, String trkInstanceID, int jobRef, int contentVariantRef, Integer trackedLinkId, TrackingReferenceIDs.BodyType bodyType, String trackingCookieInfo, @Nullable String probabilisticAdditionalParams, boolean passThroughMode) {
		// A null body type is written as "-1". For link ID 26 and body type code c, the link part
		// is "x" + c + "1a", since the ID is written in hex.
		String bodyTypeString = String.valueOf(bodyType != null ? bodyType.mTypeCode : -1);
		String additionalParams = (trackedLinkId == null) ? "" : "x" + bodyTypeString + Integer.toHexString(trackedLinkId);
		if (trackingCookieInfo == null) {
			trackingCookieInfo = "";
		}
		final String basicTrkPath;
		// No link ID means open tracking; a link uses the pass-through click path or the normal
		// click path.
		if (trackedLinkId == null) { // open tracking
			basicTrkPath = OPEN_UP_BASE_URL;
		} else {
			if (passThroughMode) {
				basicTrkPath = CLICK_THROUGH_PP_BASE_URL;
			} else {
				basicTrkPath = CLICK_THROUGH_BASE_URL;
			}
		}
		// Layout: host, path, "?ref=z", instance ID, '-', cookie info (empty when null, else for
		// example "C-30-" from initTrackingSettings), encoded job and variant refs, link part,
		// then 'x' and, when probabilistic parameters are non-empty, "0&" + parameters + ";".
		return messageBaseHostPort + basicTrkPath + "?ref=z" + trkInstanceID + '-' + trackingCookieInfo + EventServletBase.JobAndContentVariantRef.encode(jobRef, contentVariantRef) + additionalParams + 'x' + (probabilisticAdditionalParams != null && !probabilisticAdditionalParams.isEmpty() ? "0&" + probabilisticAdditionalParams + ";" : "");
	}

	public final static String OPEN_UP_BUG_START_COMMENT_TEXT = "[";
	public final static String OPEN_UP_BUG_END_COMMENT_TEXT = "]";
	/**
	 * Give the HTML comments "<!--[-->" and "<!--]-->".
	 */
	public final static String OPEN_UP_BUG_START_COMMENT = "<!--" + OPEN_UP_BUG_START_COMMENT_TEXT + "-->";
	public final static String OPEN_UP_BUG_END_COMMENT = "<!--" + OPEN_UP_BUG_END_COMMENT_TEXT + "-->";
	/**
	 * Same text as the preamble line prepare() adds to multipart messages.
	 */
	protected static final String MULTIPART_INFO_MESSAGE = "\r\nThis is a multi-part message in MIME format.";
	public static final String ACTION_TRACKING_URL = "/trk/act";
	private static final String OPEN_UP_BASE_URL = "/trk/open";
	private static final String CLICK_THROUGH_BASE_URL = "/trk/click";
	private static final String CLICK_THROUGH_PP_BASE_URL = "/trk/clickp";

	/**
	 * Returns the preamble for a forward to friend message. May be null.
	 */
	public static @Nullable String getForwardToFriendPreamble(ForwardToFriendUserMessageProvider forwardToFriendMessageProvider, final Integer linkedID, final TrackingReferenceIDs.BodyType bodyType, final String trkInstanceID) throws InternalServerException {
		// A null or empty user message gives a null preamble.
		String forwardMessage = forwardToFriendMessageProvider.getUserMessage();
		if (forwardMessage != null && !forwardMessage.isEmpty()) {
			StringBuilder preamble = new StringBuilder(forwardMessage);
			boolean contentHTML = bodyType == TrackingReferenceIDs.BodyType.HTML;
			try {
				HostedListBase hostedLists = forwardToFriendMessageProvider.getRecipientsHostedList();
				// The provider's hosted list is preferred; otherwise the subscribe URL is built
				// from its dataset.
				SysDropInSubscribeURL replacer = hostedLists != null ? new SysDropInSubscribeURL(hostedLists) : new SysDropInSubscribeURL(forwardToFriendMessageProvider.getRecipientsDataset());
				String subscribeURL = replacer.getReplacementContent(replacer, forwardToFriendMessageProvider.getmOwner(), contentHTML ? SysDropInReplacer.ContentPart.MAIN_BODY : SysDropInReplacer.ContentPart.ALT_TEXT, contentHTML);
				// The subscribe URL is passed through link processing for this tracking instance,
				// so the preamble links to the URL meant for recipients.
				subscribeURL = new URLProcessorSubscribeURL(trkInstanceID, forwardToFriendMessageProvider, linkedID, bodyType, null).processLink(new URLProcessingInfo(null, subscribeURL, "", false, contentHTML ? TrackedLinkLocationType.HTML : TrackedLinkLocationType.PLAIN)).getURLForRecipients();
				String localSubscribeURL = SysDropInSubscribeURL.getSubscribeBaseURL(forwardToFriendMessageProvider.getmOwner(), true);
				if (contentHTML) {
					// In HTML the local subscribe URL is first replaced by a marker, then the text
					// is HTML-encoded, and only then is the marker replaced by the anchor, so the
					// anchor markup itself is not encoded.
					Util.replaceStringBuilder(preamble, localSubscribeURL, ContentTransformationUtil.BEGIN_MARKER);
					Util.encodeHTMLStringAndWhitespace(preamble);
					Util.replaceStringBuilder(preamble, ContentTransformationUtil.BEGIN_MARKER, "<a href=\"" + subscribeURL + "\">" + subscribeURL + "</a>");
				} else {
					// In plain text, each occurrence of the local subscribe URL becomes the
					// processed URL in angle brackets.
					Util.replaceStringBuilder(preamble, localSubscribeURL, "<" + subscribeURL + ">");
				}
			} catch (ZXObjectStoreException | HostedListBase.ListNotFoundException | ListContainer.DatasetNotFoundException e) {
				throw new InternalServerException("Error while preparing text preamble", e);
			}
			return preamble.toString();
		} else {
			return null;
		}
	}

	/**
	 * Chooses between two charsets. If both are the same, or charset1 is "US-ASCII",
	 * or charset2 is "UTF-8", charset2 is returned. Otherwise charset1 is returned
	 * if it is "UTF-8", if charset2 is "US-ASCII" or if isUTF8 is false; in the
	 * remaining case "UTF-8" is returned.
	 */

	protected static String determinePriorityCharset(String charset1, String charset2, boolean isUTF8) {
		// For example, ("US-ASCII", "ISO-8859-2", true) returns "ISO-8859-2" through the first
		// test.
		if (charset2.equals(charset1) || charset1.equals("US-ASCII") || charset2.equals("UTF-8")) {
			return charset2;
		}

		// ("ISO-8859-1", "ISO-8859-2", false) stops here with "ISO-8859-1"; with isUTF8 true it
		// falls through to "UTF-8".
		if (charset1.equals("UTF-8") || charset2.equals("US-ASCII") || !isUTF8) {
			return charset1;
		}

		return "UTF-8";
	}

	protected static void condenseMultiLineSubjectAndValidateLength(StringBuilder sb) throws DropInElementCache.DropInReplacementException {
		// Splits at CR and LF, trims each piece, drops pieces that trim to empty and joins the
		// rest with single spaces, so "Hello\r\n  World \r\n\r\n" becomes "Hello World".
		StringTokenizer stringTokenizer = new StringTokenizer(sb.toString(), "\r\n");
		sb.setLength(0);

		while (stringTokenizer.hasMoreTokens()) {
			String stringToAppend = stringTokenizer.nextToken().trim();

			if (stringToAppend.isEmpty()) {
				continue;
			}

			if (!sb.isEmpty()) {
				sb.append(' ');
			}

			sb.append(stringToAppend);
		}

		// The limit applies to the condensed subject; anything over 150 characters is rejected,
		// with the limit as the message argument.
		int maxLength = 150;

		if (sb.length() > maxLength) {
			throw new DropInElementCache.DropInReplacementException("dropIns/dropInReplacement.err.dropInValuesInSubjectLineTooLong", String.valueOf(maxLength));
		}
	}


	/**
	 * Initialize tracking settings
	 */
	protected void initTrackingSettings() throws MessageForUserException, ZXRemoteException, ZXObjectStoreException {
		mTrackingBaseURL = mMySender.getmWriter().getmUserHubSettings().getmTrackingBaseUrl();
		if (mTrackingBaseURL == null) {
			// Without a tracking base URL the send is stopped with a user-facing message, so
			// mTrackingBaseURL is never left null after a normal return.
			throw new MessageForUserException("app.err.noTrackingHost");
		}
		// The assignment inside assert only takes effect when the JVM runs with assertions
		// enabled; otherwise the URL stays as read.
		assert (mTrackingBaseURL = DevelopmentUtilLib.instanceOffsetProtocolHost(mTrackingBaseURL)) != null;
		mTrkInstanceID = LUIMain.getTrackerWrapper().getInstanceID();

		String trackingCookieInfo = "";
		// Forward-to-friend keeps the cookie info already on the job; other senders build it from
		// the authorizer's action-tracking settings only when tracking is both enabled and
		// activated.
		if (mMySender.getType() == MailJobSender.Type.FORWARD_TO_FRIEND) {
			// use the cookie info already set on the job, if any
			String recipientCookieInfo = mJob.getActionTrackingCookieInfo();
			if (recipientCookieInfo != null) {
				trackingCookieInfo = recipientCookieInfo;
			}
		} else if (ActionTrackingSettings.isActionTrackingEnabled(mSendAuthorizer)) {
			final ActionTrackingSettings actionTrackingSettings = ActionTrackingSettings.get(mSendAuthorizer);
			final String cookie = ActionTrackingSettings.getActionTrackingCookie(LUIMain.getHubRegKey(mSendAuthorizer));

			if (actionTrackingSettings.ismActionTrackingActivated()) {
				// For cookie "C" and lifetime 30 this gives "C-30-", which createTrackingURL
				// places right after the instance ID and its dash.
				trackingCookieInfo = cookie + '-' + actionTrackingSettings.getmCookieLifetime() + '-';
			}
		}

		// null if there is no cookie info
		mJob.setActionTrackingCookieInfo(!trackingCookieInfo.isEmpty() ? trackingCookieInfo : null);
	}

	protected MailJobVariantCollection.ContentVariantInfo getContentVariantInfo(MailJobVariant.ContentData contentData, String variantKey) {
		if (mMySender.getType().mForMailJob) {
			return ((MailJob) mJob).getContentVariantInfo(contentData, variantKey);
		} else {
			// Senders that are not for mail jobs always get variant 0 with the flag set to true.
			return new MailJobVariantCollection.ContentVariantInfo(0, true);
		}
	}

	protected Sync.Lock lockUnderlyingJob() {
		// The switch expression has no default, so it names every sender type. Sender types for
		// the job itself take a write lock on it, test sends lock the wrapped job, and
		// forward-to-friend mails take only a read lock on their source job.
		return switch (mMySender.getType()) {
			case STANDARD_JOB, EXTENDED, ON_DEMAND -> Sync.getWriteLock((MailJob) mJob);
			case TEST_SEND -> Sync.getWriteLock(((TestSendWrapperBase) mJob).getJob());
			case FORWARD_TO_FRIEND -> Sync.getReadLock(((ForwardToFriendMailData) mJob).getSourceJob());
			case SIMPLE_MAIL -> {
				if (mJob instanceof SimpleForwardToFriendHTMLMailData) {
					yield Sync.getReadLock(((SimpleForwardToFriendHTMLMailData) mJob).getSourceJob());
				} else {
					// SIMPLE_MAIL is supported only for simple forward-to-friend HTML mails; any
					// other simple mail fails with an Error.
					throw new Error();
				}
			}
		};
	}

	protected boolean mustUseContentFromPreviousDelivery() throws InternalServerException {
		// Content is reused only for MailJobs whose drop-ins are not resolved dynamically; a spam
		// check checks the job's content as it is now.
		if (!(mJob instanceof MailJob) || mMySender instanceof SpamChecker || ((MailJob) mJob).isContentDropInsResolvedDynamically()) {
			return false;
		}

		MailJob job = (MailJob) mJob;
		if (job.getContentMainWithUserDropInsReplaced() != null) {
			// there is existing content with the user drop-ins replaced
			return true;
		} else if (job.isABSplitVariantJob()) {
			// An A/B-split variant job must have its parent in the job cache; otherwise an
			// internal error carrying a stack trace is thrown.
			ABSplitJob abSplitParent = LUIMain.getJobCache().getABSplitJob(job.getParentABSplitJobID());
			if (abSplitParent == null) {
				throw new InternalServerException("A/B-split parent unexpectedly not found for job " + mJob.getmID() + ": " + Util.getStackTrace());
			}

			// only the main job of an unchanged copy or an auto select A/B split reuses content
			return abSplitParent.isMainJobId(job.getmID()) && (abSplitParent.isMainJobUnchangedCopy() || abSplitParent.getmAutoSelectSettings() != null);
		}
		return false;
	}

	protected JobsForContentReuse getJobsForContentReuse() throws InternalServerException {
		// The precondition is checked only when assertions are enabled; the code below relies on
		// it, since it casts to MailJob and uses the A/B parent without a null check.
		assert (mustUseContentFromPreviousDelivery());
		MailJob job = (MailJob) mJob;
		if (job.getContentMainWithUserDropInsReplaced() != null) {
			// The job itself has the content with the user drop-ins replaced
			return new JobsForContentReuse(job, job);
		} else {
			// Query the ABSplitJob for the variant jobs from which to compose the message.
			final ABSplitJob abSplitParent = LUIMain.getJobCache().getABSplitJob(job.getParentABSplitJobID());
			// The body comes from the variant the main job's message body was copied from, and the
			// subject from the variant the rest of the model was copied from.
			return new JobsForContentReuse(
				abSplitParent.getVariantJob(abSplitParent.getMessageBodyMainJobCopySourceID()),
				abSplitParent.getVariantJob(abSplitParent.getRestOfModelMainJobCopySourceID())
			);
		}
	}

	/**
	 * Determines the content variant for reused content; null unless this is a mail job that is not handled yet.
	 */
	protected MailJobVariant.NewContentVariantData getNewContentVariantDataForReusedContent(String firstPart, String secondPart, String variantKey, MailJob sourceJob) {
		// Has the side effect of setting mContentVariantRef; non-mail jobs and jobs already in the
		// HANDLED list get null, and the ref is left unchanged.
		if (mJob instanceof MailJob mailJob && mailJob.getmState().mMatchingJobList != JobListType.HANDLED) {
			MailJobVariant.ContentData contentData = new MailJobVariant.ContentData(firstPart, secondPart);
			MailJobVariantCollection.ContentVariantInfo contentVariantInfo = getContentVariantInfo(contentData, variantKey);
			mContentVariantRef = contentVariantInfo.contentVariantRef();
			return sourceJob.getContentVariants().getVariant(mContentVariantRef)
				.getNewVariantDataWithSameReplacedDropInsNotEmpty(mailJob, variantKey, contentData, contentVariantInfo);
		}
		return null;
	}

	/**
	 * Holds the email-recipient URL and the view-in-browser content URL, which start with the same
	 * base and path, plus an ordered map of parameter names to their email-side values.
	 */
	public static class ViewInBrowserURLs {
		public final String mVibIDPath;
		private StringBuilder mUrlForEmailRecipients;
		private StringBuilder mUrlForViewInBrowserContent;
		private LinkedHashMap<String, String> mUrlParameters;
		private String mSysPasswordParamName;

		public ViewInBrowserURLs(String viewInBrowserBaseURL, String vibIDPath) {
			mVibIDPath = vibIDPath;
			mUrlForEmailRecipients = new StringBuilder(viewInBrowserBaseURL).append(mVibIDPath);
			mUrlForViewInBrowserContent = new StringBuilder(viewInBrowserBaseURL).append(mVibIDPath);
			mUrlParameters = new LinkedHashMap<>();
		}

		/**
		 * The copy gets new builders and a new map, so later appends to either object do not
		 * affect the other.
		 */
		public ViewInBrowserURLs(ViewInBrowserURLs url) {
			mVibIDPath = url.mVibIDPath;
			mUrlForEmailRecipients = new StringBuilder(url.mUrlForEmailRecipients);
			mUrlForViewInBrowserContent = new StringBuilder(url.mUrlForViewInBrowserContent);
			mUrlParameters = new LinkedHashMap<>(url.mUrlParameters);
			mSysPasswordParamName = url.mSysPasswordParamName;
		}

		/**
		 * Adds the same text to both URLs; appendForEmail and appendForViB let the two URLs get
		 * different values for the same parameter.
		 */
		public ViewInBrowserURLs append(String urlPart) {
			appendForEmail(urlPart).appendForViB(urlPart);
			return this;
		}

		public ViewInBrowserURLs appendForEmail(String urlPart) {
			mUrlForEmailRecipients.append(urlPart);
			return this;
		}

		public ViewInBrowserURLs appendForViB(String urlPart) {
			mUrlForViewInBrowserContent.append(urlPart);
			return this;
		}

		public void addToUrlParameters(String param, String value) {
			// Putting an existing name again replaces its value but keeps its original position in
			// the map.
			mUrlParameters.put(param, value);
		}

		public void setSysPasswordParamName(String sysPasswordParamName) {
			mSysPasswordParamName = sysPasswordParamName;
		}

		public String getUrlForEmailRecipients() {
			return mUrlForEmailRecipients.toString();
		}

		public String getUrlForViewInBrowserContent() {
			return mUrlForViewInBrowserContent.toString();
		}

		/**
		 * @param htmlURLs          whether the parameters are separated by &amp;amp; instead of &amp;
		 * @param secureJobListName whether the value of the password parameter is replaced by "-shared-"
		 * @return the URL parameters
		 */
		public String getUrlParameters(final boolean htmlURLs, final boolean secureJobListName) {
			final StringBuilder sb = new StringBuilder();
			// For a1=v1 and a2 as the password parameter, HTML form with masking gives
			// "&amp;a1=v1&amp;a2=-shared-".
			for (final String param : mUrlParameters.keySet()) {
				final String value;
				if (secureJobListName && param.equals(mSysPasswordParamName)) {
					value = "-shared-";
				} else {
					value = mUrlParameters.get(param);
				}
				// Each parameter is preceded by its separator, so a non-empty result starts with
				// "&" or "&amp;" and an empty map gives "".
				sb.append(htmlURLs ? "&amp;" : "&").append(param).append('=').append(value);
			}
			return sb.toString();
		}

	}


}
