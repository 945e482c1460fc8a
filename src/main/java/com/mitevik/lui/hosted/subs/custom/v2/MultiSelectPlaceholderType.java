/*
 * Names the two multi-select control kinds: list and checkbox grid.
 */
package com.mitevik.lui.hosted.subs.custom.v2;

public enum MultiSelectPlaceholderType
{
	list,
	checkboxgrid;
}
