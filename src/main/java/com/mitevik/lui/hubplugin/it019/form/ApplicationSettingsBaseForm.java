package com.mitevik.lui.hubplugin.it019.form;

/**
 * Base form for storing application related config settings
 */
public abstract class ApplicationSettingsBaseForm extends SettingsBaseForm {
	/**
	 * Registry domain whose proxy receives the stored settings.
	 */
	protected String mRegDomain;

	protected ApplicationSettingsBaseForm(String regDomain) {
		mRegDomain = regDomain;
	}

	public String getRegDomain() {
		return mRegDomain;
	}
}
