/*
 * Lists the system drop-ins with their star-prefixed names, and for each whether it accepts
 * parameters, requires them, or is a link. parseFromText maps drop-in text to a constant by an
 * exact match on the name part, and accepts trailing parameters only for constants that allow
 * them. The static filters group constants into sets that a SysDropInFilter checks by membership;
 * one of those sets is defined as the complement of another.
 */
package com.mitevik.lui.model.sysdropin;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;

import java.util.EnumSet;

public enum SysDropIn
{
	JOB_ID(
			"JobID",
			false,
			false,
			false),
	FROM_ADDRESS(
			"FromAddress",
			false,
			false,
			false),
	REPLY_TO_ADDRESS(
			"ReplyToAddress",
			false,
			false,
			false),
	VIEW_IN_BROWSER_URL(
			"ViewInBrowserURL",
			false,
			false,
			true),
	SOCIAL_MEDIA(
			"SocialMedia",
			true,
			false,
			false),
	MY_NAME(
			"MyName",
			false,
			false,
			false),
	MY_ADDRESS(
			"MyAddress",
			false,
			false,
			false),
	MY_COLOR(
	  "MyColor",
	  true,
	  true,
	  false),
	MY_EMAIL(
			"MyEmail",
			false,
			false,
			false),
	MY_LEGAL(
			"MyLegal",
			false,
			false,
			false),
	MY_PHONE(
			"MyPhone",
			false,
			false,
			false),
	MY_WEBSITE_URL(
			"MyWebsiteURL",
			true,
			false,
			true),
	LIST_NAME(
			"ListName",
			false,
			false,
			false),
	LIST_DESCRIPTION(
			"ListDescription",
			false,
			false,
			false),
	CUSTOM_VALUE(
			"CustomValue",
			true,
			true,
			false),
	SUBSCRIBE_URL(
			"SubscribeURL",
			false,
			false,
			true),
	UNSUBSCRIBE_URL(
			"UnsubscribeURL",
			false,
			false,
			true),
	SUBSCRIBER_WEBSITE_URL(
			"SubscriberWebsiteURL",
			false,
			false,
			true),
	PROFILE_EDIT_PAGE_URL(
			"ProfileEditPageURL",
			true,
			true,
			true),
	FORWARD_TO_FRIEND_URL(
			"ForwardToFriendURL",
			false,
			false,
			true),
	FORWARD_TO_FRIEND_DATA(
			"FTFD",
			true,
			true,
			false),
	SUBSCRIBER_SEQ_NO(
			"SSQ",
			true,
			true,
			false),
	/**
	 * Its name "*Calc" is also the prefix the parse error handler strips before it locates the
	 * formula.
	 */
	CALCULATE(
	  "Calc",
	  true,
	  true,
	  false),
	LANDING_PAGE_PARAMS_HASH(
			"LPH",
			true,
			true,
			false), 
	@Deprecated LOGIN_URL(
			"LoginURL",
			false,
			false,
			true),
	@Deprecated HAS_CONTENT(
			"HasContent",
			true,
			true,
			false),
	@Deprecated MULTI_SELECT(
			"Multi",
			true,
			true,
			false);

	/**
	 * name with leading star
	 */
	@NotNull
	public final String mName;
	/**
	 * When true, parseFromText accepts text after the name, separated from it by whitespace.
	 */
	public final boolean mAllowParameters;
	/**
	 * Implies mAllowParameters, as the constructor asserts.
	 */
	public final boolean mRequireParameters;
	public final boolean mIsLink;

	SysDropIn(
	  @NotNull String name, 
	  boolean allowParameters, 
		boolean requireParameters,
	  boolean isLink)
	{
		// Requiring parameters without allowing them is rejected only when assertions are enabled.
		assert allowParameters || !requireParameters;

		// Stored names carry the star, so "JobID" becomes "*JobID", and every comparison below
		// uses the starred form.
		mName = "*" + name;
		mAllowParameters = allowParameters;
		mRequireParameters = requireParameters;
		mIsLink = isLink;
	}

