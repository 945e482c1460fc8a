package com.mitevik.lui.model.sender;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.io.ZXRemoteException;
import com.mitevik.lib.mail.ByteArrayDataSource;
import com.mitevik.lib.mail.HTMLMimeMultipart;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Sync;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.tables.JobSocialMediaApplicationsMapTable;
import com.mitevik.lui.form.TestSendWrapperBase;
import com.mitevik.lui.hosted.model.ForwardToFriendMailData;
import com.mitevik.lui.hosted.model.ForwardToFriendUserMessageProvider;
import com.mitevik.lui.hosted.subs.model.InvalidRecursiveReplacementException;
import com.mitevik.lui.hubplugin.it019.model.SocialMediaApplicationType;
import com.mitevik.lui.model.AdvancedTemplateStyles;
import com.mitevik.lui.model.BasicTemplateStyles;
import com.mitevik.lui.model.ContentTransformerForDelivery;
import com.mitevik.lui.model.DropInElementCache;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.SimpleForwardToFriendHTMLMailData;
import com.mitevik.lui.model.SysDropInReplacer;
import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.HTMLContentEditMode;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.sysdropin.SysDropInSocialMedia;
import com.mitevik.lui.model.transformations.ContentTransformationUtil;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.MailJobVariant;
import com.mitevik.lui.model.v06.MailJobVariantCollection;
import com.mitevik.lui.servlet.CSSInliner;
import com.mitevik.lui.servlet.HostedImageServlet;
import com.mitevik.lui.templates.model.it028.DesignStationery;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.trk.TrackingReferenceIDs;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.MimePart;

/**
 * Message whose body is HTML, optionally with a plain-text alternative and embedded images, built
 * per recipient by setContent.
 */
