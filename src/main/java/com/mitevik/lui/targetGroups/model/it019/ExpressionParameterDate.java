/*
 * Models a date/time parameter whose value the user types as separate day, month, year, hours,
 * minutes and seconds strings. The configured date and time input formats decide which of those
 * parts are expected. validateInput parses and range-checks the expected parts, lets a non-lenient
 * calendar reject impossible combinations, and on success stores that calendar as the value. The
 * value is rendered through the output format for replacement and display, and
 * localizedFormatPattern turns that format's pattern into a localized hint. Setters refuse changes
 * once the parameter is petrified and flag a change only when the stored value differs.
 */
package com.mitevik.lui.targetGroups.model.it019;

import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.targetGroups.model.UserParameterType;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.ResourceBundle;

import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ExpressionParameterDate extends ExpressionParameter {
	static final long serialVersionUID = 2567499774391725365L; 
	
	private String mDateInputFormat = "";	// Only set iff date is entered with separated day, month and year fields
	private String mTimeInputFormat = "";	// Must be either "" or "hh:mm" or "hh:mm:ss"
	/**
	 * The parsed value; assigned only by validateInput after a successful check, or through
	 * setDate.
	 */
	private GregorianCalendar mDateValue;
	/**
	 * Renders the value for replacement and display, and supplies the pattern that
	 * localizedFormatPattern translates.
	 */
	private SimpleDateFormat mDateOutputFormat;
	private String mDay = "";	// Must correspond to mDateInputFormat (only set if it is non-empty)
	private String mMonth = "";
	private String mYear = "";
	private String mHours = "";	// Must correspond to mTimeInputFormat (only set if it is non-empty)
	private String mMinutes = "";
	private String mSeconds = "";
	
	/**
	 * Only these three date formats make isValueSupplied require day, month and year.
	 */
	public static final String YEAR_MONTH_DAY = "yyyy.MM.dd";
	public static final String MONTH_DAY_YEAR = "MM.dd.yyyy";
	public static final String DAY_MONTH_YEAR = "dd.MM.yyyy";
	/**
	 * The time format decides whether seconds are expected: only HOURS_MINUTES_SECONDS makes
	 * validation and isValueSupplied look at mSeconds.
	 */
	public static final String HOURS_MINUTES = "hh:mm";
	public static final String HOURS_MINUTES_SECONDS = "hh:mm:ss";
	
	public ExpressionParameterDate(ExpressionParameterList iL, String iName, String iLabel, String iDescription,
			GregorianCalendar iDateValue, String iYear, String iMonth, String iDay, String iHours, String iMinutes, 
			String iSeconds, String iDateInputFormat, String iTimeInputFormat, SimpleDateFormat iDateOutputFormat, UserParameterValueType iParameterType) {
		super(iL, iName, iLabel, iDescription, iParameterType);
		mDateValue = iDateValue;
		mYear = iYear;
		mMonth = iMonth;
		mDay = iDay;
		mHours = iHours;
		mMinutes = iMinutes;
		mSeconds = iSeconds;
		mDateInputFormat = iDateInputFormat;
		mTimeInputFormat = iTimeInputFormat;
		mDateOutputFormat = iDateOutputFormat;
	}
	
	/**
	 * Converts another parameter into a date parameter, keeping only name, label, description and
	 * value type; every date field starts as null, not the empty string.
	 */
	public ExpressionParameterDate(ExpressionParameterList iList, ExpressionParameter iSource) {
		this(iList, iSource.getmName(),  iSource.getmLabel(), iSource.getmDescription(), null, null, null, null, null, 
				null, null, null, null, null, iSource.getmValueType());
	}

	/**
	 * Leaves every field at its declared default: empty strings, no value and no output format.
	 */
	private ExpressionParameterDate() {
		super();
	}
	
	/**
	 * The calendar is cloned so that a later setDate or validation on either object cannot change
	 * the other's value; the output format object itself is shared by both.
	 */
	public ExpressionParameterDate(ExpressionParameterDate iSource) {
		this (iSource.mParameterList, iSource.getmName(), iSource.getmLabel(), iSource.getmDescription(), 
				iSource.mDateValue != null?(GregorianCalendar)iSource.mDateValue.clone():null, iSource.mYear, iSource.mMonth, iSource.mDay, iSource.mHours,
				iSource.mMinutes, iSource.mSeconds, iSource.mDateInputFormat, iSource.mTimeInputFormat, iSource.mDateOutputFormat, iSource.getmValueType());
		assert mParameterList != null : "Illegal clone!";
	}
	
	@Override
	public boolean equals(Object iSource) {
		// Only the formats are compared besides the inherited state, so two parameters that differ
		// only in entered parts or parsed value are equal.
		return iSource instanceof ExpressionParameterDate && super.equals(iSource) &&
				Util.areObjectsEqual(((ExpressionParameterDate) iSource).mDateInputFormat, mDateInputFormat) &&
				Util.areObjectsEqual(((ExpressionParameterDate) iSource).mTimeInputFormat, mTimeInputFormat) &&
				Util.areObjectsEqual(((ExpressionParameterDate) iSource).mDateOutputFormat, mDateOutputFormat);
	}

	@Override
	public ActionErrors validateInput(ActionErrors iErrors) {
		/** Ensure day, month and year do comprise a valid date  **/
		GregorianCalendar lCal;
		// Each part starts at -1 so the range checks below fail for any part that was expected but
		// never parsed.
		int lDay, lMonth, lYear, lHours, lMinutes, lSeconds;
		
		boolean lValid = true;
		
		lDay = -1;
		lMonth = -1;
		lYear = -1;
		lHours = -1;
		lMinutes = -1;
		lSeconds = -1;
		
		// The calendar starts at the current moment, so any field not entered keeps that moment's
		// value, such as the time of day when only a date format is set.
		lCal = new GregorianCalendar();
		
		// Non-lenient mode makes getTime throw on impossible combinations instead of rolling them
		// over.
		lCal.setLenient(false);
		
		// Phase one: each expected part gets its own error when missing or not a number; iErrors
		// is created lazily, so null comes back when null was passed and nothing failed.
		if (mDateInputFormat != null && !mDateInputFormat.isEmpty()) {
			if (mDay != null && !mDay.isEmpty()) {
				try {
					lDay = Integer.parseInt(mDay);
					lCal.set(Calendar.DAY_OF_MONTH, lDay);
				} 
				catch (NumberFormatException e) {
					if (iErrors == null) {
						iErrors = new ActionErrors();
					}
					iErrors.add("errors", new ActionError("targetGroups.err.illegalNonNumberDayInput",
							Util.encodeHTMLString(getmLabel())));
					lValid = false;
				}
			} 
			else {
				if (iErrors == null) {
					iErrors = new ActionErrors();
				}
				iErrors.add("errors", new ActionError("targetGroups.err.illegalEmptyDayInput",
						Util.encodeHTMLString(getmLabel())));
				lValid = false;
			}

			if (mMonth != null && !mMonth.isEmpty()) {
				try {
					lMonth = Integer.parseInt(mMonth);
					// Input months are 1-based while Calendar months are 0-based: an input of "3"
					// sets MONTH to 2, which is March.
					lCal.set(Calendar.MONTH, lMonth - 1);
				} 
				catch (NumberFormatException e) {
					if (iErrors == null) {
						iErrors = new ActionErrors();
					}
					iErrors.add("errors", new ActionError("targetGroups.err.illegalNonNumberMonthInput",
							Util.encodeHTMLString(getmLabel())));
					lValid = false;
				}
			} 
			else {
				if (iErrors == null) {
					iErrors = new ActionErrors();
				}
				iErrors.add("errors", new ActionError("targetGroups.err.illegalEmptyMonthInput",
						Util.encodeHTMLString(getmLabel())));
				lValid = false;
			}

			if (mYear != null && !mYear.isEmpty()) {
				try {
					lYear = Integer.parseInt(mYear);
					lCal.set(Calendar.YEAR, lYear);
				} 
				catch (NumberFormatException e) {
					if (iErrors == null) {
						iErrors = new ActionErrors();
					}
					iErrors.add("errors", new ActionError("targetGroups.err.illegalNonNumberYearInput",
							Util.encodeHTMLString(getmLabel())));
					lValid = false;
				}
			} 
			else {
				if (iErrors == null) {
					iErrors = new ActionErrors();
				}
				iErrors.add("errors", new ActionError("targetGroups.err.illegalEmptyYearInput",
						Util.encodeHTMLString(getmLabel())));
				lValid = false;
			}
		}
		
		if (mTimeInputFormat != null && !mTimeInputFormat.isEmpty()) {

			if (mHours != null && !mHours.isEmpty()) {
				try {
					lHours = Integer.parseInt(mHours);
					lCal.set(Calendar.HOUR_OF_DAY, lHours);
				} 
				catch (NumberFormatException e) {
					if (iErrors == null) {
						iErrors = new ActionErrors();
					}
					iErrors.add("errors", new ActionError("targetGroups.err.illegalNonNumberHoursInput",
							Util.encodeHTMLString(getmLabel())));
					lValid = false;
				}
			} 
			else {
				if (iErrors == null) {
					iErrors = new ActionErrors();
				}
				iErrors.add("errors", new ActionError("targetGroups.err.illegalEmptyHoursInput",
						Util.encodeHTMLString(getmLabel())));
				lValid = false;
			}

			if (mMinutes != null && !mMinutes.isEmpty()) {
				try {
					lMinutes = Integer.parseInt(mMinutes);
					lCal.set(Calendar.MINUTE, lMinutes);
				} 
				catch (NumberFormatException e) {
					if (iErrors == null) {
						iErrors = new ActionErrors();
					}
					iErrors.add("errors", new ActionError("targetGroups.err.illegalNonNumberMinutesInput",
							Util.encodeHTMLString(getmLabel())));
					lValid = false;
				}
			} 
			else {
				if (iErrors == null) {
					iErrors = new ActionErrors();
				}
				iErrors.add("errors", new ActionError("targetGroups.err.illegalEmptyMinutesInput",
						Util.encodeHTMLString(getmLabel())));
				lValid = false;
			}
			
			// Seconds are parsed only for the hh:mm:ss format; with hh:mm they are neither read
			// nor required.
			if (HOURS_MINUTES_SECONDS.equals(mTimeInputFormat)) {
				if (mSeconds != null && !mSeconds.isEmpty()) {
					try {
						lSeconds = Integer.parseInt(mSeconds);
						lCal.set(Calendar.SECOND, lSeconds);
					} 
					catch (NumberFormatException e) {
						if (iErrors == null) {
							iErrors = new ActionErrors();
						}
						iErrors.add("errors", new ActionError("targetGroups.err.illegalNonNumberSecondsInput",
								Util.encodeHTMLString(getmLabel())));
						lValid = false;
					}
				} 
				else {
					if (iErrors == null) {
						iErrors = new ActionErrors();
					}
					iErrors.add("errors", new ActionError("targetGroups.err.illegalEmptySecondsInput",
							Util.encodeHTMLString(getmLabel())));
					lValid = false;
				}
			}
		}
		
		// Phase two runs only if every expected part parsed, so a user sees format errors before
		// range errors.
		if (lValid) {
			// Only lower bounds are checked for the date; upper bounds such as day 32 or month 13
			// are left to the calendar.
			if (mDateInputFormat != null && !mDateInputFormat.isEmpty() && (lYear < 1 || lMonth < 1 || lDay < 1)) {
				if (iErrors == null) {
					iErrors = new ActionErrors();
				}
				iErrors.add("errors", new ActionError("targetGroups.err.illegalDay",
						Util.encodeHTMLString(getmLabel())));
				lValid = false;
			}
			
			// The time checks below call isEmpty on mTimeInputFormat directly, so it must not be
			// null here.
			assert mTimeInputFormat != null;
			
			// Hours are checked against 0 to 23 because they are stored as HOUR_OF_DAY.
			if (!mTimeInputFormat.isEmpty() && (lHours < 0 || lHours > 23)) {
				if (iErrors == null) {
					iErrors = new ActionErrors();
				}
				iErrors.add("errors", new ActionError("targetGroups.err.illegalHours",
						Util.encodeHTMLString(getmLabel())));
				lValid = false;
			}

			if (!mTimeInputFormat.isEmpty() && (lMinutes < 0 || lMinutes > 59)) {
				if (iErrors == null) {
					iErrors = new ActionErrors();
				}
				iErrors.add("errors", new ActionError("targetGroups.err.illegalMinutes",
						Util.encodeHTMLString(getmLabel())));
				lValid = false;
			}

			if (HOURS_MINUTES_SECONDS.equals(mTimeInputFormat) && (lSeconds < 0 || lSeconds > 59)) {
				if (iErrors == null) {
					iErrors = new ActionErrors();
				}
				iErrors.add("errors", new ActionError("targetGroups.err.illegalSeconds",
						Util.encodeHTMLString(getmLabel())));
				lValid = false;
			}
			
			// Phase three runs only when every range check passed.
			if (lValid) {
				/** Ensure the whole lot is really a valid VALUE for a date **/
				try {
					// Computing the time is what makes the non-lenient calendar validate its
					// fields together; for example, day 31 with month 4 passes the range checks
					// but throws here.
					lCal.getTime();
					
					/** Calculate date **/
					mDateValue = lCal;
				}
				catch (IllegalArgumentException e) {
					if (iErrors == null) {
						iErrors = new ActionErrors();
					}
					iErrors.add("errors", new ActionError("targetGroups.err.illegalDate",
							Util.encodeHTMLString(getmLabel())));
				}
			}
		}

		return iErrors;
	}

	@Override
	public void resetValue() {
		// The part setters accept null or empty input whatever the formats are, so this reset
		// works for any format; setDate throws first if the parameter is petrified.
		setDate(null);
		setmYear("");
		setmMonth("");
		setmDay("");
		setmHours("");
		setmMinutes("");
		setmSeconds("");
	}

	@Override
	public boolean isValueRequired() {
		return true;
	}
	
	@Override
	public boolean isValueSupplied() {
		// Starts as true, so a parameter with neither a recognised date format nor a time format
		// counts as supplied.
		boolean lResult = true;
		
		if (YEAR_MONTH_DAY.equals(mDateInputFormat) || MONTH_DAY_YEAR.equals(mDateInputFormat) || DAY_MONTH_YEAR.equals(mDateInputFormat)) {
			lResult = (mYear != null && !mYear.isEmpty()) &&
					(mMonth != null && !mMonth.isEmpty()) &&
					(mDay != null && !mDay.isEmpty());
		}
		if (HOURS_MINUTES.equals(mTimeInputFormat)) {
			lResult &= (mHours != null && !mHours.isEmpty()) && (mMinutes != null && !mMinutes.isEmpty());
		}
		else if (HOURS_MINUTES_SECONDS.equals(mTimeInputFormat)) {
			lResult &= (mHours != null && !mHours.isEmpty()) && (mMinutes != null && !mMinutes.isEmpty()) &&
					(mSeconds != null && !mSeconds.isEmpty());
		}
		
		return lResult;
	}

	/**
	 * Walks the output pattern left to right and replaces each run of pattern letters with a
	 * localized placeholder from the bundle, so "dd.MM.yyyy" becomes the dd text, ".", the MM
	 * text, ".", and the yyyy text.
	 */
	public String localizedFormatPattern(ResourceBundle iResources) {
		String lInput;
		StringBuilder lResult;
		char lC;
		int lInd;
		boolean lInQuotes = false;
		
		// Without an output format there is nothing to describe, so the hint is empty.
		if (mDateOutputFormat == null) {
			return "";
		}
		else {
			lInput = mDateOutputFormat.toPattern();
		}
		lResult = new StringBuilder();
		
		lInd = 0;
		while (lInd < lInput.length()) {
			lC = lInput.charAt(lInd);
			// Inside quotes characters are copied literally, and a doubled quote yields one quote
			// character; a single quote ends the quoted section.
			if (lInQuotes) {
				if (lC == '\'') {
					if (lInd < lInput.length() - 1 && lInput.charAt(lInd + 1) == '\'') {
						lResult.append(lC);
						lInd++;
					}
					else {
						lInQuotes = false;
					}
				}
				else {
					lResult.append(lC);
				}
				lInd++;
			}
			else if (lC == '\'') {
				lInQuotes = true;
				lInd++;
			}
			else if (lInput.indexOf("yyyy", lInd) == lInd) {
				lResult.append(iResources.getString("targetGroups/parameters.msg.yyyy"));
				lInd += 4;
			}
			else if (lInput.indexOf("yy", lInd) == lInd) {
				lResult.append(iResources.getString("targetGroups/parameters.msg.yy"));
				lInd += 2;
			}
			else if (lInput.indexOf("MM", lInd) == lInd) {
				lResult.append(iResources.getString("targetGroups/parameters.msg.MM"));
				lInd += 2;
			}
			else if (lInput.indexOf('M', lInd) == lInd) {
				lResult.append(iResources.getString("targetGroups/parameters.msg.M"));
				lInd++;
			}
			else if (lInput.indexOf("dd", lInd) == lInd) {
				lResult.append(iResources.getString("targetGroups/parameters.msg.dd"));
				lInd += 2;
			}
			else if (lInput.indexOf('d', lInd) == lInd) {
				lResult.append(iResources.getString("targetGroups/parameters.msg.d"));
				lInd++;
			}
			else if (lInput.indexOf("HH", lInd) == lInd || lInput.indexOf("hh", lInd) == lInd) {
				lResult.append(iResources.getString("targetGroups/parameters.msg.hh"));
				lInd += 2;
			}
			else if (lInput.indexOf('H', lInd) == lInd || lInput.indexOf('h', lInd) == lInd) {
				lResult.append(iResources.getString("targetGroups/parameters.msg.h"));
				lInd++;
			}
			else if (lInput.indexOf("mm", lInd) == lInd) {
				lResult.append(iResources.getString("targetGroups/parameters.msg.mm"));
				lInd += 2;
			}
			else if (lInput.indexOf('m', lInd) == lInd) {
				lResult.append(iResources.getString("targetGroups/parameters.msg.m"));
				lInd++;
			}
			else if (lInput.indexOf("ss", lInd) == lInd) {
				lResult.append(iResources.getString("targetGroups/parameters.msg.ss"));
				lInd += 2;
			}
			else if (lInput.indexOf('s', lInd) == lInd) {
				lResult.append(iResources.getString("targetGroups/parameters.msg.s"));
				lInd++;
			}
			else {
				// Any other pattern character is kept literally
				lResult.append(lC);
				lInd++;
			}
		}
		
		return lResult.toString();
	}
	
	/**
	 * Passing null clears the value.
	 */
	public void setDate(GregorianCalendar iNew) {
		boolean lDateIsNull;

		if (ismPetrified()) {
			throw new PetrificationException();
		}
		
		lDateIsNull = iNew == null;
		// Returns early when both are null or when the new calendar equals the current one, so the
		// list is not marked changed for a no-op.
		if (lDateIsNull == (mDateValue == null) && 
				(iNew == null || iNew.equals(mDateValue))) {
			return;
		}
		
		mDateValue = iNew;
		
		// Unlike the part setters, this marks the owning parameter list as changed.
		mParameterList.setChanged(true);
	}
	
	@Override
	public String getmDisplayTextForValue(ResourceBundle iResources) {
		// The bundle is ignored; the display text is the same formatted value used for
		// replacement.
		return getmValueForReplacement();
	}

	@Override
	public String getmValueForReplacement() {
		// Yields null when no value has been validated or set, or when no output format is
		// configured.
		if (mDateValue != null && mDateOutputFormat != null) {
			return mDateOutputFormat.format(mDateValue.getTime());
		}
		return null;
	}

	public String getmDay() {
		// Day, month and year may be read only while a date input format is set.
		assert mDateInputFormat != null;
		assert !mDateInputFormat.isEmpty();
		
		return mDay;
	}

	public void setmDay(String iDay) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		
		// Clearing is always allowed; only a non-empty day requires a date input format.
		assert iDay == null || iDay.isEmpty() || (mDateInputFormat != null && !mDateInputFormat.isEmpty()) : "Only callable while date format not empty";
		
		if (!Util.areObjectsEqual(iDay, mDay)) {
			mDay = iDay;
			// Marks a change only when the new string differs, with null and empty treated as
			// different values.
			setChanged(true);
		}
	}

	public String getmMonth() {
		assert mDateInputFormat != null;
		assert !mDateInputFormat.isEmpty();
		
		return mMonth;
	}

	public void setmMonth(String iMonth) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		
		assert iMonth == null || iMonth.isEmpty() || (mDateInputFormat != null && !mDateInputFormat.isEmpty()) : "Only callable while date format not empty";
		
		if (!Util.areObjectsEqual(iMonth, mMonth)) {
			mMonth = iMonth;
			setChanged(true);
		}
	}

	public String getmYear() {
		assert mDateInputFormat != null;
		assert !mDateInputFormat.isEmpty();
		
		return mYear;
	}

	public void setmYear(String iYear) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		
		assert iYear == null || iYear.isEmpty() || (mDateInputFormat != null && !mDateInputFormat.isEmpty()) : "Only callable while date format not empty";
		
		if (!Util.areObjectsEqual(iYear, mYear)) {
			mYear = iYear;
			setChanged(true);
		}
	}

	public String getmHours() {
		
		// Hours and minutes may be read only while a time input format is set.
		assert mTimeInputFormat != null;
		assert !mTimeInputFormat.isEmpty();
		
		return mHours;
	}

	public void setmHours(String iHours) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		
		assert iHours == null || iHours.isEmpty() || (mTimeInputFormat != null && !mTimeInputFormat.isEmpty()) : "Only callable while time format not empty";
		
		if (!Util.areObjectsEqual(iHours, mHours)) {
			mHours = iHours;
			setChanged(true);
		}
	}

	public String getmMinutes() {
		
		assert mTimeInputFormat != null;
		assert !mTimeInputFormat.isEmpty();
		
		return mMinutes;
	}

	public void setmMinutes(String iMinutes) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		
		assert iMinutes == null || iMinutes.isEmpty() || (mTimeInputFormat != null && !mTimeInputFormat.isEmpty()) : "Only callable while time format not empty";
		
		if (!Util.areObjectsEqual(iMinutes, mMinutes)) {
			mMinutes = iMinutes;
			setChanged(true);
		}
	}

	public String getmSeconds() {
		
		// Seconds may be read only with the hh:mm:ss format.
		assert HOURS_MINUTES_SECONDS.equals(mTimeInputFormat) : "Only callable while time format supports seconds";
		
		return mSeconds;
	}

	public void setmSeconds(String iSeconds) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		
		assert iSeconds == null || iSeconds.isEmpty() || HOURS_MINUTES_SECONDS.equals(mTimeInputFormat) : "Only callable while time format supports seconds";
		
		if (!Util.areObjectsEqual(iSeconds, mSeconds) ) {
			mSeconds = iSeconds;
			setChanged(true);
		}		
	}

	@Override
	public boolean isDefinitionComplete() {
		// A complete definition needs an output format and at least one of the two input formats;
		// the input formats are dereferenced here, so they must not be null.
		return super.isDefinitionComplete() && mDateOutputFormat != null && 
				(!mDateInputFormat.isEmpty() || !mTimeInputFormat.isEmpty());
	}
	
	public String getmDateInputFormat() {
		return mDateInputFormat;
	}

	public void setmDateInputFormat(String iDateInputFormat) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		
		// The argument is dereferenced, so null is not accepted; the parts already entered are not
		// cleared when the format changes.
		if (!iDateInputFormat.equals(mDateInputFormat)) {
			mDateInputFormat = iDateInputFormat;
			setChanged(true);
		}
	}

	public String getmTimeInputFormat() {
		return mTimeInputFormat;
	}

	public void setmTimeInputFormat(String iTimeInputFormat) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		
		if (!iTimeInputFormat.equals(mTimeInputFormat)) {
			mTimeInputFormat = iTimeInputFormat;
			setChanged(true);
		}
	}

	/**
	 * Returns the pattern of the output format, or null when none is configured.
	 */
	public String getmDateOutputFormat_String() {
		if (mDateOutputFormat != null) {
			return mDateOutputFormat.toPattern();
		}
		return null;
	}

	public void setmDateOutputFormat_String(String iDateOutputFormat) {
		if (ismPetrified()) {
			throw new PetrificationException();
		}
		
		// Comparing patterns means setting the same pattern again does not create a new format or
		// mark a change.
		String lCurrentDateOutputFormat = null;
		
		if (mDateOutputFormat != null) {
			lCurrentDateOutputFormat = mDateOutputFormat.toPattern();
		}
		
		// An empty pattern clears the output format; a non-empty one builds a new SimpleDateFormat
		// for the default locale, which throws IllegalArgumentException if the pattern is invalid.
		if (!iDateOutputFormat.isEmpty()) {
			if (!iDateOutputFormat.equals(lCurrentDateOutputFormat)) {
				mDateOutputFormat = new SimpleDateFormat(iDateOutputFormat);
				setChanged(true);
			}
		}
		else if (mDateOutputFormat != null) {
			mDateOutputFormat = null;
			setChanged(true);
		}
	}

	public SimpleDateFormat getmDateOutputFormat() {
		return mDateOutputFormat;
	}

	@Override
	public UserParameterType getType() {
		// The type is DATE_TIME whichever input formats are configured.
		return UserParameterType.DATE_TIME;
	}		
}
