/*
 * Deprecated holder of a two-value frame layout enum.
 */
package com.mitevik.lui.model;

@Deprecated
public class JobFrameState {
	public static enum Type {
		NORTHWEST_NORTHEAST_SOUTH, WEST_NORTHEAST_SOUTHEAST
	}
}
