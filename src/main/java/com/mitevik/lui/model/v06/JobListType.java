/*
 * Enumerates the three job list types, in ordinal order NEW, UNHANDLED, HANDLED.
 */
package com.mitevik.lui.model.v06;

public enum JobListType
{
	NEW,
	UNHANDLED,
	HANDLED;
}
