/*
 * Backs the Struts form for creating or editing a job, holding each input twice: as the raw page
 * text and as a parsed model value. Model setters such as setmDueDate, setExpectedViewRate and
 * setmAutoArchiveThreshold fill the text fields for display. After a submit, validate parses the
 * text back into the model fields and gathers errors. Title, ID prefix and schedule checks run
 * only for a job in state NEW. initPrefixSettings must run before validate, because the prefix
 * checks read the prefix type and allowed set it loads per user from the hub registry.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.NotifyRecipientsEditor;
import com.mitevik.lui.model.it019.JobIDPrefixType;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.NotifyRecipient;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * The session passed to the constructor is kept, so later date, time zone and number formatting
 * follow that session's user settings.
 */
public class ChangeJobForm extends ActionForm
{
  public static final String NAME = "changeJobForm";
  
  private final DecimalFormat mNumberFormatter;

  protected String mTitle = "";
  protected String mPrefix = "";
  protected JobIDPrefixType mPrefixType;
  protected TreeSet<String> mAllowedPrefixes;
  private NotifyRecipientsEditor mDeliveryNotifyRecipientsEditor;
  private NotifyRecipientsEditor mStatisticsNotifyRecipientsEditor;
  private Double mExpectedViewRate; // null means unspecified
  private String mExpectedOpenRate_Page;
  private Double mExpectedBounceRate; // null means unspecified
  private String mExpectedBounceRate_Page; // the Page members will be set regardless whether the other field will be set or not, they simply contain the form input unaltered
  private Double mExpectedClickRate; // null means unspecified
  private String mExpectedClickRate_Page;
  private String mDate_Page;
  private String mTime_Page;
  private String mTimeZone_Page;
  private boolean mKeepTestDeliveryState;
  /**
   * 0 means inherit the setting and Integer.MAX_VALUE means off; any other value is an explicit
   * threshold, kept in step with mAutoArchiveType.
   */
  private int mAutoArchiveThreshold;
  /**
   * Read by validate: only NEW triggers the title, prefix and schedule checks.
   */
  private StateType mJobState;
  
  private HttpSession mSession;
  
  private static final String TEST_PREFIX_START = "TEST-";
  
  /**
   * A free prefix may contain only ASCII letters, digits, underscore and hyphen.
   */
  private static final String PREFIX_ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";
  
	/**
	 * Mode chosen on the page, or derived from the threshold by setmAutoArchiveThreshold.
	 */
	public AutoArchiveType getmAutoArchiveType() {
		return mAutoArchiveType;
	}

	/**
	 * Three encodings of the threshold: INHERIT stores 0, OFF stores Integer.MAX_VALUE, ON stores
	 * the positive number the user typed.
	 */
	public enum AutoArchiveType {
  	INHERIT,
  	OFF,
  	ON;
  }
  
  private AutoArchiveType mAutoArchiveType;
  private String mAutoArchiveThreshold_Page = "";
  
  /**
   * Sets the threshold to 0 through its setter, not the field, so mAutoArchiveType starts as
   * INHERIT and the threshold text as empty.
   */
  public ChangeJobForm(HttpSession session) throws InternalServerException
  {
  	mSession = session;
  	setmKeepTestDeliveryState(false);
    setmAutoArchiveThreshold(0);
    
    initializeNotifyRecipientsEditors(session);
    
    // Assigned last. The rate setters format through it, so they must not be called before the
    // constructor returns.
    mNumberFormatter = LUIMain.getPercentFormatter(session);
  }
  
  /**
   * Both editors get the session user and preferences, each with its own preference key, so
   * delivery and statistics recipients are tracked apart. Calling this again replaces both editors
   * and drops their selections.
   */
  public void initializeNotifyRecipientsEditors(HttpSession session) throws InternalServerException {
  	final PreferencesUser prefs = PreferencesUser.getFromSession(session);
  	final User user = (User)session.getAttribute(User.SESSION_KEY);
  	mDeliveryNotifyRecipientsEditor = 
  			new NotifyRecipientsEditor(user, prefs, PreferencesUser.Key.PUSH_SERVICE__JOB_DELIVERY_NOTIFY_RECIPIENTS);
  	mStatisticsNotifyRecipientsEditor = 
  			new NotifyRecipientsEditor(user, prefs, PreferencesUser.Key.PUSH_SERVICE__JOB_STATISTICS_NOTIFY_RECIPIENTS);
  }

