package com.mitevik.lui.form;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.Defaults;
import com.mitevik.lui.HUBReg;
import com.mitevik.lui.HUBRegLocal;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.NotifyRecipientsEditor;
import com.mitevik.lui.model.it019.JobIDPrefixType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.NotifyRecipient;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.Vector;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Struts form for the settings of a test A/B split delivery: title, job ID prefix, sampling
 * limits, due dates, auto-archiving and notification recipients. Page fields hold strings as
 * entered; the getters and validate convert them to model values.
 */
public class ChangeABSplitJobForm extends ModelFormBase {
    public static final String NAME = "changeABSplitJobForm";
    private static final String TEST_PREFIX_START = "TEST-";

    private static final String PREFIX_ALLOWED_CHARS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789_-";

    /**
     * Title of the test A/B split delivery.
     */
    protected String mTitle = "";
    /**
     * The currently selected prefix.
     */
    protected String mPrefix = "";
    /**
     * The prefix type.
     */
    protected JobIDPrefixType mPrefixType;
    protected TreeSet<String> mAllowedPrefixes;

    /**
     * Editor for the recipients selected for delivery notifications.
     */
    private final NotifyRecipientsEditor mDeliveryNotifyRecipientsEditor;
    private final NotifyRecipientsEditor mStatisticsNotifyRecipientsEditor;

    private String mMainJobDate_Page;
    private String mMainJobTime_Page;
    private String mVariantJobsDate_Page;
    private String mVariantJobsTime_Page;
    private String mTimeZone_Page;
    
    /**
     * If true then during successful accomplishment of action
     * the test delivery state of the job will not be cleared.
     */
    private boolean mKeepTestDeliveryState;
    
    /**
     * Job archiving age in days.
     * A value of 0 indicates that the job will inherit its mailing list'
     * auto-archive age.
     * A value of Integer.MAX_VALUE indicates that the job will not be automatically
     * archived.
     */
    private int mAutoArchiveThreshold;

    /**
     * If true then all jobs are new and the title, prefix, sampling settings
     * and due dates are validated.
     */
    private boolean mAllNewJobs;

    /**
     * If true then at least one new job will be created for the subject.
     */
    private boolean mAtLeastOneNewJob;

    private final HttpSession mSession;

    /**
     * Flag indicating if main job was just delivered and user pressed submit to confirm correction.
     */
    private boolean mHandledMainJob;

    /**
     * Flag indicating that repeated delivery was checked.
     */
    private boolean mRepeatedDelivery;

    /**
     * Values to map the auto-archiving drop-down's selection to the
     * underlying models "threshold in days" parameter.
     */
    public enum AutoArchiveType {
        /**
         * Maps to the model threshold as INHERIT = 0, OFF = Integer.MAX_VALUE, ON = a positive
         * number of days.
         */
        INHERIT,
        OFF,
        ON
    }

    private AutoArchiveType mAutoArchiveType;

    /**
     * String containing the page entered threshold of the auto-archive types
     * On selection, or empty String on auto-archiving to use the defaults or
     * to turn it off.
     */
    private String mAutoArchiveThreshold_Page = "";

    /**
     * For sampling jobs with variant delivery: minimum percentage of recipients
     * that go to the main job.
     */
    private int mMinimumMainJobRecipientsPercentage = 75;

    /**
     * For sampling jobs with variant delivery: maximum number of recipients in a variant-delivery job.
     */
    private int mMaximumSamplingJobRecipientsCount = 1000;

    /**
     * If true then sampling settings are enabled and validated.
     */
    private boolean mSamplingEnabled;

    /**
     * If true then variant-delivery jobs for sampling are scheduled with individual due dates.
     */
    private boolean mIndividualVariantDelivery;


    public ChangeABSplitJobForm(HttpSession session) throws InternalServerException 
    {
        mSession = session;
        setmKeepTestDeliveryState(false);
        // Also sets the archive type to INHERIT, so getmAutoArchiveType_Page has a type to return
        // before any page input.
        setmAutoArchiveThreshold(0);
        
        // The two editors read their initial recipients from separate preference keys, one for
        // delivery and one for statistics notifications.
        PreferencesUser prefs = PreferencesUser.getFromSession(session);
        final User user = (User) session.getAttribute(User.SESSION_KEY);
        mDeliveryNotifyRecipientsEditor = new NotifyRecipientsEditor(user, prefs, PreferencesUser.Key.PUSH_SERVICE__JOB_DELIVERY_NOTIFY_RECIPIENTS);
        mStatisticsNotifyRecipientsEditor = new NotifyRecipientsEditor(user, prefs, PreferencesUser.Key.PUSH_SERVICE__JOB_STATISTICS_NOTIFY_RECIPIENTS);
    }

