/*
 * Enumerates three visibility levels; declaration order fixes each constant's ordinal value.
 */
package com.mitevik.lui.hosted.model;

public enum VisibilityState {

	VISIBLE_TO_ALL

	,

	VISIBLE_TO_SUBSCRIBED_USERS_ONLY

	,

	HIDDEN_FROM_ALL

}
