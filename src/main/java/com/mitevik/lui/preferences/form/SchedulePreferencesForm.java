/*
 * Abstract PreferencesForm subtype that adds only the form name constant, schedulePreferencesForm,
 * to its parent.
 */
package com.mitevik.lui.preferences.form;

public abstract class SchedulePreferencesForm extends PreferencesForm {

	// Konstanten ======================================================================

	public static final String NAME = "schedulePreferencesForm";

	} // SchedulePreferencesForm
