/*
 * Backs a report period form. It holds the period settings, the two period ends as strings in the
 * session's date and time pattern, and split year, month and day values for display. The
 * constructor sets up the date format from the session first, then the settings, then the user's
 * time zone. setResultPeriod stores a new period and rewrites both strings from it. The string
 * setters and setPeriodFrom/To change only the strings, not the settings.
 */
package com.mitevik.lui.report.actions2;

import com.mitevik.lib.struts2.ActionModelBase;
import com.mitevik.lib.struts2.Struts2ViewData;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.form.HTMLSelectOption;
import com.mitevik.lui.report.model.it012.ReportResultPeriod;
import com.mitevik.lui.report.model.it012.ReportResultPeriodSettingsBase;
import com.mitevik.lui.servlet.TimeZoneUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.ZonedDateTime;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;
import java.util.TimeZone;
import java.util.Vector;

import javax.servlet.http.HttpSession;

public abstract class ReportResultPeriodSettingsViewDataBase <T extends ReportResultPeriodSettingsBase> extends Struts2ViewData {

	protected T mPeriodSettings;
	protected boolean mUseCustomPeriod;

	/**
	 * Formatted with mDateFormat; an empty string stands for an open end of the period.
	 */
	protected String mPeriodFrom_String;
	protected String mPeriodTo_String;

	protected SimpleDateFormat mDateFormat;
	protected boolean mReportPeriodPresetChanged;

	protected TimeZone mUserTimeZone;
	protected Vector<HTMLSelectOption> mAvailablePeriodPresets;

	protected ReportResultPeriodSettingsViewDataBase(
		final ResourceBundle pBundle,
		final T pPeriodSettings,
		final HttpSession pSession
		) {

		super(pBundle);

		// Must run before any of the formatting or parsing methods, because they all dereference
		// mDateFormat.
		applySessionDateFormat(pSession);

		this.setPeriodSettings(pPeriodSettings);

		this.mUserTimeZone = TimeZoneUtil.getPreferredTimeZone(pSession);

	}

	@ActionModelBase.IsGetterWithRequiredSetter(methodName = "setPeriodSettings")
	public T getPeriodSettings() {
		return this.mPeriodSettings;
	}

	/**
	 * A petrified settings object is not stored itself; the object returned by its clone() is
	 * stored instead. setReportResultPeriod later acts on that object rather than on the argument.
	 * Null is stored as it is, and the period getters below then cannot be used.
	 */
	public void setPeriodSettings(T aPeriodSettings) {
		if (aPeriodSettings != null && aPeriodSettings.ismPetrified()) {
			this.mPeriodSettings = (T) aPeriodSettings.clone();
		}
		else {
			this.mPeriodSettings = aPeriodSettings;
		}
	}

	public SimpleDateFormat getDateFormat() {
		return this.mDateFormat;
	}

	/**
	 * Parses with the non-lenient session pattern in the preferred time zone, so text that does
	 * not match exactly, or that names an impossible date, throws ParseException.
	 */
	protected long getMillisFromString(String aDate) throws ParseException {
		Calendar lCal = new GregorianCalendar(this.mDateFormat.getTimeZone());
		lCal.setTime(this.mDateFormat.parse(aDate));
		return lCal.getTimeInMillis();
	}

	/**
	 * Unlike the year, month and day getters, this has no null check, so the period must have a
	 * start.
	 */
	public long getPeriodFrom_Millis() {
		return getResultPeriodFrom().toInstant().toEpochMilli();
	}

	public String getPeriodFrom_String() {
		return this.mPeriodFrom_String;
	}

	public String getPeriodFromYear_String() {
		ZonedDateTime lDT = getResultPeriodFrom();
		return lDT == null ? "" : String.valueOf(lDT.getYear());
	}

	public String getPeriodFromMonth_String() {
		ZonedDateTime lDT = getResultPeriodFrom();
		return lDT == null ? "" : String.valueOf(lDT.getMonthValue());
	}

	public String getPeriodFromDay_String() {
		ZonedDateTime lDT = getResultPeriodFrom();
		return lDT == null ? "" : String.valueOf(lDT.getDayOfMonth());
	}

	public String getPeriodToYear_String() {
		return getResultPeriodTo() == null ? "" : String.valueOf(getResultPeriodTo().getYear());
	}

	public String getPeriodToMonth_String() {
		return getResultPeriodTo() == null ? "" : String.valueOf(getResultPeriodTo().getMonthValue());
	}

	public String getPeriodToDay_String() {
		return getResultPeriodTo() == null ? "" : String.valueOf(getResultPeriodTo().getDayOfMonth());
	}

	public void setUseCustomPeriod(boolean aUseCustomPeriod) {
		this.mUseCustomPeriod = aUseCustomPeriod;
	}

	public boolean isUseCustomPeriod() {
		return this.mUseCustomPeriod;
	}

	public void setPeriodFrom_String(String aPeriodFrom_String) {
		this.mPeriodFrom_String = aPeriodFrom_String;
	}

	/**
	 * DateFormat.format(Object) accepts a Number as epoch milliseconds, so the long is boxed and
	 * formatted in the preferred time zone.
	 */
	public void setPeriodFrom(long aPeriodFrom) {
		this.mPeriodFrom_String = this.mDateFormat.format(aPeriodFrom);
	}

	/**
	 * The period is replaced first so the getters below read the new ends; a null end clears its
	 * string instead of being formatted.
	 */
	public void setResultPeriod(final ReportResultPeriod pPeriod) {
		this.mPeriodSettings.setReportResultPeriod(new ReportResultPeriod(pPeriod));

		ZonedDateTime lDT = getResultPeriodFrom();
		if (lDT != null) {
			setPeriodFrom(lDT.toInstant().toEpochMilli());
		}
		else {
			setPeriodFrom_String("");
		}

		lDT = getResultPeriodTo();
		if (lDT != null) {
			setPeriodTo(lDT.toInstant().toEpochMilli());
		}
		else {
			setPeriodTo_String("");
		}
	}

	public long getPeriodTo_Millis() {
		return getResultPeriodTo().toInstant().toEpochMilli();
	}

	public String getPeriodTo_String() {
		return this.mPeriodTo_String;
	}

	public void setPeriodTo_String(String aPeriodTo_String) {
		this.mPeriodTo_String = aPeriodTo_String;
	}

	public void setPeriodTo(long aPeriodTo) {
		this.mPeriodTo_String = this.mDateFormat.format(aPeriodTo);
	}

	public void applySessionDateFormat(HttpSession pSession) {
		// The pattern is the session's date input pattern, a space, then its time input pattern;
		// strict parsing and the preferred zone apply to both parsing and formatting.
		this.mDateFormat = new SimpleDateFormat(LUIMain.getDateInputFormat(pSession, false) + " " + LUIMain.getTimeInputFormat(pSession, false));
		this.mDateFormat.setLenient(false);
		this.mDateFormat.setTimeZone(TimeZoneUtil.getPreferredTimeZone(pSession));
	}

	/**
	 * Both readers require settings with a period set.
	 */
	protected ZonedDateTime getResultPeriodTo() {
		return this.mPeriodSettings.getReportResultPeriod().mZonedTo;
	}

	protected ZonedDateTime getResultPeriodFrom() {
		return this.mPeriodSettings.getReportResultPeriod().mZonedFrom;
	}

	public boolean isReportPeriodPresetChanged() {
		return this.mReportPeriodPresetChanged;
	}

	public TimeZone getUserTimeZone() {
		return this.mUserTimeZone;
	}

}
