package com.mitevik.lui.preferences.form;

import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.RadioChoiceOption;
import com.mitevik.lui.model.it019.User;
import com.mitevik.lui.model.it019.UserRightType;
import com.mitevik.lui.preferences.PreferencesScope;
import com.mitevik.lui.preferences.PreferencesUser;
import com.mitevik.lui.preferences.PreferencesUser.Entry;
import com.mitevik.lui.preferences.PreferencesUser.Key;
import com.mitevik.lui.report.model.DataSourceSortOrder;
import com.mitevik.lui.report.model.TrackingReportsMainMetric;
import com.mitevik.lui.res.LUIResources;

import java.util.Vector;

import javax.servlet.http.HttpSession;

/**
 * Struts form for the report preferences. readFromRegistry loads the fields from the session
 * user's registry, and storeInRegistry writes them back. The static helpers read and write single
 * report entries for other callers.
 */
public class ReportPreferencesForm extends PreferencesForm {

	// Konstanten ======================================================================

	public static final String NAME = "reportPreferencesForm";

	// Statische Methoden ==============================================================

	/**
	 * Vom Benutzer gespeicherte Sortierung für DetailsReports überprüfen.
	 * 
	 * @param	registry	Registry des Benutzers
	 * @return	Die Sortierung. VALUE_DESCENDING falls nichts gewählt worden ist
	 */
	public static DataSourceSortOrder getDisplaySortOrder(PreferencesUser registry) {
		// The entry is stored as the enum's toString form. VALUE_DESCENDING is passed as the
		// fallback for when nothing usable is stored.
		return Util.safeValueOf(DataSourceSortOrder.class, 
				(String) registry.get(Key.REPORT, Entry.REPORT_DISPLAY_SORT_ORDER), 
                DataSourceSortOrder.VALUE_DESCENDING);
		}

	/**
	 * Sortierung für DetailsReports in der Registry des Benutzers speichern.
	 * 
	 * @param	registry	Registry des Benutzers
	 */
	public static void setDisplaySortOrder(PreferencesUser registry, DataSourceSortOrder sortOrder) {
		// sortOrder must not be null, because toString is called on it. The string written here
		// has to be one that getDisplaySortOrder can parse back.
		registry.put(Key.REPORT, Entry.REPORT_DISPLAY_SORT_ORDER, sortOrder.toString());
	}
	
	/**
	 * Vom Benutzer gespeicherte Sortierung der Hauptmetrik im Übersichtsreport überprüfen.
	 * 
	 * @param	registry	Registry des Benutzers
	 * @return	The main metric in the Tracking Reports Sum Report that the user has selected 
	 * 			the last time he called up its preferences resp. made a selection in the 
	 * 			Tracking Reports Sum Report. If no selection was made before yet, the default
	 * 			ACTIVE_RECIPIENTS_PERCENTAGE is returned
	 */
	public static TrackingReportsMainMetric getPreferredTrackingReportsMainMetric(PreferencesUser registry) {
		// The entry must be a String, as written by the setter. Any other stored type throws
		// ClassCastException here.
		String value = (String) registry.get(Key.REPORT, Entry.SUM_REPORT_MAIN_METRIC);
		return Util.safeValueOf(TrackingReportsMainMetric.class, value,
				TrackingReportsMainMetric.ACTIVE_RECIPIENTS_PERCENTAGE);
	}

	/**
	 * Sortierung der Hauptmetrik in DetailsReports in der Registry des Benutzers speichern.
	 * 
	 * @param	registry	Registry des Benutzers
	 */
	public static void setPreferredTrackingReportsMainMetric(PreferencesUser registry,
			TrackingReportsMainMetric mainMetric) {

		// mainMetric must not be null. storeInRegistry passes its field here unconditionally.
		registry.put(Key.REPORT, Entry.SUM_REPORT_MAIN_METRIC, mainMetric.toString());
	}

	/**
	 * Vom Benutzer gespeicherte ausgewählte Spalten im DetailsReport überprüfen.
	 * 
	 * @param	registry	Registry des Benutzers
	 * @return	The metrics the user has selected the last time he called up its preferences or 
	 * 			made a selection in the Tracking Reports Details Report. Null is returned if no 
	 * 			metrics have been selected before.
	 */
    @SuppressWarnings("unchecked")
	public static Vector<String> getPreferredDetailsReportColumns(PreferencesUser registry) {
		// This entry holds a Vector rather than a string. The cast cannot check the element types,
		// so a wrong element type only fails later, when the caller uses the element.
		return (Vector<String>)registry.get(Key.REPORT, Entry.DETAILS_REPORT_SELECTED_COLUMNS);
	}
    
	/**
	 * Ausgewählte Spalten für DetailsReports in der Registry des Benutzers speichern.
	 * 
	 * @param	registry	Registry des Benutzers
	 */
	public static void setPreferredDetailsReportColumns(PreferencesUser registry, Vector<String> detailsReportColumns) {
		// Unlike the other setters, the Vector is handed to the registry as it is, without
		// converting it to a string.
		registry.put(Key.REPORT, Entry.DETAILS_REPORT_SELECTED_COLUMNS, detailsReportColumns);
	}

