package com.mitevik.lui.model.v06;

import com.mitevik.lui.model.it019.TrackingMode;
import com.mitevik.lui.model.it019.TrackingType;

public enum TrackingPreset {
	/**
	 * the tracking type is PERSONAL and the tracking mode is ON_AUTOMATIC_LINKS
	 */
	PERSONAL_FULL_AUTOMATIC,
	/**
	 * the tracking type is UNIQUE and the tracking mode is ON_AUTOMATIC_LINKS
	 */
	UNIQUE_FULL_AUTOMATIC,
	/**
	 * the tracking type is BLIND and the tracking mode is ON_AUTOMATIC_LINKS
	 */
	BLIND_FULL_AUTOMATIC,
	/**
	 * the tracking mode is OFF; the tracking type is UNIQUE
	 */
	NO_TRACKING;


	public TrackingType getTrackingType() {
		switch (this) {
		case PERSONAL_FULL_AUTOMATIC:
			return TrackingType.PERSONAL;
		case UNIQUE_FULL_AUTOMATIC:
			return TrackingType.UNIQUE;
		case BLIND_FULL_AUTOMATIC:
			return TrackingType.BLIND;
		case NO_TRACKING:
			// NO_TRACKING still reports UNIQUE as its type, although its mode is OFF.
			return TrackingType.UNIQUE;
		}
		// Unreachable for the four constants. It is thrown if a constant is added without a
		// matching case here and in getTrackingMode.
		throw new IncompatibleClassChangeError();
	}

	public TrackingMode getTrackingMode() {
		switch (this) {
		case PERSONAL_FULL_AUTOMATIC:
		case UNIQUE_FULL_AUTOMATIC:
		case BLIND_FULL_AUTOMATIC:
			return TrackingMode.ON_AUTOMATIC_LINKS;
		case NO_TRACKING:
			return TrackingMode.OFF;
		}
		throw new IncompatibleClassChangeError();
	}

	public boolean isTrackingOn() {
		return getTrackingMode().mTrackingOn;
	}

	public boolean isTrackingDefined() {
		TrackingMode m = getTrackingMode();
		// True when tracking is OFF, or when it uses automatic links with a type other than
		// ANONYMOUS. Every current preset maps to one of these, so all four return true.
		return (m == TrackingMode.OFF) || (m == TrackingMode.ON_AUTOMATIC_LINKS && getTrackingType() != TrackingType.ANONYMOUS);
	}
}
