package com.mitevik.lui.form;

import com.mitevik.lui.report.model.it012.ReportResultPeriod;

/**
 * Form beans for commands that support choosing the start and end of a reporting period.
 */
public interface PeriodSelectionForm
{
	/**
	 * The period start in milliseconds.
	 */
	long getmPeriodFrom_Millis();

	/**
	 * The period end in milliseconds.
	 */
	long getmPeriodTo_Millis();

	/**
	 * The date input string is expected to conform to the pattern
	 * as returned by {@link #getDateInputPattern()}.
	 */
	String getmPeriodFrom_String();

	/**
	 * The date input string is expected to conform to the pattern
	 * as returned by {@link #getDateInputPattern()}.
	 */
	void setmPeriodFrom_String(final String periodFrom);

	/**
	 * @see #setmPeriodFrom_String(String)
	 */
	String getmPeriodTo_String();

	/**
	 * @see #setmPeriodFrom_String(String)
	 */
	void setmPeriodTo_String(final String periodTo);

	/**
	 * @return The selected reporting interval size. See
	 * {@link com.mitevik.lui.report.model.it012.ReportResultPeriod.IntervalSize}
	 * for a list of the valid values.
	 */
	ReportResultPeriod.IntervalSize getmIntervalSize();

	/**
	 * @return The date pattern that the period input strings are expected to conform to.
	 */
	String getDateInputPattern();

	/**
	 * @return The prefix of the resource bundle keys for i18n.
	 */
	String getBundleKeyPrefix();
}
