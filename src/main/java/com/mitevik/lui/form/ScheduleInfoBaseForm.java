/*
 * Holds a delivery's schedule settings as page strings: schedule type, send date and time, repeat
 * type, repeat interval, repeat end and one time zone id. It converts between GregorianCalendar
 * model values and date and time strings in the session's input formats. The model side calls
 * setmSendTime and setmRepeatUntil, which format calendars through getTimeInPageFormat. The page
 * setters record edits in mChanged, and getmSendTime and getmRepeatUntil parse the strings back
 * through getTimeInModelFormat. validate runs only when the request carries an OK parameter and
 * hands off to validateSettings, which collects ActionErrors under a caller-supplied key prefix.
 */
package com.mitevik.lui.form;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIIni;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.model.DateUtil;
import com.mitevik.lui.model.it019.AutoRepeatIntervalUnitType;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.v06.DeliveryRepeatType;
import com.mitevik.lui.model.v06.RepeatedDeliveryDuplicateHandling;
import com.mitevik.lui.model.v06.ScheduleInfo;
import com.mitevik.lui.model.v06.ScheduleType;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Objects;
import java.util.TimeZone;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionMapping;

/**
 * Each instance is bound to one HTTP session, which supplies the input formats, time zone lookup,
 * resource bundle and user preferences that every conversion and validation step uses.
 */
public class ScheduleInfoBaseForm  extends ModelFormBase
{
    /**
     * Page-side view of DeliveryRepeatType: getmRepeatType and setmRepeatType map NORMAL to NORMAL
     * and REPEATED to EXTENDED.
     */
    public enum RepeatTypePage
    {
        NORMAL, REPEATED
    }

    /**
     * Immutable triple returned by getTimeInPageFormat; for a null input time the date and time
     * are empty strings and only the zone is filled.
     */
    public static class ZDateTimeValues  // date, time in page format + associated time zone id
    {
        public final String mDate;
        public final String mTime;
        public final String mTimeZone;

        public ZDateTimeValues(String aDate, String aTime, String aTimeZone)
        {
            mDate = aDate;
            mTime = aTime;
            mTimeZone = aTimeZone;
        }
    }

    /**
     * Maximum number of years a delivery (or the end of a repeated delivery) may lie in the future.
     */
    public static final int                        MAX_YEARS_TO_SCHEDULE_INTO_THE_FUTURE              = 10;
    /**
     * Dirty flag that most page setters update with |=, so it only goes from false to true until
     * setmChanged resets it; setmScheduleType, setStaticContent and several other model setters
     * leave it untouched.
     */
    protected boolean                              mChanged;
    /**
     * Starts as IMMEDIATELY, so validateSettings skips the date checks and getmSendTime returns
     * null until another type is set.
     */
    private ScheduleType                           mScheduleType                                      = ScheduleType.IMMEDIATELY;
    // date and time are provided in the format specified by get(Date|Time)InputFormat in page input format
    private String                                 mDate_Page;
    private String                                 mTime_Page;
    private boolean                                mAdvancedOptionsEnabled;
    /**
     * Null until a setter runs; getmRepeatTypePage_String renders null as an empty string.
     */
    private RepeatTypePage                         mRepeatType;
    // model stuff
    private volatile boolean                       mResolveDropInsDynamically;
    private boolean                                mDuplicateEliminationForExtendedDeliverySupported;
    private boolean                                mStaticRecipientsSource;
    private boolean                                mStaticContent;
    private boolean                                mRepeatedDeliveryPossible;
    /**
     * May be null; the page getter then shows SUPPRESS_FOR_JOB.
     */
    private volatile RepeatedDeliveryDuplicateHandling mRepeatedDeliveryDuplicateHandling;
    // temporary model item, updated via setmRepeatUntil
    private boolean                                mRepeatForever;

    private String                                 mRepeatUntilDate_Page;
    private String                                 mRepeatUntilTime_Page;

