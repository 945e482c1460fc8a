/*
 * Lists the reasons a whole import row can fail, each with a fixed string in mResourceKeyPart.
 */
package com.mitevik.lui.hosted.model.it030;

public enum SubscriberImportRowErrorType {

    NOT_IN_CONTAINER ( "notInContainer" ),

    CANT_UPDATE_PENDING ( "cantUpdatePending" ),

    CONFIRMED_IN_CONTAINER ( "confirmedInContainer" ),

    SUPPRESSED ( "suppressed" ),

    PENDING_IN_CONTAINER ( "pendingInContainer" ),

    MANUALLY_CHANGED_IN_CONTAINER ( "manuallyChangedInContainer" ),

    NOT_IN_LIST ( "notInList" ),

    ALREADY_IN_LIST ( "alreadyInList" ),

    MANUALLY_CHANGED_IN_LIST ( "manuallyChangedInList" ),

    CANT_INSERT_PENDING_INTO_LIST ( "cantInsertPendingIntoList" ),

    /**
     * Unlike the other constants, the string here does not mirror the constant's name.
     */
    UNSUBSCRIBED_ADDRESS_IN_PROTECTED_LIST ( "addressRegisteredInListGuardTable" ),

    BOUNCED_ADDRESS ( "bouncedAddress" ),

    SPLITTING_FAILURE ( "splittingFailure" );

    final public String mResourceKeyPart;

    SubscriberImportRowErrorType(
        String theResourceKeyPart
    ) {
        mResourceKeyPart=theResourceKeyPart;
    }

}
