/*
 * Sources of a subscription change, each with its change-log entry code and whether the subscriber
 * issued it, which is true only for the three SUBSCRIBER_ constants.
 */
package com.mitevik.lui.hosted.model;

public enum SubscriptionChangeSource
{
	    ADMIN_ADD("ADM_ADD", false),
	    ADMIN_DELETE("ADM_DEL", false),
	    ADMIN_ADDRESS_CHANGE("ADM_ADR", false),
	    AUTO_DELETE("AUT_DEL", false),
		SUBSCRIBER_ADD("SUB_ADD", true),
		SUBSCRIBER_DELETE("SUB_DEL", true),
		SUBSCRIBER_ADDRESS_CHANGE("SUB_ADR", true),
		;
	    
	    public final String mChangeLogEntryCode;
	    
	    public final boolean mIssuedBySubscriber;
	    
	    private SubscriptionChangeSource(String changeLogEntryCode, boolean issuedBySubscriber)
	    {
	    	mChangeLogEntryCode = changeLogEntryCode;
	    	mIssuedBySubscriber = issuedBySubscriber;
	    }
}