  /**
   * @param prefix
   * @return <code>(-1)</code> if <code>prefix</code> is valid, otherwise the first offending character.
   */
  public static int validateIDPrefix(final String prefix) {
    // Checks each character against PREFIX_ALLOWED_CHARS in order and stops at the first miss. The
    // return value is the character's code, not its index: for "AB.C" it returns 46, the code of
    // '.'. Every char code is at least 0, so -1 cannot clash with a real result.
    for (int i = 0; i < prefix.length(); i++) {
      if (PREFIX_ALLOWED_CHARS.indexOf(prefix.charAt(i)) < 0) {
        // offending character found
        return prefix.charAt(i);
      }
    }
    // no offending character found
    return -1;
  }

  public static boolean isTestPrefix(final String prefix)
  {
    // Matches "TEST" in any case and anything starting with "TEST-" in any case. "test-1" is a
    // test prefix, while "TESTER" is not.
    return prefix.equalsIgnoreCase("TEST") || prefix.toUpperCase().startsWith(TEST_PREFIX_START);
  }
  
  //////////////////
  // ACCESSORIES
  //////////////////
  public String getmTitle()
  {
    return mTitle;
  }
  
  public void setmTitle(final String title)
  {
    // Trims surrounding whitespace, so a title of only spaces becomes empty and fails the
    // empty-title check in validate. A null argument throws.
    mTitle = title.trim();
  }
  
  public String getmPrefix()
  {
    return mPrefix;
  }
  
  public void setmPrefix(final String jobID)
  {
    mPrefix = jobID;
  }

  public Vector<NotifyRecipient> getDeliveryNotifyRecipients()
  {
    return mDeliveryNotifyRecipientsEditor.getSelectedRecipients();
  }
  
  public void setDeliveryNotifyRecipients(
  		final Vector<NotifyRecipient> recipients, 
  		boolean subtractDefaultsIfAllSelected, 
  		boolean preferExistingUnknownKey)
  				throws InternalServerException 
  {
    // The editor owns the selection; the two flags are passed through unchanged to decide how
    // defaults and unknown keys are handled.
    mDeliveryNotifyRecipientsEditor.initializeSelectedRecipients(recipients, subtractDefaultsIfAllSelected, preferExistingUnknownKey);
  }
  
  public NotifyRecipientsEditor getDeliveryNotifyRecipientsEditor()
  {
  	return mDeliveryNotifyRecipientsEditor;
  }

  public Vector<NotifyRecipient> getStatisticsNotifyRecipients()
  {
    return mStatisticsNotifyRecipientsEditor.getSelectedRecipients();
  }
  
  public void setStatisticsNotifyRecipients(
  		final Vector<NotifyRecipient> recipients, 
  		boolean subtractDefaultsIfAllSelected, 
  		boolean preferExistingUnknownKey)
  				throws InternalServerException 
  {
    mStatisticsNotifyRecipientsEditor.initializeSelectedRecipients(recipients, subtractDefaultsIfAllSelected, preferExistingUnknownKey);
  }
  
  public NotifyRecipientsEditor getStatisticsNotifyRecipientsEditor()
  {
  	return mStatisticsNotifyRecipientsEditor;
  }

  public GregorianCalendar getmDueDate()
  {
  	// Empty date text means no due date. mDate_Page must already be set, through setmDueDate or
  	// setmDate_Page, or this throws on null.
  	if (mDate_Page.isEmpty()) {
  		return null;
  	} else {
  		// Joins the date, time and zone text into one calendar, using the session's formats.
  		return ScheduleInfoBaseForm.getTimeInModelFormat(mDate_Page, mTime_Page, mTimeZone_Page, mSession);
  	}
  }
  
  public void setmDueDate(final GregorianCalendar dueDate) throws InternalServerException
  {
  	// Splits the calendar into the three page strings so the form shows the stored value.
  	final ScheduleInfoBaseForm.ZDateTimeValues datetime = ScheduleInfoBaseForm.getTimeInPageFormat(dueDate, mSession);
  	mDate_Page = datetime.mDate;
  	mTime_Page = datetime.mTime;
  	mTimeZone_Page = datetime.mTimeZone;
  }
  
