/*
 * Four confirmation levels, from NOBODY to ALL, as plain enum constants.
 */
package com.mitevik.lui.hosted.model.it019;

public enum ListservListConfirmationType {
	NOBODY,
	ALLOWED_POSTERS,
	NON_MEMBERS,
	ALL
}
