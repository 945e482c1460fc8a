/*
 * Builds a test-send snapshot of a mail job and answers the delivery code's questions about it.
 * initFromModel copies identifiers, recipient settings and per-part modification timestamps from
 * the MailJob, resolves the hosted list or dataset behind the recipients, and builds fresh sender,
 * content and tracking form beans from the job's models. The getters then read those copies, while
 * owner and view-in-browser data still come straight from the job. isOlderThanModel compares the
 * stored timestamps with the job's current ones so a caller can tell when the snapshot is stale.
 * initFromModel must run before the getters, because most of them dereference the job or the forms
 * it creates.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.struts.InvalidUsageException;
import com.mitevik.lib.struts.MessageForUserException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.ForwardToFriendUserMessageProvider;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ConditionalContentSettings;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLContentEditMode;
import com.mitevik.lui.model.it019.HTMLPage;
import com.mitevik.lui.model.it019.HostedAttachment;
import com.mitevik.lui.model.it019.MailAttachment;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.SenderProfile;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.XHeaderField;
import com.mitevik.lui.model.it019.ZDropInTrackingInfo;
import com.mitevik.lui.model.sender.MessageBase;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.recipients.model.SendableRecipientsInfo;
import com.mitevik.lui.recipients.model.it019.ABSplitJobVariantRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitRecipients;
import com.mitevik.lui.recipients.model.it019.ABSplitTargetGroupRecipients;
import com.mitevik.lui.recipients.model.it019.DatasetMembersSource;
import com.mitevik.lui.recipients.model.it019.HeaderUsageType;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.HostedRecipientListSource;
import com.mitevik.lui.recipients.model.it019.JobResponseConditions;
import com.mitevik.lui.recipients.model.it019.JobResponseRecipients;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListservListRecipients;
import com.mitevik.lui.recipients.model.it019.ListservListTopicsType;
import com.mitevik.lui.recipients.model.it019.Recipients;
import com.mitevik.lui.recipients.model.it019.RecipientsBase;
import com.mitevik.lui.recipients.model.it019.RecipientsSource;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.recipients.model.it019.TargetGroupRecipients;
import com.mitevik.lui.targetGroups.model.it019.TargetGroup;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupDatasetMembers;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupHostedRecipientList;
import com.mitevik.lui.targetGroups.model.it019.TargetGroupListservList;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;
import com.mitevik.lui.tracking.form.TrackingInfoForm;

import java.util.Collection;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

/**
 * Several interface methods here throw UnsupportedOperationException, among them the drop-in
 * replacement getters, the anonymous column list and getJobState, so delivery code must not call
 * those for a test send.
 */
