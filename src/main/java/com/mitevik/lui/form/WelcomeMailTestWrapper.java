/*
 * Lets a welcome mail job be sent as a test by wrapping it and exposing it through
 * SendableMailData and TestSendWrapperBase. Each SendableMailData method here forwards straight to
 * the wrapped job with the same arguments and returns its result. The content, sender, recipient
 * and tracking data are therefore the job's own. The only state the wrapper adds is a
 * TestRecipientsForm, filled once in the constructor from the job's outer recipients and the given
 * user. The two setters also forward, so they change the wrapped job itself, not anything held by
 * the wrapper.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ConditionalContentSettings;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLContentEditMode;
import com.mitevik.lui.model.it019.HostedAttachment;
import com.mitevik.lui.model.it019.MailAttachment;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.XHeaderField;
import com.mitevik.lui.model.it019.ZDropInTrackingInfo;
import com.mitevik.lui.model.sender.MessageBase;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListTopicsType;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;

import java.util.Collection;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

public class
WelcomeMailTestWrapper
  implements
    SendableMailData,
    TestSendWrapperBase
{
  /**
   * Held by reference: changes made through the forwarding setters, or elsewhere on this job, are
   * seen through both the wrapper and the job.
   */
  @NotNull
  private final MailJob mWelcomeMailJob;
  
  /**
   * Built once at construction and never replaced; getRecipients returns this same instance on
   * every call.
   */
  @NotNull
  private final TestRecipientsForm mTestRecipients;

public
WelcomeMailTestWrapper(
        @NotNull MailJob aWelcomeMailJob,
        @NotNull User aUser
      )
    throws
        InternalServerException
{
  mWelcomeMailJob = aWelcomeMailJob;
  
  // The form starts empty and is filled by initFromModel right below. If filling fails, the
  // constructor throws, so no wrapper exists with an unfilled form.
  mTestRecipients = new TestRecipientsForm();
  
  try
  {
    // Fills the test recipient form from the job's outer recipients for the given user.
    mTestRecipients.initFromModel(
        mWelcomeMailJob,
        mWelcomeMailJob.getmOuterRecipients(),
        aUser
      );
  }
  catch (ListContainer.DatasetNotFoundException ex)
  {
    // A missing dataset or hosted list becomes an InternalServerException with the original as its
    // cause, so callers handle only that one checked exception.
    throw new InternalServerException(ex);
  }
  catch (HostedListBase.ListNotFoundException ex)
  {
    throw new InternalServerException(ex);
  }
}


// *** *** *** TestSendWrapperBase implementation *** *** ***

@Override
@NotNull
public
  MailJob
getJob()
{
  // Returns the same job object that was passed to the constructor.
  return mWelcomeMailJob;
}


@NotNull
public
  TestRecipientsForm
getRecipients()
{
  // Returns the form filled in the constructor; changes a caller makes to it are visible to later
  // callers of this method.
  return mTestRecipients;
}


// *** *** *** SendableMailData implementation *** *** ***

@Override
public
  StringBuilder
appendLogMessagePart(
        StringBuilder aBuffer
      )
{
  // Passes the caller's buffer to the job; whatever the job appends and returns is returned as is.
  return mWelcomeMailJob.appendLogMessagePart(aBuffer);
}


@Override
@Nullable
public
  CacheScope
getmOwner()
{
  // May be null, as the annotation here declares; the wrapper supplies no default.
  return mWelcomeMailJob.getmOwner();
}


@Override
public
  String
getmID()
{
  // The ID is the job's own; the wrapper has no identity of its own.
  return mWelcomeMailJob.getmID();
}


@Override
public
  StateType
getJobState()
{
  // Read from the job on each call rather than stored in the wrapper.
  return mWelcomeMailJob.getJobState();
}


@Override
public
  String
getContentDropInOpeningTag()
{
  return mWelcomeMailJob.getContentDropInOpeningTag();
}


@Override
public
  String
getContentDropInClosingTag()
{
  return mWelcomeMailJob.getContentDropInClosingTag();
}


@Override
public
  boolean
isContentHTML()
{
  return mWelcomeMailJob.isContentHTML();
}


@Override
public
  String
getContentHTMLCode()
{
  return mWelcomeMailJob.getContentHTMLCode();
}


@Override
public
  HTMLBinary
getContentHTMLBinary(
        String aCID
      )
{
  // Lookup by content ID is done entirely by the job; the wrapper adds no handling for an unknown
  // aCID.
  return mWelcomeMailJob.getContentHTMLBinary(aCID);
}


@Override
public
  Collection< String >
getContentBinaryCIDs()
{
  return mWelcomeMailJob.getContentBinaryCIDs();
}


@Override
public
  String
getContentAltText()
{
  return mWelcomeMailJob.getContentAltText();
}


@Override
public
  String
