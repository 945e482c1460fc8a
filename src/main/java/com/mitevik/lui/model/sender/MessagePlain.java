/*
 * Builds the plain-text MIME body of one outgoing message and returns the final subject, as the
 * plain-text variant of MessageBase. Any sender type other than SIMPLE_MAIL takes a lock on the
 * underlying job and gets the content from one of three sources: forward-to-friend data, content
 * reused from a previous delivery, or fresh user and system drop-in replacement. The content then
 * goes through link tracking, recipient-specific replacement and view-in-browser handling, and a
 * content variant is recorded when one was prepared. Prefix lines and subject cleanup follow
 * outside the lock. For every sender type the charset is then chosen, the body is attached to the
 * part and the encoding headers are set.
 */
package com.mitevik.lui.model.sender;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.mail.ByteArrayDataSource;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobSocialMediaApplicationsMapTable;
import com.mitevik.lui.form.TestSendFormWrapper;
import com.mitevik.lui.form.TestSendWrapperBase;
import com.mitevik.lui.form.WelcomeMailTestWrapper;
import com.mitevik.lui.hosted.model.ForwardToFriendMailData;
import com.mitevik.lui.hosted.model.ForwardToFriendUserMessageProvider;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.ContentTransformerForDelivery;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sysdropin.SysDropInSocialMedia;
import com.mitevik.lui.model.v06.MailJobVariant;
import com.mitevik.lui.model.v06.MailJobVariantCollection;
import com.mitevik.trk.TrackingReferenceIDs;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Hashtable;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimePart;

public class MessagePlain extends MessageBase
{
    public MessagePlain(
            @NotNull MailJobSender  pMySender,
            @NotNull SendableMailData  pJob,
            @NotNull Object pFakeRecipient,
            int             pJobRef,
            @NotNull User pSendAuthorizer,
            @Nullable String pRecipientAddress,
            @Nullable String aRecipientName,
            @Nullable HashMap<String,String>   pGivenRecipientValues,
            @Nullable String pTestAddress)
    {
        super(pMySender, pJob, pFakeRecipient, pJobRef, pSendAuthorizer, pRecipientAddress, aRecipientName, pGivenRecipientValues, pTestAddress);
    }

