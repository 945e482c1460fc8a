/*
 * Lists how often a notification is sent, from never through monthly.
 */
package com.mitevik.lui.model.v06;

public enum NotifyIntervalType {

	NEVER,
	IMMEDIATELY,
	WEEKLY,
	MONTHLY;

}