    private int                                    mAutoRepeatIntervalSize;
    private AutoRepeatIntervalUnitType             mAutoRepeatIntervalUnit;

    /**
     * A single zone id shared by the send time and the repeat end; both are parsed and formatted
     * in this zone, resolved through TimeZoneUtil with the session.
     */
    private String                                 mTimeZone_Page;

    private final HttpSession                      mSession;

    public ScheduleInfoBaseForm(HttpSession aSession)
    {
        mSession = aSession;
    }

    @Override
    public ActionErrors validate(ActionMapping mapping, HttpServletRequest request)
    {
        // only perform validation if "OK" button was hit
        if (request.getParameter("OK") == null)
        {
            return null;
        }

        // The prefix builds message keys such as scheduleSending.err.dateOrTimeIllegal.
        return validateSettings("scheduleSending");
    }

    /**
     * Returns null when every check passes, otherwise the collected errors plus a header and a
     * footer; all message keys start with aFormKeyBase.
     */
    @Nullable
    public ActionErrors validateSettings(@NotNull String aFormKeyBase)
    {

        // The combined date-with-time format is used because getCalendar joins the date and time
        // strings with a single space before parsing.
        String dateFormat = LUIMain.getDateWithTimeInputFormat(mSession, false);
        TimeZone timeZone = TimeZoneUtil.getZoneForID(mTimeZone_Page, mSession);

        ActionErrors errors = new ActionErrors();
        // Created in the server's default zone; before() compares instants, so zones do not matter
        // there, but each YEAR check reads the year in its own calendar's zone.
        GregorianCalendar now = new GregorianCalendar();
        GregorianCalendar sendTime = null;

        if (mScheduleType == ScheduleType.IMMEDIATELY)
        {
            // For immediate sending, now stands in as the send time, so a repeat end is later
            // checked against the current instant.
            sendTime = now;
        }
        else if (mScheduleType == ScheduleType.TIMED)
        {
            try
            {
                // A malformed date or time throws ParseException and lands in the catch below with
                // the same message as a past time.
                sendTime = getCalendar(dateFormat, timeZone, mDate_Page, mTime_Page);


                if (sendTime.before(now))
                {
                    // A send time even one millisecond before now is rejected.
                    errors.add("errors", new ActionError(aFormKeyBase + ".err.dateOrTimeIllegal"));
                }
                else if (sendTime.get(Calendar.YEAR) > now.get(Calendar.YEAR) + MAX_YEARS_TO_SCHEDULE_INTO_THE_FUTURE)
                {
                    // Only the year is compared: with current year Y, any time in year Y+10 passes
                    // and anything in Y+11 fails, regardless of month.
                    errors.add("errors",
                               new ActionError(aFormKeyBase + ".err.scheduleTooFarIntoTheFuture",
                                               MAX_YEARS_TO_SCHEDULE_INTO_THE_FUTURE));
                }
            }
            catch (ParseException aE)
            {
                errors.add("errors", new ActionError(aFormKeyBase + ".err.dateOrTimeIllegal"));
            }

            // At this point errors can only come from the send-time checks, so a non-empty list
            // means both the date and time fields get a marker.
            if (errors.size() > 0)
            {
                errors.add("mDate_Page", new ActionError("app.err.fieldMarker"));
                errors.add("mTime_Page", new ActionError("app.err.fieldMarker"));
            }
        }

        // Repeat fields are checked only when advanced options are on and the type is REPEATED;
        // otherwise they are ignored even if filled.
        if (mAdvancedOptionsEnabled && mRepeatType == RepeatTypePage.REPEATED)
        {
            // Zero and negative interval sizes are both rejected.
            if (mAutoRepeatIntervalSize < 1)
            {
                errors.add("errors", new ActionError(aFormKeyBase + ".err.repeatDelayNotPositive"));
                errors.add("mAutoRepeatIntervalSize", new ActionError("app.err.fieldMarker"));
            }

            // Comes from the ini entry and falls back to HOURS when nothing valid is configured.
            AutoRepeatIntervalUnitType minIntervalUnit = getMinIntervalUnit();

            // Relies on the ordering of AutoRepeatIntervalUnitType: a missing unit, or any unit
            // ordered before the configured minimum, is rejected.
            if (mAutoRepeatIntervalUnit == null || mAutoRepeatIntervalUnit.compareTo(minIntervalUnit) < 0)
            {
                // The unit's label is read from the session bundle and HTML-encoded before it is
                // placed into the message.
                errors.add("errors",
                           new ActionError(aFormKeyBase + ".err.repeatDelayUnitTooSmall",
                                           Util.encodeHTMLString(LUIMain.getBundle(mSession).getString(minIntervalUnit.mBundleKey))));
                // The marker key uses the page property name, not the field name.
                errors.add("mAutoRepeatIntervalUnit_Page", new ActionError("app.err.fieldMarker"));
            }


            if (!mRepeatForever)
            {
                // The error count is recorded here so that the end-date markers are added only for
                // errors raised inside this block.
                int currentSize = errors.size();
                try
                {
                    GregorianCalendar repeatUntil = getCalendar(dateFormat, timeZone, mRepeatUntilDate_Page, mRepeatUntilTime_Page);

                    // The year limit is checked before the ordering check, so an end date too far
                    // out reports only that message.
                    if (repeatUntil.get(Calendar.YEAR) > now.get(Calendar.YEAR) + MAX_YEARS_TO_SCHEDULE_INTO_THE_FUTURE)
                    {
                        errors.add("errors",
                                   new ActionError(aFormKeyBase + ".err.extendedDeliveryEndTooFarIntoTheFuture",
                                                   String.valueOf(MAX_YEARS_TO_SCHEDULE_INTO_THE_FUTURE)));
                    }
                    else if (errors.size() == 0 && sendTime != null && repeatUntil.before(sendTime))
                    {
                        // Reached only when no error of any kind has been recorded yet, including
                        // interval errors; sendTime is null only for a schedule type other than
                        // IMMEDIATELY or TIMED, and then this check is skipped.
                        errors.add("errors", new ActionError(aFormKeyBase + ".err.extendedDeliveryEndTooEarly"));
                    }
                }
                catch (ParseException aM)
                {
                    // Unparseable end date or time strings get their own message, distinct from
                    // the send-time one.
                    errors.add("errors", new ActionError(aFormKeyBase + ".err.extendedDeliveryEndIllegal"));
                }
                if (currentSize < errors.size())
                {
                    errors.add("mRepeatUntilDate_Page", new ActionError("app.err.fieldMarker"));
                    errors.add("mRepeatUntilTime_Page", new ActionError("app.err.fieldMarker"));
                }
            }
        }

        // Header and footer are added once, after all checks, so the page wraps the whole error
        // list.
        if (errors.size() > 0)
        {
            errors.add("header", new ActionError(aFormKeyBase + ".err.header"));
            errors.add("footer", new ActionError(aFormKeyBase + ".err.footer"));
            return errors;
        }

        // Null tells Struts that validation succeeded.
        return null;
    }


