package com.mitevik.lui.menu;

/**
 * Enum representing all possible menu entries of an ongoing jobs context menu.
 *
 */
public enum OngoingJobMenuEntry
{
	/**
	 * The declaration order fixes the ordinals and the order of values().
	 */
	REVOKE,
	TRIGGER,
	STOP,
	RETRY,
	RESUME,
	REOPEN,
	CLOSE
}
