package com.mitevik.lui.model.v06;

import com.mitevik.lib.util.SimpleDSTAwareTimeZone;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.util.TimeZone;

import javax.servlet.http.HttpSession;

/**
 * This object contains settings regarding time zone of a job.
 *
 */
public class ZTimeZoneSettings
{
    public final String mTimeZoneId;
    public final boolean mSundayFirstDayOfWeek;

    /**
     * Constructor. Uses defaults GMT and Sunday not being the first day of week.
     */
    public ZTimeZoneSettings()
    {
        // Defaults are GMT, with Sunday not the first day of the week.
        this("GMT", false);
    }

    /**
     * Constructor.
     *
     * @param timeZoneId the time zone id
     * @param sundayFirstDayOfWeek whether Sunday is the first day of week
     */
    public ZTimeZoneSettings(final String timeZoneId, final boolean sundayFirstDayOfWeek)
    {
        mTimeZoneId = timeZoneId;
        mSundayFirstDayOfWeek = sundayFirstDayOfWeek;
    }

    public ZTimeZoneSettings(final HttpSession httpSession)
    {
        final TimeZone tz = TimeZoneUtil.getPreferredTimeZone(httpSession);
        // Any SimpleDSTAwareTimeZone, subclasses included, is stored as GMT, and its own ID is
        // discarded.
        if (tz instanceof SimpleDSTAwareTimeZone)//SIMPLE tz with no DST
        {
            mTimeZoneId = "GMT";
        }
        else
        {
            mTimeZoneId = tz.getID();
        }
        // Read from the session separately from the time zone.
        mSundayFirstDayOfWeek = TimeZoneUtil.isSundayFirstDayOfWeek(httpSession);
    }
}
