/*
 * Supplies a SendableMailData for plain-text notifications. Only the sender address, subject, body
 * and charset come from the caller; every other property is a constant. The content is not HTML,
 * drop-ins are off, tracking is off, and the recipients type is CSV, but no list, headers or
 * dataset are given. Many HTML, drop-in, view-in-browser, topic and tracking queries throw
 * UnsupportedOperationException, so the sending code has to stay on paths that check
 * isContentHTML, isContentDropInsEnabled and isTrackingOn before asking for them.
 */
package com.mitevik.lui.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.model.it019.ConditionalContentSettings;
import com.mitevik.lui.model.it019.HTMLBinary;
import com.mitevik.lui.model.it019.HTMLContentEditMode;
import com.mitevik.lui.model.it019.HostedAttachment;
import com.mitevik.lui.model.it019.MailAttachment;
import com.mitevik.lui.model.it019.SendableMailData;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.TrackingType;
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

public class SimpleMailData implements SendableMailData
{
	/**
	 * Starts empty and is not changed in this class; it is protected, so subclasses can set it.
	 */
	protected String	mSenderName = "";
	protected String	mSenderAddress;
	protected String	mSubject;
	/**
	 * Returned as the plain-text content.
	 */
	protected String	mBody;
	protected String	mCharset;

	/**
	 * Create a simple mail data object. The sender name is initialized as
	 * an empty string, the sender address, subject, body and charset are not
	 * checked for null and are returned as passed in the constructor.
	 * @param senderAddress a sender address
	 * @param subject a subject
	 * @param body a body
	 * @param charset a charset
	 */
	public SimpleMailData(
			String senderAddress,
			String subject,
			String body,
			String charset)
	{
		mSenderAddress = senderAddress;
		mSubject = subject;
		mBody = body;
		mCharset = charset;
	}

	@Override
	public StringBuilder appendLogMessagePart(StringBuilder sb)
	{
		// Adds nothing to the log message and returns the same builder.
		return sb;
	}

    @Override
    @Nullable
    public CacheScope getmOwner()
    {
        return null;
    }

	public String getmID()
	{
		// Every instance reports this same ID, so the ID cannot tell two notifications apart.
		return "SIMPLEMAIL";
	}

	public String getmIDPrefix()
	{
		// No prefix exists for this ID.
		return null;
	}

	public String getmTitle()
	{
		return "Notification";
	}

	@Override
	public void applyViewInBrowserURLs(MessageBase mb, MessageBase.ViewInBrowserURLs urls, boolean keepTechnicalTargetSystemName, boolean includePreamble)
	{
		// View in browser is not offered for these mails; this method and the three URL and
		// charset getters below all throw.
		throw new UnsupportedOperationException();
	}

	/**
	 * The value is dropped, and getViewInBrowserCharset throws, so nothing can be read back.
	 */
	@Override
	public void setViewInBrowserCharset(String mimeCharset)
	{
	}

	@Override
	public String getViewInBrowserCharset()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getViewInBrowserURL()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public String getViewInBrowserPath(Integer contentVariantRef)
	{
		throw new UnsupportedOperationException();
	}

	public String getSenderName()
	{
		return mSenderName;
	}

	public String getSenderAddress()
	{
		return mSenderAddress;
	}

	/**
	 * Without a custom DKIM setting and with signing off, the sender gives no DKIM input.
	 */
	public boolean isSenderUseCustomDKIMSetting()
	{
		return false;
	}

	public boolean isSenderSignForDKIM()
	{
		return false;
	}

	/**
	 * The bounce and reply-to getters return empty strings, while the To-header override and the
	 * List-Unsubscribe header return null; code that treats "" and null differently sees that
	 * difference.
	 */
	public String getSenderBounceAddress()
	{
		return "";
	}

	public String getSenderReplyToAddress()
	{
		return "";
	}

	public String getSenderToHeaderOverride()
	{
		return null;
	}

	public String getSenderListUnsubscribeHeader()
	{
		return null;
	}

	public PetrifiableVector<XHeaderField> getSenderXHeaders()
	{
		return null;
	}

	public RecipientsType getRecipientsType()
	{
		// CSV is reported even though the headers, name field indexes, hosted list and dataset
		// below are all null.
		return RecipientsType.CSV;
	}

	public String getRecipientsListservListName()
	{
		return null;
	}

	public ListContributionType getRecipientsListContributionType()
	{
		return null;
	}

	/**
	 * The topic queries throw instead of returning an empty value.
	 */
	public ListservListTopicsType getRecipientsListservListTopicsType()
	{
		throw new UnsupportedOperationException();
	}

	public String[] getRecipientsSelectedTopics()
	{
		throw new UnsupportedOperationException();
	}

	public boolean isRecipientsTopicsDefinedInXLSVHeader()
	{
		throw new UnsupportedOperationException();
	}

	public Headers getRecipientsHeaders()
	{
		return null;
	}

	public int[] getRecipientsNameFieldIndexes()
	{
		return null;
	}

