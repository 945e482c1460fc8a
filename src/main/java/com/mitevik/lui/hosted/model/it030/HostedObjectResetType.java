package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lui.hosted.model.it019.SubscriberPagesLayoutCustomization;

public enum HostedObjectResetType {
	ALL,
	PROFILE_FIELDS,
	// reset the properties affected by toggling categories display
	TOGGLE_CATEGORIES_DISPLAY,
	TOGGLE_PASSWORD_DISPLAY,
	TOGGLE_QUICK_LOGIN_OPTION_DISPLAY,
	// reset the properties affected by toggling WA linking
	TOGGLE_LINKED_TO_WA,
	// reset because of something that cannot happen given how the user interacted with the page 
	UNEXPECTED_CHANGE;

	/**
	 * Only the five listed constants convert. Any other old value throws Error, and a null
	 * argument throws NullPointerException from the switch. Callers must cast the Object result.
	 */
	public static Object createFromOld(
		SubscriberPagesLayoutCustomization.HostedObjectResetType oldResetType
	) {
		switch (oldResetType) {
			case PROFILE_FIELDS:
				return PROFILE_FIELDS;
			case TOGGLE_CATEGORIES_DISPLAY:
				return TOGGLE_CATEGORIES_DISPLAY;
			case TOGGLE_PASSWORD_DISPLAY:
				return TOGGLE_PASSWORD_DISPLAY;
			case TOGGLE_QUICK_LOGIN_OPTION_DISPLAY:
				return TOGGLE_QUICK_LOGIN_OPTION_DISPLAY;
			case TOGGLE_LINKED_TO_WA:
				return TOGGLE_LINKED_TO_WA;
			default:
				throw new Error();
		}
	}
}