public class TestSendFormWrapper
   implements TestSendWrapperBase, ForwardToFriendUserMessageProvider, HttpSessionBindingListener
{

   public static final String NAME = "testSendFormWrapper";

   /**
    * Joined to the job's own ID prefix in initFromModel: a job prefix "ABC" gives "TEST-ABC", and
    * a null job prefix gives plain "TEST".
    */
   public static final String TEST_ID_PREFIX = "TEST";

   /**
    * Kept live rather than copied, so isOlderThanModel and the delegating methods see the job's
    * current state, not the state at load time.
    */
   private MailJob mJob;

   private String mID;

   private String mIDPrefix;

   private String mTitle;

   private RecipientsType mRecipientsType;

   private ListContributionType mListContributionType = null;

   private ListContainer mListContainer;
   
   private ListContainer mListContainerForABSplitJob;

   private HostedListBase mHostedList;
   
   private HostedListBase mHostedRecipientListForABSplitJob;

   /**
    * Filled only for a non-split target group with a hosted list or dataset, or a job response on
    * a hosted list; it stays null for A/B split jobs.
    */
   private int[] mHostedNameFieldIndexes;

   private String[] mSelectedTopics;

   private ListservListTopicsType mListservListSendType;

   private boolean mTopicsDefinedInXLSVHeader;

   private String mListservListName;

   private HeaderUsageType mHeaderUsageType;

   private Headers mHeaders;

   private SenderInfoForm mSenderForm;

   private ContentBaseForm mContentForm;

   private TrackingInfoForm mTrackingForm;

   /**
    * These four timestamps record each part of the job as it was at load time, and
    * isOlderThanModel compares them.
    */
   private long mSenderModificationTimestamp;

   private long mRecipientsModificationTimestamp;

   private long mContentModificationTimestamp;

   private long mTrackingModificationTimestamp;

   /**
    * initFromModel never sets this; only setContentSubject does, so it is null until a caller
    * supplies the subject.
    */
   private String mContentSubject;

   private String mContentSubjectSuffix;

   private boolean mContentDropInsEnabled;

   private String mContentDropInOpeningTag;

   private String mContentDropInClosingTag;

   private String mContentRSSAbstract;

   private boolean mSpamFilterEnabled;

   private String mActionTrackingCookieInfo;

   /**
    * Not reset by initFromModel, so it survives a reload; when true, an HTML form answers as plain
    * text and the HTML-only getters throw.
    */
   private boolean mActAsPlainContent;
   
   private boolean mIsStandardPostToHLL;

   public void initFromModel(MailJob pJob, HttpSession pSession, HttpServletRequest pRequest, HttpServletResponse pResponse)
      throws InternalServerException, HostedListBase.ListNotFoundException, InvalidUsageException, ListContainer.DatasetNotFoundException {

      mID = pJob.getmID();

      // For example, a job prefix "NEWS" gives "TEST-NEWS"; the result is never null, and
      // appendLogMessagePart relies on that.
      mIDPrefix = TEST_ID_PREFIX + (pJob.getmIDPrefix() != null ? "-" + pJob.getmIDPrefix() : "");

      mTitle = pJob.getmTitle();
      
      mJob = pJob;
      
      // Snapshot taken before the forms are built, so a change made during the rest of this method
      // still counts as newer.
      mSenderModificationTimestamp = pJob.getmSender().getmModificationTimestamp();

      mRecipientsModificationTimestamp = pJob.getmRecipients().getmModificationTimestamp();

      mContentModificationTimestamp = pJob.getmContent().getmModificationTimestamp();

      mTrackingModificationTimestamp = pJob.getmTrackingInfo().getmModificationTimestamp();

      mContentDropInsEnabled = pJob.getmContent().ismUseDropIns();

      mContentDropInOpeningTag = pJob.getmContent().getmDropInOpeningTag();

      mContentDropInClosingTag = pJob.getmContent().getmDropInClosingTag();

      mContentRSSAbstract = pJob.getContentRSSAbstract();

      mRecipientsType = pJob.getRecipientsType();

      // Cleared so a later call cannot keep the list-server list of a previously loaded job; the
      // branches below fill them only for such recipients or a standard post to a hosted list.
      mListContributionType = null;
      mSelectedTopics = null;
      mListservListSendType = null;
      mTopicsDefinedInXLSVHeader = false;
      mListservListName = null;
      mIsStandardPostToHLL = false;

      // The casts are sound only because the type was checked as LISTSERV_LIST; each call re-reads
      // the same list-server list object.
      if (mRecipientsType == RecipientsType.LISTSERV_LIST) {
         mListContributionType = ((ListservListRecipients)pJob.getmRecipients()).getmListservList().getmListContributionType();
         mSelectedTopics = ((ListservListRecipients)pJob.getmRecipients()).getmListservList().getmSelectedTopics();
         mListservListSendType = ((ListservListRecipients)pJob.getmRecipients()).getmListservList().getmListservListTopicsType();
         mTopicsDefinedInXLSVHeader = ((ListservListRecipients)pJob.getmRecipients()).getmListservList().ismTopicsDefinedInXLSVHeader();
         mListservListName = ((ListservListRecipients)pJob.getmRecipients()).getmListservList().getmListservListName();
      }

      // Only SendableRecipientsInfo recipients carry a header usage type; for all others it stays
      // null.
      mHeaderUsageType = null;
      if (pJob.getmRecipients() instanceof SendableRecipientsInfo) {
         mHeaderUsageType = ((SendableRecipientsInfo)pJob.getmRecipients()).getHeaderUsageType();
      }
      // The cast is unconditional, so the job's recipients must be a Recipients, or a
      // ClassCastException ends the load with the earlier fields already overwritten.
      mHeaders = ((Recipients)pJob.getmRecipients()).getmHeaders();

      // Reset so a reload cannot keep lists from a previous job; the branches below fill at most
      // one direct pair or one A/B split field.
      mListContainer = null;
      mListContainerForABSplitJob = null;
      mHostedList = null;
      mHostedNameFieldIndexes = null;
      mHostedRecipientListForABSplitJob = null;      
      
      // The outer recipients are inspected here, unlike getmRecipients above, because an A/B split
      // variant wraps the recipients that hold the list.
      RecipientsBase recip = pJob.getmOuterRecipients();

      User user = (User)pSession.getAttribute(User.SESSION_KEY);


      // For an A/B split variant the list comes from the parent's target group and goes into the
      // split-only fields, so no name-column indexes are set; getRecipientsHostedList and
      // getRecipientsDataset fall back to these fields.
      if (recip instanceof ABSplitJobVariantRecipients) {

          ABSplitRecipients abSplitRecip = ((ABSplitJobVariantRecipients)recip).getmParentRecipients();
          if (abSplitRecip instanceof ABSplitTargetGroupRecipients) {
              
              TargetGroup recipTS = ((ABSplitTargetGroupRecipients)abSplitRecip).getmTargetGroup();
              
              if (recipTS instanceof TargetGroupHostedRecipientList) {

                  // The source is cast without a check, so a hosted-list target group must carry a
                  // HostedRecipientListSource.
                  mHostedRecipientListForABSplitJob = ((HostedRecipientListSource)recipTS.getSource()).getmHostedList(user);
              }
              else if (recipTS instanceof TargetGroupDatasetMembers) {
                  
                  mListContainerForABSplitJob = ((DatasetMembersSource)recipTS.getSource()).getmListContainer(user);
              }              
          }            
      }
      else {

          if (recip instanceof TargetGroupRecipients) {

              TargetGroup recipTS = ((TargetGroupRecipients)recip).getmTargetGroup();

              if (recipTS instanceof TargetGroupHostedRecipientList) {

                  mHostedList = ((HostedRecipientListSource)recipTS.getSource()).getmHostedList(user);
                  // Name-column indexes come from the list itself here, but from the source in the
                  // dataset branch below.
                  mHostedNameFieldIndexes = mHostedList.getmNameColumnIndexes();
              }
              else if (recipTS instanceof TargetGroupDatasetMembers) {

                  DatasetMembersSource dsSource = (DatasetMembersSource)recipTS.getSource();
                  mListContainer = dsSource.getmListContainer(user);
                  mHostedNameFieldIndexes = dsSource.getmNameColumnIndexes();
              }
              else if (recipTS instanceof TargetGroupListservList) {
                  // Nothing is resolved for a list-server target group.
                  ;
              }
          }
          else if (recip instanceof JobResponseRecipients) {
              
              JobResponseConditions jrc = ((JobResponseRecipients)recip).getmConditions();
              
              // A deleted original job is reported as ListNotFoundException, so callers handle it
              // like any other missing list under the declared exceptions.
              try {
                  if (jrc.isHostedRecipientListSource()) {
                      mHostedList = jrc.getHostedList(user);
                      mHostedNameFieldIndexes = mHostedList.getmNameColumnIndexes();
                  }
              }
              catch (JobResponseRecipients.OriginalJobDeletedException e) {
                  
                  throw new HostedListBase.ListNotFoundException();
              }
              
              // A separate try lets each deleted-original case map to its own exception; both
              // checks run, so a condition could fill both a hosted list and a dataset.
              try {
                  if (jrc.isDatasetMembersSource()) {
                      mListContainer = jrc.getListContainer(user);
                  }
              }
              catch (JobResponseRecipients.OriginalJobDeletedException e) {
                  
                  throw new ListContainer.DatasetNotFoundException();
              }
          }
          else if (recip instanceof ListservListRecipients) {
              
          }
      }
      
      
      // A second pass, apart from list resolution, decides whether the job is a standard post to a
      // hosted-list-based source; the flag stays false (its reset value) for other recipients.
      if (recip instanceof TargetGroupRecipients) {
          
          TargetGroupRecipients tgr = (TargetGroupRecipients)recip;
          
          RecipientsSource rs = tgr.getmSource();
          
          if (rs instanceof HostedRecipientListSource) {
              
              HostedRecipientListSource hrls = (HostedRecipientListSource)rs;
              
              if (hrls.isHLLBased()) {
                  
                  if (hrls.isStandardPost()) {
                      
                      mIsStandardPostToHLL = true;
                      
                      // Overwrites the list-server name with the hosted list's name, so
                      // getRecipientsListservListName also answers for this case.
                      mListservListName = hrls.getHostedList(user).getmName();
                  }
                  else {
                      
                      mIsStandardPostToHLL = false;
                  }
              }
              else {
                  
                  mIsStandardPostToHLL = false;
              }
          }
          else {
              
              mIsStandardPostToHLL = false;
          }
      }
      
      // A new sender form on each load, so no value from a previous job survives; modelToBean then
      // fills it.
      mSenderForm = new SenderInfoForm();
      
      pJob.getmSender().modelToBean(mSenderForm);

      // The old content form is unbound before it is replaced, under a name matching its type, so
      // it can release what it holds while the wrapper stays in the session.
      if (mContentForm != null) {

          mContentForm.valueUnbound(new HttpSessionBindingEvent(pSession, mContentForm instanceof HTMLContentForm ? "htmlContentForm" : "plainContentForm"));
      }
      
      // The form type fixes how every content getter below behaves: the HTML-only getters need an
      // HTMLContentForm.
      if (pJob.isContentHTML()) {

          mContentForm = new HTMLContentForm(pJob, pRequest, pResponse);
      }
      else {

          mContentForm = new PlainContentForm(pJob, pRequest, pResponse);
      }
      
      pJob.getmContent().modelToBean(mContentForm);

      // Same unbind-before-replace step as for the content form.
      if (mTrackingForm != null) {

          mTrackingForm.valueUnbound(new HttpSessionBindingEvent(pSession, "trackingInfoForm"));
      }

      mTrackingForm = new TrackingInfoForm();

      // The user is fetched here through LUIMain.getFromSessionSafely, while the list lookups
      // above read the session attribute directly.
      mTrackingForm.initTrackingRestrictions((User)LUIMain.getFromSessionSafely(pSession, User.SESSION_KEY), pJob);
      
      pJob.getmTrackingInfo().modelToBean(mTrackingForm);

      // Cleared on each load; only setActionTrackingCookieInfo fills it later.
      mActionTrackingCookieInfo = null;
   }

   /**
    * True when any part changed after the snapshot; e.g. a stored content timestamp of 100 against
    * a current 120 gives true, and the caller can reload through initFromModel.
    */
   public boolean isOlderThanModel() {

      return mSenderModificationTimestamp < mJob.getmSender().getmModificationTimestamp()
         || mRecipientsModificationTimestamp < mJob.getmRecipients().getmModificationTimestamp()
         || mContentModificationTimestamp < mJob.getmContent().getmModificationTimestamp()
         || mTrackingModificationTimestamp < mJob.getmTrackingInfo().getmModificationTimestamp();
   }

   public void setContentSubject(String contentSubject) {

      mContentSubject = contentSubject;
   }

   @Override
   public String getContentSubjectSuffix() {

      // Null maps to "", so callers can append the suffix without a null check.
      return mContentSubjectSuffix != null ? mContentSubjectSuffix : "";
   }

   public void setContentSubjectSuffix(String contentSubjectSuffix) {

      mContentSubjectSuffix = contentSubjectSuffix;
   }

   public boolean isStandardPostToHLL() {

       return mIsStandardPostToHLL;
   }

   /**
    * After initFromModel this writes, for example, "Job TEST-ABC-42"; mIDPrefix is null only
    * before a load, and then only "Job " and the ID are written.
    */
   public StringBuilder appendLogMessagePart(StringBuilder sb) {

      sb.append("Job ");

      if (mIDPrefix != null) {

         sb.append(mIDPrefix);

         sb.append('-');
      }

      sb.append(mID);

      return sb;
   }

   /**
    * A test send supplies no message to the user, so this is always empty.
    */
   public String getUserMessage() {

      return "";
   }

   @Nullable
   public CacheScope getmOwner() {

      return mJob.getmOwner();
   }

   public String getmID() {

      return mID;
   }

   public String getmIDPrefix() {

      return mIDPrefix;
   }

   public String getmTitle() {

      return mTitle;
   }

   /**
    * View-in-browser settings are read from and written to the live job, not the snapshot, so they
    * affect the job itself.
    */
   public void applyViewInBrowserURLs(MessageBase pContent, MessageBase.ViewInBrowserURLs pURLs, boolean pClosingMarkerExists, boolean pImageCounterExists)
      throws InternalServerException {

      mJob.applyViewInBrowserURLs(pContent, pURLs, pClosingMarkerExists, pImageCounterExists);
   }

   public void setViewInBrowserCharset(String pCharsetName) {

      mJob.setViewInBrowserCharset(pCharsetName);
   }

   public String getViewInBrowserCharset() {

      return mJob.getViewInBrowserCharset();
   }

   public String getViewInBrowserURL() {

      return mJob.getViewInBrowserURL();
   }

   public String getViewInBrowserPath(Integer pPathIndex) {

      return mJob.getViewInBrowserPath(pPathIndex);
   }

   public String getSenderName() {

      return mSenderForm.getmName();
   }
   
   /**
    * Must run before delivery: when the sender form names a profile, the form is reloaded from the
    * profile cache so current profile values are used; a profile no longer in the cache raises
    * MessageForUserException with the given key; with no profile number the form is left as
    * loaded.
    */
   public void prepareSenderBeforeDelivery()
      throws MessageForUserException, InternalServerException {
      
       String profileSeqNo = mSenderForm.getmProfileSeqNo();
       if (profileSeqNo != null) {
           
           SenderProfile profile = LUIMain.getProfileCache().getEntry(mJob.getmOwner(), profileSeqNo);
           if (profile == null) {
               
               throw new MessageForUserException("app.err.sendExceptionProfileDeleted");
           }
           
           mSenderForm.loadFromProfile(profile);
       }
   }

   public String getSenderAddress() {

      return mSenderForm.getmAddress();
   }

   public boolean isSenderUseCustomDKIMSetting() {
       return mSenderForm.ismUseCustomDKIMSetting();
   }

   public boolean isSenderSignForDKIM() {
       return mSenderForm.ismSignForDKIM();
   }

   public String getSenderBounceAddress() {

    return mSenderForm.getmBounceAddress();
   }

   public String getSenderReplyToAddress() {

    return mSenderForm.getmReplyToAddress();
   }

   public String getSenderToHeaderOverride() {

    return mSenderForm.getmToHeaderOverride();
   }

   public String getSenderListUnsubscribeHeader() {
       return mSenderForm.getmListUnsubscribeHeader();
   }
   
   public PetrifiableVector<XHeaderField> getSenderXHeaders() {

      return mSenderForm.getmXHeaders();
   }

   public RecipientsType getRecipientsType() {

      return mRecipientsType;
   }

   public String getRecipientsListservListName() {

      return mListservListName;
   }

   public ListContributionType getRecipientsListContributionType() {

      return mListContributionType;
   }

   public ListservListTopicsType getRecipientsListservListTopicsType() {

      return mListservListSendType;
   }

   public String[] getRecipientsSelectedTopics() {

      return mSelectedTopics;
   }

   public boolean isRecipientsTopicsDefinedInXLSVHeader() {

      return mTopicsDefinedInXLSVHeader;
   }

   public Headers getRecipientsHeaders() {

      return mHeaders;
   }

   public int[] getRecipientsNameFieldIndexes() {

      return mHostedNameFieldIndexes;
   }

   /**
    * Prefers the list of a plain target group or job response, else the A/B split list, and
    * returns null when neither was resolved.
    */
   public HostedListBase getRecipientsHostedList() {

      return
         mHostedList != null
        ?mHostedList
        :mHostedRecipientListForABSplitJob
      ;
   }

   /**
    * Same fallback as getRecipientsHostedList: the direct dataset first, else the A/B split one,
    * else null.
    */
   public ListContainer getRecipientsDataset() {

      return
         mListContainer != null
        ?mListContainer
        :mListContainerForABSplitJob
      ;
      
   }

   public HeaderUsageType getHeaderUsageType() {

      return mHeaderUsageType;
   }

   public String getContentSubject() {

      return mContentSubject;
   }

   @Nullable
   public Vector<MailAttachment> getContentMailAttachments() {

      return mContentForm.getmAttachments();
   }

   @Nullable
   public TreeMap<String, HostedAttachment> getContentHostedAttachments() {

      return mContentForm.getmHostedAttachments();
   }

   public String getContentCharset() {

      return mContentForm.getmCharset();
   }

   /**
    * Four cases: acting as plain with an HTML form returns its alt text; acting as plain with a
    * plain form throws; otherwise a plain form returns its text and an HTML form throws.
    */
   public String getContentPlainText() {

      if (mActAsPlainContent) {

         if (mContentForm instanceof PlainContentForm) {

            throw new UnsupportedOperationException();
         }

         return ((HTMLContentForm)mContentForm).getmAltText();
      }
      else {

         if (mContentForm instanceof HTMLContentForm) {

            throw new UnsupportedOperationException("Can't get plain text from HTML mail");
         }

         return ((PlainContentForm)mContentForm).getmText();
      }
   }

   /**
    * Throws for plain forms and while acting as plain, so check isContentHTML first.
    */
   public String getContentHTMLCode() {

      if (mActAsPlainContent
         || mContentForm instanceof PlainContentForm) {

         throw new UnsupportedOperationException();
      }
      else {

         return mContentForm.getContentHTMLCode();
      }
   }

   /**
    * The same guard as getContentHTMLCode; pID is passed unchanged to the HTML form.
    */
   public HTMLBinary getContentHTMLBinary(String pID) {

      if (mActAsPlainContent
         || mContentForm instanceof PlainContentForm) {

         throw new UnsupportedOperationException();
      }
      else {

         return mContentForm.getContentHTMLBinary(pID);
      }
   }

   public Collection<String> getContentBinaryCIDs(){

      return mContentForm.getContentBinaryCIDs();
   }

   public HTMLPage getContentHTMLPageIfExist() {

      return mContentForm instanceof HTMLContentForm ? ((HTMLContentForm)mContentForm).getmHTMLPage() : null;
   }

   @Override
   public TemplatePlaceholderValues getContentTemplatePlaceholderValues() {

      return mContentForm.getmPlaceholderValues();
   }

   /**
    * Unlike getContentPlainText, this refuses alt text while acting as plain, though the same
    * value is then returned there.
    */
   public String getContentAltText() {

      if (mActAsPlainContent
         || mContentForm instanceof PlainContentForm) {

         throw new UnsupportedOperationException();
      }
      else {

         return ((HTMLContentForm)mContentForm).getmAltText();
      }
   }

   /**
    * Returns null instead of throwing, so callers can treat plain content as having no
    * conditional-content settings.
    */
   public ConditionalContentSettings getContentConditionalContentSettings() {

      if (mActAsPlainContent
         || mContentForm instanceof PlainContentForm) {

         return null;
      }
      else {

         return ((HTMLContentForm)mContentForm).getmConditionalContentSettings();
      }
   }

   /**
    * The one test that matches the guards of the HTML-only getters, combining the form type and
    * the act-as-plain flag.
    */
   public boolean isContentHTML() {

      return !mActAsPlainContent && mContentForm instanceof HTMLContentForm;
   }

   public boolean isContentDropInsEnabled() {

      return mContentDropInsEnabled;
   }

   /**
    * Always true, which is consistent with the pre-replaced drop-in getters below all throwing.
    */
   public boolean isContentDropInsResolvedDynamically() {

      return true;
   }

   public DropInReplacer.DropInNotEmptyChecker getContentDropInNotEmptyChecker() {

      throw new UnsupportedOperationException();
   }

   public String getContentMainWithUserDropInsReplaced() {

      throw new UnsupportedOperationException();
   }

   public String getContentAltTextWithUserDropInsReplaced() {

      throw new UnsupportedOperationException();
   }

   public String getContentSubjectWithUserDropInsReplaced() {

      throw new UnsupportedOperationException();
   }

   /**
    * Returns null, so no binaries are supplied for replaced drop-ins.
    */
   @Override
   public Hashtable<String, HTMLBinary> getContentHTMLBinariesForReplacedDropIns() {

      return null;
   }

   /**
    * Always 0 for a test send.
    */
   public Integer getMostRecentContentVariantRef() {

      return 0;
   }

   public String getContentDropInOpeningTag() {

      return mContentDropInOpeningTag;
   }

   public String getContentDropInClosingTag() {

      return mContentDropInClosingTag;
   }

   public Integer getContentUnsubscribeLinkRef() {

      return mContentForm.getmUnsubscribeLinkRef();
   }

   public String getContentRSSAbstract() {

      return mContentRSSAbstract;
   }

   /**
    * The cast is unchecked and ignores mActAsPlainContent, so this and the next getters throw
    * ClassCastException on plain content; call them only for HTML jobs.
    */
   public HTMLContentEditMode getContentHTMLEditMode() {

      return ((HTMLContentForm)mContentForm).getmEditMode();
   }

   public boolean isContentAutoCSSInlining() {

      return ((HTMLContentForm)mContentForm).ismAutoCSSInlining();
   }

   @Override
   public Boolean isContentAllImagesInline() {

      return ((HTMLContentForm)mContentForm).ismAllImagesInline();
   }

   @Nullable
   public FontList getContentWebFonts() {

      return ((HTMLContentForm)mContentForm).getmWebFonts();
   }

   /**
    * Null and an empty collection both count as having no landing pages.
    */
   public boolean hasContentLandingPages() {

      LandingPages lps = mContentForm.getmLandingPages();

      return lps != null && !lps.isEmpty();
   }

   @Nullable
   public LandingPages getContentLandingPages() {

      return mContentForm.getmLandingPages();
   }

   /**
    * Also casts to HTMLContentForm without a check.
    */
   @Deprecated
   public Collection<String> getContentHostedImageIDs() {

      return ((HTMLContentForm)mContentForm).getmHostedImageIDs();
   }

   public boolean isTrackingOpenUp() {

      return mTrackingForm.ismOpenUpTracking();
   }

   public boolean isTrackingOn() {

      return mTrackingForm.isTrackingOn();
   }

   public TrackingType getTrackingType() {

      return mTrackingForm.getmType();
   }

   /**
    * Not available for a test send; delivery code must not call it here.
    */
   public Vector<String> getTrackingAnonymousColumnList() {

      throw new UnsupportedOperationException();
   }

   public ZDropInTrackingInfo getTrackingDropInTrackingInfo() {

      return mTrackingForm.getmDropInTrackingInfo();
   }

   public String getActionTrackingCookieInfo() {

      return mActionTrackingCookieInfo;
   }

   public void setActionTrackingCookieInfo(String actionTrackingCookieInfo) {

      mActionTrackingCookieInfo = actionTrackingCookieInfo;
   }

   public void setmSpamFilterEnabled(boolean mSpamFilterEnabled) {

      this.mSpamFilterEnabled = mSpamFilterEnabled;
   }

   public boolean ismSpamFilterEnabled() {

      return mSpamFilterEnabled;
   }

   public void setmActAsPlainContent(boolean actAsPlainContent) {

      mActAsPlainContent = actAsPlainContent;
   }

   public boolean ismActAsPlainContent() {

      return mActAsPlainContent;
   }

   /**
    * Binding needs no work; only unbinding is handled.
    */
   @Override
   public void valueBound(HttpSessionBindingEvent pEvent) {
   }

   /**
    * Passes the unbinding on to the content and tracking forms under the same names that
    * initFromModel uses when it replaces them.
    */
   @Override
   public void valueUnbound(HttpSessionBindingEvent pEvent) {

       if (mContentForm != null) {

           mContentForm.valueUnbound(new HttpSessionBindingEvent(pEvent.getSession(), mContentForm instanceof HTMLContentForm ? "htmlContentForm" : "plainContentForm"));
      }

       if (mTrackingForm != null) {

           mTrackingForm.valueUnbound(new HttpSessionBindingEvent(pEvent.getSession(), "trackingInfoForm"));
       }
   }

   @Override
   @NotNull
   public MailJob getJob() {

      return mJob;
   }

   /**
    * A test send reports no job state, so this always throws.
    */
   @Override
   public StateType getJobState() {

      throw new UnsupportedOperationException();
   }
}
