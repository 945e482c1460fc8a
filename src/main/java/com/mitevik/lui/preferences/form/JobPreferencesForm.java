/*
 * Moves a user's job-related default preferences between the session's PreferencesUser registry
 * and this Struts form. readFromRegistry copies each stored default into a field, using fixed
 * fallbacks when an entry is absent, and lets a TrackingPreferencesFacade read the tracking
 * settings. storeInRegistry writes the fields back, skipping any that are null, and lets the
 * facade write its own settings. validate checks the job ID prefix and the drop-in tags and
 * returns Struts errors. The accessors bind the fields to the page, with string-typed _Page
 * variants for the schedule and tracking values.
 */
package com.mitevik.lui.preferences.form;

import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.model.it019.TrackingMode;
import com.mitevik.lui.model.it019.TrackingType;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.TrackingPreferencesFacade;
import com.mitevik.lui.recipients.model.it019.RecipientsType;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

public class JobPreferencesForm extends PreferencesForm
{
	public static final String NAME = "jobPreferencesForm";

	/**
	 * Boxed so that storeInRegistry can skip it when null; readFromRegistry sets it to false when
	 * the registry has no entry.
	 */
	private Boolean mJobIDPrefixAutoDefault;
	private String mDefaultJobIDPrefix;

	private boolean mAllImagesInline;

	private String mDefaultCharset;
	private String mDefaultDropInOpeningTag;
	private String mDefaultDropInClosingTag;

	/**
	 * Holds the tracking mode and type. It is filled by read in readFromRegistry and flushed by
	 * write in storeInRegistry, and the _Page tracking accessors change it directly.
	 */
	private TrackingPreferencesFacade mPreferences = new TrackingPreferencesFacade();
	
	private String mDefaultTestline;
	private boolean mKeepTestDeliveryState;

	private ScheduleType mDefaultScheduleType;
	private String mDefaultTimeZone;

	private String mDefaultRecipientsType;
	private String mDefaultTargetGroupType;

	/**
	 * Used together with an exact match on TEST to reject reserved prefixes. For example, TEST-X
	 * is rejected but TESTER is accepted.
	 */
	private static final String TEST_PREFIX_START = "TEST-";
	/**
	 * Holds letters, digits, underscore and hyphen. validate upper-cases the prefix before
	 * checking, so only the upper-case letters here are ever matched.
	 */
	private static final String PREFIX_ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";


	private Boolean mTextAlternativeRecommended;