  public String getmDate_Page()
  {
    return mDate_Page;
  }
  
  public void setmDate_Page(final String date)
  {
    mDate_Page = date;
  }
  
  public String getmTime_Page()
  {
    return mTime_Page;
  }
  
  public void setmTime_Page(final String time)
  {
    mTime_Page = time;
  }
  
  public String getmTimeZone_Page()
  {
    return mTimeZone_Page;
  }
  
  public void setmTimeZone_Page(final String timeZone)
  {
    mTimeZone_Page = timeZone;
  }
  
  public boolean ismKeepTestDeliveryState()
  {
    return mKeepTestDeliveryState;
  }
  
  public void setmKeepTestDeliveryState(boolean keepTestDeliveryState)
  {
    mKeepTestDeliveryState = keepTestDeliveryState;
  }
  
  public int getmAutoArchiveThreshold()
	{
  	return mAutoArchiveThreshold;
	}
  
  public void setmAutoArchiveThreshold(final int autoArchiveThreshold)
	{
  	mAutoArchiveThreshold = autoArchiveThreshold;
  	// Derives the mode and the threshold text from the number. For example, 0 gives INHERIT with
  	// empty text, Integer.MAX_VALUE gives OFF with empty text, and 30 gives ON with text "30".
  	switch (mAutoArchiveThreshold)
  	{
  		case 0:
  			mAutoArchiveType = AutoArchiveType.INHERIT;
  			mAutoArchiveThreshold_Page = "";
  			break;
  		case Integer.MAX_VALUE:
  			mAutoArchiveType = AutoArchiveType.OFF;
  			mAutoArchiveThreshold_Page = "";
  			break;
  		default:
  			mAutoArchiveType = AutoArchiveType.ON;
  			mAutoArchiveThreshold_Page = String.valueOf(mAutoArchiveThreshold);
  	}
	}
  
  public StateType getmJobState()
  {
    return mJobState;
  }
  
  public void setmJobState(final StateType jobState)
  {
    mJobState = jobState;
  }
  
	public String getmAutoArchiveType_Page()
	{
		return mAutoArchiveType.toString();
	}
	
	public void setmAutoArchiveType_Page(String autoArchiveType)
	{
  	// Only the mode changes here; the numeric threshold is rebuilt from the mode and the text when
  	// validate runs.
  	mAutoArchiveType = Util.safeValueOf(AutoArchiveType.class, autoArchiveType);
	}
	
	public String getmAutoArchiveThreshold_Page()
	{
		return mAutoArchiveThreshold_Page;
	}
	
	public void setmAutoArchiveThreshold_Page(String autoArchiveThreshold_Page)
	{
  	mAutoArchiveThreshold_Page = autoArchiveThreshold_Page;
	}
	
	public DecimalFormat getNumberFormatter() {
		return mNumberFormatter;
	}
	
	/**
	 * @return null means unspecified
	 */
	public Double getExpectedViewRate() {
		return mExpectedViewRate;
	}
	
	public void setExpectedViewRate(Double expectedOpenRate) {
		this.mExpectedViewRate = expectedOpenRate;
		// A null rate shows as empty text; any other rate is formatted with the session's percent
		// formatter.
		this.mExpectedOpenRate_Page = (expectedOpenRate == null) ? "" : mNumberFormatter.format(mExpectedViewRate);
	}
	
	public String getExpectedOpenRate_Page() {
		return mExpectedOpenRate_Page;
	}

	public void setExpectedOpenRate_Page(String expectedOpenRate_Page) {
		this.mExpectedOpenRate_Page = expectedOpenRate_Page;
	}
	
	/**
	 * @return null means unspecified
	 */
	public Double getExpectedBounceRate() {
		return mExpectedBounceRate;
	}
	
	public void setExpectedBounceRate(Double expectedBounceRate) {
		this.mExpectedBounceRate = expectedBounceRate;
		this.mExpectedBounceRate_Page = (expectedBounceRate == null) ? "" : mNumberFormatter.format(mExpectedBounceRate);
	}

