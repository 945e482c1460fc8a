/*
 * Provides the notification-mail variant of the colors-and-fonts stylesheet link placeholder. The
 * private constructor and getInstance keep two lazily created shared instances, one for the global
 * draft flag and one without it. The override marks both as notification-mail placeholders.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

public class NotificationMailColorsFontsLinkPlaceholder extends ColorsFontsStyleSheetLinkPlaceholder {
	public static final String CSS_LINK_PLACEHOLDER_NAME = "notificationMailColorsFontsCssLink";
	/**
	 * The name from CSS_LINK_PLACEHOLDER_NAME wrapped in the "{{maestro:…}}" delimiters.
	 */
	public static final String CSS_LINK_PLACEHOLDER = "{{maestro:notificationMailColorsFontsCssLink}}";
	private static NotificationMailColorsFontsLinkPlaceholder sInstance;
	private static NotificationMailColorsFontsLinkPlaceholder sDraftInstance;
	
	private NotificationMailColorsFontsLinkPlaceholder(boolean aIsGlobalDraft) {
		super(CSS_LINK_PLACEHOLDER_NAME, false, false, null, aIsGlobalDraft);
	}
	
	/**
	 * Returns one shared instance per draft flag, built on the first call with that flag.
	 */
	public static NotificationMailColorsFontsLinkPlaceholder getInstance(boolean aIsGlobalDraft) {
		if(aIsGlobalDraft) {
			if(sDraftInstance == null) {
				sDraftInstance = new NotificationMailColorsFontsLinkPlaceholder(true);
			}
			return sDraftInstance;
		}
		if(sInstance == null) {
			// aIsGlobalDraft is always false here, since the true case returned above.
			sInstance = new NotificationMailColorsFontsLinkPlaceholder(aIsGlobalDraft);
		}
		return sInstance;
	}

	@Override
	protected boolean isNotificationMailPlaceholder() {
		// Both the draft and the non-draft instance answer true.
		return true;
	}

}
