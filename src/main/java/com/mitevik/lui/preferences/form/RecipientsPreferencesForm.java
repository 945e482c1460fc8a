/*
 * Abstract form base that adds only the recipients form name.
 */
package com.mitevik.lui.preferences.form;

public abstract class RecipientsPreferencesForm extends PreferencesForm
{
	public static final String NAME = "recipientsPreferencesForm";

}