	public String getExpectedBounceRate_Page() {
		return mExpectedBounceRate_Page;
	}

	public void setExpectedBounceRate_Page(String grossContactRate_Page) {
		this.mExpectedBounceRate_Page = grossContactRate_Page;
	}
	
	/**
	 * @return null means unspecified
	 */
	public Double getExpectedClickRate() {
		return mExpectedClickRate;
	}
	
	public void setExpectedClickRate(Double expectedClickRate) {
		this.mExpectedClickRate = expectedClickRate;
		this.mExpectedClickRate_Page = (expectedClickRate == null) ? "" : mNumberFormatter.format(mExpectedClickRate);
	}

	public String getExpectedClickRate_Page() {
		return mExpectedClickRate_Page;
	}

	public void setExpectedClickRate_Page(String uniqueClickRate_Page) {
		this.mExpectedClickRate_Page = uniqueClickRate_Page;
	}
	
  public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
  {
  	// Struts entry point, with the header and footer messages and the schedule check both on.
  	return validate(true, true, request);
  }

  public ActionErrors validate(boolean addHeaderFooter, boolean checkDeprecatedDeliverySchedule, HttpServletRequest request)
  {
    // Without the OK parameter, as on a reload or a cancel, nothing is parsed and the model fields
    // keep their earlier values.
    if (request.getParameter("OK") == null)
    {
      // OK button not pressed -> no need to validate or parse the form input
      return null;
    }
    ActionErrors errors = new ActionErrors();
    
    if (mJobState == StateType.NEW) {
      if ((mTitle == null) || mTitle.isEmpty())
      {
        errors.add("errors", new ActionError("changeJob.err.illegalEmptyTitle"));
        errors.add("mTitle", new ActionError("changeJob.err.fieldMarker"));
      }
      else if (mTitle.length() > 255)
      {
        errors.add("errors", new ActionError("changeJob.err.illegalTooLongTitle", 255));
        errors.add("mTitle", new ActionError("changeJob.err.fieldMarker"));
      }

      // For LIST the prefix must be one of the allowed entries. For SINGLE a wrong value is
      // silently replaced by the first allowed prefix, and for NONE any text is cleared; neither
      // of these two adds an error.
      if ((mPrefixType == JobIDPrefixType.LIST) && !mAllowedPrefixes.contains(mPrefix))
      {
        errors.add("errors", new ActionError("changeJob.err.noListEntrySelected"));
        errors.add("mPrefix", new ActionError("changeJob.err.fieldMarker"));
      }
      else if ((mPrefixType == JobIDPrefixType.SINGLE) && !mAllowedPrefixes.contains(mPrefix))
      {
        mPrefix = mAllowedPrefixes.first();
      }
      else if ((mPrefixType == JobIDPrefixType.NONE) && !mPrefix.isEmpty())
      {
        mPrefix = "";
      }
      else if (mPrefixType == JobIDPrefixType.FREE)
      {
        // The reserved test prefix is rejected first, so the character check runs only on prefixes
        // that are not test prefixes.
        if (isTestPrefix(mPrefix))
        {
          errors.add("errors", new ActionError("changeJob.err.freePrefixEqualsTestPrefix", "TEST"));
          errors.add("mPrefix", new ActionError("changeJob.err.fieldMarker"));
        }
        else
        {
          int offendingCharIdx = validateIDPrefix(mPrefix);
          if (offendingCharIdx >= 0)
          {
            // The returned code is cast back to a char and HTML-encoded before it goes into the
            // message.
            errors.add("errors", new ActionError("changeJob.err.invalidIDPrefix", Util.encodeHTMLString(String.valueOf((char)offendingCharIdx))));
            errors.add("mPrefix", new ActionError("changeJob.err.fieldMarker"));
          }
        }
      }

      if (checkDeprecatedDeliverySchedule) {
      	// A schedule is checked only when both date and time are given; if only one is given, the
      	// else branch reports the missing other half.
      	if ((!mDate_Page.isEmpty()) && (!mTime_Page.isEmpty()))
      	{
      		// Counting errors before this block lets the date and time fields be marked only when
      		// this block itself added an error.
      		final int errorCountBeforeSchedule = errors.size();
      		try
      		{
      			final TimeZone tz = TimeZoneUtil.getZoneForID(mTimeZone_Page, mSession);
      			// Parses the date and time text in the chosen zone, using the session's input
      			// format with no leniency, so out-of-range parts like month 13 fail.
      			final Date parsedDate = DateUtil.parseNonLenient(LUIMain.getDateWithTimeInputFormat(mSession, false), tz, mDate_Page + " " +mTime_Page);
      			final GregorianCalendar today = new GregorianCalendar();
      			final GregorianCalendar inputDay = new GregorianCalendar(tz);
      			inputDay.setTime(parsedDate);
      			// Compares calendar years only: if today's year is Y, any date in year Y+10 passes
      			// and a date in Y+11 fails. Today uses the default zone, while the input uses the
      			// chosen zone.
      			if (inputDay.get(GregorianCalendar.YEAR) > (today.get(GregorianCalendar.YEAR) + 10))
      			{
      				errors.add("errors", new ActionError("changeJob.err.scheduleTooFarIntoTheFuture", 10));
      			}
      		}
      		catch (ParseException exc)
      		{
      			errors.add("errors", new ActionError("changeJob.err.dateOrTimeIllegal"));
      		}

            if (errors.size() > errorCountBeforeSchedule) {
      			errors.add("mDate_Page", new ActionError("app.err.fieldMarker"));
      			errors.add("mTime_Page", new ActionError("app.err.fieldMarker"));
            }
      	}
      	else
      	{
      		if (!mDate_Page.isEmpty())
      		{
      			errors.add("errors", new ActionError("changeJob.err.timeMustNotBeEmptyIfDateIsNotEmpty"));
      			errors.add("mTime_Page", new ActionError("changeJob.err.fieldMarker"));
      		}
      		else if (!mTime_Page.isEmpty())
      		{
      			errors.add("errors", new ActionError("changeJob.err.dateMustNotBeEmptyIfTimeIsNotEmpty"));
      			errors.add("mDate_Page", new ActionError("changeJob.err.fieldMarker"));
      		}
      	}
      }
    }
    
    try {
    	// Editor parse failures are swallowed, so they never block the form or add errors here.
    	mDeliveryNotifyRecipientsEditor.parse();
    	mStatisticsNotifyRecipientsEditor.parse();
    } catch (InternalServerException exc) {
    	// ignored
    }


    // Empty or null text sets the rate to null, meaning unspecified. Text that fails to parse,
    // with bounds 0 and 100 passed to the parser, adds an error and leaves the old model value in
    // place.
    if (mExpectedOpenRate_Page != null && !mExpectedOpenRate_Page.isEmpty()) {
    	try
    	{
    		mExpectedViewRate = Util.parseDoubleValueString(mExpectedOpenRate_Page, 0.0, 100.0);
    	}
    	catch (NullPointerException | NumberFormatException exc) {
    		errors.add("errors", new ActionError("changeJob.err.invalidExpectedOpenRate", Util.encodeHTMLString(mExpectedOpenRate_Page)));
    		errors.add("mExpectedOpenRate_Page", new ActionError("changeJob.err.fieldMarker"));
    	}
    } else {
    	mExpectedViewRate = null;
    }

    // Same pattern as the view rate, for the bounce rate.
    if (mExpectedBounceRate_Page != null && !mExpectedBounceRate_Page.isEmpty()) {
    	try
    	{
    		mExpectedBounceRate = Util.parseDoubleValueString(mExpectedBounceRate_Page, 0.0, 100.0);
    	}
    	catch (NullPointerException | NumberFormatException exc) {
    		errors.add("errors", new ActionError("changeJob.err.invalidExpectedBounceRate", Util.encodeHTMLString(mExpectedBounceRate_Page)));
    		errors.add("mExpectedBounceRate_Page", new ActionError("changeJob.err.fieldMarker"));
    	}
    } else {
    	mExpectedBounceRate = null;
    }

    // Same pattern again, for the click rate.
    if (mExpectedClickRate_Page != null && !mExpectedClickRate_Page.isEmpty()) {
    	try
    	{
    		mExpectedClickRate = Util.parseDoubleValueString(mExpectedClickRate_Page, 0.0, 100.0);
    	}
    	catch (NullPointerException | NumberFormatException exc) {
    		errors.add("errors", new ActionError("changeJob.err.invalidExpectedClickRate", Util.encodeHTMLString(mExpectedClickRate_Page)));
    		errors.add("mExpectedClickRate_Page", new ActionError("changeJob.err.fieldMarker"));
    	}
    } else {
    	mExpectedClickRate = null;
    }

    // Turns the chosen mode back into the threshold encoding that setmAutoArchiveThreshold reads.
    if (mAutoArchiveType == AutoArchiveType.INHERIT)
    {
    	mAutoArchiveThreshold = 0;
    	mAutoArchiveThreshold_Page = "";
    }
    else
    {
    	if (mAutoArchiveType == AutoArchiveType.OFF)
    	{
      	mAutoArchiveThreshold = Integer.MAX_VALUE;
      	mAutoArchiveThreshold_Page = "";
    	}
    	else
    	{
    		// ON requires a positive threshold
    		int iThresh = -1;
        try
        {
          // Text that is not a number leaves iThresh at -1, so it fails the positive check below
          // just like "0" or "-5".
          iThresh = Integer.parseInt(mAutoArchiveThreshold_Page);
        }
        catch (NumberFormatException exc) {}
        if (iThresh <= 0)
        {
        	errors.add("errors", new ActionError("changeJob.err.invalidAutoArchiveAge"));
        	errors.add("mAutoArchiveThreshold_Page", new ActionError("changeJob.err.fieldMarker"));
      	}
        else
        {
        	// Stored only on success; on an error the earlier threshold is kept.
        	mAutoArchiveThreshold = iThresh;
        }
    	}
    }

    if (errors.size() > 0)
    {
    	// Header and footer are added only when errors exist, so a form with no errors still
    	// returns null.
    	if (addHeaderFooter) {
    		errors.add("header", new ActionError("changeJob.err.header"));
    		errors.add("footer", new ActionError("changeJob.err.footer"));
    	}
      return errors;
    }
    return null;
  }
  