    /**
     * Checks if the given prefix name conforms to the current ID-prefix checks. 
     * @param prefix the candidate prefix name.
     * @return -1 if the prefix is valid. any other value is a
     * char which is not allowed for valid prefixes.
     */
    public static int validateIDPrefix(final String prefix) {
        // Returns the first offending character as an int, e.g. "ab c" gives 32 for the space; -1
        // can never be a char value, so it safely means "valid". An empty prefix is valid.
        for (int i = 0; i < prefix.length(); i++) {            
            if (PREFIX_ALLOWED_CHARS.indexOf(prefix.charAt(i)) < 0)
                return prefix.charAt(i);
        }
        return -1;
    }
    
    
    public boolean ismSamplingEnabled() {
        return mSamplingEnabled;
    }

    public void setmSamplingEnabled(boolean mSamplingEnabled) {
        this.mSamplingEnabled = mSamplingEnabled;
    }

    public boolean isHandledMainJob() {
        return mHandledMainJob;
    }

    public void setHandledMainJob(boolean handledMainJob) {
        mHandledMainJob = handledMainJob;
    }

    public boolean isRepeatedDelivery() {
        return mRepeatedDelivery;
    }

    public void setRepeatedDelivery(boolean repeatedDelivery) {
        mRepeatedDelivery = repeatedDelivery;
    }

    public AutoArchiveType getmAutoArchiveType() {
        return mAutoArchiveType;
    }
    
    
    public String getmTitle() {
        return mTitle;
    }

    /**
     * Sets the title of the new test A/B split delivery.
     * @param title Title of the new test A/B split delivery.
     */
    public void setmTitle(final String title) {
        // Whitespace-only titles become empty here, so the empty-title check in validate catches
        // them.
        this.mTitle = title.trim();
    }        

    public String getmPrefix() {
        return mPrefix;
    }

    public void setmPrefix(final String mPrefix) {
        this.mPrefix = mPrefix;
    }
    
    /**
     * Get the list of recipients that were selected to receive delivery notifications.
     */
    public Vector<NotifyRecipient> getDeliveryNotifyRecipients() {
        return mDeliveryNotifyRecipientsEditor.getSelectedRecipients();
    }

    /**
     * Initialize the list of recipients that were selected to receive delivery notifications.
     * @param recipientsList The list of all user listed recipients or the list of selected
     * recipients if keepExisting is true.
     * @param selectAll If true then all recipients in recipientsList are selected. Ignored
     * if keepExisting is true.
     * @param keepExisting If true then recipientsList contains a list of selected
     * recipients. Otherwise, contains a list of all user listed recipients.
     * @throws InternalServerException if the editor could not be initialized.
     */
    public void setDeliveryNotifyRecipients(final Vector<NotifyRecipient> recipientsList, final boolean selectAll, final boolean keepExisting) throws InternalServerException {
        mDeliveryNotifyRecipientsEditor.initializeSelectedRecipients(recipientsList, selectAll, keepExisting);
    }

    public NotifyRecipientsEditor getDeliveryNotifyRecipientsEditor() {
        return mDeliveryNotifyRecipientsEditor;
    }
    
    
  /**
      * Get the list of recipients that were selected to receive statistics notifications.
      */
     public Vector<NotifyRecipient> getStatisticsNotifyRecipients() {
         return mStatisticsNotifyRecipientsEditor.getSelectedRecipients();
     }

     /**
      * Initialize the list of recipients that were selected to receive statistics notifications.
      * @param recipientsList The list of all user listed recipients or the list of selected
      * recipients if keepExisting is true.
      * @param selectAll If true then all recipients in recipientsList are selected. Ignored
      * if keepExisting is true.
      * @param keepExisting If true then recipientsList contains a list of selected
      * recipients. Otherwise, contains a list of all user listed recipients.
      * @throws InternalServerException if the editor could not be initialized.
      */
     public void setStatisticsNotifyRecipients(final Vector<NotifyRecipient> recipientsList, final boolean selectAll, final boolean keepExisting) throws InternalServerException {
         mStatisticsNotifyRecipientsEditor.initializeSelectedRecipients(recipientsList, selectAll, keepExisting);
     }

