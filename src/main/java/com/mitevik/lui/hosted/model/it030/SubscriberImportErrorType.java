/*
 * Deprecated list of import failure reasons, each with a fixed string in mResourceKeyPart. The
 * row-level reasons here, from NOT_IN_CONTAINER through SPLITTING_FAILURE, reappear with identical
 * strings in SubscriberImportRowErrorType. INVALID and the value-level reasons, such as
 * EMPTY_VALUE, VALUE_TOO_LONG or VALIDATION_FAILURE, exist only in this enum.
 */
package com.mitevik.lui.hosted.model.it030;

@Deprecated
public enum SubscriberImportErrorType {
    INVALID ( "invalid" ),

    NOT_IN_CONTAINER ( "notInContainer" ),

    CANT_UPDATE_PENDING( "cantUpdatePending" ),

    CONFIRMED_IN_CONTAINER( "confirmedInContainer" ),

    SUPPRESSED( "suppressed" ),

    PENDING_IN_CONTAINER( "pendingInContainer" ),

    MANUALLY_CHANGED_IN_CONTAINER( "manuallyChangedInContainer" ),

    NOT_IN_LIST ( "notInList" ),

    ALREADY_IN_LIST ( "alreadyInList" ),

    MANUALLY_CHANGED_IN_LIST ( "manuallyChangedInList" ),

    CANT_INSERT_PENDING_INTO_LIST ( "cantInsertPendingIntoList" ),

    SPLITTING_FAILURE ( "splittingFailure" ),

    EMPTY_VALUE ( "emptyValue" ),

    VALUE_TOO_LONG ( "valueTooLong" ),

    UNSUPPORTED_ENCODING_OF_STRING_VALUE( "unsupportedEncodingOfStringValue" ),

    INVALID_EMAIL ( "invalidEMail" ),

    INVALID_FULL_NAME ( "invalidFullName" ),

    VALUE_NOT_NUMERIC ( "valueNotNumeric" ),

    VALUE_NOT_BOOLEAN ( "valueNotBoolean" ),

    UNKNOWN_SELECTION_LIST_VALUE ( "unknownSelectionListValue" ),

    DEFAULT_VALUE_NO_LONGER_IN_SELECTION_LIST ( "defaultValueNoLongerInSelectionList" ),

    VALIDATION_FAILURE ( "validationFailure" );

    public final String mResourceKeyPart;

    SubscriberImportErrorType (
        String theResourceKeyPart
    ) {
        mResourceKeyPart=theResourceKeyPart;
    }

}