public class MessageHTML
    extends MessageBase
{

  /**
   * String containing a warning that shows this copy is a demo
   */
  @Nullable
  private final String mDemoLineHTML;

  /**
   * Pattern with capturing groups for fluid widget wrappers that
   * can have data-widget-conditions.
   */
  public static final Pattern WIDGET_CONDITION_START_PATTERN =
      Pattern.compile("(<(table|div)[^>]+class=\"fluid-" + "(?<widget>" +
                      "contentBox|imageBox|imageContentBox|twoColumnLayout|buttonWidget|" +
                      "switchBox-content-optional|switchBox-content-true" +
                      ")\"|<!--block-start:\\d+--><div)" +
                      // group for optional data-widget-name or data-widget-condition-formula
                      "(((?!data-widget-name|data-widget-condition-formula|>).)+" +
                      "(data-widget-name=\"(?<name1>[^\"]+)\"|" +
                      "data-widget-condition-formula=\"(?<formula1>[^\"]+)\"))?" +
                      // group for optional second attribute data-widget-name or data-widget-condition-formula
                      "(((?!data-widget-name|data-widget-condition-formula|>).)+" +
                      "(data-widget-name=\"(?<name2>[^\"]+)\"|data-widget-condition-formula=\"(?<formula2>[^\"]+)\"))?");

  /**
   * Pattern matching the end of the true-block of a switchBox widget
   * where the .ELSE statement has to be inserted
   */
  public static final Pattern WIDGET_CONDITION_ELSE_PATTERN =
      Pattern.compile("</div>\\s*<!--fluid-switchBox-content-true-end-->");

  /**
   * Pattern matching the end of widgets, where an .EB statement has to be 
   * inserted
   */
  public static final Pattern WIDGET_CONDITION_END_PATTERN =
      Pattern.compile("(<!--fluid-(" +
                      "contentBox-closingEnd|" +
                      "imageBox-openingEnd|" +
                      "imageContentBox-closingEnd|" +
                      "twoColumnLayout-closingEnd|" +
                      "buttonWidget-closingEnd" +
                      ")-->\\s*</table>|" +
                      "</div><!--block-end:\\d+-->|" +
                      "</div>\\s*<!--fluid-switchBox-content-(optional|false)-end-->)");

  /**
   * Constructor.
   * @param aSender The sender with settings for this message. Not null.
   * @param aJob    The mail job. Not null.
   * @param aJobRef The job reference. Not null.
   * @param trkInstanceID tracking instance ID
   * @param user      user
   * @param aTrackingBaseURL Tracking base URL
   * @param recipientIDMergeField The recipient ID merge field for tracking.
   * @param demoLineHTML    if null, no demo line will be inserted into HTML part
   * @param overrideDropInValues drop-in values overriding the job's values
   * @param customVariantTitle title of the content variant
   */
  public MessageHTML(@NotNull MailJobSender aSender,
                     @NotNull SendableMailData aJob,
                     @NotNull Object aJobRef,
                     int trkInstanceID,
                     @NotNull User user,
                     @Nullable String aTrackingBaseURL,
                     @Nullable String recipientIDMergeField,
                     @Nullable String demoLineHTML,
                     @Nullable HashMap<String, String> overrideDropInValues,
                     @Nullable String customVariantTitle)
  {
    super(aSender, aJob, aJobRef, trkInstanceID, user, aTrackingBaseURL,
          recipientIDMergeField, overrideDropInValues, customVariantTitle);
    mDemoLineHTML = demoLineHTML;
  }

  /**
   * Sets HTML and alternative text content of specified message part.
   *
   * @param aPart        the part to write to
   * @param aUpdateCharset a true value causes the charset field to be updated
   * @param aNoMimeNote  a flag to suppress writing of the mime note
   * @param aWithEncoding passed to the charset detection
   * @param aRecipientKey the recipient's unique key value
   * @param aTestLine A string to be inserted into a warning "this is a test send" line
   *                  (which is an extra paragraph inserted to the mail body). If null, no line will be inserted
   * @param aConnection Database connection. Not null.
   * @return the subject of the mail
   */
  @Override
  protected String setContent(@NotNull MimePart aPart,
                              boolean aUpdateCharset,
                              boolean aNoMimeNote,            
                              boolean aWithEncoding,
                              @NotNull String aRecipientKey,
                              @Nullable StringBuilder aTestLine,
                              @NotNull Connection aConnection)
      throws SQLException,
             MessageForUserException,
             DropInElementCache.DropInReplacementException,
             InternalServerException,
             MessagingException,
             InvalidRecursiveReplacementException,
             ZXObjectStoreException,
             ZXRemoteException
  {
    StringBuilder html = new StringBuilder(mJob.getContentHTMLCode()); 
    // Empty alternative text counts as none, so no text/plain part is added.
    StringBuilder alternative = Optional.ofNullable(mJob.getContentAltText())
        .map(x -> x.isEmpty() ? null : new StringBuilder(x))
        .orElse(null);
    Hashtable<String, HTMLBinary> drops = null;
    StringBuilder subject;
    MailJobSender.Type type = mMySender.getType();
    Set<String> imageCIDs;

    ContentTransformerResultInfoForDelivery bodyResultInfo = null;
    ContentTransformerResultInfoForDelivery altResultInfo = null;
    // Simple mails skip drop-ins, tracking, preambles, test and demo lines, marker removal and
    // merge field escaping. drops is still null here, so no drop-in binaries count for CIDs.
    if (type == MailJobSender.Type.SIMPLE_MAIL && !(mJob instanceof SimpleForwardToFriendHTMLMailData))
    {
      imageCIDs = processImageCIDs(html, drops);
      subject = new StringBuilder(mJob.getContentSubject());
    }
    else
    {
      // The underlying job stays locked while content, variant data and image CIDs are prepared.
      // Test and demo lines, subject checks, marker removal and escaping run after the lock is
      // released.
      try (Sync.Lock aJobLock = lockUnderlyingJob())
      {
        HTMLContent content = null;
        DropInReplacer.DropInNotEmptyChecker checker = null;
        MailJobVariant.NewContentVariantData newUserContentVariantData = null;
        if (mJob instanceof SimpleForwardToFriendHTMLMailData)
        {
          SimpleForwardToFriendHTMLMailData jobCopy = (SimpleForwardToFriendHTMLMailData) mJob;
          mContentVariantRef = jobCopy.getContentVariantRef();
          html = new StringBuilder(jobCopy.getContentHTMLCode());
          alternative = jobCopy.getContentAltText() != null ?
              new StringBuilder(jobCopy.getContentAltText()) :
              null;
          subject = new StringBuilder(jobCopy.getContentSubject());
          checker = jobCopy.getContentDropInNotEmptyChecker();
          drops = jobCopy.getDropInHtmlBinariesOfSourceJob();
        }
        else if (mJob instanceof ForwardToFriendMailData)
        {
          ForwardToFriendMailData jobCopy = (ForwardToFriendMailData) mJob;
          mContentVariantRef = jobCopy.mContentVariantRef;
          html = new StringBuilder(jobCopy.getMainContentWithUserDropInsReplaced(mContentVariantRef));
          alternative = jobCopy.getAltTextWithUserDropInsReplaced(mContentVariantRef) != null ?
              new StringBuilder(jobCopy.getAltTextWithUserDropInsReplaced(mContentVariantRef)) :
              null;
          subject = new StringBuilder(jobCopy.getSubjectWithUserDropInsReplaced(mContentVariantRef));
          checker = jobCopy.getContentDropInNotEmptyChecker();
          drops = jobCopy.getDropInHtmlBinariesOfSourceJob();
        }
        else if (mustUseContentFromPreviousDelivery())
        {
          JobsForContentReuse reuse = getJobsForContentReuse();
          mContentVariantRef = mJob.getMostRecentContentVariantRef();
          html = new StringBuilder(reuse.jobForMessageBody().getContentMainWithUserDropInsReplaced());
          alternative = reuse.jobForMessageBody().getContentAltTextWithUserDropInsReplaced() != null ?
              new StringBuilder(reuse.jobForMessageBody().getContentAltTextWithUserDropInsReplaced()) :
              null;
          subject = new StringBuilder(reuse.jobForSubject().getContentSubjectWithUserDropInsReplaced());
          drops = reuse.jobForMessageBody().getContentHTMLBinariesForReplacedDropIns();
          checker = reuse.jobForMessageBody().getContentDropInNotEmptyChecker();
          newUserContentVariantData = getNewContentVariantDataForReusedContent(
              html.toString(),Objects.toString(alternative, null), subject.toString(), reuse.jobForMessageBody());
        }
        else
        {
          MailJob actualJob;
          // A type not for mail jobs must wrap one in TestSendWrapperBase; any other job class
          // fails this cast with ClassCastException.
          if (type.mForMailJob)
          {
            actualJob = (MailJob) mJob;
          }
          else
          {
            actualJob = ((TestSendWrapperBase) mJob).getJob(); // gets the real job if it was wrapped
          }
          HashMap replacedDropInsNotEmpty = null;
          // mJob may be a test-send wrapper, so its subject is the one that goes out. The
          // underlying job's subject gets the same drop-in replacement and is what the content
          // variant records.
          subject = new StringBuilder(mJob.getContentSubject()); // "mJob" could be wrapper
          StringBuilder unprocessedTemplateSubject = new StringBuilder(actualJob.getContentSubject()); // subject of the underlying job
          if (mJob.isContentDropInsEnabled())
          {
            content = (HTMLContent) actualJob.getmContent();
            // replaces user drop-ins
            DropInReplacer replacer;
            // Handled jobs reuse the binaries the content already holds for replaced drop-ins;
            // other types collect new binaries into an empty table.
            if (type.mForHandledJob)
            {
              replacer = new DropInReplacer(mJob.getContentDropInOpeningTag(),
                                            mJob.getContentDropInClosingTag(),
                                            content.getmHTMLBinariesForReplacedDropIns(),
                                            mSendAuthorizer,
                                            null,
                                            false);
            }
            else
            {
              replacer = new DropInReplacer(mJob, mSendAuthorizer, new Hashtable<>());
            }
            replacer.doReplace(html, alternative, subject, unprocessedTemplateSubject, aRecipientKey, mOverrideDropInValues);
            drops = replacer.getmHTMLBinaries();
            checker = replacer.getDropInNotEmptyChecker();
            replacedDropInsNotEmpty = replacer.getReplacedDropInsNotEmpty();

            // Prepare listserv conditional blocks
            prepareListservConditionalBlocks(html, checker);
            if (alternative != null)
            {
              super.prepareListservConditionalBlocks(alternative, checker);
            }

            try
            {
              // replace the sys drop-ins that are handled like user drop-ins
              SysDropInReplacer userDropInsReplacer =
                  SysDropInReplacer.createForSysDropInsHandledLikeUserDropIns(mJob, mMySender.getListInfoProvider(), mSendAuthorizer);

              userDropInsReplacer.replaceStandardDropIns(html, alternative, aRecipientKey);
              userDropInsReplacer.replaceSysDropInsInSubject(subject, aRecipientKey);
              userDropInsReplacer.replaceSysDropInsInSubject(unprocessedTemplateSubject, aRecipientKey);
            }
            catch (ZXObjectStoreException e)
            {
              throw new InternalServerException("Unable to replace system drop-ins", e);
            }
          }
          else
          {
            // With drop-ins off, widget condition formulas cannot be evaluated, so the send stops
            // with a user message.
            if (html.indexOf("data-widget-condition-formula") != -1)
            {
              throw new MessageForUserException("app.err.widgetConditionsButDropInsOff");
            }
          }
          // Snapshot after drop-in handling but before tracking transformation. It is used to find
          // the variant reference and is stored as the variant's content.
          MailJobVariant.ContentData contentAfterDropInHandling = new MailJobVariant.ContentData(html.toString(), alternative == null ? null : alternative.toString());
          MailJobVariantCollection.ContentVariantInfo contentVariantInfo = getContentVariantInfo(contentAfterDropInHandling, unprocessedTemplateSubject.toString());
          mContentVariantRef = contentVariantInfo.contentVariantRef();
          newUserContentVariantData = new MailJobVariant.NewContentVariantData(actualJob,
                                                                unprocessedTemplateSubject.toString(),
                                                                contentAfterDropInHandling,
                                                                contentVariantInfo,
                                                                replacedDropInsNotEmpty);
        }
        SysDropInReplacer sysDropInReplacer = null;
        boolean forwardToFriendUsed = false;

        if (mJob.isContentDropInsEnabled())
        {
          // replace social sharing drop-ins and check whether forward-to-friend is present
          forwardToFriendUsed = SysDropInSocialMedia.replaceSocialSharingDropsInWithURLDropInsAndCheckIfF2FPresent(
            html, alternative, mSendAuthorizer, mJob, drops, aRecipientKey);
          // Only set in the regular branch with drop-ins on; the other branches have no
          // HTMLContent to register binaries with.
          if (content != null)
          {
            content.registerHTMLBinariesForDropIns(drops);
          }
          // replaces system drop-ins in HTML and subject
          try
          {
            // Null here means one of the forward-to-friend branches. The reuse and regular
            // branches set the variant data, and their content has had these sys drop-ins replaced
            // already.
            if (newUserContentVariantData == null) // sys drop-ins have not yet been processed as user drop-ins
            {
              sysDropInReplacer =
                  SysDropInReplacer.createForSysDropInsHandledLikeUserDropIns(mJob, mMySender.getListInfoProvider(), mSendAuthorizer);

              sysDropInReplacer.replaceStandardDropIns(html, alternative, aRecipientKey);
              sysDropInReplacer.replaceSysDropInsInSubject(subject, aRecipientKey);
            }
            // This second replacer, built with the checker, is the one kept for
            // replaceRecipientSpecificDropIns and for the forward-to-friend check further down.
            sysDropInReplacer =
                SysDropInReplacer.createForSysDropInsHandledLikeSysDropIns(mJob,
                                                                           mMySender.getListInfoProvider(),
                                                                           checker,
                                                                           mSendAuthorizer);

            sysDropInReplacer.replaceStandardDropIns(html, alternative, aRecipientKey);
            sysDropInReplacer.replaceSysDropInsInSubject(subject, aRecipientKey);
          }
          catch (ZXObjectStoreException e)
          {
            throw new InternalServerException("Unable to replace system drop-ins", e);
          }
        }
        initTrackingSettings();
        // Simple forward-to-friend copies skip tracking, view-in-browser URLs, variant recording
        // and CSS inlining.
        if (!(mJob instanceof SimpleForwardToFriendHTMLMailData))
        {
          ViewInBrowserURLs viewInBrowserURLs = getViewInBrowserURLs(mRecipientIDMergeField);
          ContentTransformerForDelivery contentTransformer =
              new ContentTransformerForDelivery(
                  html.toString(),
                  mTrackingBaseURL,
                  mTrkInstanceID,
                  mJobRef,
                  mContentVariantRef,
                  mJob,
                  TrackedLinkLocationType.HTML,
                  TrackingReferenceIDs.BodyType.HTML,
                  mMySender.getmRecipientIDMergeField(),
                  aConnection,
                  false,
                  viewInBrowserURLs,
                  this::getIllegallyEncodedMergeFields);
          bodyResultInfo = contentTransformer.processSource();
          // The transformed text replaces the builder's contents; the transformer was given its
          // own copy as a String.
          html.replace(0, html.length(), contentTransformer.getContentForRecipients());

          ContentTransformerForDelivery contentTransformerAlt = null;
          if (alternative != null && !alternative.isEmpty())
          {
            contentTransformerAlt =
                new ContentTransformerForDelivery(
                    alternative.toString(),
                    mTrackingBaseURL,
                    mTrkInstanceID,
                     mJobRef,
                    mContentVariantRef,
                    mJob,
                    TrackedLinkLocationType.PLAIN,
                    TrackingReferenceIDs.BodyType.TEXT_ALT,
                    mMySender.getmRecipientIDMergeField(),
                    aConnection,
                    false,
                    viewInBrowserURLs,
                    this::getIllegallyEncodedMergeFields);
            altResultInfo = contentTransformerAlt.processSource();
            alternative.replace(0, alternative.length(), contentTransformerAlt.getContentForRecipients());
          }
          
          // Runs after both tracking transforms, so the preview stored with the content variant
          // below comes from text without recipient-specific drop-ins. Only the mail sent gets
          // their values.
          replaceRecipientSpecificDropIns(html, alternative, subject, viewInBrowserURLs, sysDropInReplacer, aRecipientKey);
          mJob.applyViewInBrowserURLs(this, viewInBrowserURLs, false, Content.hasNoUnsupportedConditionalBlocksAfterDropInReplacement(html));
          // Null for both forward-to-friend branches, so only content prepared from this job
          // records a content variant.
          if (newUserContentVariantData != null)
          {
            MailJob underlyingJob = newUserContentVariantData.underlyingMailJob();
            MailJobVariant.ContentData viewInBrowserBody = underlyingJob.getViewInBrowserContent(this, html.toString(), alternative == null ? null : alternative.toString());
            underlyingJob.applyContentVariantInfo(mCustomVariantTitle,
                                                  newUserContentVariantData.contentVariantInfo(),
                                                  ContentTransformerResultInfoForDelivery.getCombined(bodyResultInfo, altResultInfo),
                                                  newUserContentVariantData.subject(),
                                                  newUserContentVariantData.content(),
                                                  new MailJobVariant.ContentData(contentTransformer.getContentForPreviewAfterDelivery(), contentTransformerAlt == null ? null : contentTransformerAlt.getContentForPreviewAfterDelivery()),
                                                  viewInBrowserBody,
                                                  newUserContentVariantData.replacedDropInsNotEmpty(),
                                                  System.currentTimeMillis());
            // Only for real mail jobs, and only when the system drop-in replacer saw
            // forward-to-friend but the social sharing step did not report it.
            if (type.mForMailJob && sysDropInReplacer != null && sysDropInReplacer.isForwardToFriendUsed() && !forwardToFriendUsed)
            {
              // register e-mail as sharing application
              JobSocialMediaApplicationsMapTable.registerSharingApp(mJob.getmID(), SocialMediaApplicationType.EMAIL.mRef, aConnection);
            }
          }   
          // inline CSS
          if (mJob.isContentAutoCSSInlining())
          {
            // May return a different builder, so html is reassigned.
            html = CSSInliner.getInlinedCodeIfPossible(mJob, html);
          }
        }
        if (type == MailJobSender.Type.FORWARD_TO_FRIEND)
        {
          String preamble =
              getForwardToFriendPreamble((ForwardToFriendUserMessageProvider) mJob,
                                         mContentVariantRef,
                                         TrackingReferenceIDs.BodyType.HTML,
                                         mRecipientIDMergeField);
          if (preamble != null)
          {
            ContentTransformationUtil.insertIntoBody(html, preamble);
            if (alternative != null)
            {
              // The plain-text preamble is built separately with the TEXT_ALT body type and
              // followed by three line breaks. It is only added when an HTML preamble exists.
              alternative.insert(0, "\r\n\r\n\r\n").insert(0, getForwardToFriendPreamble((ForwardToFriendUserMessageProvider) mJob,
                                                                                          mContentVariantRef,
                                                                                          TrackingReferenceIDs.BodyType.TEXT_ALT,
                                                                                          mRecipientIDMergeField));
            }
          }
        }
        // Runs on the final body after preambles, so cid: references added by the steps above are
        // embedded or rewritten as well.
        imageCIDs = processImageCIDs(html, drops);
      }
      // mDemoLinePlain is passed as the alternative-text form of the demo line.
      insertTestAndDemoLines(html, alternative, aTestLine != null ? aTestLine.toString() : null, mDemoLineHTML, mDemoLinePlain);
      condenseMultiLineSubjectAndValidateLength(subject);

      // remove template and stationery markers
      HTMLContentEditMode editMode = mJob.getContentHTMLEditMode();
      if (editMode == HTMLContentEditMode.TEMPLATE || editMode == HTMLContentEditMode.DESIGN_STATIONERY)
      {
        AdvancedTemplateStyles.removeCustomStyleMarkersFromHtml(html);
        if (editMode == HTMLContentEditMode.DESIGN_STATIONERY)
        {
          DesignStationery.removeCustomWidgetAttributesFromHtml(html);
          DesignStationery.removeEditableBlockMarkersFromHtml(html, true);
        }
      }
      else if (editMode == HTMLContentEditMode.STATIONERY)
      {
        BasicTemplateStyles.removeCustomStyleMarkersFromHtml(html);
      }
      escapeAddressAndNameMergeFields(html);
      if (alternative != null)
      {
        escapeAddressAndNameMergeFields(alternative);
      }
    }
    // Runs for every sender type, including simple mails.
    HTMLContent.prepareWidgetsForDelivery(html, mJob.getmOwner());
    FontList.insertWebFontTagsIntoHead(html, mJob.getContentWebFonts(), true); // after CSS-inlining step
    // set the charset if we should detect it
    if (aUpdateCharset)
    {
      // Alternative text, HTML and subject each feed into the charset choice in turn, starting
      // from the current mCharset.
      if (alternative != null)
      {
        mCharset = determinePriorityCharset(LUIMain.findCharset(alternative, aWithEncoding), mCharset, aWithEncoding);
      }

      mCharset = determinePriorityCharset(LUIMain.findCharset(html, aWithEncoding), mCharset, aWithEncoding);
      mCharset = determinePriorityCharset(LUIMain.findCharset(subject, aWithEncoding), mCharset, aWithEncoding);
    }

    // convert chars not valid in the charset to numeric entities
    ContentTransformationUtil.convertInvalidCharsToNumericEntities(html, mCharset);
    
    ContentTransformationUtil.insertCharsetMetaTag(html, mCharset);
    // set the content
    if (alternative == null && (imageCIDs == null || imageCIDs.isEmpty()))
    {
      // HTML only, no alternative text and no embedded images
      setHTMLPureContent(aPart, html.toString());
    }
    else
    {
      // HTML with alternative text and/or embedded images
      setHTMLMultipartContent(aPart, html.toString(), alternative != null ? alternative.toString() : null, drops, mJob.getContentTemplatePlaceholderValues(), imageCIDs, aNoMimeNote);
    }
    return subject.toString();
  }

  /**
   * Returns the CIDs to embed as MIME parts, or null when none are embedded; CIDs not embedded are
   * rewritten in html to delivery URLs. isContentAllImagesInline has three states: null embeds all
   * but hosted images, true embeds all, false embeds none.
   */
  private Set<String> processImageCIDs(StringBuilder html, @Nullable Hashtable<String, HTMLBinary> drops)
  {
    Set<String> imageCIDs = null;
    Collection<String> imageCIDsToEncodeToBase64 = null;
    // Drop-in keys are passed as a read-only view.
    Set<String> allCIDsInJob = HostedImageServlet.getAllCIDsInJob(mJob, drops != null ? Collections.unmodifiableCollection(drops.keySet()) : null);
    Boolean allImagesInline = mJob.isContentAllImagesInline();
    if (allImagesInline == null)
    {
      // all CIDs are embedded except the hosted images
      Collection<String> imageCIDsToInlineAsBase64 = mJob.getContentHostedImageIDs();
      imageCIDs = allCIDsInJob;
      if (imageCIDsToInlineAsBase64 != null)
      {
        imageCIDsToEncodeToBase64 = new Vector<>(imageCIDsToInlineAsBase64);
        ((Vector<String>) imageCIDsToEncodeToBase64).replaceAll(x -> "L-Soft" + x);
        // Removes from the set returned by getAllCIDsInJob, so that set must be modifiable; an ID
        // not in it has no effect.
        imageCIDsToEncodeToBase64.forEach(imageCIDs::remove);
      }
    }
    else if (allImagesInline)
    {
      imageCIDs = allCIDsInJob;
    }
    else
    {
      // no image is embedded
      imageCIDsToEncodeToBase64 = allCIDsInJob;
    }
    HostedImageServlet.replaceCidURLsWithDeliveryUrls(imageCIDsToEncodeToBase64, mJob.getmID(), mJob.getmOwner(), html);
    return imageCIDs;
  }

  /**
   * Sets multipart HTML content on the message.
   *
   * @param aJobPart      the part on which the html content is set
   * @param aHtml         the HTML content
   * @param aAltText       the alternative text
   * @param aDrops         HTML binaries of replaced drop-ins
   * @param values        values of source template to search for CIDs
   * @param aCids         CIDs of the images to embed
   * @param aNoMimeNote   a flag to suppress writing of the mime note
   * @throws MessagingException when there is a problem setting the content
   */
  private void setHTMLMultipartContent( MimePart aJobPart,
                                        String aHtml,
                                        String aAltText,
                                        Hashtable<String, HTMLBinary> aDrops,
                                        TemplatePlaceholderValues values,
                                        Set<String> aCids,
                                        boolean aNoMimeNote)
      throws MessagingException
  {
    // Maps each CID to embed to its binary; a binary equal to one already present is embedded once
    // only.
    HashMap<String, HTMLBinary> inserted = new HashMap<>();
    // add the embedded images
    if (aCids != null)
    {
      for (String cid : aCids)
      {
        String toFind = "cid:" + cid;
        // Only CIDs the HTML references are embedded; a CID with no binary found anywhere is left
        // unchanged in the HTML.
        if (aHtml.contains(toFind))
        {
          // look up the binary in the job, then in the drop-ins, then in the template values
          HTMLBinary imageBinary = mJob.getContentHTMLBinary(cid);
          if (imageBinary == null && aDrops != null)
          {
            imageBinary = aDrops.get(cid);
          }
          if (imageBinary == null && values != null)
          {
            imageBinary = values.getAdditionalInlineBinary(cid);
            if (imageBinary == null)
            {
              imageBinary = values.getBinaryForCID(cid);
            }
          }
          if (imageBinary != null)
          {
            if (!inserted.containsValue(imageBinary))
            {
              inserted.put(cid, imageBinary);
            }
            else
            {
              // reuse the CID of the identical binary that is already embedded
              String firstCid = null;
              for (String oneCid : inserted.keySet() )
              {
                if (imageBinary.equals(inserted.get(oneCid)))
                {
                  firstCid = oneCid;
                  break;
                }
              }
              aHtml = Pattern.compile(Pattern.quote(toFind) + "(?![\\w.@$%+-])")
                  .matcher(aHtml)
                  .replaceAll(Matcher.quoteReplacement("cid:" + firstCid));
            }
          }
        }
      }
    }
    // get the MIME message set up
    HTMLMimeMultipart multipart = new HTMLMimeMultipart(mCharset, mCharset, LUIMain.getHostName());
    // The multipart body is always quoted-printable, as in the single-part case.
    multipart.setAlwaysUseQuotedPrintable(true);
    // add the alternative text
    if (aAltText != null)
    {
      multipart.addAlternativeText(aAltText, "text/plain");
    }
    // add the HTML
    multipart.addHTMLText(aHtml);
    // add the embedded images
    for (String cid : inserted.keySet())
    {
      HTMLBinary binary = inserted.get(cid);
      multipart.addBinary(cid, binary.getmData(), binary.getmContentType(), binary.getFilenameWithoutPath());
    }
    // set the HTML part content
    aJobPart.setContent(multipart);
    // add the MIME note unless suppressed
    if (!aNoMimeNote)
    {
      // Text for mail readers that do not understand MIME; the leading line break sets it apart.
      aJobPart.addHeaderLine("\r\n" + "This is a multi-part message in MIME format.");
    }
  }

  /**
   * Sets HTML content on the message only.
   *
   * @param aJobPart      the part on which the html content is set
   * @param aHtml         the HTML content
   * @throws MessagingException if there is a problem creating a body part or
   * setting the content
   */
  private void setHTMLPureContent( MimePart aJobPart,
                                   String aHtml )
      throws MessagingException
  {
    ByteArrayDataSource ds = null;
    try
    {
      ds = new ByteArrayDataSource(aHtml, mCharset, "text/html");
    }
    catch (UnsupportedEncodingException e)
    {
      // handled below
    }
    // An unsupported charset name leaves ds null, and the HTML is then sent without a charset.
    if (ds == null)
    {
      // fall back to the data source without a charset
      ds = new ByteArrayDataSource(aHtml, "text/html");
    }

    aJobPart.setDataHandler(new DataHandler(ds));
    // always send content encoded as quoted-printable
    aJobPart.setHeader("Content-Transfer-Encoding", "quoted-printable");
  }

  /**
   * Do some additional conditional block handling for the HTML editor
   * 
   *
   * @param content content to prepare
   * @param aChecker drop-in evaluator and provider of recipient-specific information
   * @throws ListservConditionReplacementException if a condition cannot be replaced
   * @throws InternalServerException on internal errors
   */
  @Override
  protected void prepareListservConditionalBlocks(
    @NotNull StringBuilder content,
    @NotNull DropInReplacer.DropInNotEmptyChecker aChecker)
    throws DropInElementCache.ListservConditionReplacementException, InternalServerException
  {
    // do standard replacements first
    super.prepareListservConditionalBlocks(content, aChecker);

    // Skip this HTML-specific processing, if there are no conditional widgets.
    if (content.indexOf("data-widget-condition-formula") == -1)
    {
      return;
    }

    // add the start tags with the formulas of the widgets
    prepareListservConditionalBlockFormulas(content, WIDGET_CONDITION_START_PATTERN,
       matchedPattern -> {
         // the formula is either in the first or in the second attribute group
         String encodedFormula = matchedPattern.group("formula1");
         if (encodedFormula == null)
         {
           encodedFormula = matchedPattern.group("formula2");
         }
         if (encodedFormula != null)
         {
           // embedded URL encoding
           encodedFormula = Util.decodeURLString(encodedFormula);
         }
         return encodedFormula;
       },
       (matchedPattern, formula) -> {
         // the name is either in the first or in the second attribute group, else the widget type is used
         String name = matchedPattern.group("name1");
         if (name == null)
         {
           name = matchedPattern.group("name2");
           if (name == null)
           {
             // The block-start alternative of the start pattern has no widget group, so such
             // blocks fall through to the fixed name below.
             name = matchedPattern.group("widget");
             if (name == null)
             {
               name = "templateBlockWidget";
             }
           }
         }
         // decode HTML character references in the name
         name = ContentTransformationUtil.replaceHTMLCharacterReferences(name, null);
         // The tag text is the formula, then the job's drop-in closing tag, then the name. For
         // example, formula F, closing tag C and widget imageBox give "FCimageBox".
         return formula + mJob.getContentDropInClosingTag() + name;
       },
       (matchedPattern, tag) -> {
         String toInsert = "\r\n" + tag + "\r\n";
         content.insert(matchedPattern.start(), toInsert);
         // The tag goes in front of the matched opening tag, with a line break on each side; the
         // length returned is the number of characters added to content.
         return toInsert.length();
       }, aChecker, true);

    // Add .ELSE tag after the true part of switchBox widgets
    int endOfElseTagForSearch = 0;
    var elseTagMatcher = WIDGET_CONDITION_ELSE_PATTERN.matcher(content);
    // find(int) resets the matcher, so each search sees the text as lengthened by the previous
    // insert. The search resumes at the inserted .ELSE tag, which the pattern cannot match, so
    // each switchBox true-block gets one tag and the loop ends.
    while(elseTagMatcher.find(endOfElseTagForSearch))
    {
      endOfElseTagForSearch = elseTagMatcher.end();
      final String ELSE_TAG = "\r\n" + ".ELSE" + "\r\n";
      content.insert(endOfElseTagForSearch, ELSE_TAG);
    }

    // Add .EB tags to widget end comments
    int endOfBlockTagForSearch = 0;
    var endBlockTagMatcher = WIDGET_CONDITION_END_PATTERN.matcher(content);
    // Same scheme as the .ELSE loop: each widget end the pattern recognises gets one .EB tag after
    // it, and the next search starts at that tag.
    while(endBlockTagMatcher.find(endOfBlockTagForSearch))
    {
      endOfBlockTagForSearch = endBlockTagMatcher.end();
      final String END_BLOCK_TAG = "\r\n" + ".EB" + "\r\n";
      content.insert(endOfBlockTagForSearch, END_BLOCK_TAG);
    }
  }

  /**
   * Insert test and demo warning headers into content
   * The position of demo line is dependent on the position of test line:
   * if both lines are present, both are inserted at the same position
   * note that the lines will be in reverse order in that position: the last inserted is above the other one
   *
   * @param aHTML HTML content to add headers to
   * @param aAltText Optional alternative content to add headers to
   * @param aTestLine text to insert in the top of the content
   * @param aDemoLine HTML text to insert in the top of the content
   * @param demoLineAlt text to insert in the top of the alternative content
   */
  private static void insertTestAndDemoLines(StringBuilder aHTML,
                                             @Nullable StringBuilder aAltText,
                                             String aTestLine, String aDemoLine, String demoLineAlt)
  {
    // optionally, add the test line to the top of the HTML
    if (aTestLine != null || aDemoLine != null)
    {
      // The lines go just after the '>' of the body tag, else of the closing head tag, else of the
      // html tag. With none of them, -1 plus one gives index 0, the start of the text. A tag with
      // no '>' puts the lines at the end.
      int insertIndex = Util.indexIn(aHTML, "<body", 0, true);
      if (insertIndex == -1)
      {
        insertIndex = Util.indexIn(aHTML, "</head", 0, true);
        if (insertIndex == -1)
        {
          insertIndex = Util.indexIn(aHTML, "<html", 0, true);
        }
      }
      if (insertIndex > -1)
      {
        insertIndex = aHTML.indexOf(">", insertIndex);
        if (insertIndex == -1)
        {
          insertIndex = aHTML.length() - 1;
        }
      }
      insertIndex += 1;
      if (aTestLine != null)
      {
        // Only '<' and '>' are escaped so the test text cannot form tags; the escaped text is also
        // what goes into the alternative text.
        if (aTestLine.indexOf('<') != -1 || aTestLine.indexOf('>') != -1)
        {
          StringBuilder encodedTestLine = new StringBuilder();
          for (int i = 0; i < aTestLine.length(); i++)
          {
            char testLineChar = aTestLine.charAt(i);
            switch(testLineChar)
            {
              case '<':
                encodedTestLine.append("&lt;");
                break;
              case '>':
                encodedTestLine.append("&gt;");
                break;
              default:
                encodedTestLine.append(testLineChar);
                break;
            }
          }
          aTestLine = encodedTestLine.toString();
        }
        // Each insert goes at the same index, so the pieces are added in reverse: closing tag,
        // text, opening tag.
        aHTML.insert(insertIndex, "</p>");
        aHTML.insert(insertIndex, aTestLine);
        aHTML.insert(insertIndex, "<p class='LMA_TestLine'>");
      }
      // Inserted at the same index after the test line, the demo line ends up above it.
      if (aDemoLine != null)
      {
        aHTML.insert(insertIndex, "</p>");
        aHTML.insert(insertIndex, aDemoLine);
        aHTML.insert(insertIndex, "<p style='font-size: 12pt; color: #000; background-color: #fff;'>");
      }
    }

    // optionally, add the test line to the top of the alternative text
    if (aAltText != null)
    {
      // The demo line is inserted last and so comes first in the alternative text.
      if (aTestLine != null)
      {
        aAltText.insert(0, "\r\n").insert(0, aTestLine);
      }
      if (demoLineAlt != null)
      {
        aAltText.insert(0, "\r\n").insert(0, demoLineAlt);
      }
    }
  }

}