    /**
     * Declares the checked exceptions of the interface but never throws them.
     */
    public HostedListBase getRecipientsHostedList() throws InternalServerException, HostedListBase.ListNotFoundException
    {
        return null;
    }

    public ListContainer getRecipientsDataset() throws InternalServerException, ListContainer.DatasetNotFoundException
    {
        return null;
    }
    
	public String getContentSubject()
	{
		// Returned exactly as passed, including null.
		return mSubject;
	}

	@Override
	@Nullable
	public Vector<MailAttachment> getContentMailAttachments()
	{
		return null;
	}
	
	@Override
	@Nullable
	public TreeMap<String, HostedAttachment> getContentHostedAttachments()
	{
		return null;
	}

	public String getContentCharset()
	{
		return mCharset;
	}

	/**
	 * The body passed to the constructor is the only content.
	 */
	public String getContentPlainText()
	{
		return mBody;
	}

	public String getContentHTMLCode()
	{
		// Consistent with isContentHTML returning false: no HTML code, binaries or content IDs
		// exist.
		throw new UnsupportedOperationException();
	}

	public HTMLBinary getContentHTMLBinary(String contentID)
	{
		throw new UnsupportedOperationException();

	}

	public Collection<String> getContentBinaryCIDs()
	{
		throw new UnsupportedOperationException();
	}

	@Override
	public TemplatePlaceholderValues getContentTemplatePlaceholderValues()
	{
		throw new UnsupportedOperationException();

	}

	@Override
	public ConditionalContentSettings getContentConditionalContentSettings()
	{
		// Null, not an exception, so callers may ask for conditional content settings on any mail.
		return null;
	}

	@Override
	public String getContentAltText()
	{
		throw new UnsupportedOperationException();

	}

	public boolean isContentHTML()
	{
		// False here keeps callers away from the throwing HTML getters above.
		return false;
	}

	public boolean isContentDropInsEnabled()
	{
		return false;
	}

	public boolean isContentDropInsResolvedDynamically()
	{
        // Throws even though isContentDropInsEnabled returns false.
        throw new UnsupportedOperationException();
	}

	@Override
	public DropInReplacer.DropInNotEmptyChecker getContentDropInNotEmptyChecker()
	{
		throw new UnsupportedOperationException();
	}

    @Override
    public String getContentMainWithUserDropInsReplaced()
    {
        throw new UnsupportedOperationException();
    }


    @Override
    public String getContentAltTextWithUserDropInsReplaced()
    {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public String getContentSubjectWithUserDropInsReplaced()
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public Integer getMostRecentContentVariantRef()
    {
        // No content variants exist, so there is no most recent reference to give.
        throw new UnsupportedOperationException();
    }

    public String getContentDropInOpeningTag()
	{
		throw new UnsupportedOperationException();
	}

	public String getContentDropInClosingTag()
	{
		throw new UnsupportedOperationException();
	}

	public Integer getContentUnsubscribeLinkRef()
	{
		return null;
	}

	public String getContentRSSAbstract()
	{
		return null;
	}

	public HTMLContentEditMode getContentHTMLEditMode()
	{
		return HTMLContentEditMode.STANDARD;
	}

	@Override
	public boolean isContentAutoCSSInlining()
	{
		// Returns true although there is no HTML to inline.
		return true;
	}

	@Override
	public Boolean isContentAllImagesInline()
	{
		// The boxed result is never null here.
		return true;
	}

    @Override
    @Nullable
    public FontList getContentWebFonts()
    {
        return null;
    }

    @Override
    public boolean hasContentLandingPages()
    {
        return false;
    }

    @Nullable
    @Override
    public LandingPages getContentLandingPages()
    {
        return null;
    }

    @Override
    @Deprecated
	public Collection<String> getContentHostedImageIDs()
	{
		// Deprecated in this class; it still returns null and does not throw.
		return null;
	}

	public boolean isTrackingOpenUp()
	{
		return false;
	}

	@Override
	public boolean isTrackingOn()
	{
		// Tracking is off, yet getTrackingType below still reports UNIQUE, and the tracking detail
		// getters throw.
		return false;
	}

	@Override
	public TrackingType getTrackingType()
	{
		return TrackingType.UNIQUE;
	}

	public Vector<String> getTrackingAnonymousColumnList()
	{
		throw new UnsupportedOperationException();
	}

	public ZDropInTrackingInfo getTrackingDropInTrackingInfo()
	{
		throw new UnsupportedOperationException();
	}

	public String getActionTrackingCookieInfo()
	{
		throw new UnsupportedOperationException();
	}

	/**
	 * Ignores the value, while getActionTrackingCookieInfo throws.
	 */
	public void setActionTrackingCookieInfo(String actionTrackingCookieInfo)
	{
	}

	@Override
	public StateType getJobState()
	{
		// No job exists behind this mail, so no state can be given.
		throw new UnsupportedOperationException();
	}

	@Override
	public Hashtable<String, HTMLBinary> getContentHTMLBinariesForReplacedDropIns()
	{
		throw new UnsupportedOperationException();
	}
}
