/*
 * Abstract base for content preference forms; adds only the form name.
 */
package com.mitevik.lui.preferences.form;

public abstract class ContentPreferencesForm extends PreferencesForm {
	
	public static final String NAME = "contentPreferencesForm";
	
}
