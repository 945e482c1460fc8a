/*
 * Deprecated two-constant mail type that still fulfils NotificationMailType but offers no
 * placeholder mapping.
 */
package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lui.hosted.model.NotificationMailMergeKey;
import com.mitevik.lui.hosted.subs.custom.v1.PageBlockContentResolver;

/**
 * the type of list notification mail.
 *
 * @deprecated no longer used.
 */
@Deprecated
public enum ListNotificationMailType implements NotificationMailType {
	WELCOME_MAIL,
	FAREWELL_MAIL;

	@Override
	public NotificationMailMergeKey getLegacyV1PlaceholderReplacementMergeKey(final PageBlockContentResolver.V1InfoPlaceholder placeholder) {
		// Any V1 placeholder lookup throws, so callers must not resolve placeholders through these
		// constants.
		throw new UnsupportedOperationException();
	}
}
