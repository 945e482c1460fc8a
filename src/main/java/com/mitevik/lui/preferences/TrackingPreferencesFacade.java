/*
 * Moves the default job tracking settings between a PreferencesUser and two fields. read derives
 * the mode from the enabled flag and the type from its stored name, and write stores the enabled,
 * automatic and type values back. The mode starts null, so read or setDefaultTrackingMode must run
 * before write or ismDefaultUseTracking.
 */
package com.mitevik.lui.preferences;

import com.mitevik.lui.model.it019.TrackingMode;
import com.mitevik.lui.model.it019.TrackingType;

public class TrackingPreferencesFacade{

	private TrackingMode mDefaultTrackingMode;
	private TrackingType mDefaultTrackingType = TrackingType.UNIQUE;
	
	public void read(final PreferencesUser preferences){
		if(preferences == null) throw new IllegalArgumentException("Registry may not be null.");
		
		// A missing enabled entry counts as true. The stored automatic flag is never read back, so
		// every enabled value becomes ON_AUTOMATIC_LINKS.
		if ( !preferences.getDefaultEntry(PreferencesUser.Key.JOB__TRACKING__ENABLED, Boolean.valueOf(true)) ) {
			mDefaultTrackingMode=TrackingMode.OFF;
		} else {
			mDefaultTrackingMode = TrackingMode.ON_AUTOMATIC_LINKS;
		}
		mDefaultTrackingType = TrackingType.getTypeByName(preferences.getDefaultEntry(PreferencesUser.Key.JOB__TRACKING__TYPE, TrackingType.UNIQUE.toString()));
	}
	
	public void write(final PreferencesUser preferences){
		if(preferences == null) throw new IllegalArgumentException("Registry may not be null.");
		
		preferences.putDefaultEntry(PreferencesUser.Key.JOB__TRACKING__ENABLED, ismDefaultUseTracking());
		// Automatic is true only for ON_AUTOMATIC_LINKS; any other mode, OFF included, stores
		// false.
		preferences.putDefaultEntry(PreferencesUser.Key.JOB__TRACKING__AUTOMATIC, mDefaultTrackingMode == TrackingMode.ON_AUTOMATIC_LINKS);
		preferences.putDefaultEntry(PreferencesUser.Key.JOB__TRACKING__TYPE, mDefaultTrackingType.toString());
	}
	
	public boolean ismDefaultUseTracking() { return mDefaultTrackingMode.mTrackingOn; }

	public TrackingMode getDefaultTrackingMode() { return mDefaultTrackingMode; }

	public void setDefaultTrackingMode(TrackingMode theTrackingMode) {mDefaultTrackingMode = theTrackingMode;}


	public TrackingType getDefaultTrackingType() {return mDefaultTrackingType;}

	public void setDefaultTrackingType(TrackingType theTrackingType) {
		// Null falls back to UNIQUE, so write always has a type name to store.
		mDefaultTrackingType = theTrackingType != null ? theTrackingType : TrackingType.UNIQUE;
	}
}