getContentPlainText()
{
  return mWelcomeMailJob.getContentPlainText();
}


@Override
public
  Hashtable< String, HTMLBinary >
getContentHTMLBinariesForReplacedDropIns()
{
  return mWelcomeMailJob.getContentHTMLBinariesForReplacedDropIns();
}


@Override
public
  Integer
getContentUnsubscribeLinkRef()
{
  return mWelcomeMailJob.getContentUnsubscribeLinkRef();
}


@Override
public
  Headers
getRecipientsHeaders()
{
  return mWelcomeMailJob.getRecipientsHeaders();
}


@Override
public
  ListContainer
getRecipientsDataset()
      throws InternalServerException,
        ListContainer.DatasetNotFoundException,
        ZXObjectStoreException
{
  // Checked exceptions from the job's dataset lookup propagate unchanged here, unlike in the
  // constructor, where not-found cases are wrapped.
  return mWelcomeMailJob.getRecipientsDataset();
}


@Override
public
  HostedListBase
getRecipientsHostedList()
      throws ZXObjectStoreException,
        HostedListBase.ListNotFoundException,
        InternalServerException
{
  // Likewise, a missing hosted list surfaces here as ListNotFoundException rather than
  // InternalServerException.
  return mWelcomeMailJob.getRecipientsHostedList();
}


@Override
public
  String
getRecipientsListservListName()
{
  return mWelcomeMailJob.getRecipientsListservListName();
}


@Override
public
  String
getSenderAddress()
{
  return mWelcomeMailJob.getSenderAddress();
}


@Override
public
  String
getSenderReplyToAddress()
{
  return mWelcomeMailJob.getSenderReplyToAddress();
}


@Override
public
  Integer
getMostRecentContentVariantRef()
{
  return mWelcomeMailJob.getMostRecentContentVariantRef();
}


@Override
public
  TreeMap< String, HostedAttachment >
getContentHostedAttachments()
{
  return mWelcomeMailJob.getContentHostedAttachments();
}


@Override
public
  boolean
isContentDropInsEnabled()
{
  return mWelcomeMailJob.isContentDropInsEnabled();
}


@Override
public
  String
getViewInBrowserURL()
{
  return mWelcomeMailJob.getViewInBrowserURL();
}


@Override
public
  String
getViewInBrowserPath(
        Integer aLanguageRef
      )
{
  // aLanguageRef is passed through as given, null included.
  return mWelcomeMailJob.getViewInBrowserPath(aLanguageRef);
}


@Override
public
  String
getActionTrackingCookieInfo()
{
  return mWelcomeMailJob.getActionTrackingCookieInfo();
}


@Override
public
  String
getmIDPrefix()
{
  return mWelcomeMailJob.getmIDPrefix();
}


@Override
public
  String
getmTitle()
{
  return mWelcomeMailJob.getmTitle();
}


@Override
public
  void
applyViewInBrowserURLs(
        MessageBase aMessage,
        MessageBase.ViewInBrowserURLs aURLs,
        boolean aApplyToBackgroundAttribute,
        boolean aApplyToFontWrappers
      )
      throws InternalServerException
{
  // All four arguments go to the job unchanged; any change to aMessage is made by the job's own
  // method.
  mWelcomeMailJob.applyViewInBrowserURLs(
      aMessage,
      aURLs,
      aApplyToBackgroundAttribute,
      aApplyToFontWrappers
    );
}

@Override
public
  void
setViewInBrowserCharset(String str)
{
    // Writes into the wrapped job, so a charset set during a test send stays on the job
    // afterwards.
    mWelcomeMailJob.setViewInBrowserCharset(str);
}

@Override
public 
  String
getViewInBrowserCharset()
{
    // Reads the value currently stored on the job, including one set through this wrapper.
    return mWelcomeMailJob.getViewInBrowserCharset();
}
  
@Override
public
  String
getSenderName()
{
  return mWelcomeMailJob.getSenderName();
}


@Override
public
  boolean
isSenderUseCustomDKIMSetting()
{
  return mWelcomeMailJob.isSenderUseCustomDKIMSetting();
}


@Override
public
  boolean
isSenderSignForDKIM()
{
  return mWelcomeMailJob.isSenderSignForDKIM();
}


@Override
public
  String
getSenderBounceAddress()
{
  return mWelcomeMailJob.getSenderBounceAddress();
}


@Override
public
  String
getSenderToHeaderOverride()
{
  return mWelcomeMailJob.getSenderToHeaderOverride();
}


@Override
public
  String
getSenderListUnsubscribeHeader()
{
  return mWelcomeMailJob.getSenderListUnsubscribeHeader();
}


@Override
public
  PetrifiableVector< XHeaderField >
getSenderXHeaders()
{
  return mWelcomeMailJob.getSenderXHeaders();
}


@Override
public
  RecipientsType
getRecipientsType()
{
  return mWelcomeMailJob.getRecipientsType();
}