     public NotifyRecipientsEditor getStatisticsNotifyRecipientsEditor() {
         return mStatisticsNotifyRecipientsEditor;
     }
    
    
    
    
    public GregorianCalendar getmMainJobDueDate() {
        // An empty date means no due date; the time is not checked here. The date page field must
        // have been set before this is called.
        if (mMainJobDate_Page.isEmpty())
            return null;
        
        GregorianCalendar zdt = ScheduleInfoBaseForm.getTimeInModelFormat(mMainJobDate_Page, 
                                                        mMainJobTime_Page, 
                                                        mTimeZone_Page, 
                                                        mSession);
        return zdt;
    }

    public void setmMainJobDueDate(final GregorianCalendar zdt) {
        ScheduleInfoBaseForm.ZDateTimeValues zDateTimeValues = ScheduleInfoBaseForm.getTimeInPageFormat(zdt,
                                                            mSession);
        mMainJobDate_Page = zDateTimeValues.mDate;
        mMainJobTime_Page = zDateTimeValues.mTime;
        // Both due dates share one time zone field, so clearing a date with null keeps the zone
        // chosen for the other date; the zone from the page values is taken only for a real date
        // or when no zone has been set yet.
        if ((zdt != null)  ||  (mTimeZone_Page == null))
            mTimeZone_Page = zDateTimeValues.mTimeZone;
    }
    
    public GregorianCalendar getmVariantJobsDueDate() {
        if (mVariantJobsDate_Page.isEmpty())
            return null;
        
        GregorianCalendar zdt = ScheduleInfoBaseForm.getTimeInModelFormat(mVariantJobsDate_Page, 
                                                        mVariantJobsTime_Page, 
                                                        mTimeZone_Page, 
                                                        mSession);
        return zdt;
    }

    public void setmVariantJobsDueDate(final GregorianCalendar zdt) {
        ScheduleInfoBaseForm.ZDateTimeValues zDateTimeValues = ScheduleInfoBaseForm.getTimeInPageFormat(zdt,
                                                            mSession);
        mVariantJobsDate_Page = zDateTimeValues.mDate;
        mVariantJobsTime_Page = zDateTimeValues.mTime;
        // Same rule as for the main job: a null date leaves an existing shared zone untouched.
        if ((zdt != null)  ||  (mTimeZone_Page == null))
            mTimeZone_Page = zDateTimeValues.mTimeZone;
    }    
    
 
    
    public String getmMainJobDate_Page() {
        return mMainJobDate_Page;
    }

    public void setmMainJobDate_Page(final String dueDateMainJob_Page) {
        this.mMainJobDate_Page = dueDateMainJob_Page;
    }

    public String getmVariantJobsDate_Page() {
        return mVariantJobsDate_Page;
    }

    public void setmVariantJobsDate_Page(final String dueDateVariantJobs_Page) {
        this.mVariantJobsDate_Page = dueDateVariantJobs_Page;
    }    
    
    
    public String getmVariantJobsTime_Page() {
        return mVariantJobsTime_Page;
    }

    public void setmVariantJobsTime_Page(final String dueTimeVariantJobs_Page) {
        this.mVariantJobsTime_Page = dueTimeVariantJobs_Page;
    }

    public String getmMainJobTime_Page() {
        return mMainJobTime_Page;
    }

    public void setmMainJobTime_Page(final String dueTimeMainJob_Page) {
        this.mMainJobTime_Page = dueTimeMainJob_Page;
    }

    
    public String getmTimeZone_Page() {
        return mTimeZone_Page;
    }

    public void setmTimeZone_Page(String timeZone_Page) {
        mTimeZone_Page = timeZone_Page;
    }
    
    public boolean ismKeepTestDeliveryState() {
        return mKeepTestDeliveryState;
    }

    /**
     * @param keepTestDeliveryState If true then during successful accomplishment
     * of action the test delivery state of the job will not be cleared.
     */
    public void setmKeepTestDeliveryState(boolean keepTestDeliveryState) {
        mKeepTestDeliveryState = keepTestDeliveryState;
    }
        
    
    public int getmAutoArchiveThreshold() {
        return mAutoArchiveThreshold;
    }
    
