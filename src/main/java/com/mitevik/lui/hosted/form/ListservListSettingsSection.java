/*
 * Groups of LISTSERV list settings that can be shown, hidden or marked advanced.
 */
package com.mitevik.lui.hosted.form;

public enum ListservListSettingsSection
{
	ADMIN_MESSAGES,
	SUBSCRIPTION_OPTIONS,
	LIST_ARCHIVAL,
	ATTACHMENT_HANDLING,
	BOUNCES,
	DIGEST,
	CHANGE_LOG,
	DISTRIBUTION_OPTIONS,
	MODERATION_SETTINGS
}
