package com.mitevik.lui.model.it019;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.sysdropin.SysDropIn;
import com.mitevik.lui.model.sysdropin.SysDropInBase;

import java.util.Hashtable;

/**
 * Extension to {@link SysDropInReplacementResult} that additionally carries a number of
 * social media app URLs keyed by the placeholders that were put into the HTML and/or text
 * representation before.
 */
public class SysDropInReplacementResultSocialMedia extends SysDropInReplacementResult
	{
	/** Content delivered by {@link #registerSocialMediaAppURL(String, String)}. */
	private Hashtable<String, String> mSocialMediaAppURLs;

	private static final long serialVersionUID = -6672493024140726376L;


	/** Constructor. */
	public SysDropInReplacementResultSocialMedia(String htmlReplacement, String textReplacement)
		{
		super(htmlReplacement, textReplacement);

		// Starts empty, so replacing tokens before any registration leaves the body unchanged.
		mSocialMediaAppURLs = new Hashtable<String, String>();
		}

	/** Clone Constructor. */
	private SysDropInReplacementResultSocialMedia(SysDropInReplacementResultSocialMedia fromOther)
		{
		super(fromOther.mHTMLReplacement, fromOther.mTextReplacement);

		// Copies the map rather than its reference, so registrations on the clone do not affect
		// the original; the String entries are shared.
		mSocialMediaAppURLs = (Hashtable<String, String>)fromOther.mSocialMediaAppURLs.clone();
		}

	/** See {@link SysDropInReplacementResult#clone()}. */
	@Override
	public SysDropInReplacementResult clone()
		{
		// Returns the subclass with its own copy of the URL map.
		return new SysDropInReplacementResultSocialMedia(this);
		}

	/**
	 * Registers a sys drop-in replacement for one of the supported social media apps.
	 *
	 * @param sysDropInName			The placeholder for which the given sysDropInReplacement is registered.
	 * @param sysDropInReplacement	The URL that will replace the placeholder when calling
	 * 							{@link #replaceTokensWithSocialMediaAppURLs(StringBuilder)}.
	 */
	public void registerSocialMediaAppURL(String sysDropInName, String sysDropInReplacement)
		{
		// Hashtable rejects a null name or URL with NullPointerException; registering a name again
		// replaces its URL.
		mSocialMediaAppURLs.put(sysDropInName, sysDropInReplacement);
		}

	/**
	 * Replaces each given placeholder of a given text, previously registered via a previous call to
	 * {@link #registerSocialMediaAppURL(String, String)}, with its given respective sysDropInReplacement.
	 *
	 * @param body	The text in which the sys drop-ins will be replaced.
	 */
	public void replaceTokensWithSocialMediaAppURLs(StringBuilder body)
		{
		/* Replace all sysDropIn keys, e.g. {AEOdOj9tMzd}, with the respective URLs */
		for (String sysDropInName : mSocialMediaAppURLs.keySet())
			{
			// Hashtable key order is unspecified, so a registered URL must not itself contain
			// another registered placeholder.
			Util.replaceStringBuilder(body,
					sysDropInName,
					mSocialMediaAppURLs.get(sysDropInName));
			}
		}

	/**
	 * Points the forward-to-a-friend and all registered social media links to a neutral link target.
	 *
	 * @param body
	 * @param ownerScope 	Scope whose server context is used for the link target URL.
	 */
	public void disableLinksForDeliveredJobContentPreview(StringBuilder body,
			String userDefHTML,
			String userDefText,
			CacheScope ownerScope)
		{
		/* Create the link target */
		String linkTargetURL = LUIMain.getServerContext(ownerScope) + "/JSP/socialMediaSharingLinkTarget.jsp";

		/* Replace the forward-to-a-friend SysDropIn with the link target */
		SysDropInBase.replaceSystemDropIn( body, linkTargetURL, SysDropIn.FORWARD_TO_FRIEND_URL.mName,
				userDefHTML, userDefText );

		/* Replace all sysDropIn keys, e.g. {AEOdOj9tMzd}, with the link target */
		for (String sysDropInName : mSocialMediaAppURLs.keySet())
			{
			// Every registered placeholder gets the same neutral target; the registered URLs are
			// not used here.
			Util.replaceStringBuilder(body,
					sysDropInName,
					linkTargetURL);
			}
		}
	}