@Override
public
  ListContributionType
getRecipientsListContributionType()
{
  return mWelcomeMailJob.getRecipientsListContributionType();
}


@Override
public
  ListservListTopicsType
getRecipientsListservListTopicsType()
{
  return mWelcomeMailJob.getRecipientsListservListTopicsType();
}


@Override
public
  String[]
getRecipientsSelectedTopics()
{
  return mWelcomeMailJob.getRecipientsSelectedTopics();
}


@Override
public
  boolean
isRecipientsTopicsDefinedInXLSVHeader()
{
  return mWelcomeMailJob.isRecipientsTopicsDefinedInXLSVHeader();
}


@Override
public
  int[]
getRecipientsNameFieldIndexes()
      throws InternalServerException,
        HostedListBase.ListNotFoundException
{
  // Exceptions from resolving the name field indexes are passed on unchanged.
  return mWelcomeMailJob.getRecipientsNameFieldIndexes();
}


@Override
public
  String
getContentSubject()
{
  return mWelcomeMailJob.getContentSubject();
}


@Override
@Nullable
public
  Vector< MailAttachment >
getContentMailAttachments()
{
  // May be null, per the annotation; no empty vector is substituted.
  return mWelcomeMailJob.getContentMailAttachments();
}


@Override
public
  String
getContentCharset()
{
  return mWelcomeMailJob.getContentCharset();
}


@Override
public
  TemplatePlaceholderValues
getContentTemplatePlaceholderValues()
{
  return mWelcomeMailJob.getContentTemplatePlaceholderValues();
}


@Override
public
  ConditionalContentSettings
getContentConditionalContentSettings()
{
  return mWelcomeMailJob.getContentConditionalContentSettings();
}


@Override
public
  boolean
isContentDropInsResolvedDynamically()
{
  return mWelcomeMailJob.isContentDropInsResolvedDynamically();
}

@Override
public
  DropInReplacer.DropInNotEmptyChecker 
getContentDropInNotEmptyChecker()
{
  return mWelcomeMailJob.getContentDropInNotEmptyChecker();
}


@Override
public
  String
getContentMainWithUserDropInsReplaced()
{
  return mWelcomeMailJob.getContentMainWithUserDropInsReplaced();
}


@Override
public
  String
getContentAltTextWithUserDropInsReplaced()
{
  return mWelcomeMailJob.getContentAltTextWithUserDropInsReplaced();
}


@Override
public
  String
getContentSubjectWithUserDropInsReplaced()
{
  return mWelcomeMailJob.getContentSubjectWithUserDropInsReplaced();
}


@Override
public
  String
getContentRSSAbstract()
{
  return mWelcomeMailJob.getContentRSSAbstract();
}


@Override
public
  HTMLContentEditMode
getContentHTMLEditMode()
{
  return mWelcomeMailJob.getContentHTMLEditMode();
}


@Override
public
  boolean
isContentAutoCSSInlining()
{
  return mWelcomeMailJob.isContentAutoCSSInlining();
}


@Override
public
  Boolean
isContentAllImagesInline()
{
  // Boxed Boolean: whatever the job returns, null included, is passed on without unboxing.
  return mWelcomeMailJob.isContentAllImagesInline();
}


@Override
@Nullable
public
  FontList
getContentWebFonts()
{
  // Nullable: the job's null is returned as is.
  return mWelcomeMailJob.getContentWebFonts();
}


@Override
public
  boolean
hasContentLandingPages()
{
  return mWelcomeMailJob.hasContentLandingPages();
}


@Override
@Nullable
public
  LandingPages
getContentLandingPages()
{
  return mWelcomeMailJob.getContentLandingPages();
}


@Override
@Deprecated
public
  Collection< String >
getContentHostedImageIDs()
{
  return mWelcomeMailJob.getContentHostedImageIDs();
}


@Override
public
  boolean
isTrackingOpenUp()
{
  return mWelcomeMailJob.isTrackingOpenUp();
}


@Override
public
  boolean
isTrackingOn()
{
  return mWelcomeMailJob.isTrackingOn();
}


@Override
public
  TrackingType
getTrackingType()
{
  return mWelcomeMailJob.getTrackingType();
}


@Override
public
  Vector< String >
getTrackingAnonymousColumnList()
{
  return mWelcomeMailJob.getTrackingAnonymousColumnList();
}


@Override
public
  ZDropInTrackingInfo
getTrackingDropInTrackingInfo()
{
  return mWelcomeMailJob.getTrackingDropInTrackingInfo();
}


@Override
public
  void
setActionTrackingCookieInfo(
        String aTargetURL
      )
{
  // Changes the wrapped job, not the wrapper; later calls to getActionTrackingCookieInfo read from
  // that same job.
  mWelcomeMailJob.setActionTrackingCookieInfo(aTargetURL);
}
}