	/**
	 * Like {@link #getPreferredDetailsReportColumns(PreferencesUser)} but returns a new vector 
	 * that just contain the same elements as the &quot;declared&quot; one.
	 * 
	 * @param registry As in {@link #getPreferredDetailsReportColumns(PreferencesUser)}
	 * @return A new Vector object whose elements are exactly the same objects as those in the
	 * 		vector that was returned by the mentioned method (may be empty if the latter one is
	 * 		empty). Returns null if the latter method returns null.
	 */
	@Nullable
	public static Vector<String> getClonedPreferredDetailsReportColumns(@NotNull PreferencesUser registry) {
		Vector<String> selectedColumns = getPreferredDetailsReportColumns(registry);
		if (selectedColumns != null) {
			// Shallow copy: the same String elements in a new Vector. Adding or removing items in
			// the result leaves the registry's vector unchanged.
			return new Vector<String>(selectedColumns);
		} else {
			return null;
		}
	}

	// Attribute =======================================================================

	private Boolean mAutomaticPeriodAutoDefault;
	/**
	 * Boxed and String fields stay null until readFromRegistry runs. storeInRegistry skips every
	 * null field, so an unread value never overwrites the registry.
	 */
	private Boolean mDefaultAutomaticPeriod;
	private Boolean mTimeZoneAutoDefault;
	private String mDefaultTimeZone;
	private Boolean mDownloadEncodingAutoDefault;
	private String mDefaultDownloadEncoding;

	/**
	 * Never null after readFromRegistry, because the static getter always supplies a default.
	 * storeInRegistry and getmTrackingReportsMainMetric_String depend on this.
	 */
	private TrackingReportsMainMetric mTrackingReportsMainMetric;
	private Vector<RadioChoiceOption> mAvailableTrackingReportsMainMetricOptions;
	
	// Überschriebene Methoden =========================================================

	@Override
	public void readFromRegistry(HttpSession session) {
		PreferencesUser registry = PreferencesUser.getFromSession(session);
		if (registry == null) {
			throw new IllegalArgumentException("Registry may not be null.");
			}

		// false is the fallback when no auto-update entry exists for this key.
		mAutomaticPeriodAutoDefault = registry.get(Key.REPORT__AUTOMATIC_PERIOD, Entry.AUTO_UPDATE_DEFAULT, false);
		mDefaultAutomaticPeriod = registry.getDefaultEntry(Key.REPORT__AUTOMATIC_PERIOD, true);
		mTimeZoneAutoDefault = registry.get(Key.REPORT__TIME_ZONE, Entry.AUTO_UPDATE_DEFAULT, false);
		mDefaultTimeZone = registry.getDefaultEntry(Key.REPORT__TIME_ZONE, "LUI-UserZone");
		mDownloadEncodingAutoDefault = registry.get(Key.REPORT__DOWNLOAD_ENCODING, Entry.AUTO_UPDATE_DEFAULT, false);
		mDefaultDownloadEncoding = registry.getDefaultEntry(Key.REPORT__DOWNLOAD_ENCODING, "NONE");

		// Goes through the static getter so that the ACTIVE_RECIPIENTS_PERCENTAGE fallback applies
		// here as well.
		mTrackingReportsMainMetric = ReportPreferencesForm.getPreferredTrackingReportsMainMetric(registry);

		LUIResources bundle = LUIMain.getBundle(session);

		// Rebuilt on every read in this fixed order. Each option value is the enum's toString,
		// which setmTrackingReportsMainMetric_String parses back.
		mAvailableTrackingReportsMainMetricOptions = new Vector<RadioChoiceOption>();
		mAvailableTrackingReportsMainMetricOptions.add(new RadioChoiceOption(
				TrackingReportsMainMetric.ACTIVE_RECIPIENTS_PERCENTAGE.toString(), 
				bundle.getString("userSettings/preferences/report.msg.activeRecipientsPercentage"),
				bundle.getString("userSettings/preferences/report.msg.activeRecipientsPercentageExplanation")
				));
		mAvailableTrackingReportsMainMetricOptions.add(new RadioChoiceOption(
				TrackingReportsMainMetric.ACTIVE_RECIPIENTS_COUNT.toString(), 
				bundle.getString("userSettings/preferences/report.msg.activeRecipientsCount"),
				bundle.getString("userSettings/preferences/report.msg.activeRecipientsCountExplanation")
				));
		mAvailableTrackingReportsMainMetricOptions.add(new RadioChoiceOption(
				TrackingReportsMainMetric.TOTAL_EVENTS_COUNT.toString(), 
				bundle.getString("userSettings/preferences/report.msg.totalEventsCount"),
				bundle.getString("userSettings/preferences/report.msg.totalEventsCountExplanation")
				));
		}

