/*
 * Lists tracking modes, each flagging whether tracking is on; only OFF turns tracking off.
 */
package com.mitevik.lui.model.it019;

public enum TrackingMode {

	ON_AUTOMATIC_LINKS(true),

	OFF(false),

	@Deprecated ON_USERDEFINED_LINKS(true);

	public final boolean mTrackingOn;

	TrackingMode(final boolean trackingOn) {
		mTrackingOn = trackingOn;
	}

}