    /**
     * Fills pInfo with the body and returns the subject the caller should use; content and subject
     * are built in StringBuilders that the helpers below modify in place.
     */
    @Override
    protected String setContent(
            @NotNull MimePart        pInfo,
            boolean                pForPreview,
            boolean                pPrepareToDetermineCharsets,
            boolean                pBrowserSupportsUtf8,
            @NotNull String pRecipientAddress,
            @Nullable StringBuilder pOptionalExtraLineAtTopOfContent,
            @NotNull Connection connection

    )
            throws SQLException,
            MessageForUserException,
            DropInElementCache.DropInReplacementException,
            InternalServerException,
            MessagingException,
            InvalidRecursiveReplacementException,
            ZXObjectStoreException,
            ZXRemoteException
    {
        SysDropInReplacer lSysDropInReplacer;

        // Starts as the job's raw plain text; a SIMPLE_MAIL send keeps it unchanged, with no
        // drop-in, tracking or prefix processing.
        StringBuilder lContentMain = new StringBuilder (mJob.getContentPlainText());
        StringBuilder lFinalSubject;
        // Holds one replacer, so the same object can be built in one branch and then queried for
        // its checker and its replaced-drop-ins map.
        DropInReplacer[] lStandardDroppInReplacers = new DropInReplacer[1];

        com.mitevik.lui.model.sender.MailJobSender.Type lMailJobType = mMySender.getType();
        if (lMailJobType != com.mitevik.lui.model.sender.MailJobSender.Type.SIMPLE_MAIL)
        {
            // The lock covers everything up to the forward-to-friend preamble, including the
            // variant recording below; it is released before the extra and demo lines are added.
            try (Sync.Lock mailJobLock = lockUnderlyingJob())
            {
                // Set when a content variant has to be recorded for the underlying mail job.
                MailJobVariant.NewContentVariantData lOptionalContentVariantDataFoundByScanningForIdentical = null;

                MailJob lMailJob;
                DropInReplacer.DropInNotEmptyChecker lConditionalBlockChecker = null;

                if (this.mJob instanceof ForwardToFriendMailData)
                {
                    ForwardToFriendMailData theActual = (ForwardToFriendMailData)mJob;
                    mContentVariantRef = theActual.mContentVariantRef;
                    // Forward-to-friend data already has user drop-ins replaced for its own
                    // content variant, so no variant data is prepared on this path.
                    lContentMain = new StringBuilder (theActual.getMainContentWithUserDropInsReplaced(mContentVariantRef));
                    lFinalSubject = new StringBuilder(theActual.getSubjectWithUserDropInsReplaced(mContentVariantRef));
                    lConditionalBlockChecker = theActual.getContentDropInNotEmptyChecker();
                }
                else
                {
                    // Reuse the replaced content and subject from a previous delivery?
                    if (mustUseContentFromPreviousDelivery())
                    {
                        JobsForContentReuse  pJobsForContentReuse = getJobsForContentReuse();

                        // The variant ref must be set before the tracking transformer below is
                        // built, because that transformer takes mContentVariantRef.
                        mContentVariantRef = mJob.getMostRecentContentVariantRef();
                        lContentMain = new StringBuilder (pJobsForContentReuse.jobForMessageBody().getContentMainWithUserDropInsReplaced());
                        lFinalSubject = new StringBuilder (pJobsForContentReuse.jobForSubject().getContentSubjectWithUserDropInsReplaced());
                        lConditionalBlockChecker = pJobsForContentReuse.jobForMessageBody().getContentDropInNotEmptyChecker();
                        lOptionalContentVariantDataFoundByScanningForIdentical = getNewContentVariantDataForReusedContent(lContentMain.toString(),
                                null, lFinalSubject.toString(), pJobsForContentReuse.jobForMessageBody());
                    }
                    else
                    {
                        // For mail-job sender types mJob is the job itself; otherwise it is a test
                        // wrapper, and the underlying job supplies the subject and the content
                        // object.
                        lMailJob = lMailJobType.mForMailJob ?
                                ((MailJob)mJob):
                                ((TestSendWrapperBase)mJob).getJob();
                        HashMap pOptionalReplacedDropInsNotEmpty = null;
                        lFinalSubject = new StringBuilder (mJob.getContentSubject());
                        // A copy of the underlying job's own subject gets the same replacements,
                        // because that subject, not the test subject, is stored with the content
                        // variant.
                        StringBuilder lUnderlyingMainJobSubject = new StringBuilder (lMailJob.getContentSubject());

                        // User drop-ins: handle when sending of content drop-ins is allowed:
                        if (mJob.isContentDropInsEnabled())
                        {
                            Content lContent = lMailJob.getmContent();
                            Hashtable lHTMLBinariesForReplacedDropIns = lContent instanceof HTMLContent ?
                                    ((HTMLContent)lContent).getmHTMLBinariesForReplacedDropIns() : null;
                            // Handled jobs build the replacer from the job's opening and closing
                            // drop-in tags, while other jobs build it from the job itself; both
                            // get the HTML binaries map, or null when the content is not HTML.
                            if (lMailJobType.mForHandledJob)
                                lStandardDroppInReplacers[0] = new DropInReplacer(mJob.getContentDropInOpeningTag(), mJob.getContentDropInClosingTag(),
                                        lHTMLBinariesForReplacedDropIns, mSendAuthorizer, null, false);
                            else
                                lStandardDroppInReplacers[0] = new DropInReplacer(mJob, mSendAuthorizer, lHTMLBinariesForReplacedDropIns);

                            // Replaces user drop-ins in the content, the send subject and the
                            // underlying job subject at once, applying any override values.
                            lStandardDroppInReplacers[0].doReplace(lContentMain, null, lFinalSubject, lUnderlyingMainJobSubject, pRecipientAddress,
                                    mOverrideDropInValues);

                            lConditionalBlockChecker = lStandardDroppInReplacers[0].getDropInNotEmptyChecker();
                            pOptionalReplacedDropInsNotEmpty = lStandardDroppInReplacers[0].getReplacedDropInsNotEmpty();

                            // Conditional blocks are prepared with the checker from this
                            // replacement, so they use the values just filled in.
                            prepareListservConditionalBlocks(lContentMain, lConditionalBlockChecker);

                            try
                            {
                                // System drop-ins that behave like user drop-ins are replaced in
                                // the content and both subjects here, before the variant data is
                                // built from them.
                                lSysDropInReplacer = SysDropInReplacer.createForSysDropInsHandledLikeUserDropIns(
                                        mJob,
                                        mMySender.getListInfoProvider(),
                                        mSendAuthorizer);
                                lSysDropInReplacer.replaceStandardDropIns(lContentMain, null, pRecipientAddress);
                                lSysDropInReplacer.replaceSysDropInsInSubject(lFinalSubject, pRecipientAddress);
                                lSysDropInReplacer.replaceSysDropInsInSubject(lUnderlyingMainJobSubject, pRecipientAddress);
                            }
                            catch (ZXObjectStoreException zxose)
                            {
                                // A store failure while replacing system drop-ins is rethrown as
                                // InternalServerException, the same way as in the second system
                                // drop-in pass below.
                                throw new InternalServerException("Unable to replace system drop-ins", zxose);
                            }
                        }

                        // Create the content variant data for mail jobs and for the test wrappers that need one.
                        if (mJob instanceof MailJob ||
                                mJob instanceof WelcomeMailTestWrapper ||
                                (mJob instanceof TestSendFormWrapper && !((TestSendFormWrapper)mJob).ismActAsPlainContent()))
                        {
                            // Only mail jobs, welcome-mail test wrappers and test-send wrappers
                            // not acting as plain content get a content variant; every other job
                            // gets variant ref 0. The ref comes from getContentVariantInfo for
                            // this content and subject.
                            MailJobVariant.ContentData lContentDataPlainText = new MailJobVariant.ContentData (lContentMain.toString(), null);
                            MailJobVariantCollection.ContentVariantInfo lContentVariantInfo = getContentVariantInfo (lContentDataPlainText, lUnderlyingMainJobSubject.toString());
                            mContentVariantRef = lContentVariantInfo.contentVariantRef();
                            lOptionalContentVariantDataFoundByScanningForIdentical = new MailJobVariant.NewContentVariantData(
                                    lMailJob,
                                    lUnderlyingMainJobSubject.toString(),
                                    lContentDataPlainText,
                                    lContentVariantInfo,
                                    pOptionalReplacedDropInsNotEmpty);
                        }
                        else
                            mContentVariantRef = 0;
                    }
                }
                // Cleared so that it later holds only the replacer built in the next block; if
                // content drop-ins are disabled it stays null for recipient-specific replacement
                // and for the forward-to-friend check.
                lSysDropInReplacer = null;
                boolean lSocialSharingHasSystemForwardToFriend = false;
                if (mJob.isContentDropInsEnabled())
                {
                    // Social sharing drop-ins first, then the system drop-ins in content and subject.
                    lSocialSharingHasSystemForwardToFriend =
                            SysDropInSocialMedia.replaceSocialSharingDropsInWithURLDropInsAndCheckIfF2FPresent(null, lContentMain, mSendAuthorizer, mJob, null, pRecipientAddress);
                    try
                    {
                        // When variant data was prepared, the fresh path already ran this
                        // user-like system replacement; running it again here would act on content
                        // that has already been replaced.
                        if (lOptionalContentVariantDataFoundByScanningForIdentical == null)
                        {
                            lSysDropInReplacer = SysDropInReplacer.createForSysDropInsHandledLikeUserDropIns(
                                    mJob,
                                    mMySender.getListInfoProvider(),
                                    mSendAuthorizer);
                            lSysDropInReplacer.replaceStandardDropIns(lContentMain, null, pRecipientAddress);
                            lSysDropInReplacer.replaceSysDropInsInSubject(lFinalSubject, pRecipientAddress);
                        }
                        // This replacer uses the conditional-block checker from user replacement
                        // and is kept for the recipient-specific step and for the
                        // forward-to-friend check.
                        lSysDropInReplacer = SysDropInReplacer.createForSysDropInsHandledLikeSysDropIns(
                                mJob,
                                mMySender.getListInfoProvider(),
                                lConditionalBlockChecker,
                                mSendAuthorizer);
                        lSysDropInReplacer.replaceStandardDropIns(lContentMain, null, pRecipientAddress);
                        lSysDropInReplacer.replaceSysDropInsInSubject(lFinalSubject, pRecipientAddress);
                    }
                    catch (ZXObjectStoreException zxose)
                    {
                        throw new InternalServerException("Unable to replace system drop-ins", zxose);
                    }
                }

                initTrackingSettings();
                ViewInBrowserURLs pViewInBrowserURLs = getViewInBrowserURLs(mRecipientIDMergeField);

                // The tracking transformer needs the job ref and the variant ref set above, so
                // that tracked plain links are tied to this content variant.
                ContentTransformerForDelivery lContentTransformerForProcessTextAndDeliver = new ContentTransformerForDelivery(lContentMain.toString(),
                        mTrackingBaseURL, mTrkInstanceID,
                        mJobRef, mContentVariantRef,
                        mJob,
                        TrackedLinkLocationType.PLAIN,
                        TrackingReferenceIDs.BodyType.PLAIN,
                        mMySender.getmRecipientIDMergeField(),
                        connection, false,
                        pViewInBrowserURLs,
                        ()->getIllegallyEncodedMergeFields());
                // processSource must run before getContentForRecipients; its result is passed on
                // when the variant is recorded.
                ContentTransformerResultInfoForDelivery lPreTransformationInfoForMultiRecipient = lContentTransformerForProcessTextAndDeliver.processSource();
                // The whole builder is replaced by the transformed content, so the later steps
                // work on the tracked text.
                lContentMain.replace(0, lContentMain.length(), lContentTransformerForProcessTextAndDeliver.getContentForRecipients());

                replaceRecipientSpecificDropIns(lContentMain, null, lFinalSubject, pViewInBrowserURLs, lSysDropInReplacer, pRecipientAddress);

                // The last argument tells the job whether the content still has unsupported
                // conditional blocks after drop-in replacement.
                mJob.applyViewInBrowserURLs(this, pViewInBrowserURLs, true,
                        Content.hasNoUnsupportedConditionalBlocksAfterDropInReplacement(lContentMain));

                // Recording the variant needs both content forms: the view-in-browser content
                // derived from the delivered text, and the preview content produced by the
                // transformer.
                if (lOptionalContentVariantDataFoundByScanningForIdentical != null)
                {
                    MailJob pPossiblySupportedVariantMainJob = lOptionalContentVariantDataFoundByScanningForIdentical.underlyingMailJob();
                    MailJobVariant.ContentData pContentDataViewInBrowser = pPossiblySupportedVariantMainJob.getViewInBrowserContent(this, lContentMain.toString(), null);
                    pPossiblySupportedVariantMainJob.applyContentVariantInfo(
                            mCustomVariantTitle,
                            lOptionalContentVariantDataFoundByScanningForIdentical.contentVariantInfo(),
                            lPreTransformationInfoForMultiRecipient,
                            lOptionalContentVariantDataFoundByScanningForIdentical.subject(),
                            lOptionalContentVariantDataFoundByScanningForIdentical.content(),
                                    new MailJobVariant.ContentData(lContentTransformerForProcessTextAndDeliver.getContentForPreviewAfterDelivery(), null),
                                    pContentDataViewInBrowser,
                            lOptionalContentVariantDataFoundByScanningForIdentical.replacedDropInsNotEmpty(),
                            System.currentTimeMillis());

                    // For mail jobs, the email sharing app is registered when the system
                    // forward-to-friend drop-in was used, but only if social sharing did not
                    // already contain a system forward-to-friend link.
                    if (lMailJobType.mForMailJob && lSysDropInReplacer != null && lSysDropInReplacer.isForwardToFriendUsed())
                        if (! lSocialSharingHasSystemForwardToFriend)
                            JobSocialMediaApplicationsMapTable.registerSharingApp(mJob.getmID(), SocialMediaApplicationType.EMAIL.mRef, connection);
                }

                // Forward to friend: put the preamble at the top of the content.
                if (lMailJobType == com.mitevik.lui.model.sender.MailJobSender.Type.FORWARD_TO_FRIEND)
                {
                    // The preamble is not added when getForwardToFriendPreamble returns null.
                    String theForwardToFriendPreamble = getForwardToFriendPreamble((ForwardToFriendUserMessageProvider) mJob, mContentVariantRef, TrackingReferenceIDs.BodyType.PLAIN, mRecipientIDMergeField);
                    if (theForwardToFriendPreamble != null)
                        lContentMain.insert(0, "\r\n\r\n\r\n").insert(0, theForwardToFriendPreamble);
                }
            }

            // Prefixes are added outside the lock. Because the demo line is inserted last it ends
            // up on top: content "Body", extra "X" and demo "D" give "D\r\nX\r\nBody".
            if (pOptionalExtraLineAtTopOfContent != null)
            {
                lContentMain.insert(0, "\r\n").insert(0, pOptionalExtraLineAtTopOfContent);
            }
            if (this.mDemoLinePlain != null)
            {
                lContentMain.insert(0, "\r\n").insert(0, mDemoLinePlain);
            }

            // The subject is condensed to a single line and its length checked only after all
            // replacements, because drop-in values can add line breaks or length.
            condenseMultiLineSubjectAndValidateLength(lFinalSubject);

            escapeAddressAndNameMergeFields(lContentMain);
        }
        else
        {
            // Simple mails take the subject as stored on the job; neither the subject nor the
            // content gets any replacement.
            lFinalSubject = new StringBuilder (mJob.getContentSubject());
        }

        // The content's charset is combined with the current mCharset, and that result is then
        // combined with the subject's charset, so both texts count toward the final choice.
        if (pPrepareToDetermineCharsets)
        {
            this.mCharset = determinePriorityCharset(LUIMain.findCharset(lContentMain, pBrowserSupportsUtf8), mCharset, pBrowserSupportsUtf8);
            this.mCharset = determinePriorityCharset(LUIMain.findCharset(lFinalSubject, pBrowserSupportsUtf8), mCharset, pBrowserSupportsUtf8);
        }
        // A charset that the JVM rejects leaves this null, and the data source is then built
        // without a charset.
        ByteArrayDataSource conversionToUtf8 = null;
        try
        {
            conversionToUtf8 = new ByteArrayDataSource(lContentMain.toString(), mCharset, "text/plain");
        }
        catch (UnsupportedEncodingException filterout)
        {}
        if (conversionToUtf8 == null)
            // Fall back to the default charset if mCharset is not supported
            conversionToUtf8 = new ByteArrayDataSource(lContentMain.toString(), "text/plain");

        pInfo.setDataHandler(new DataHandler(conversionToUtf8));

        // The transfer encoding is always quoted-printable, whichever charset is used.
        pInfo.setHeader("Content-Transfer-Encoding", "quoted-printable");
        // This setting defaults to true; the -i labels replace only the Content-Type header, while
        // the bytes stay encoded with mCharset.
        if (LUIMain.sIniValues.getIniBoolean(LUIIni.Entry.ALLOW_ISO_I_MAILS, true))
        {   // use the -i variants of the Arabic and Hebrew charsets
            if (mCharset.equals("ISO-8859-6"))
                pInfo.setHeader("Content-Type", "text/plain; charset=ISO-8859-6-i");
            else if (mCharset.equals("ISO-8859-8"))
                pInfo.setHeader("Content-Type", "text/plain; charset=ISO-8859-8-i");
        }

        // Callers get the subject after all replacements and condensing; for SIMPLE_MAIL it is the
        // job subject unchanged.
        return lFinalSubject.toString();
    }
}
