package com.mitevik.lui.model.it019;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.logging.LoggingAwareObject;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.sender.MessageBase;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListTopicsType;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;

import java.util.Collection;
import java.util.Vector;

/**
 * Defines a contract for objects that can be sent
 */
public interface SendableMailData extends LoggingAwareObject, MailJobPropertiesForURLProcessors
{
  /**
   * Getters are grouped below by prefix (Sender, Recipients, Content, Tracking), and each
   * describes one particular delivery.
   */
  String getmIDPrefix();
  String getmTitle();

  /**
   * Updates existing or creates new view-in-browser URLs
   * <p>
   * In all cases HTML content is available in {@link MessageBase#getHTMLContent(boolean)}.
   * However, in case {@code preExistingVIBURLs} is {@code null}, plain text content might NOT be present in
   * {@code msgToModify} (see {@link MessageBase#getTextContent()}).
   *
   * @param msgToModify the message that contains such URLs
   * @param preExistingVIBURLs pre-created VIB URLs (before message creation), null in some rare cases
   * @param checkIsPreview check for preview mode and add &pr=1 if request is create for preview
   * @param postCreationFlag if true, message is already present in {@code msgToModify}
   *
   * @throws InternalServerException
   * @throws MessageForUserException
   */
  void applyViewInBrowserURLs(
    MessageBase msgToModify,
    MessageBase.ViewInBrowserURLs preExistingVIBURLs,
    boolean checkIsPreview,
    boolean postCreationFlag
  )
    throws InternalServerException, MessageForUserException;

  /**
   * May throw {@link IllegalArgumentException} if encoding is invalid
   * @param charset value to set, if empty, {@link ZEnv#DEFAULT_CHARSET}
   *   will be set on the first call to {@link #getViewInBrowserCharset()} and will be stored in DB
   */
  void setViewInBrowserCharset(String charset);

  /**
   * See setViewInBrowserCharset for how an empty value is replaced on first read.
   */
  String getViewInBrowserCharset();


  /**
   * Default implementation does nothing
   * @throws MessageForUserException
   * @throws InternalServerException
   */
  default void prepareSenderBeforeDelivery()
    throws MessageForUserException, InternalServerException
  {
  }



  // ===== Sender properties specific to particular delivery =============================================================
  String getSenderName();

  boolean isSenderUseCustomDKIMSetting();

  /**
   * Allows to sign generated mails using our domain
   * @return {@code true} if DKIM signing by our domain has been enabled
   */
  boolean isSenderSignForDKIM();
  String getSenderBounceAddress();
  String getSenderToHeaderOverride();
  String getSenderListUnsubscribeHeader();
  /**
   * The vector type can be frozen against change, so callers that want to edit it should not
   * assume it is mutable.
   */
  PetrifiableVector<XHeaderField> getSenderXHeaders();



// ===== Recipients properties specific to particular delivery ===========================================================
  /**
   *
   * @return recipients type. Cannot be {@code null}.
   */
  RecipientsType getRecipientsType();

  /**
   *
   * @return lists contribution type, if <b>selection with listserv topics</b> support is requested.
   *   Cannot be {@code null}.
   */
  ListContributionType getRecipientsListContributionType();

  /**
   *
   * @return listserv lists topics handling type, if <b>selection with listserv topics</b> support is requested.
   *   Cannot be {@code null}.
   */
  ListservListTopicsType getRecipientsListservListTopicsType();

  String[] getRecipientsSelectedTopics();

  /**
   * Indicates if topics should be contained under special key {@link ZCategories#TOPICS_KEY} of either
   *   {@code x-listserver.log} or {@code x-lsoftlink.log}
   */
  boolean isRecipientsTopicsDefinedInXLSVHeader();

  /** may throw ListNotFoundException, @return null if file does not exist */
  int[] getRecipientsNameFieldIndexes() throws InternalServerException, HostedListBase.ListNotFoundException, ZXObjectStoreException;



  // ===== Content properties, specific to particular delivery =============================================
  /**
   *
   * @return should not be {@code null} in practice. If possible, contributers should check for nulls
   *   anyway.
   */
  String getContentSubject();

  /** May be null */
  @Nullable
  Vector<MailAttachment>   getContentMailAttachments();

  String getContentCharset();

  TemplatePlaceholderValues getContentTemplatePlaceholderValues();

  /**
   * Actually {@code null} in practice
   */
  ConditionalContentSettings getContentConditionalContentSettings();

  boolean isContentDropInsResolvedDynamically();

  /** Can be {@code null} */
  DropInReplacer.DropInNotEmptyChecker getContentDropInNotEmptyChecker();


  /**
   * Unlike the alt-text and subject variants below, this one is not documented as nullable.
   */
  String getContentMainWithUserDropInsReplaced();
  /**
   * May return null
   */
  String getContentAltTextWithUserDropInsReplaced();
  /**
   * May return null
   */
  String getContentSubjectWithUserDropInsReplaced();

  String getContentRSSAbstract();

  HTMLContentEditMode getContentHTMLEditMode();

  boolean isContentAutoCSSInlining();

  /**
   * Can return {@code null} for hosted mailings
   * @return whether all images shall be replaced by inline images, {@code null} means "unspecified"
   */
  Boolean isContentAllImagesInline();


  /** May return {@code null} */
  @Nullable
  FontList getContentWebFonts();

  /**
   * Does not guarantee that getContentLandingPages below returns non-null, because that method is
   * still documented as nullable.
   */
  boolean hasContentLandingPages();


  /** May return null */
  @Override
  @Nullable
  LandingPages getContentLandingPages();


  /**
   * @deprecated
   * @return images referrable by IMG HREF for HTML version of this mailing
   */
  @Deprecated
  Collection<String> getContentHostedImageIDs();

  boolean isTrackingOpenUp();
  /**
   *
   * @return flag indicating whether tracking URLs will have proper @prforp parameter in tracking URLs. Never null.
   */
  boolean isTrackingOn();

  TrackingType getTrackingType();

  Vector<String> getTrackingAnonymousColumnList();
  ZDropInTrackingInfo getTrackingDropInTrackingInfo();

  /**
   * Receives the cookie string that action tracking needs for this delivery.
   */
  void setActionTrackingCookieInfo(String theGreatCookieOfDeath);

  /**
   * Allows to append some string to Subject header.
   * <p>
   * Note default implementation returns empty string
   */
  default String getContentSubjectSuffix()
  {
    // Empty rather than null, so the suffix can be appended to the subject without a null check.
    return "";
  }
}
