/*
 * A deprecated list of four interface modes whose constants hold no data or behavior.
 */
package com.mitevik.hub.adminui;

@Deprecated
public enum UserInterfaceMode
{
	COMPACT,

	PENDING_CONVERSION,

	STANDARD,

	UNDEFINED

}