    /**
     * The specified timezone refers to the time as specified in the model, not in a UI timezone.
     */
    @Nullable
    public GregorianCalendar getmSendTime()
    {
        // Returns null for any type other than TIMED; otherwise the page strings are parsed in
        // mTimeZone_Page, and empty strings also give null.
        if (mScheduleType != ScheduleType.TIMED)
        {
            return null;
        }

        // Unlike validateSettings, a parse failure here becomes an Error, so this should only be
        // read after validation has passed.
        return getTimeInModelFormat(mDate_Page, mTime_Page, mTimeZone_Page, mSession);

    }

    /**
     * The specified timezone refers to a time in a time zone the user interacts with
     *
     * @param aTime
     */
    public void setmSendTime(@Nullable GregorianCalendar aTime)
    {
        // A null time yields empty date and time strings plus the user's preferred zone or the
        // fixed fallback id.
        ZDateTimeValues result = getTimeInPageFormat(aTime, mSession);
        mDate_Page = result.mDate;
        mTime_Page = result.mTime;
        // we replace a valid time zone with only a valid time zone, careful on what to replace with
        if (aTime != null || mTimeZone_Page == null)
        {
            // Example: clearing the send time with null keeps a zone chosen earlier; only when no
            // zone has been set yet does the preferred or fallback zone fill it.
            mTimeZone_Page = result.mTimeZone;
        }
    }

