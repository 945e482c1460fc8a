/*
 * Lists the import detail kinds that label SubscriberImportDetailCounter instances, each with a
 * fixed string in mResourceKeyPart set by the constructor.
 */
package com.mitevik.lui.hosted.model.it030;

public enum SubscriberImportDetailType {

    TOTAL ( "total" ),

    VALID ( "valid" ),

    NOT_PROCESSED ( "notProcessed" ),

    @Deprecated
    ERROR ( "error" ),

    INSERTED ( "inserted" ),

    UPDATED ( "updated" ),

    REMOVED ( "removed" );

    final public String mResourceKeyPart;

    SubscriberImportDetailType (
        String theResourceKeyPart
    ) {
        mResourceKeyPart=theResourceKeyPart;
    }
}
