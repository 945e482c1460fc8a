/*
 * Receives a callback whenever a list settings section is shown or hidden.
 */
package com.mitevik.lui.hosted.form;

public interface ListservListSettingsSectionVisibilityListener
{
	public void settingsSectionShown(final ListservListSettingsSection section);
	public void settingsSectionHidden(final ListservListSettingsSection section);
}