    /**
     * @return the mAutoRepeatIntervalUnit
     */
    public AutoRepeatIntervalUnitType getmAutoRepeatIntervalUnit()
    {
        return mAutoRepeatIntervalUnit;
    }

    /**
     * @param aAutoRepeatIntervalUnit the mAutoRepeatIntervalUnit to set
     */
    public void setmAutoRepeatIntervalUnit(AutoRepeatIntervalUnitType aAutoRepeatIntervalUnit)
    {
        mAutoRepeatIntervalUnit = aAutoRepeatIntervalUnit;
    }

    @Nullable
    public GregorianCalendar getmRepeatUntil()
    {
        // Null for NORMAL repeats and for repeat-forever; the end is parsed in the same shared
        // zone as the send time.
        if (mRepeatType == RepeatTypePage.NORMAL || mRepeatForever)
        {
            return null;
        }

        return getTimeInModelFormat(mRepeatUntilDate_Page, mRepeatUntilTime_Page, mTimeZone_Page, mSession);
    }

    /**
     * sets the repeat until time; also determines if the delivery is repeatForever
     *
     * @param aTime
     */
    public void setmRepeatUntil(@Nullable GregorianCalendar aTime)
    {
        // The zone is resolved exactly as in setmSendTime, so a later call can replace the zone
        // that setmSendTime stored.
        ZDateTimeValues result = getTimeInPageFormat(aTime, mSession);

        mRepeatUntilDate_Page = result.mDate;
        mRepeatUntilTime_Page = result.mTime;
        // we replace a valid time zone with only a valid time zone, careful on what to replace with
        if (aTime != null || mTimeZone_Page == null)
        {
            mTimeZone_Page = result.mTimeZone;
        }

        // A null end means an unbounded repeat, so calling this with null also switches the page
        // to repeat forever.
        mRepeatForever = (aTime == null);
    }

    public DeliveryRepeatType getmRepeatType()
    {
        // Any value other than NORMAL, including null, is reported as EXTENDED.
        return mRepeatType == RepeatTypePage.NORMAL ? DeliveryRepeatType.NORMAL : DeliveryRepeatType.EXTENDED;
    }

    public void setmRepeatType(DeliveryRepeatType aRepeatType)
    {
        // Every DeliveryRepeatType other than NORMAL maps to REPEATED.
        mRepeatType = (aRepeatType == DeliveryRepeatType.NORMAL ? RepeatTypePage.NORMAL : RepeatTypePage.REPEATED);
    }

    public boolean ismResolveDropInsDynamically()
    {
        return mResolveDropInsDynamically;
    }

    public void setmResolveDropInsDynamically(boolean aResolveDropInsDynamically)
    {
        // The dirty flag is raised only when the value actually differs.
        mChanged |= mResolveDropInsDynamically != aResolveDropInsDynamically;
        mResolveDropInsDynamically = aResolveDropInsDynamically;
    }

    public boolean isStaticRecipientsSource()
    {
        return mStaticRecipientsSource;
    }

    public void setStaticRecipientsSource(boolean aStaticRecipientsSource)
    {
        mStaticRecipientsSource = aStaticRecipientsSource;
    }

    public boolean isStaticContent()
    {
        return mStaticContent;
    }

