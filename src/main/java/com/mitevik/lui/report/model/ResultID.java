/*
 * Immutable key that pairs a data source ID with a result key, with equality and hashing on both
 * fields.
 */
package com.mitevik.lui.report.model;

import com.mitevik.lib.util.Util;

public class ResultID{
    public final String mDataSourceId;
    public final Integer mResultKey;
    
    public ResultID(String aDataSourceId, Integer aResultKey){
		mDataSourceId = aDataSourceId;
		mResultKey = aResultKey;
	}
    
    @Override
    public int hashCode(){
		// Example: result key 4 adds 12 to five times the ID's hash. Both fields must be non-null
		// here, as both are dereferenced.
		return 5 * mDataSourceId.hashCode() + 3 * mResultKey.intValue();
	}

    @Override
    public boolean equals(Object aObject){
    	if (!(aObject instanceof ResultID)){
    		return false;
    	}
    	ResultID rid = (ResultID) aObject;
    	return Util.areObjectsEqual(rid.mDataSourceId, mDataSourceId)
    		&& Util.areObjectsEqual(rid.mResultKey, mResultKey);
	}
}
