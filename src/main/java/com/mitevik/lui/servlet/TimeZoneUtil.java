package com.mitevik.lui.servlet;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.action.LoginAction;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.preferences.PreferencesUser;

import java.time.DayOfWeek;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.WeekFields;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.Hashtable;
import java.util.Locale;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * TimeZoneUtil contains static utility functions for working with time zones.
 * It also contains static String constants for valid time zone identifiers.
 *
 */
public class TimeZoneUtil {

	/**
	 * Constant for ID supplied for the preferred timezone. This is not an
	 * actual time zone ID but is a sentinel value to tell LUI to use the user's
	 * preferred time zone.
	 */
	public static final String PREFERRED_TIME_ZONE_ID = "LUI-UserZone";

	/** Vector of supported time zones. */
	public static final PetrifiableVector<String> SUPPORTED_TIME_ZONES = new PetrifiableVector<>(String.class);

	/** One supported time zone for each distinct offset. */
	public static final PetrifiableVector<String> UNIQUE_OFFSET_TIMEZONES = new PetrifiableVector<>(String.class);

	/**
	 * Fills the supported time zones; a zone with an offset not seen before is
	 * also recorded in UNIQUE_OFFSET_TIMEZONES.
	 */
	static {
		// Order matters. A zone is recorded in UNIQUE_OFFSET_TIMEZONES right after it is added, so
		// each offset maps to the zone recorded for it here, not always the first listed zone with
		// that offset; America/Phoenix, for example, is never recorded. The list order is also the
		// display order of the selection options.
		SUPPORTED_TIME_ZONES.add("Pacific/Pago_Pago");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Pacific/Honolulu");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("America/Anchorage");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("America/Los_Angeles");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("America/Phoenix");
		SUPPORTED_TIME_ZONES.add("America/Denver");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("America/El_Salvador");
		SUPPORTED_TIME_ZONES.add("America/Chicago");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("America/Mexico_City");
		SUPPORTED_TIME_ZONES.add("America/Winnipeg");
		SUPPORTED_TIME_ZONES.add("America/Bogota");
		SUPPORTED_TIME_ZONES.add("America/New_York");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("America/Indianapolis");
		SUPPORTED_TIME_ZONES.add("America/Halifax");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("America/Caracas");
		SUPPORTED_TIME_ZONES.add("America/Santiago");
		SUPPORTED_TIME_ZONES.add("America/St_Johns");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("America/Sao_Paulo");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("America/Buenos_Aires");
		SUPPORTED_TIME_ZONES.add("America/Godthab");
		SUPPORTED_TIME_ZONES.add("Atlantic/South_Georgia");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Atlantic/Azores");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Atlantic/Cape_Verde");
		SUPPORTED_TIME_ZONES.add("Africa/Casablanca");
		// GMT itself is not in UNIQUE_OFFSET_TIMEZONES. A zero offset matches Europe/London
		// instead.
		SUPPORTED_TIME_ZONES.add("GMT");
		SUPPORTED_TIME_ZONES.add("Europe/London");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Europe/Berlin");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Europe/Prague");
		SUPPORTED_TIME_ZONES.add("Europe/Brussels");
		SUPPORTED_TIME_ZONES.add("Europe/Warsaw");
		SUPPORTED_TIME_ZONES.add("Africa/Algiers");
		SUPPORTED_TIME_ZONES.add("Europe/Athens");
		SUPPORTED_TIME_ZONES.add("Europe/Bucharest");
		SUPPORTED_TIME_ZONES.add("Africa/Cairo");
		SUPPORTED_TIME_ZONES.add("Africa/Harare");
		SUPPORTED_TIME_ZONES.add("Europe/Helsinki");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Asia/Jerusalem");
		SUPPORTED_TIME_ZONES.add("Asia/Baghdad");
		SUPPORTED_TIME_ZONES.add("Asia/Riyadh");
		SUPPORTED_TIME_ZONES.add("Europe/Moscow");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Africa/Nairobi");
		SUPPORTED_TIME_ZONES.add("Asia/Tehran");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Asia/Muscat");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Asia/Baku");
		SUPPORTED_TIME_ZONES.add("Asia/Kabul");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Asia/Karachi");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Asia/Calcutta");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Asia/Colombo");
		SUPPORTED_TIME_ZONES.add("Asia/Katmandu");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Asia/Yekaterinburg");
		SUPPORTED_TIME_ZONES.add("Asia/Almaty");
		SUPPORTED_TIME_ZONES.add("Asia/Dacca");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Asia/Rangoon");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Asia/Jakarta");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Asia/Krasnoyarsk");
		SUPPORTED_TIME_ZONES.add("Asia/Hong_Kong");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Asia/Ulan_Bator");
		SUPPORTED_TIME_ZONES.add("Asia/Singapore");
		SUPPORTED_TIME_ZONES.add("Australia/Perth");
		SUPPORTED_TIME_ZONES.add("Asia/Taipei");
		SUPPORTED_TIME_ZONES.add("Asia/Tokyo");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Asia/Seoul");
		SUPPORTED_TIME_ZONES.add("Asia/Yakutsk");
		SUPPORTED_TIME_ZONES.add("Australia/Adelaide");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Australia/Darwin");
		SUPPORTED_TIME_ZONES.add("Australia/Brisbane");
		SUPPORTED_TIME_ZONES.add("Australia/Sydney");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Pacific/Guam");
		SUPPORTED_TIME_ZONES.add("Australia/Hobart");
		SUPPORTED_TIME_ZONES.add("Asia/Vladivostok");
		SUPPORTED_TIME_ZONES.add("Asia/Magadan");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Pacific/Auckland");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.add("Pacific/Fiji");
		SUPPORTED_TIME_ZONES.add("Pacific/Tongatapu");
		UNIQUE_OFFSET_TIMEZONES.add(SUPPORTED_TIME_ZONES.lastElement());
		SUPPORTED_TIME_ZONES.petrify();
		UNIQUE_OFFSET_TIMEZONES.petrify();
	}

	/**
	 * Cached set of options for displaying time zones. Each entry in the
	 * hashtable is keyed by a Locale and contains a PetrifiableVector containing HTMLSelectOptions.
	 * Data on the zones is derived from the session's resources and is cached
	 * here to speed up access to time zone names.
	 */
	private static Hashtable<Locale, PetrifiableVector<HTMLSelectOption>> sCache = new Hashtable<>();

	/**
	 * Constructor is private in order to prevent instantiation.
	 */
	private TimeZoneUtil() {
	}

	/**
	 * Gets a complete selection of time zone options. The first option will be
	 * "User's Preferred Time Zone" if theOmitPreferredFlag is false. Otherwise
	 * the returned Vector begins with the first time zone.
	 *
	 * @param theSession the HTTP session object, used to get the user's
	 * instance of PreferencesUser.
	 * @param theOmitPreferredFlag if true, the "User's Preferred Time Zone"
	 * option is NOT included. If false, that option is included and is at the
	 * top of the Vector.
	 *
	 * @return A Vector of HTMLSelectOption objects which contain the names and
	 * values of time zones supported by this application.
	 */
	public static Vector<HTMLSelectOption> getTimeZoneSelectionOptions(HttpSession theSession, boolean theOmitPreferredFlag) {
		Locale loc = LoginAction.getLocale(theSession);
		TimeZone preferred = TimeZoneUtil.getPreferredTimeZone(theSession);
		ResourceBundle bundle = LUIMain.getBundle(theSession);
		// The cache is keyed only by locale, so the names come from whichever session's bundle
		// first built the list. Two concurrent requests may both build it, and the last put wins.
		PetrifiableVector<HTMLSelectOption> hashedList = sCache.get(loc);
		if (hashedList == null) {
			// Build the option list for this locale:
			hashedList = new PetrifiableVector<>(HTMLSelectOption.class);
			for (String timezone : SUPPORTED_TIME_ZONES) {
				String key = "date.zone." + timezone;
				// Every supported zone needs a "date.zone." key in the bundle. A missing key makes
				// getString throw MissingResourceException.
				HTMLSelectOption option = new HTMLSelectOption(timezone, bundle.getString(key));
				hashedList.add(option);
			}
			// Cache the list for future use:
			sCache.put(loc, hashedList);
		}
		// A new Vector is returned each time, so callers may change it without touching the cached
		// list.
		Vector<HTMLSelectOption> list = new Vector<>();
		if (!theOmitPreferredFlag) {
			// The preferred option names the user's current zone, so it is built on every call and
			// never cached.
			HTMLSelectOption option =
					new HTMLSelectOption(PREFERRED_TIME_ZONE_ID,
							Util.format(bundle, "date.zone.preferredTimeZone", new Object[] {bundle.getString("date.zone." + preferred.getID())}));
			list.add(option);
		}
		for (HTMLSelectOption option : hashedList) {
			list.add(option);
		}
		return list;
	}

	/**
	 * Gets the user's time zone.  Time zone is based on user's preferences, and
	 * defaults to GMT time zone.
	 *
	 * @param session user's session object
	 *
	 * @return TimeZone of the user, GMT if none configured
	 */
	public static TimeZone getPreferredTimeZone(HttpSession session) {
		PreferencesUser pref = PreferencesUser.getFromSession(session);
		return getTimeZone(pref);
	}

	/**
	 * Gets the user's time zone.  Time zone is based on user's preferences, and
	 * defaults to GMT time zone.
	 *
	 * @param session user's session object
	 *
	 * @return ZoneId of the user, GMT if none configured
	 */
	public static ZoneId getPreferredTimeZoneId(HttpSession session) {
		PreferencesUser pref = PreferencesUser.getFromSession(session);
		TimeZone timeZone = getTimeZone(pref);
		// The ID comes from a TimeZone, so this is "GMT" when no preference is set.
		return ZoneId.of(timeZone.getID());
	}

	/**
	 * Gets a user's preferred time zone from her/his preferences
	 *
	 * @param theUser user
	 *
	 * @return the preferred time zone
	 */
	@NotNull
	public static TimeZone getPreferredTimeZone(@NotNull User theUser) {
		PreferencesUser pref = PreferencesUser.getPreferences(theUser);
		return getTimeZone(pref);
	}

	/**
	 * Gets the user's preferred time zone.  Always returns GMT time zone if no
	 * user preference found.
	 *
	 * @param theUser user preferences
	 *
	 * @return TimeZone TimeZone of the user, GMT if none configured
	 */
	@NotNull
	public static TimeZone getTimeZone(PreferencesUser theUser) {
		String tzID = (String) theUser.getDefaultEntry(PreferencesUser.Key.GENERAL__FORMAT__TIME__ZONE);

		// fall back to GMT time zone if no preference
		if (tzID == null) {
			tzID = "GMT";
		}

		// TimeZone.getTimeZone returns GMT for an ID it does not recognise, so a stored but
		// unknown ID also ends up as GMT.
		return TimeZone.getTimeZone(tzID);
	}

	/**
	 * Gets the ID of the first time zone with the specified offset from GMT.
	 *
	 * @param theOffsetMinutes the number of minutes behind (negative is ahead
	 * of) GMT for the offset
	 *
	 * @return the ID of a time zone with the given offset
	 */
	public static String getIdOfFirstTimeZoneWithOffset(int theOffsetMinutes) {
		// getRawOffset returns milliseconds.
		int test = theOffsetMinutes * -60000;
		// Raw offsets ignore daylight saving. For example, 300 minutes gives -18,000,000 ms, which
		// matches America/New_York, and -330 gives 19,800,000 ms, which matches Asia/Calcutta.
		// With no match the result is "GMT".
		for (String currID : UNIQUE_OFFSET_TIMEZONES) {
			TimeZone testZone = TimeZone.getTimeZone(currID);
			if (testZone.getRawOffset() == test) {
				return testZone.getID();
			}
		}
		// Default is GMT, which is always set in SUPPORTED_TIME_ZONES:
		return "GMT";
	}

	/**
	 * Converts a time zone ID to a displayable description of that time zone.
	 *
	 * @param theID the time zone ID to get information about
	 * @param theSession the session, needed to determine preferred time zone
	 * @param theTable the ResourceBundle for the session, which we can obtain
	 * via LUIMain.getBundle(theSession), but the caller already has it.
	 * @return an HTML-encoded description of the time zone. Any HTML reserved
	 * characters are encoded.
	 */
	public static String getTimeZoneInfo(String theID, HttpSession theSession, ResourceBundle theTable) {
		String result;
		// theID must not be null. The sentinel is shown as the user's preferred zone name.
		if (theID.equals(TimeZoneUtil.PREFERRED_TIME_ZONE_ID)) {
			TimeZone preferred = getPreferredTimeZone(theSession);
			String prefName = theTable.getString("date.zone." + preferred.getID());
			result = Util.format(theTable, "date.zone.preferredTimeZone",
					new Object[] {prefName});
		} else {
			result = theTable.getString("date.zone." + theID);
		}
		// The result is already HTML-encoded, so callers must not encode it again.
		return Util.encodeHTMLString(result);
	}

	/**
	 * Gets whether or not Sunday is the first day of the week for a given
	 * session. This will return the value from PreferencesUser. If no
	 * preference exists for the user, the value from the calendar for the
	 * session's Locale is used.
	 *
	 * @param session user's session
	 *
	 * @return true if Sunday is first day, false if Monday first day of week
	 */
	public static boolean isSundayFirstDayOfWeek(HttpSession session) {
		PreferencesUser pref = PreferencesUser.getFromSession(session);
		Boolean sun =
				(Boolean) pref.getDefaultEntry(PreferencesUser.Key.GENERAL__FORMAT__TIME__WEEK_STARTS_ON_SUNDAY);

		boolean ret;
		if (sun != null) {
			ret = sun;
		} else {
			// The preference wins over the locale. Only when it is unset is the session locale's
			// calendar consulted.
			ret = isSundayFirstDayOfWeek(LoginAction.getLocale(session));
		}
		return ret;
	}

	/**
	 * Gets whether or not Sunday is the first day of the week for a given
	 * PreferencesUser. If no preference for first day of week exists in the
	 * user's preferences, the calendar of the default locale is consulted.
	 *
	 * @param theUser user's preferences
	 *
	 * @return true if Sunday is first day, false if Monday first day of week
	 */
	public static boolean isSundayFirstDayOfWeek(PreferencesUser theUser) {
		Boolean sun = (Boolean) theUser.getDefaultEntry(PreferencesUser.Key.GENERAL__FORMAT__TIME__WEEK_STARTS_ON_SUNDAY);
		// This fallback uses the JVM default locale, not a session locale.
		return sun != null ? sun.booleanValue() : isSundayFirstDayOfWeek(Locale.getDefault());
	}

	/**
	 * Set up the provided GregorianCalendar based on settings of the given PreferencesUser
	 *
	 * @param theUser user's preferences
	 * @param theCalendar calendar to set up
	 */
	public static void prepareCalendarAccordingToPreferences(PreferencesUser theUser, GregorianCalendar theCalendar) {
		boolean sun = isSundayFirstDayOfWeek(theUser);
		theCalendar.setFirstDayOfWeek(sun ? Calendar.SUNDAY : Calendar.MONDAY);
		// Sunday-first calendars count any week with one day, while Monday-first ones need 4 days
		// in the first week. This matches getWeekFields: SUNDAY_START needs 1 day and ISO needs 4.
		theCalendar.setMinimalDaysInFirstWeek(sun ? 1 : 4);
	}


	/**
	 * Gets whether or not Sunday is the first day of the week for a given
	 * locale.
	 *
	 * @param theLocale the locale to check
	 *
	 * @return true if Sunday is first day, false if Monday first day of week
	 */
	public static boolean isSundayFirstDayOfWeek(Locale theLocale) {
		GregorianCalendar gc = new GregorianCalendar(theLocale);
		return gc.getFirstDayOfWeek() == Calendar.SUNDAY;
	}

	/**
	 * Gets the TimeZone based on the time zone ID. If the given ID is the
	 * PREFERRED_TIME_ZONE_ID then the user's preferred time zone will be
	 * returned. Otherwise, the TimeZone will be returned based on the ID.
	 *
	 * @param theID the ID string
	 * @param theSession the user's session, needed to determine the preferred
	 * time zone
	 *
	 * @return the TimeZone for the given ID
	 */
	public static TimeZone getZoneForID(String theID, HttpSession theSession) {
		TimeZone result;
		// theID must not be null. Any ID other than the sentinel goes straight to
		// TimeZone.getTimeZone.
		if (theID.equals(PREFERRED_TIME_ZONE_ID)) {
			result = getPreferredTimeZone(theSession);
		} else {
			result = TimeZone.getTimeZone(theID);
		}
		return result;
	}

	/**
	 * Gets the time zone for the provided Calendar.  If the calendar's zone ID
	 * is PREFERRED_TIME_ZONE_ID, then this returns the user's preferred zone.
	 * Otherwise, the normal zone is returned.
	 *
	 * @param theCalendar calendar to query
	 * @param theSession the user's session, needed to determine the preferred
	 * time zone
	 *
	 * @return the TimeZone that the provided Calendar is using
	 */
	public static TimeZone getZoneForCalendar(Calendar theCalendar, HttpSession theSession) {
		// This goes through getZoneForID, so a calendar carrying the sentinel ID resolves to the
		// user's zone.
		return getZoneForID(theCalendar.getTimeZone().getID(), theSession);
	}

	/**
	 * Gets the time zone for the provided ZonedDateTime.  If the ZonedDateTime's
	 * zone ID is PREFERRED_TIME_ZONE_ID, then this returns the user's preferred
	 * zone.  Otherwise, the normal zone is returned.
	 *
	 * @param theZonedDateTime ZonedDateTime to query
	 * @param theSession the user's session, needed to determine the preferred
	 * time zone
	 *
	 * @return the TimeZone that the provided ZonedDateTime is using
	 */
	public static TimeZone getZoneForCalendar(ZonedDateTime theZonedDateTime, HttpSession theSession) {
		return getZoneForID(theZonedDateTime.getZone().getId(), theSession);
	}

	/**
	 * Gets the WeekFields according to the user's preference
	 *
	 * @param theUser the user to query for their preference
	 * @param theLocale locale to read if preference not present
	 *
	 * @return the WeekFields for the given user and locale
	 */
	public static WeekFields getWeekFields(PreferencesUser theUser, Locale theLocale) {
		Boolean sun = (Boolean) theUser.getDefaultEntry(PreferencesUser.Key.GENERAL__FORMAT__TIME__WEEK_STARTS_ON_SUNDAY);
		if (sun == null) {
			sun = TimeZoneUtil.isSundayFirstDayOfWeek(theLocale);
		}
		return sun ? WeekFields.SUNDAY_START : WeekFields.ISO;
	}

	/**
	 * Gets whether Sunday or Monday comes first as per the user's preferences
	 *
	 * @param theUser user's preference
	 * @param theLocale default reported by locale
	 *
	 * @return true if Sunday is first day of the week, false if Monday.
	 */
	public static boolean isSundayFirstDayOfWeek(PreferencesUser theUser, Locale theLocale) {
		Boolean sun = (Boolean) theUser.getDefaultEntry(PreferencesUser.Key.GENERAL__FORMAT__TIME__WEEK_STARTS_ON_SUNDAY);
		if (sun == null) {
			sun = TimeZoneUtil.isSundayFirstDayOfWeek(theLocale);
		}
		return sun.booleanValue();
	}

	/**
	 * Gets an array of {@link DayOfWeek} in order according to the user's
	 * preferred first day of week.
	 *
	 * @param theUser user's preferred first day
	 * @param theLocale default locale
	 *
	 * @return the array of DayOfWeek's in the preferred order of first day of
	 * week
	 */
	public static DayOfWeek[] getDaysOfWeek(PreferencesUser theUser, Locale theLocale) {
		// New arrays are built on each call, so callers may change them.
		if (isSundayFirstDayOfWeek(theUser, theLocale)) {
			return new DayOfWeek[] {
				DayOfWeek.SUNDAY,
				DayOfWeek.MONDAY,
				DayOfWeek.TUESDAY,
				DayOfWeek.WEDNESDAY,
				DayOfWeek.THURSDAY,
				DayOfWeek.FRIDAY,
				DayOfWeek.SATURDAY
			};
		} else {
			return new DayOfWeek[] {
				DayOfWeek.MONDAY,
				DayOfWeek.TUESDAY,
				DayOfWeek.WEDNESDAY,
				DayOfWeek.THURSDAY,
				DayOfWeek.FRIDAY,
				DayOfWeek.SATURDAY,
				DayOfWeek.SUNDAY
			};
		}
	}
}