    public void setStaticContent(boolean aStaticContent)
    {
        mStaticContent = aStaticContent;
    }

    public boolean isDuplicateEliminationForExtendedDeliverySupported()
    {
        return mDuplicateEliminationForExtendedDeliverySupported;
    }

    public void setDuplicateEliminationForExtendedDeliverySupported(boolean aDuplicateEliminationForExtendedDeliverySupported)
    {
        mDuplicateEliminationForExtendedDeliverySupported = aDuplicateEliminationForExtendedDeliverySupported;
    }

    public boolean isRepeatedDeliveryPossible()
    {
        return mRepeatedDeliveryPossible;
    }

    public void setRepeatedDeliveryPossible(boolean aRepeatedDeliveryPossible)
    {
        mRepeatedDeliveryPossible = aRepeatedDeliveryPossible;

        // Turning repeats off forces NORMAL and marks the form changed if the type was anything
        // else, null included.
        if (!mRepeatedDeliveryPossible)
        {
            mChanged |= mRepeatType != RepeatTypePage.NORMAL;
            mRepeatType = RepeatTypePage.NORMAL;
        }
    }

    public RepeatedDeliveryDuplicateHandling getmRepeatedDeliveryDuplicateHandling()
    {
        return mRepeatedDeliveryDuplicateHandling;
    }

    /**
     * @param aRepeatedDeliveryDuplicateHandling the new {@link RepeatedDeliveryDuplicateHandling} to be set
     */
    public void setmRepeatedDeliveryDuplicateHandling(@Nullable RepeatedDeliveryDuplicateHandling aRepeatedDeliveryDuplicateHandling)
    {
        // Reference comparison is enough because enum constants are singletons; null counts as a
        // distinct value.
        mChanged |= mRepeatedDeliveryDuplicateHandling != aRepeatedDeliveryDuplicateHandling;
        mRepeatedDeliveryDuplicateHandling = aRepeatedDeliveryDuplicateHandling;
    }

    /**
     * page assessor
     *
     * @see ActionForm
     * @return {@link RepeatedDeliveryDuplicateHandling#toString}
     */
    public String getmRepeatedDeliveryDuplicateHandling_String()
    {
        // A null handling is shown as SUPPRESS_FOR_JOB so the page always has a selected option.
        return mRepeatedDeliveryDuplicateHandling == null ? RepeatedDeliveryDuplicateHandling.SUPPRESS_FOR_JOB.toString()
                : mRepeatedDeliveryDuplicateHandling.toString();
    }

    /**
     * page mutator. from any {@link String} {@link RepeatedDeliveryDuplicateHandling#toString}-output. bad
     * input is defaulted (to {@link RepeatedDeliveryDuplicateHandling#SUPPRESS_FOR_JOB}).
     *
     * @see ActionForm
     * @see #setmRepeatedDeliveryDuplicateHandling(RepeatedDeliveryDuplicateHandling)
     * @param o the new {@link RepeatedDeliveryDuplicateHandling}.toString-ed
     */
    public void setmRepeatedDeliveryDuplicateHandling_String(String o)
    {
        // Going through the typed setter means a defaulted value still updates the dirty flag.
        setmRepeatedDeliveryDuplicateHandling(Util.safeValueOf(RepeatedDeliveryDuplicateHandling.class, o, RepeatedDeliveryDuplicateHandling.SUPPRESS_FOR_JOB));
    }

    public RepeatTypePage getRepeatType()
    {
        return mRepeatType;
    }

    public String getmRepeatTypePage_String()
    {
        return (mRepeatType == null ? "" : mRepeatType.toString());
    }

    public void setmRepeatTypePage_String(String aString)
    {
        // Enum valueOf throws IllegalArgumentException for an unknown name and
        // NullPointerException for null.
        RepeatTypePage newRepeatType = RepeatTypePage.valueOf(aString);
        mChanged |= mRepeatType != newRepeatType;
        mRepeatType = newRepeatType;
    }

