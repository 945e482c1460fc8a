/*
 * Holds a job's flag for tracking client IP addresses; two rows are equal when their flags match.
 */
package com.mitevik.trk.store;

public class ZJobTableRow {

	public final boolean mTrackIPAddress;

	public ZJobTableRow(boolean trackIPAddress) {
		mTrackIPAddress = trackIPAddress;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ZJobTableRow ? mTrackIPAddress == ((ZJobTableRow) o).mTrackIPAddress : false;

	}

}
