/*
 * Severity levels for notifications, ordered from none through message to alert.
 */
package com.mitevik.lui.model.v06;

public enum NotifySeverity {
	
	DO_NOT_NOTIFY,
	
	MESSAGE,

	ALERT

}