    /**
     * @see ActionForm
     * @return
     */
    public String getmScheduleType_Page()
    {
        // ScheduleType is an enum, so its name is the string posted back to setmScheduleType_Page.
        return mScheduleType.toString();
    }

    /**
     * @see ActionForm
     * @param aString
     */
    public void setmScheduleType_Page(String aString)
    {
        // Same valueOf behaviour as the repeat type: unknown names throw instead of defaulting.
        ScheduleType newScheduleType = ScheduleType.valueOf(aString);
        mChanged |= mScheduleType != newScheduleType;
        mScheduleType = newScheduleType;
    }

    /**
     * @see ActionForm
     * @return
     */
    public synchronized String getmRepeatType_Page()
    {
        return mRepeatType.toString();
    }

    /**
     * @see ActionForm
     * @param aString
     */
    public synchronized void setmRepeatType_Page(String aString)
    {
        // This property and mRepeatTypePage_String read and write the same mRepeatType field.
        RepeatTypePage newRepeatType = RepeatTypePage.valueOf(aString);
        mChanged |= mRepeatType != newRepeatType;
        mRepeatType = newRepeatType;
    }

    /**
     * @see ActionForm
     * @return
     */
    public String getmDate_Page()
    {
        return mDate_Page;
    }

    /**
     * @see ActionForm
     * @param aDate
     */
    public void setmDate_Page(String aDate)
    {
        // equals is called on the old value, so mDate_Page must already hold a string;
        // setmSendTime stores an empty string when there is no time.
        mChanged |= !mDate_Page.equals(aDate);
        mDate_Page = aDate;
    }

    /**
     * @see ActionForm
     * @return
     */
    public String getmTime_Page()
    {
        return mTime_Page;
    }

    /**
     * @see ActionForm
     * @param aTime
     */
    public void setmTime_Page(String aTime)
    {
        // Same rule as the date: mTime_Page must have been initialised through setmSendTime first.
        mChanged |= !mTime_Page.equals(aTime);
        mTime_Page = aTime;
    }

    /**
     * @see ActionForm
     * @return
     */
    public boolean ismAdvancedOptionsEnabled_Page()
    {
        return mAdvancedOptionsEnabled;
    }

    /**
     * @see ActionForm
     * @param aAdvancedOptionsEnabled
     */
    public void setmAdvancedOptionsEnabled_Page(boolean aAdvancedOptionsEnabled)
    {
        mChanged |= mAdvancedOptionsEnabled != aAdvancedOptionsEnabled;
        mAdvancedOptionsEnabled = aAdvancedOptionsEnabled;
    }

    /**
     * @see ActionForm
     * @return
     */
    public String getmAutoRepeatIntervalUnit_Page()
    {
        // A missing unit is shown as the model's default unit so the page selector is never empty.
        return mAutoRepeatIntervalUnit == null ? ScheduleInfo.DEFAULT_REPEAT_INTERVAL_UNIT.toString() : mAutoRepeatIntervalUnit.toString();
    }

    /**
     * @see ActionForm
     * @param aAutoRepeatIntervalUnit_Page
     */
    public void setmAutoRepeatIntervalUnit_Page(String aAutoRepeatIntervalUnit_Page)
    {
        // Change detection compares the posted name with the current unit's name; a null current
        // unit counts as changed for any non-null input.
        mChanged |= (mAutoRepeatIntervalUnit == null) ? aAutoRepeatIntervalUnit_Page != null
                : (!mAutoRepeatIntervalUnit.toString().equals(aAutoRepeatIntervalUnit_Page));
        // If getTypeByName finds no unit, the field becomes null, which validateSettings reports
        // as a unit below the minimum.
        mAutoRepeatIntervalUnit = AutoRepeatIntervalUnitType.getTypeByName(aAutoRepeatIntervalUnit_Page);
    }

