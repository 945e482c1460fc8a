/*
 * Abstract PreferencesForm subtype whose only addition to its parent is the form name constant
 * testSendingPreferencesForm.
 */
package com.mitevik.lui.preferences.form;

public abstract class TestSendingPreferencesForm extends PreferencesForm {

	// Konstanten ======================================================================

	public static final String NAME = "testSendingPreferencesForm";

	} // TestSendingPreferencesForm
