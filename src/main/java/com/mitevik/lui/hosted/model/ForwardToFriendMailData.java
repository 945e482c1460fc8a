/*
 * Presents a stored MailJob as a forward-to-friend message source. Most getters pass straight
 * through to that source job. The sender address, user message, recipient headers, forwarding
 * level and on-demand values come from the constructor instead, and the source job's sender
 * settings are not used. Every content accessor that depends on a variant uses the fixed
 * mContentVariantRef, so the subject, main content, alt text and drop-in checker all resolve
 * against one variant. Several members return constant values or throw
 * UnsupportedOperationException, and two setters discard their input. The view-in-browser charset
 * is the only state that can change after construction.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.DropInReplacer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ConditionalContentSettings;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.HTMLContentEditMode;
import com.mitevik.lui.model.it019.HostedAttachment;
import com.mitevik.lui.model.it019.MailAttachment;
import com.mitevik.lui.model.it019.MailJob;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.it019.XHeaderField;
import com.mitevik.lui.model.it019.ZDropInTrackingInfo;
import com.mitevik.lui.model.sender.MessageBase;
import com.mitevik.lui.model.v06.FontList;
import com.mitevik.lui.model.v06.LandingPages;
import com.mitevik.lui.recipients.model.it019.Headers;
import com.mitevik.lui.recipients.model.it019.ListContributionType;
import com.mitevik.lui.recipients.model.it019.ListHeaders;
import com.mitevik.lui.recipients.model.it019.ListservListTopicsType;
import com.mitevik.lui.recipients.model.it019.RecipientsType;
import com.mitevik.lui.templates.model.it028.TemplatePlaceholderValues;

import java.util.Collection;
import java.util.Hashtable;
import java.util.TreeMap;
import java.util.Vector;

public class ForwardToFriendMailData implements ForwardToFriendUserMessageProvider
{
    private final MailJob mSourceJob;
    /**
     * Boxed from the int constructor argument, so it is never null; it is public and final, so
     * callers can read it but not reassign it.
     */
    public final Integer mContentVariantRef;
    private final ListHeaders mHeaders;
    private final String mSenderAddress;
    private final int mForwardingLevel;
    /**
     * Holds the constructor's own copy of the caller's vector, or null when the caller passed
     * null.
     */
    private final Vector<String> mOnDemandValues;
    private final String mUserMessage;
    /**
     * The only non-final field; it stays null until setViewInBrowserCharset is called.
     */
    private String mViewInBrowserCharset;

    public ForwardToFriendMailData(MailJob pSourceJob,
                                   int pContentVariantRef,
                                   ListHeaders pHeaders,
                                   String pSenderAddress,
                                   String pUserMessage,
                                   int pForwardingLevel,
                                   Vector<String> pOnDemandValues)
    {
        mSourceJob = pSourceJob;
        mHeaders = pHeaders;
        mContentVariantRef = pContentVariantRef;
        mSenderAddress = pSenderAddress;
        mUserMessage = pUserMessage;
        mForwardingLevel = pForwardingLevel;
        // The shallow copy means later changes to the caller's vector do not reach this object.
        // getmOnDemandValues still returns this copy itself, so anyone who modifies the returned
        // vector changes the stored values.
        mOnDemandValues = ((pOnDemandValues != null) ? new Vector<String>(pOnDemandValues) : null);
    }


    /**
     * Accepts any variant reference, unlike getContentMainWithUserDropInsReplaced, which always
     * passes the fixed mContentVariantRef.
     */
    public String getMainContentWithUserDropInsReplaced(Integer pRef)
    {
        return mSourceJob.getContentVariants().getMainContentWithUserDropInsReplaced(pRef);
    }


    public String getAltTextWithUserDropInsReplaced(Integer pRef)
    {
        return mSourceJob.getContentVariants().getAltTextWithUserDropInsReplaced(pRef);
    }


    public String getSubjectWithUserDropInsReplaced(Integer pRef)
    {
        return mSourceJob.getContentVariants().getSubjectWithUserDropInsReplaced(pRef);
    }


    @Override
    public String getUserMessage()
    {
        return mUserMessage;
    }


    public Hashtable<String, HTMLBinary> getDropInHtmlBinariesOfSourceJob()
    {
        // The source job's content must be an HTMLContent; for any other content type the cast
        // throws ClassCastException. getContentHTMLBinariesForReplacedDropIns throws, so this
        // method is the way to reach these binaries.
        return ((HTMLContent) mSourceJob.getmContent()).getmHTMLBinariesForReplacedDropIns();
    }


    public int getmForwardingLevel()
    {
        return mForwardingLevel;
    }


    public Vector<String> getmOnDemandValues()
    {
        return mOnDemandValues;
    }


    public MailJob getSourceJob()
    {
        return mSourceJob;
    }


    @Override
    public @Nullable CacheScope getmOwner()
    {
        return mSourceJob.getmOwner();
    }


    @Override
    public String getmID()
    {
        return mSourceJob.getmID();
    }


    @Override
    public String getmIDPrefix()
    {
        return mSourceJob.getmIDPrefix();
    }


    @Override
    public String getmTitle()
    {
        // Title lookup is not supported here; any caller reaching this gets
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }


    /**
     * The URLs are discarded and pMessage is left untouched, so view-in-browser links are not
     * applied through this object.
     */
    @Override
    public void applyViewInBrowserURLs(MessageBase pMessage, MessageBase.ViewInBrowserURLs pURLs, boolean pAddProtectionTag, boolean pAddLinkTracking)
    {
        // ignore
    }


    @Override
    public void setViewInBrowserCharset(String pCharset)
    {
        mViewInBrowserCharset = pCharset;
    }


    @Override
    public String getViewInBrowserCharset()
    {
        return mViewInBrowserCharset;
    }


    @Override
    public String getViewInBrowserURL()
    {
        return mSourceJob.getViewInBrowserURL();
    }


    @Override
    public String getViewInBrowserPath(Integer pVariantRef)
    {
        return mSourceJob.getViewInBrowserPath(pVariantRef);
    }


    @Override
    public String getSenderName()
    {
        // The sender name is always empty, whatever name the source job carries.
        return "";
    }


    @Override
    public String getSenderAddress()
    {
        return mSenderAddress;
    }


    @Override
    public boolean isSenderUseCustomDKIMSetting()
    {
        return false;
    }


    @Override
    public boolean isSenderSignForDKIM()
    {
        return false;
    }


    @Override
    public String getSenderBounceAddress()
    {
        // The bounce address is the same forwarding sender address that getSenderAddress returns,
        // not the source job's bounce setting.
        return mSenderAddress;
    }


    @Override
    public String getSenderReplyToAddress()
    {
        // Reply-to is always empty, while the To-header override and List-Unsubscribe header below
        // are null; callers must handle both kinds of absence.
        return "";
    }


    @Override
    public String getSenderToHeaderOverride()
    {
        return null;
    }


    @Override
    public String getSenderListUnsubscribeHeader()
    {
        return null;
    }


    @Override
    public PetrifiableVector<XHeaderField> getSenderXHeaders()
    {
        return mSourceJob.getSenderXHeaders();
    }


    @Override
    public RecipientsType getRecipientsType()
    {
        // Always reports CSV, whatever recipients type the source job uses; the headers come from
        // the constructor's ListHeaders.
        return RecipientsType.CSV;
    }


    @Override
    public String getRecipientsListservListName()
    {
        return mSourceJob.getRecipientsListservListName();
    }


    @Override
    public ListContributionType getRecipientsListContributionType()
    {
        return null;
    }


    @Override
    public ListservListTopicsType getRecipientsListservListTopicsType()
    {
        // The three topic-related queries all throw, so code paths that need list topics cannot be
        // used with this provider.
        throw new UnsupportedOperationException();
    }


    @Override
    public String[] getRecipientsSelectedTopics()
    {
        throw new UnsupportedOperationException();
    }


    @Override
    public boolean isRecipientsTopicsDefinedInXLSVHeader()
    {
        throw new UnsupportedOperationException();
    }


    @Override
    public Headers getRecipientsHeaders()
    {
        return mHeaders;
    }


    @Override
    public int[] getRecipientsNameFieldIndexes() throws InternalServerException, HostedListBase.ListNotFoundException
    {
        return mSourceJob.getRecipientsNameFieldIndexes();
    }


    @Override
    public HostedListBase getRecipientsHostedList() throws InternalServerException, HostedListBase.ListNotFoundException
    {
        return mSourceJob.getRecipientsHostedList();
    }


    @Override
    public ListContainer getRecipientsDataset() throws InternalServerException, ListContainer.DatasetNotFoundException
    {
        return mSourceJob.getRecipientsDataset();
    }


    @Override
    public String getContentSubject()
    {
        // Gives the same result as getContentSubjectWithUserDropInsReplaced, because both reach
        // the content variants with mContentVariantRef.
        return mSourceJob.getContentVariants().getSubjectWithUserDropInsReplaced(mContentVariantRef);
    }


    @Override
    public @Nullable Vector<MailAttachment> getContentMailAttachments()
    {
        return mSourceJob.getContentMailAttachments();
    }


    @Override
    public @Nullable TreeMap<String, HostedAttachment> getContentHostedAttachments()
    {
        return mSourceJob.getContentHostedAttachments();
    }


    @Override
    public String getContentCharset()
    {
        return mSourceJob.getContentCharset();
    }


    @Override
    public String getContentPlainText()
    {
        return mSourceJob.getContentPlainText();
    }


    @Override
    public String getContentHTMLCode()
    {
        return mSourceJob.getContentHTMLCode();
    }


    @Override
    public HTMLBinary getContentHTMLBinary(String pContentId)
    {
        return mSourceJob.getContentHTMLBinary(pContentId);
    }


    @Override
    public Collection<String> getContentBinaryCIDs()
    {
        return mSourceJob.getContentBinaryCIDs();
    }


    @Override
    public TemplatePlaceholderValues getContentTemplatePlaceholderValues()
    {
        return mSourceJob.getContentTemplatePlaceholderValues();
    }


    @Override
    public ConditionalContentSettings getContentConditionalContentSettings()
    {
        return mSourceJob.getContentConditionalContentSettings();
    }


    @Override
    public String getContentAltText()
    {
        return mSourceJob.getContentAltText();
    }


    @Override
    public boolean isContentHTML()
    {
        return mSourceJob.isContentHTML();
    }


    @Override
    public boolean isContentDropInsEnabled()
    {
        return mSourceJob.isContentDropInsEnabled();
    }


    @Override
    public boolean isContentDropInsResolvedDynamically()
    {
        return mSourceJob.isContentDropInsResolvedDynamically();
    }


    @Override
    public DropInReplacer.DropInNotEmptyChecker getContentDropInNotEmptyChecker()
    {
        // The emptiness checker is built for the fixed variant, matching the variant used by the
        // content getters.
        return mSourceJob.getContentVariants().getDropInNotEmptyChecker(mContentVariantRef);
    }


    @Override
    public String getContentMainWithUserDropInsReplaced()
    {
        // Wraps the general method with the fixed variant. For example, when mContentVariantRef is
        // 2, the result is the source job's variant 2 with user drop-ins replaced.
        return getMainContentWithUserDropInsReplaced(mContentVariantRef);
    }


    @Override
    public String getContentAltTextWithUserDropInsReplaced()
    {
        return getAltTextWithUserDropInsReplaced(mContentVariantRef);
    }


    @Override
    public String getContentSubjectWithUserDropInsReplaced()
    {
        return getSubjectWithUserDropInsReplaced(mContentVariantRef);
    }


    @Override
    public Integer getMostRecentContentVariantRef()
    {
        // Reports the source job's most recent variant, which need not equal mContentVariantRef,
        // the variant this object's content getters actually use.
        return mSourceJob.getMostRecentContentVariantRef();
    }


    @Override
    public String getContentDropInOpeningTag()
    {
        return mSourceJob.getContentDropInOpeningTag();
    }


    @Override
    public String getContentDropInClosingTag()
    {
        return mSourceJob.getContentDropInClosingTag();
    }


    @Override
    public Integer getContentUnsubscribeLinkRef()
    {
        return mSourceJob.getContentUnsubscribeLinkRef();
    }


    @Override
    public String getContentRSSAbstract()
    {
        // RSS abstract is always null
        return null;
    }


    @Override
    public HTMLContentEditMode getContentHTMLEditMode()
    {
        return mSourceJob.getContentHTMLEditMode();
    }


    @Override
    public boolean isContentAutoCSSInlining()
    {
        return mSourceJob.isContentAutoCSSInlining();
    }


    @Override
    public Boolean isContentAllImagesInline()
    {
        return mSourceJob.isContentAllImagesInline();
    }


    @Override
    public @Nullable FontList getContentWebFonts()
    {
        return mSourceJob.getContentWebFonts();
    }


    @Override
    public boolean hasContentLandingPages()
    {
        return mSourceJob.hasContentLandingPages();
    }


    @Override
    public @Nullable LandingPages getContentLandingPages()
    {
        return mSourceJob.getContentLandingPages();
    }


    @Override
    public
    @Deprecated
    Collection<String> getContentHostedImageIDs()
    {
        return mSourceJob.getContentHostedImageIDs();
    }


    @Override
    public boolean isTrackingOpenUp()
    {
        return mSourceJob.isTrackingOpenUp();
    }


    @Override
    public boolean isTrackingOn()
    {
        return mSourceJob.isTrackingOn();
    }


    @Override
    public TrackingType getTrackingType()
    {
        return mSourceJob.getTrackingType();
    }


    @Override
    public Vector<String> getTrackingAnonymousColumnList()
    {
        return mSourceJob.getTrackingAnonymousColumnList();
    }


    @Override
    public ZDropInTrackingInfo getTrackingDropInTrackingInfo()
    {
        return mSourceJob.getTrackingDropInTrackingInfo();
    }


    @Override
    public String getActionTrackingCookieInfo()
    {
        return mSourceJob.getActionTrackingCookieInfo();
    }


    /**
     * The value is dropped, so getActionTrackingCookieInfo keeps returning whatever the source job
     * holds.
     */
    @Override
    public void setActionTrackingCookieInfo(String pInfo)
    {
        // ignore
    }


    /**
     * Builds a log label from the class's simple name and the source job's ID, inserting the
     * prefix and a dash only when the prefix is non-null. With prefix "A" and ID "7" it appends
     * "ForwardToFriendMailData A-7"; with a null prefix it appends "ForwardToFriendMailData 7".
     */
    @Override
    public StringBuilder appendLogMessagePart(StringBuilder pStringBuilder)
    {
        pStringBuilder.append(getClass().getSimpleName()).append(' ');
        // getmIDPrefix delegates to the source job and is called twice here, once for the null
        // check and once to append.
        if (getmIDPrefix() != null)
        {
            pStringBuilder.append(getmIDPrefix());
            pStringBuilder.append('-');
        }
        pStringBuilder.append(getmID());
        return pStringBuilder;
    }


    @Override
    public StateType getJobState()
    {
        // Job state is not available from this provider; callers get
        // UnsupportedOperationException.
        throw new UnsupportedOperationException();
    }


    @Override
    public Hashtable<String, HTMLBinary> getContentHTMLBinariesForReplacedDropIns()
    {
        // Throws rather than delegating; getDropInHtmlBinariesOfSourceJob reads the same kind of
        // table directly from the source job's HTMLContent.
        throw new UnsupportedOperationException();
    }
}