    /**
     * @see ActionForm
     * @return
     */
    public boolean ismRepeatForever_Page()
    {
        // The forever checkbox shows as checked whenever the type is not REPEATED, whatever the
        // stored flag holds.
        return mRepeatType != RepeatTypePage.REPEATED || mRepeatForever;
    }

    /**
     * @see ActionForm
     * @param aRepeatForever
     */
    public void setmRepeatForever_Page(boolean aRepeatForever)
    {
        mChanged |= mRepeatForever != aRepeatForever;
        mRepeatForever = aRepeatForever;
    }

    /**
     * @see ActionForm
     * @return
     */
    public String getmRepeatUntilDate_Page()
    {
        // The end date is hidden from the page unless the type is REPEATED.
        return mRepeatType == RepeatTypePage.REPEATED ? mRepeatUntilDate_Page : null;
    }

    /**
     * @see ActionForm
     * @param aRepeatUntilDate
     */
    public void setmRepeatUntilDate_Page(String aRepeatUntilDate)
    {
        // equals is called on the old value, so mRepeatUntilDate_Page must already be set, as
        // setmRepeatUntil does with an empty string for null.
        mChanged |= !mRepeatUntilDate_Page.equals(aRepeatUntilDate);
        mRepeatUntilDate_Page = aRepeatUntilDate;
    }

    /**
     * @see ActionForm
     * @return
     */
    public String getmRepeatUntilTime_Page()
    {
        // Hidden from the page unless the type is REPEATED.
        return mRepeatType == RepeatTypePage.REPEATED ? mRepeatUntilTime_Page : null;

    }

    /**
     * @see ActionForm
     * @param aRepeatUntilTime
     */
    public void setmRepeatUntilTime_Page(String aRepeatUntilTime)
    {
        // Same precondition as the end date: setmRepeatUntil must have run first.
        mChanged |= !mRepeatUntilTime_Page.equals(aRepeatUntilTime);
        mRepeatUntilTime_Page = aRepeatUntilTime;
    }

    /**
     * @see ActionForm
     * @return
     */
    public String getmTimeZone_Page()
    {
        return mTimeZone_Page;
    }

    /**
     * @see ActionForm
     * @param aTimeZone_Page
     */
    public void setmTimeZone_Page(String aTimeZone_Page)
    {
        // Objects.equals lets both the old and the new zone id be null.
        mChanged |= !Objects.equals(mTimeZone_Page, aTimeZone_Page);
        mTimeZone_Page = aTimeZone_Page;
    }

    public ScheduleType getmScheduleType()
    {
        return mScheduleType;
    }

    public void setmScheduleType(ScheduleType aScheduleType)
    {
        // No change tracking here, unlike setmScheduleType_Page.
        mScheduleType = aScheduleType;
    }

    public int getmAutoRepeatIntervalSize()
    {
        return mAutoRepeatIntervalSize;
    }

    public void setmAutoRepeatIntervalSize(int aAutoRepeatIntervalSize)
    {
        mChanged |= mAutoRepeatIntervalSize != aAutoRepeatIntervalSize;
        // The dirty flag is raised only for a different size.
        mAutoRepeatIntervalSize = aAutoRepeatIntervalSize;
    }

    public boolean ismChanged()
    {
        return mChanged;
    }

    public void setmChanged(boolean aChanged)
    {
        mChanged = aChanged;
    }

    @NotNull
    public static AutoRepeatIntervalUnitType getMinIntervalUnit()
    {
        // Reads the configured minimum unit name, with null as the default when the entry is
        // absent.
        AutoRepeatIntervalUnitType minIntervalUnit = AutoRepeatIntervalUnitType.getTypeByName(
                LUIMain.sIniValues.getIniString(LUIIni.Entry.EXTENDED_DELIVERY_MIN_DELAY_UNIT, null));
        // default to hours if no (valid) unit is configured
        return (minIntervalUnit == null ? AutoRepeatIntervalUnitType.HOURS : minIntervalUnit);
    }