    @Override
    public void readFromRegistry(HttpSession session)
    {
    	// With no registry in the session there is nothing to read, so the method fails at once
    	// with IllegalArgumentException.
    	PreferencesUser p = PreferencesUser.getFromSession(session);
        if (p == null)
            throw new IllegalArgumentException("Registry may not be null.");

    	// The auto-update flag is a separate entry under the prefix key, not the key's default
    	// value.
    	mJobIDPrefixAutoDefault = (Boolean)p.get(PreferencesUser.Key.JOB__ID_PREFIX, PreferencesUser.Entry.AUTO_UPDATE_DEFAULT);
    	if (mJobIDPrefixAutoDefault == null)
    		mJobIDPrefixAutoDefault = false;
    	mDefaultJobIDPrefix = (String)p.getDefaultEntry(PreferencesUser.Key.JOB__ID_PREFIX);
    	if (mDefaultJobIDPrefix == null)
    		mDefaultJobIDPrefix = "";

    	// Unlike the other flags, this one falls back to true when no entry is stored.
    	mTextAlternativeRecommended = (Boolean)p.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__HTML_TEXT_ALTERNATIVE_RECOMMENDED);
    	if (mTextAlternativeRecommended == null)
    		mTextAlternativeRecommended = true;
    	mAllImagesInline = p.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__ALL_IMAGES_INLINE, false);
    	mDefaultCharset = (String)p.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__CHARSET);
    	if (mDefaultCharset == null)
    		mDefaultCharset = "US-ASCII";
    	mDefaultDropInOpeningTag = (String)p.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__DROP_IN_OPENING_TAG);
    	if (mDefaultDropInOpeningTag == null)
    		mDefaultDropInOpeningTag = "{{";
    	mDefaultDropInClosingTag = (String)p.getDefaultEntry(PreferencesUser.Key.JOB__CONTENT__DROP_IN_CLOSING_TAG);
    	if (mDefaultDropInClosingTag == null)
    		mDefaultDropInClosingTag = "}}";

    	// The facade reads the tracking settings itself rather than this method reading their
    	// keys.
    	mPreferences.read(p);
    	
    	mDefaultTestline = p.getDefaultEntry(PreferencesUser.Key.JOB__TEST_SENDING__TESTLINE, "");
    	mKeepTestDeliveryState = p.getDefaultEntry(PreferencesUser.Key.JOB__KEEP_TEST_DELIVERY_STATE, false);

    	mDefaultScheduleType = p.getDefaultEntry(PreferencesUser.Key.JOB__SCHEDULE__TYPE, Defaults.SCHEDULE_TYPE);
    	mDefaultTimeZone = p.getDefaultEntry(PreferencesUser.Key.JOB__SCHEDULE__TIME_ZONE, "LUI-UserZone");

    	// A stored name is normalised by passing it through RecipientsType.getTypeByName and then
    	// toString. With no entry, the Defaults value is used.
    	mDefaultRecipientsType = (String)p.getDefaultEntry(PreferencesUser.Key.JOB__RECIPIENTS__TYPE);
    	if (mDefaultRecipientsType == null)
    		mDefaultRecipientsType = Defaults.RECIPIENT_TYPE.toString();
        else
        	mDefaultRecipientsType = RecipientsType.getTypeByName(mDefaultRecipientsType).toString();
    	// With no stored entry, the first type in PRIORITY_LIST_FOR_TARGET_GROUPS is the default.
    	// Either way the value is kept in string form for the page.
    	mDefaultTargetGroupType = p.getDefaultEntry(PreferencesUser.Key.TARGET_GROUP__TYPE, RecipientsType.PRIORITY_LIST_FOR_TARGET_GROUPS.iterator().next()).toString();
    }


    @Override
    public void storeInRegistry(PreferencesUser p, PreferencesScope scope, HttpSession session)
    {
       	// Each field is written only when non-null, so a field that was never set leaves the
       	// registry's existing value in place.
       	if (mJobIDPrefixAutoDefault != null)
    		p.put(PreferencesUser.Key.JOB__ID_PREFIX, PreferencesUser.Entry.AUTO_UPDATE_DEFAULT, mJobIDPrefixAutoDefault);
       	// The prefix is stored in upper case, matching the case-folded check in validate. For
       	// example, ab_1 is saved as AB_1.
       	if (mDefaultJobIDPrefix != null)
       		p.putDefaultEntry(PreferencesUser.Key.JOB__ID_PREFIX, mDefaultJobIDPrefix.toUpperCase());

       	if (mTextAlternativeRecommended != null)
            p.putDefaultEntry(PreferencesUser.Key.JOB__CONTENT__HTML_TEXT_ALTERNATIVE_RECOMMENDED, mTextAlternativeRecommended);
        p.putDefaultEntry(PreferencesUser.Key.JOB__CONTENT__ALL_IMAGES_INLINE, mAllImagesInline);
       	if (mDefaultCharset != null)
       		p.putDefaultEntry(PreferencesUser.Key.JOB__CONTENT__CHARSET, mDefaultCharset);
       	if (mDefaultDropInOpeningTag != null)
       		p.putDefaultEntry(PreferencesUser.Key.JOB__CONTENT__DROP_IN_OPENING_TAG, mDefaultDropInOpeningTag);
       	if (mDefaultDropInClosingTag != null)
       		p.putDefaultEntry(PreferencesUser.Key.JOB__CONTENT__DROP_IN_CLOSING_TAG, mDefaultDropInClosingTag);

    	// The facade writes the tracking mode and type that were set through the _Page setters.
    	mPreferences.write(p);

       	if (mDefaultTestline != null)
       		p.putDefaultEntry(PreferencesUser.Key.JOB__TEST_SENDING__TESTLINE, mDefaultTestline);
       	p.putDefaultEntry(PreferencesUser.Key.JOB__KEEP_TEST_DELIVERY_STATE, mKeepTestDeliveryState);

       	if (mDefaultScheduleType != null)
            p.putDefaultEntry(PreferencesUser.Key.JOB__SCHEDULE__TYPE, mDefaultScheduleType);
       	if (mDefaultTimeZone != null)
            p.putDefaultEntry(PreferencesUser.Key.JOB__SCHEDULE__TIME_ZONE, mDefaultTimeZone);

        if (mDefaultRecipientsType != null)
            p.putDefaultEntry(PreferencesUser.Key.JOB__RECIPIENTS__TYPE, mDefaultRecipientsType);
        // The recipients type is stored as a string, but this string is turned back into a
        // RecipientsType before it is stored.
        if (mDefaultTargetGroupType != null)
        	p.putDefaultEntry(PreferencesUser.Key.TARGET_GROUP__TYPE, RecipientsType.getTypeByName(mDefaultTargetGroupType));
	}

	
	@Override
	public String getPreferenceTypeForLog()
	{
		return "Job";
	}


	/**
	 * Unboxes the Boolean field, which readFromRegistry or the setter fills.
	 */
	public boolean ismJobIDPrefixAutoDefault()
    {
		return mJobIDPrefixAutoDefault;
	}


    public void setmJobIDPrefixAutoDefault(boolean pValue)
    {
    	mJobIDPrefixAutoDefault = pValue;
    }


    public String getmDefaultJobIDPrefix()
    {
		return mDefaultJobIDPrefix;
	}


	public void setmDefaultJobIDPrefix(String mDefaultJobIDPrefix)
	{
		this.mDefaultJobIDPrefix = mDefaultJobIDPrefix;
	}


	/**
	 * Collects every problem instead of stopping at the first. Header and footer entries are added
	 * only when at least one error exists, so an empty result means the input passed.
	 */
	@Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
    	ActionErrors res = new ActionErrors();

        //
        // Validate Job ID prefix
        //
    	if (!mDefaultJobIDPrefix.isEmpty())
        {
	        String caseIgnoredPrefix = mDefaultJobIDPrefix.toUpperCase();
	        int badCharPos = validateIDPrefix(caseIgnoredPrefix);
	        // For example, ab-1 becomes AB-1 and passes, while ab!1 gets a non-negative code from
	        // validateIDPrefix and test-1 becomes TEST-1, which has the reserved start. Every
	        // failing case reports the same message, with TEST as its argument.
	        if ((badCharPos >= 0) || caseIgnoredPrefix.equals("TEST") || caseIgnoredPrefix.startsWith(TEST_PREFIX_START))
	        	res.add("errors", new ActionError("userSettings/preferences/job.err.invalidIDPrefix", "TEST"));
        }

        //
        // Validate tags for drop-in content
        //
        if (mDefaultDropInOpeningTag == null || mDefaultDropInOpeningTag.trim().isEmpty())
        {
        	// A tag counts as missing when it is null or whitespace only. It then adds a general
        	// message under errors plus a marker keyed by the field's property name.
        	res.add("errors", new ActionError("userSettings/preferences/job.err.openingTagMissing"));
        	res.add("mDefaultDropInOpeningTag", new ActionError("userSettings/preferences/job.err.fieldMarker"));
        }
        if (mDefaultDropInClosingTag == null || mDefaultDropInClosingTag.trim().isEmpty())
        {
        	res.add("errors", new ActionError("userSettings/preferences/job.err.closingTagMissing"));
        	res.add("mDefaultDropInClosingTag", new ActionError("userSettings/preferences/job.err.fieldMarker"));
        }
        if (!res.empty())
        {
        	res.add("header", new ActionError("userSettings/preferences/job.err.header"));
        	res.add("footer", new ActionError("userSettings/preferences/job.err.footer"));
        }

    	return res;
    }


    /**
     * Returns the char value of the first character that is not in PREFIX_ALLOWED_CHARS, or -1
     * when every character is allowed, including for an empty string. Char values are never
     * negative, so validate only tests whether the result is at least zero.
     */
    private int validateIDPrefix(String caseIgnoredPrefix)
    {
    	for (int i = 0; i < caseIgnoredPrefix.length(); i++)
    		if (PREFIX_ALLOWED_CHARS.indexOf(caseIgnoredPrefix.charAt(i)) < 0)
    			return caseIgnoredPrefix.charAt(i);
    	return -1;
    }


    public boolean ismTextAlternativeRecommended()
    {
		return mTextAlternativeRecommended;
	}

	public void setmTextAlternativeRecommended(boolean pValue)
	{
		mTextAlternativeRecommended = pValue;
	}

	public boolean ismAllImagesInline()
	{
		return mAllImagesInline;
	}

	public void setmAllImagesInline(boolean mAllImagesInline)
	{
		this.mAllImagesInline = mAllImagesInline;
	}

	public String getmDefaultCharset()
	{
		return mDefaultCharset;
	}

	public void setmDefaultCharset(String mDefaultCharset)
	{
		this.mDefaultCharset = mDefaultCharset;
	}

	public String getmDefaultDropInOpeningTag()
	{
		return mDefaultDropInOpeningTag;
	}

	public void setmDefaultDropInOpeningTag(String mDefaultDropInOpeningTag)
	{
		this.mDefaultDropInOpeningTag = mDefaultDropInOpeningTag;
	}

	public String getmDefaultDropInClosingTag()
	{
		return mDefaultDropInClosingTag;
	}

	public void setmDefaultDropInClosingTag(String mDefaultDropInClosingTag)
	{
		this.mDefaultDropInClosingTag = mDefaultDropInClosingTag;
	}


	/**
	 * Gives the facade's current tracking mode to the page as its string form.
	 */
	public String getDefaultTrackingMode_Page()
	{
		return mPreferences.getDefaultTrackingMode().toString();
	}

	public void setDefaultTrackingMode_Page(String pValue)
	{
		// Converts the page value with Util.safeValueOf, passing TrackingMode.OFF as the fallback
		// argument.
		mPreferences.setDefaultTrackingMode(Util.safeValueOf(TrackingMode.class, pValue, TrackingMode.OFF));
	}
	
	
	public String getDefaultTrackingType_Page()
	{
		return mPreferences.getDefaultTrackingType().toString();
	}

	public void setDefaultTrackingType_Page(String pValue)
	{
		// Resolves the page value by name through TrackingType.getTypeByName.
		mPreferences.setDefaultTrackingType(TrackingType.getTypeByName(pValue));
	}


	/**
	 * Returns the same facade instance that readFromRegistry and storeInRegistry use.
	 */
	public TrackingPreferencesFacade getPreferences()
	{
		return mPreferences;
	}


	public String getmDefaultTestline()
	{
		return mDefaultTestline;
	}
	
	
	public void setmDefaultTestline(String mDefaultTestline)
	{
		this.mDefaultTestline = mDefaultTestline;
	}


	public boolean ismKeepTestDeliveryState()
	{
		return mKeepTestDeliveryState;
	}
	
	
	public void setmKeepTestDeliveryState(boolean mKeepTestDeliveryState)
	{
		this.mKeepTestDeliveryState = mKeepTestDeliveryState;
	}


	public String getmDefaultTimeZone()
	{
		return mDefaultTimeZone;
	}

	public void setmDefaultTimeZone(String mDefaultTimeZone)
	{
		this.mDefaultTimeZone = mDefaultTimeZone;
	}

	
	public ScheduleType getmDefaultScheduleType()
	{
		return mDefaultScheduleType;
	}

	public void setmDefaultScheduleType(ScheduleType mDefaultScheduleType)
	{
		// The assertion runs only when the JVM has assertions enabled. It keeps TIMED_AUTO out as
		// a default schedule type.
		assert mDefaultScheduleType != ScheduleType.TIMED_AUTO;
		this.mDefaultScheduleType = mDefaultScheduleType;
	}

	public String getmDefaultScheduleType_Page()
	{
		return getmDefaultScheduleType().toString();
	}

	public void setmDefaultScheduleType_Page(String pValue)
	{
		// Routes through setmDefaultScheduleType so that the TIMED_AUTO assertion also covers page
		// input.
		setmDefaultScheduleType(ScheduleType.valueOf(pValue));
	}


	public String getmDefaultRecipientsType()
	{
		return mDefaultRecipientsType;
	}

	/**
	 * Stored exactly as given; storeInRegistry writes this string unchanged.
	 */
	public void setmDefaultRecipientsType(String mDefaultRecipientsType)
	{
		this.mDefaultRecipientsType = mDefaultRecipientsType;
	}

	public String getmDefaultTargetGroupType()
	{
		return mDefaultTargetGroupType;
	}

	/**
	 * Unlike the recipients type, this string is resolved with RecipientsType.getTypeByName when
	 * storeInRegistry writes it.
	 */
	public void setmDefaultTargetGroupType(String mDefaultTargetGroupType)
	{
		this.mDefaultTargetGroupType = mDefaultTargetGroupType;
	}

}
