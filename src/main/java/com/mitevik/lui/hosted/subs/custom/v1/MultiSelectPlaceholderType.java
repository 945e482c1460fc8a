/*
 * Names the two display forms of a multi-select placeholder.
 */
package com.mitevik.lui.hosted.subs.custom.v1;

public enum MultiSelectPlaceholderType
	{
	list,
	checkboxgrid
	}