    /**
     * @param aDate date string in page input format
     * @param aTime time string in page input format
     * @param aTimeZoneID id of the time zone of the date-time string
     * @param aSession the session supplying the input format
     * @return the parsed time, or null if date or time is empty
     */
    public static GregorianCalendar getTimeInModelFormat(@NotNull String aDate, @NotNull String aTime, @NotNull String aTimeZoneID,
                                                         @NotNull HttpSession aSession)
    {
        // Empty strings mean no time was entered and give null; null strings are not accepted.
        if (aDate.isEmpty() || aTime.isEmpty())
        {
            return null;
        }
        TimeZone timeZone = TimeZoneUtil.getZoneForID(aTimeZoneID, aSession);
        // The calendar is created in the parsed zone, so its fields read back in the zone the user
        // entered.
        GregorianCalendar result = new GregorianCalendar(timeZone);

        try
        {
            // Uses the same format and the same space join as getCalendar, so strings that passed
            // validation parse identically here.
            result.setTime(DateUtil.parseNonLenient(LUIMain.getDateWithTimeInputFormat(aSession, false), timeZone, aDate + " " + aTime));
        }
        catch (ParseException aE)
        {
            // A parse failure is wrapped in an Error rather than being returned as null.
            throw new Error(aE);
        }

        return result;
    }

    /**
     * @param aInputTime the time to format, or null for empty date and time
     * @return
     */
    public static ZDateTimeValues getTimeInPageFormat(@Nullable GregorianCalendar aInputTime, HttpSession aSession)
    {
        if (aInputTime == null)
        {
            // empty date and time; time zone is the user's preferred one, if any
            String preferredTimezone = getPreferredTimezoneForUser(aSession);
            // When the user has no preferred zone, a fixed fallback zone id is used instead.
            return new ZDateTimeValues("", "", Objects.requireNonNullElse(preferredTimezone, "LUI-UserZone"));
        }

        // One formatter is reused: it first formats with the date pattern, then applyPattern
        // switches it to the time pattern, keeping the same zone.
        SimpleDateFormat dateFormatter = new SimpleDateFormat(LUIMain.getDateInputFormat(aSession, false));
        String timeZoneId = aInputTime.getTimeZone().getID();
        // The calendar's own zone id is resolved through TimeZoneUtil, so the strings show the
        // wall-clock time of that zone.
        dateFormatter.setTimeZone(TimeZoneUtil.getZoneForID(timeZoneId, aSession));
        String date = dateFormatter.format(aInputTime.getTime());
        dateFormatter.applyPattern(LUIMain.getTimeInputFormat(aSession, false));
        String time = dateFormatter.format(aInputTime.getTime());

        return new ZDateTimeValues(date, time, timeZoneId);
    }

    private static String getPreferredTimezoneForUser(HttpSession aSession)
    {
        // The user is read from the session attribute, and the preference is the default entry
        // under the job schedule time zone key, cast to String.
        User user = (User)aSession.getAttribute(User.SESSION_KEY);
        return (String) PreferencesUser.getPreferences(user).getDefaultEntry(PreferencesUser.Key.JOB__SCHEDULE__TIME_ZONE);
    }

    public static GregorianCalendar getCalendar(@NotNull String aDateFormat, @NotNull TimeZone aDateTimeZone, @NotNull String aDate, @NotNull String aTime)
                                                                                                                                                           throws ParseException
    {
        // Strict parsing, so out-of-range fields throw ParseException instead of rolling over; the
        // returned calendar is set to aDateTimeZone.
        Date result = DateUtil.parseNonLenient(aDateFormat, aDateTimeZone, aDate + " " + aTime);
        GregorianCalendar returnValue = new GregorianCalendar(aDateTimeZone);
        returnValue.setTime(result);
        return returnValue;
    }

}