    public void setmAutoArchiveThreshold(int autoArchiveAge) {
        mAutoArchiveThreshold = autoArchiveAge;
        // 0 and Integer.MAX_VALUE are reserved; any other value is shown as a day count, e.g. 30
        // gives ON with page value "30".
        switch (mAutoArchiveThreshold) {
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

    public boolean ismAllNewJobs() {
        return mAllNewJobs;
    }

    public void setmAllNewJobs(boolean allNewJobs) {
        mAllNewJobs = allNewJobs;
    }

    public boolean ismAtLeastOneNewJob() {
        return mAtLeastOneNewJob;
    }

    public void setmAtLeastOneNewJob(boolean atLeastOneNewJob) {
        mAtLeastOneNewJob = atLeastOneNewJob;
    }

    public String getmAutoArchiveType_Page() {
        return mAutoArchiveType.toString();
    }

    public void setmAutoArchiveType_Page(String autoArchiveType_Page) {
        mAutoArchiveType = Util.safeValueOf(AutoArchiveType.class, autoArchiveType_Page);
    }

    public String getmAutoArchiveThreshold_Page() {
        return mAutoArchiveThreshold_Page;
    }

    public void setmAutoArchiveThreshold_Page(String autoArchiveThreshold_Page) {
        mAutoArchiveThreshold_Page = autoArchiveThreshold_Page;
    }

    public int getmMinimumMainJobRecipientsPercentage() {
        return mMinimumMainJobRecipientsPercentage;
    }

    public void setmMinimumMainJobRecipientsPercentage(
            int mainJobRecipientsPercentage) {
        mMinimumMainJobRecipientsPercentage = mainJobRecipientsPercentage;
    }

    public int getmMaximumSamplingJobRecipientsCount() {
        return mMaximumSamplingJobRecipientsCount;
    }

    public void setmMaximumSamplingJobRecipientsCount(int samplingJobMaximumRecipientsCount) {
        mMaximumSamplingJobRecipientsCount = samplingJobMaximumRecipientsCount;
    }
    
    
    @Override
    public ActionErrors validate(final ActionMapping mapping, final HttpServletRequest request) {
        // Struts entry point: always adds header and footer and checks due dates.
        return validate(true, true, request);
    }
    
    /**
     * Validates the form.
     * @param withHeaderAndFooter If true and action errors were found
     * then the error list will include (besides other errors) a header
     * and a footer introducing the individual validation error entries.
     * @param checkDueDates If true then dates are validated.
     * @param request The current request; nothing is validated unless it
     * carries an "OK" parameter.
     * @return A list of validation errors, or null if no error was found.
     */
    public ActionErrors validate(final boolean withHeaderAndFooter, final boolean checkDueDates, final HttpServletRequest request) {
    	// A request without an "OK" parameter passes with no errors and leaves the fields
    	// unchanged.
    	if( null == request.getParameter("OK"))
    		return null;
        ActionErrors errors = new ActionErrors();

        // Title, prefix, sampling and due dates are checked only when every job is new; the
        // auto-archive setting below is checked in every case.
        if (mAllNewJobs) {
            if (mTitle == null  ||  mTitle.isEmpty()) {
                errors.add("errors", new ActionError("abSplitJobs/changeJob.err.illegalEmptyTitle"));
                errors.add("mTitle", new ActionError("abSplitJobs/changeJob.err.fieldMarker"));
            }
            else if (mTitle.length() > 255) {
                errors.add("errors", new ActionError("abSplitJobs/changeJob.err.illegalTooLongTitle", 255));
                errors.add("mTitle", new ActionError("abSplitJobs/changeJob.err.fieldMarker"));
            }            
            
            
            // validate mPrefix
            if (mPrefixType == JobIDPrefixType.LIST  &&  ! mAllowedPrefixes.contains(mPrefix)) {
                errors.add("errors", new ActionError("abSplitJobs/changeJob.err.noListEntrySelected"));
                errors.add("mPrefix", new ActionError("abSplitJobs/changeJob.err.fieldMarker"));
            }
            else if (mPrefixType == JobIDPrefixType.SINGLE  &&  ! mAllowedPrefixes.contains(mPrefix)) {
                // The set is a TreeSet, so first() yields the lexicographically smallest allowed
                // prefix; first() throws on an empty set, so SINGLE expects at least one
                // configured prefix.
                mPrefix = mAllowedPrefixes.first();
            }
            else if (mPrefixType == JobIDPrefixType.NONE  &&  ! mPrefix.isEmpty()) {
                mPrefix = "";
            }
            else if (mPrefixType == JobIDPrefixType.FREE) {
                // Case-insensitive: "test" and "Test-1" are rejected, while "TESTER" and "MYTEST"
                // pass on to the character check.
                if (mPrefix.equalsIgnoreCase("TEST")  ||  mPrefix.toUpperCase().startsWith(TEST_PREFIX_START)) {
                    errors.add("errors", new ActionError("abSplitJobs/changeJob.err.freePrefixEqualsTestPrefix", "TEST"));
                    errors.add("mPrefix", new ActionError("abSplitJobs/changeJob.err.fieldMarker"));
                }
                else {
                    final int invalidChar = validateIDPrefix(mPrefix);
                    if (invalidChar >= 0) {
                        // The offending character is cast back to char and HTML-encoded before it
                        // goes into the message.
                        errors.add("errors", new ActionError("abSplitJobs/changeJob.err.invalidIDPrefix", Util.encodeHTMLString(String.valueOf((char) invalidChar))));
                        errors.add("mPrefix", new ActionError("abSplitJobs/changeJob.err.fieldMarker"));
                    }
                }
            }            

            // validate sampling settings
            if (mSamplingEnabled) {
                // Both bounds are inclusive: 1 to 99 percent passes, so the main job can never get
                // all or none of the recipients.
                if (mMinimumMainJobRecipientsPercentage < 1
                        || mMinimumMainJobRecipientsPercentage > 99)
                {
                    errors.add("errors", new ActionError("abSplitJobs/changeJob.err.invalidMinimumMainJobRecipientsPercentage"));
                    errors.add("mMinimumMainJobRecipientsPercentage", new ActionError("abSplitJobs/changeJob.err.fieldMarker"));
                }
                // At least one recipient per variant job; there is no upper bound.
                if (mMaximumSamplingJobRecipientsCount < 1)
                {
                    errors.add("errors", new ActionError("abSplitJobs/changeJob.err.invalidMaximumSamplingJobRecipientsCount"));
                    errors.add("mMaximumSamplingJobRecipientsCount", new ActionError("abSplitJobs/changeJob.err.fieldMarker"));
                }
            }

            if (checkDueDates) {
                validateDueDate(mMainJobDate_Page, mMainJobTime_Page, errors, 
                                "mMainJobDate_Page", "mMainJobTime_Page");
                validateDueDate(mVariantJobsDate_Page, mVariantJobsTime_Page, errors, 
                                "mVariantJobsDate_Page", "mVariantJobsTime_Page");
            }
        }
        
        
        
        
        // save & check auto-archive setting
        if (mAutoArchiveType == AutoArchiveType.INHERIT) {
            mAutoArchiveThreshold = 0;
            mAutoArchiveThreshold_Page = "";
        }
        else if (mAutoArchiveType == AutoArchiveType.OFF) {
            mAutoArchiveThreshold = Integer.MAX_VALUE;
            mAutoArchiveThreshold_Page = "";
        }
        else {
            // Stays -1 when parsing fails, so "abc", "", "0" and "-5" all end up in the
            // invalid-age branch.
            int archiveAge = -1;
            try {
                archiveAge = Integer.parseInt(mAutoArchiveThreshold_Page);
            }
            catch (NumberFormatException ex) {
                // leave archiveAge < 0
            }

            // On error the previous threshold is kept; only a positive day count is stored.
            if (archiveAge <= 0) {
                errors.add("errors", new ActionError("abSplitJobs/changeJob.err.invalidAutoArchiveAge"));
                errors.add("mAutoArchiveThreshold_Page", new ActionError("abSplitJobs/changeJob.err.fieldMarker"));
            }
            else {
                mAutoArchiveThreshold = archiveAge;
            }
        }
        
        
        // finish up
        if (errors.size() > 0) {
            // Header and footer are added only when there are errors, so a valid form still
            // returns null.
            if (withHeaderAndFooter) {
                errors.add("header", new ActionError("abSplitJobs/changeJob.err.header"));
                errors.add("footer", new ActionError("abSplitJobs/changeJob.err.footer"));                    
            }
            
            return errors;
        }
        else {
            return null;
        }
    }
    
    
    /**
     * Validates that date and time are either both empty or both filled in,
     * and that filled in values parse in the user's date/time input format.
     * The result of the validation process is added to error list.
     * @param date The date string to validate.
     * @param time The time string to validate.
     * @param errors The error list to add the result of the validation to.
     * @param dateField The write-only field name (for error list) holding the
     * date string to validate.
     * @param timeField The write-only field name (for error list) holding the
     * time string to validate.
     */
    private void validateDueDate(final @NotNull String date, final @NotNull String time, 
                                @NotNull final ActionErrors errors,
                                final @NotNull String dateField, 
                                final @NotNull String timeField) 
    {
        // Both empty is valid and means no due date; if only one is empty, the marker goes on the
        // missing field.
        if (date.isEmpty()  ||  time.isEmpty()) {
            if ( ! date.isEmpty()) {
                errors.add("errors", new ActionError("abSplitJobs/changeJob.err.timeMustNotBeEmptyIfDateIsNotEmpty"));
                errors.add(timeField, new ActionError("abSplitJobs/changeJob.err.fieldMarker"));
            }
            else if ( ! time.isEmpty()) {
                errors.add("errors", new ActionError("abSplitJobs/changeJob.err.dateMustNotBeEmptyIfTimeIsNotEmpty"));
                errors.add(dateField, new ActionError("abSplitJobs/changeJob.err.fieldMarker"));
            }
        }
        else {
            // only errors added here mark the date and time fields
            final int previousErrorCount = errors.size();
            // validate date and time
            TimeZone displayTimeZone = TimeZoneUtil.getZoneForID(mTimeZone_Page, mSession);
            // The special ID LUI-UserZone is accepted as is; any other ID must resolve to a zone
            // with exactly that ID, and a mismatch is reported as an internal server error rather
            // than as a user input error.
            if ( ! "LUI-UserZone".equals(mTimeZone_Page)  &&  ! displayTimeZone.getID().equals(mTimeZone_Page)) {
                errors.add("errors", new ActionError("app.err.internalServerError"));
            }
            try {
                final String format = LUIMain.getDateWithTimeInputFormat(mSession, false);
                // Date and time are joined with one space to match the combined input format, and
                // parsing is non-lenient, so e.g. day 32 fails instead of rolling over.
                Date parsedDate = DateUtil.parseNonLenient(format, displayTimeZone, date + " " + time);
                GregorianCalendar parsedDueDate = new GregorianCalendar(displayTimeZone);
                parsedDueDate.setTime(parsedDate);
                
                // Uses the default zone only to get the current year; e.g. if the current year is
                // N, a due date in year N+10 passes and one in N+11 is rejected.
                GregorianCalendar dateNow = new GregorianCalendar();
                if (parsedDueDate.get(Calendar.YEAR) > dateNow.get(Calendar.YEAR) + 10) {
                    errors.add("errors", new ActionError("abSplitJobs/changeJob.err.scheduleTooFarIntoTheFuture", 10));
                }
            } 
            catch (ParseException e) {
                errors.add("errors", new ActionError("abSplitJobs/changeJob.err.dateOrTimeIllegal"));
            }
            
            // Field markers are added only if this call added errors, which is why the count is
            // taken first; errors from earlier checks must not mark these fields.
            if (errors.size() > previousErrorCount) {
                errors.add(dateField, new ActionError("abSplitJobs/app.err.fieldMarker"));
                errors.add(timeField, new ActionError("abSplitJobs/app.err.fieldMarker"));
            }
        }
    }

    public JobIDPrefixType getmPrefixType() {
        return mPrefixType;
    }
    
    public TreeSet<String> getmAllowedPrefixes() {
        return mAllowedPrefixes;
    }

    public boolean ismIndividualVariantDelivery() {
        return mIndividualVariantDelivery;
    }

    public void setmIndividualVariantDelivery(boolean individualVariantDelivery) {
        mIndividualVariantDelivery = individualVariantDelivery;
    }

    /**
     * Initializes the ID_Prefix config options from the HUB registry.
     * If the prefix type config option could not be determined, the default
     * value defined in {@link Defaults} is used.
     * @param user the current user
     */
    public void initPrefixSettings(final User user) {
        final HUBRegLocal hubReg = LUIMain.getHubRegistry();
        final HUBReg.Key hubKey = LUIMain.getHubRegKey(user);

        // A missing registry entry falls back to the default type, so mPrefixType is never null
        // after this call.
        mPrefixType = (JobIDPrefixType) hubReg.get(hubKey, HUBReg.Entry.JOB_ID_PREFIX_TYPE);
        if (mPrefixType == null) {
            mPrefixType = Defaults.JOB_ID_PREFIX_TYPE;
        }
        // With no registry entry the set is empty; a LIST prefix then always fails validation.
        mAllowedPrefixes = (TreeSet<String>) hubReg.get(hubKey, HUBReg.Entry.JOB_ID_PREFIX);
        if (mAllowedPrefixes == null) {
            mAllowedPrefixes = new TreeSet<String>();
        }
        
    }
      
}