	/**
	 * Null fields are skipped, but the main metric is always written. Calling this before
	 * readFromRegistry or the metric setter throws NullPointerException. scope and session are not
	 * used here.
	 */
	@Override
	public void storeInRegistry(PreferencesUser user, PreferencesScope scope, HttpSession session) {
		if (mAutomaticPeriodAutoDefault != null) {
			user.put(Key.REPORT__AUTOMATIC_PERIOD, Entry.AUTO_UPDATE_DEFAULT, mAutomaticPeriodAutoDefault);
			}

		if (mDefaultAutomaticPeriod != null) {
			user.putDefaultEntry(Key.REPORT__AUTOMATIC_PERIOD, mDefaultAutomaticPeriod);
			}

		if (mTimeZoneAutoDefault != null) {
			user.put(Key.REPORT__TIME_ZONE, Entry.AUTO_UPDATE_DEFAULT, mTimeZoneAutoDefault);
			}

		if (mDefaultTimeZone != null) {
			user.putDefaultEntry(Key.REPORT__TIME_ZONE, mDefaultTimeZone);
			}

		if (mDownloadEncodingAutoDefault != null) {
			user.put(Key.REPORT__DOWNLOAD_ENCODING, Entry.AUTO_UPDATE_DEFAULT, mDownloadEncodingAutoDefault);
			}

		if (mDefaultDownloadEncoding != null) {
			user.putDefaultEntry(Key.REPORT__DOWNLOAD_ENCODING, mDefaultDownloadEncoding);
			}
		
		ReportPreferencesForm.setPreferredTrackingReportsMainMetric(user, mTrackingReportsMainMetric);

		}

	@Override
	public String getPreferenceTypeForLog() {
		return "Report";
		}

	@Override
	public boolean hasSufficientUserRights(User user) {
		// Only users with the CREATE_REPORT right may change these preferences.
		return user.hasUserRight(UserRightType.CREATE_REPORT);
		}

	// Getter & Setter =================================================================
	
	/**
	 * May not be increased after initialization ({@link #readFromRegistry(HttpSession)}).
	 */
	public Vector<RadioChoiceOption> getAvailableTrackingReportsMainMetricOptions() {
		return mAvailableTrackingReportsMainMetricOptions;
	}

	/**
	 * Throws NullPointerException if neither readFromRegistry nor the setter has run.
	 */
	public String getmTrackingReportsMainMetric_String() {
		return mTrackingReportsMainMetric.toString();
	}

	public void setmTrackingReportsMainMetric_String(String mainMetricStr) {
		// An unknown or null string falls back to ACTIVE_RECIPIENTS_PERCENTAGE, so the field never
		// becomes null here.
		mTrackingReportsMainMetric = Util.safeValueOf(TrackingReportsMainMetric.class, 
				mainMetricStr, TrackingReportsMainMetric.ACTIVE_RECIPIENTS_PERCENTAGE);
	}
	
	/**
	 * Unboxing the field throws NullPointerException if readFromRegistry has not run. The same
	 * holds for the other boolean getters below.
	 */
	public boolean ismDefaultAutomaticPeriod() {
		return mDefaultAutomaticPeriod;
		}

	/**
	 * Once set, the value is no longer null, so the next storeInRegistry writes it.
	 */
	public void setmDefaultAutomaticPeriod(boolean mDefaultAutomaticPeriod) {
		this.mDefaultAutomaticPeriod = mDefaultAutomaticPeriod;
		}

	public String getmDefaultTimeZone() {
		return mDefaultTimeZone;
		}

	public void setmDefaultTimeZone(String mDefaultTimeZone) {
		this.mDefaultTimeZone = mDefaultTimeZone;
		}

	public String getmDefaultDownloadEncoding() {
		return mDefaultDownloadEncoding;
		}

	public void setmDefaultDownloadEncoding(String mDefaultDownloadEncoding) {
		this.mDefaultDownloadEncoding = mDefaultDownloadEncoding;
		}

	public boolean ismAutomaticPeriodAutoDefault() {
		return mAutomaticPeriodAutoDefault;
		}

	public void setmAutomaticPeriodAutoDefault(boolean mAutomaticPeriodAutoDefault) {
		this.mAutomaticPeriodAutoDefault = mAutomaticPeriodAutoDefault;
		}

	public boolean ismTimeZoneAutoDefault() {
		return mTimeZoneAutoDefault;
		}

	public void setmTimeZoneAutoDefault(boolean mTimeZoneAutoDefault) {
		this.mTimeZoneAutoDefault = mTimeZoneAutoDefault;
		}

	public boolean ismDownloadEncodingAutoDefault() {
		return mDownloadEncodingAutoDefault;
		}

	public void setmDownloadEncodingAutoDefault(boolean mDownloadEncodingAutoDefault) {
		this.mDownloadEncodingAutoDefault = mDownloadEncodingAutoDefault;
		}
	}
