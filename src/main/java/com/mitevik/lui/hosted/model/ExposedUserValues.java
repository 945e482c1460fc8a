/*
 * Its one default method reports the subscribe time as the current time in milliseconds, read
 * again on each call.
 */
package com.mitevik.lui.hosted.model;

public interface ExposedUserValues {
	//---------------------------------------------------------------------------
	default public long getSubscribeTime() {
		return System.currentTimeMillis();
	}

}
