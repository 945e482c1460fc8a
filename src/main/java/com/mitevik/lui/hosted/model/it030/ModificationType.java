/*
 * Lists the kinds of data modification, each with a resource-key fragment and flags saying whether
 * it inserts, updates or deletes data.
 */
package com.mitevik.lui.hosted.model.it030;

public enum ModificationType {
	REMOVE("remove", false, false, true), 
	INSERT("insert", true, false, false), 
	UPDATE("update", false, true, false), 
	/**
	 * SYNCHRONIZE inserts and updates but does not delete; FULL_SYNCHRONIZE sets all three flags,
	 * and READ_ONLY sets none.
	 */
	SYNCHRONIZE("synchronize", true, true, false),
	READ_ONLY("readOnly", false, false, false),
	FULL_SYNCHRONIZE("fullSynchronize", true, true, true);
	
	public final String mResourceKeyPart;
	public final boolean mInsertsData;
	public final boolean mUpdatesData;
	public final boolean mDeletesData;
	
	private ModificationType(String pResourceKeyPart, boolean pInsertsData, boolean pUpdatesData, boolean pDeletesData) {
		mResourceKeyPart = pResourceKeyPart;
		mInsertsData = pInsertsData;
		mUpdatesData = pUpdatesData;
		mDeletesData = pDeletesData;
	}
	
}