  public JobIDPrefixType getmPrefixType()
  {
    return mPrefixType;
  }
  
  public TreeSet<String> getmAllowedPrefixes()
  {
    return mAllowedPrefixes;
  }
  
  public void initPrefixSettings(User currentUser)
  {
    // Must run before validate, which reads mPrefixType and mAllowedPrefixes.
    final ZPrefixInfo prefixSettings = getPrefixSettingsForUser(currentUser);
    mPrefixType = prefixSettings.mPrefixType;
    mAllowedPrefixes = prefixSettings.mAllowedPrefixes;
  }
  
  public static ZPrefixInfo getPrefixSettingsForUser(User currentUser)
  {
    HUBRegLocal hub = LUIMain.getHubRegistry();

    HUBReg.Key hubRegKey = LUIMain.getHubRegKey(currentUser);
    // Missing registry entries fall back to the default prefix type and to an empty allowed set.
    JobIDPrefixType prefixType = (JobIDPrefixType) hub.get(hubRegKey, HUBReg.Entry.JOB_ID_PREFIX_TYPE);
    if (prefixType == null) {
      prefixType = Defaults.JOB_ID_PREFIX_TYPE;
    }
    TreeSet<String> allowedPrefixes = (TreeSet<String>) hub.get(hubRegKey, HUBReg.Entry.JOB_ID_PREFIX);
    if (allowedPrefixes == null) {
      allowedPrefixes = new TreeSet<String>();
    }
  
    return new ZPrefixInfo(prefixType, allowedPrefixes);
  }
  
  /**
   * Pairs a prefix type with its allowed prefixes, so one registry lookup serves both fields.
   */
  public static class ZPrefixInfo {
  	public final JobIDPrefixType mPrefixType;
  	public final TreeSet<String> mAllowedPrefixes;
  	
  	public ZPrefixInfo(
  			final JobIDPrefixType prefixType,
  			final TreeSet<String> allowedPrefixes)
  	{
  		mPrefixType = prefixType;
  		mAllowedPrefixes = allowedPrefixes;
  	}
  	
  }

}
