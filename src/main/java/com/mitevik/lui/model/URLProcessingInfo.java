/*
 * Holds the state of one link while it moves through URL processing: the DOM node and location it
 * came from, its source URL split from any alias, the URL to register for tracking, the URL shown
 * to recipients, the link text and the tracking flag. The constructor seeds both outgoing URLs
 * from the source URL. The copy constructor lets a processor such as processLink work on a new
 * instance instead of changing its input. At most one of the query-parameter suffix and the
 * pass-through parameters is ever set, and their setters enforce that.
 */
package com.mitevik.lui.model;

import com.mitevik.lui.model.it019.Content;
import com.mitevik.lui.model.it019.HTMLContent;
import com.mitevik.lui.model.it019.TrackedLinkLocationType;

import org.jsoup.nodes.Node;

public
class URLProcessingInfo
	{
	public final Node mNode;
	public final String mSourceURL;
	/**
	 * Source URL as written, alias included; it is the same string as mSourceURL when no alias was
	 * found.
	 */
	private String mAliasedSourceURL;
	private String mURLToRegisterForTracking;
	private String mURLForRecipients;
	private String mAlias;
	private String mText;
	public final TrackedLinkLocationType mLinkLocation;
	private boolean mTracked;
	/**
	 * Once set, it can't be replaced; see setQueryParametersSuffix.
	 */
	private String mQueryParametersSuffix;
	private String mPassThroughParameters;
	/**
	 * Stays 0 unless setSocialMediaApplicationRef is called.
	 */
	private int mSocialMediaApplicationRef;

	public
	URLProcessingInfo(Node      aNode,
					  String    aURL,
					  String    aText,
					  boolean   aTracked,
					  TrackedLinkLocationType aLocation)
		{
		mNode  = aNode;
		HTMLContent.URLAndAlias urlAndAlias = Content.getURLAndAlias(aURL);
		// A null result means the URL carries no alias, so mAlias stays null and both source forms
		// hold the same string.
		if(urlAndAlias == null)
			{
			mSourceURL = aURL;
			mAliasedSourceURL = mSourceURL;
			}
		else
			{
			mSourceURL = urlAndAlias.url();
			mAlias = urlAndAlias.alias();
			mAliasedSourceURL = aURL;
			}
		// Both outgoing URLs start as the plain source URL and are only changed later through
		// their setters.
		mURLToRegisterForTracking = mSourceURL;
		mURLForRecipients = mSourceURL;
		mText = aText;
		mTracked = aTracked;
		mLinkLocation = aLocation;
		}

	public
	URLProcessingInfo(URLProcessingInfo aOther)
		{
		// Copy all field values.
		mNode = aOther.mNode;
		mSourceURL = aOther.mSourceURL;
		mAliasedSourceURL = aOther.mAliasedSourceURL;
		mURLToRegisterForTracking = aOther.mURLToRegisterForTracking;
		mURLForRecipients = aOther.mURLForRecipients;
		mAlias = aOther.mAlias;
		mText = aOther.mText;
		mTracked = aOther.mTracked;
		mLinkLocation = aOther.mLinkLocation;
		mQueryParametersSuffix = aOther.mQueryParametersSuffix;
		mPassThroughParameters = aOther.mPassThroughParameters;
		mSocialMediaApplicationRef = aOther.mSocialMediaApplicationRef;
		}

	public
	String
	getSourceURL()
		{
		return mSourceURL;
		}

	public
	URLProcessingInfo
	setURLToRegisterForTracking(String aURL)
		{
		mURLToRegisterForTracking = aURL;
		return this;
		}

	public
	String
	getURLToRegisterForTracking()
		{
		return mURLToRegisterForTracking;
		}

	public
	String
	getURLForRecipients()
		{
		return mURLForRecipients;
		}

	public
	URLProcessingInfo
	setURLForRecipients(String aURL)
		{
		mURLForRecipients = aURL;
		return this;
		}

	public
	String
	getAliasedSourceURL()
		{
		return mAliasedSourceURL;
		}

	public
	URLProcessingInfo
	setAliasedSourceURL(String aURL)
		{
		mAliasedSourceURL = aURL;
		return this;
		}

	public
	String
	getAlias()
		{
		return mAlias;
		}

	public
	URLProcessingInfo
	setAlias(String aAlias)
		{
		mAlias = aAlias;
		return this;
		}

	public
	String
	getText()
		{
		return mText;
		}

	public
	URLProcessingInfo
	setText(String aText)
		{
		mText = aText;
		return this;
		}

	public boolean
	isTracked()
		{
		return this.mTracked;
		}

	public
	URLProcessingInfo
	setTracked(boolean aTracked)
		{
		mTracked = aTracked;
		return this;
		}

	public
	String
	getQueryParametersSuffix()
		{
		return mQueryParametersSuffix;
		}

	public
	void
	setQueryParametersSuffix(String aQueryParametersSuffix)
		{
		// The first non-null suffix wins. Later calls, null arguments and calls after pass-through
		// parameters were set are ignored without error, so applyQueryParameters can call this
		// twice for one link.
		if(aQueryParametersSuffix != null &&
		   mQueryParametersSuffix == null &&
		   mPassThroughParameters == null)
			{
			mQueryParametersSuffix = aQueryParametersSuffix;
			}
		}

	public
	String
	getPassThroughParameters()
		{
		return mPassThroughParameters;
		}

	public
	void
	setPassThroughParametersSuffix(String aPassThroughParametersSuffix)
		{
		if(aPassThroughParametersSuffix != null)
			{
			// Unlike setQueryParametersSuffix, a conflicting write throws instead of being
			// ignored, though a null argument is still ignored.
			if(mQueryParametersSuffix != null || mPassThroughParameters != null)
				{
				throw new IllegalArgumentException("Illegally trying to overwrite query parameters");
				}
			else
				{
				mPassThroughParameters = aPassThroughParametersSuffix;
				}
			}
		}

	public
	int
	getSocialMediaApplicationRef()
		{
		return mSocialMediaApplicationRef;
		}

	public
	void
	setSocialMediaApplicationRef(int aSocialMediaApplicationRef)
		{
		mSocialMediaApplicationRef = aSocialMediaApplicationRef;
		}
	}