	@Nullable
	public static SysDropIn parseFromText(@NotNull String dropIn)
	{
		// The name part ends at the first whitespace. For "*Calc a+b" that is index 5, which gives
		// "*Calc" and CALCULATE, a constant that allows parameters. "*JobID x" finds JOB_ID but
		// returns null, because that constant takes no parameters.
		int firstWhitespaceIndex = Util.indexOfWhitespace(dropIn);
		if (firstWhitespaceIndex == -1)
		{
			// Without whitespace, text starting with the social media share prefix maps to
			// SOCIAL_MEDIA even when more characters follow. This check runs before the exact-name
			// lookup.
			if (dropIn.startsWith(SysDropInBase.SYSTEM_DROP_IN_NAME_PREFIX_SOCIAL_MEDIA_SHARE_URL))
			{
				return SOCIAL_MEDIA;
			}
			else
			{
				return getByName(dropIn, dropIn.length());
			}
		}
		else
		{
			SysDropIn result = getByName(dropIn, firstWhitespaceIndex);
			if (result != null && result.mAllowParameters)
			{
				return result;
			}
			else
			{
				return null;
			}
		}
	}

	@Nullable
	private static SysDropIn getByName(@NotNull String dropIn, int nameLength)
	{
		for (SysDropIn sysDropIn : SysDropIn.values())
		{
			// Requiring equal length as well as startsWith makes this an exact match on the first
			// nameLength characters, so "*MyNameX", of length 8, does not match "*MyName".
			if (sysDropIn.mName.length() == nameLength
			  && dropIn.startsWith(sysDropIn.mName))
			{
				return sysDropIn;
			}
		}
		return null;
	}

	/**
	 * Raises no error for constants that are not allowed and does not allow the special social
	 * media case.
	 */
	public static final SysDropInFilter SYS_DROP_INS_HANDLED_LIKE_USER_DROP_INS =
	  new SysDropInFilter(
	    EnumSet.of(
	      MY_NAME,
	      MY_ADDRESS,
	      MY_COLOR,
	      MY_EMAIL,
	      MY_LEGAL,
	      MY_PHONE,
	      MY_WEBSITE_URL,
	      LIST_NAME,
	      LIST_DESCRIPTION),
	    false,
	    false);


	/**
	 * Built as the complement of the set above, so it must be declared after it. Any constant
	 * added to the enum falls into this set unless it is also added to the user-like set. Unlike
	 * the other filters, this one allows the special social media case.
	 */
	public static final SysDropInFilter SYS_DROP_INS_HANDLED_LIKE_SYS_DROP_INS =
	  new SysDropInFilter(
	    EnumSet.complementOf(
	      SYS_DROP_INS_HANDLED_LIKE_USER_DROP_INS.mAllowedDropIns),
	    false,
	    true);

	/**
	 * Lists its members explicitly, so a new constant is not included unless it is added here.
	 */
	public static final SysDropInFilter SIMPLE_DROP_INS =
	  new SysDropInFilter(
	    EnumSet.of(
	      JOB_ID,
	      FROM_ADDRESS,
	      REPLY_TO_ADDRESS,
	      VIEW_IN_BROWSER_URL,
	      SOCIAL_MEDIA,
	      MY_NAME,
	      MY_ADDRESS,
	      MY_COLOR,
	      MY_EMAIL,
	      MY_LEGAL,
	      MY_PHONE,
	      MY_WEBSITE_URL,
	      LIST_NAME,
	      LIST_DESCRIPTION,
	      CUSTOM_VALUE,
	      SUBSCRIBE_URL,
	      UNSUBSCRIBE_URL,
	      SUBSCRIBER_WEBSITE_URL,
	      LOGIN_URL,
	      HAS_CONTENT),
	    false,
	    false);

	public static class SysDropInFilter
	{
		/**
		 * Holds the given EnumSet itself and not a copy, so later changes to that set change what
		 * isAllowed reports.
		 */
		private EnumSet<SysDropIn> mAllowedDropIns;
		/**
		 * This class only stores the two flags and never reads them itself.
		 */
		public final boolean mErrorIfNotAllowed;
		public final boolean mIsSpecialSocialMediaAllowed;

		public SysDropInFilter(
		  EnumSet<SysDropIn> allowedDropIns,
		  boolean errorIfNotAllowed,
		  boolean isSpecialSocialMediaAllowed)
		{
			mAllowedDropIns = allowedDropIns;
			mErrorIfNotAllowed = errorIfNotAllowed;
			mIsSpecialSocialMediaAllowed = isSpecialSocialMediaAllowed;
		}

		public boolean isAllowed(SysDropIn sysDropIn)
		{
			return mAllowedDropIns.contains(sysDropIn);
		}
	}
}
