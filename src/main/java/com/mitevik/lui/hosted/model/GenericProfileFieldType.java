/*
 * Lists the profile field kinds offered to users. Each one pairs an underlying column data type
 * and an optional input validation type with a database-facing type name and two message-bundle
 * keys, one for the display name and one for the description. DATE is not a column type of its
 * own: it is stored as a STRING column with DATE validation. forUserColum maps a column definition
 * back to one of these kinds.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidationType;

public enum GenericProfileFieldType {
    /**
     * Only DATE sets a validation type; every other kind passes null and is identified by its data
     * type alone.
     */
    STRING(UserColumnDataType.STRING, null, "TEXT_VALUE", "hosted.msg.dataType.string", "hosted.msg.dataTypeDescription.string")
    ,LONG(UserColumnDataType.LONG, null, "NUMBER_VALUE", "hosted.msg.dataType.long", "hosted.msg.dataTypeDescription.long")
    ,BOOLEAN(UserColumnDataType.BOOLEAN, null, "YESNO", "hosted.msg.dataType.boolean", "hosted.msg.dataTypeDescription.boolean")
    ,SINGLE_VALUE_SUGGESTION_LIST(UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST, null, "SINGLE_SELECT", "hosted.msg.dataType.singleSelection", "hosted.msg.dataTypeDescription.singleSelection")
    ,MULTI_VALUE_SUGGESTION_LIST(UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST, null, "MULTI_SELECT", "hosted.msg.dataType.multipleSelection", "hosted.msg.dataTypeDescription.multipleSelection")
    ,DATE(UserColumnDataType.STRING, UserColumnInputValidationType.DATE, "DATE_VALUE", "hosted.msg.dataType.date", "hosted.msg.dataTypeDescription.date")
    ;

    /**
     * type of the underlying database column
     */
    public final UserColumnDataType mInternalDataType;
    /**
     * validation type of the field
     */
    public final UserColumnInputValidationType mValidationType;
    /**
     * display name for the (internal) database field's type
     */
    public final String mDatabaseName;
    /**
     * key for the display name in the message bundle
     */
    public final String mDisplayNameKey;
    /**
     * key for the description in the message bundle to describe the database type
     */
    public final String mDescriptionKey;

    private GenericProfileFieldType(UserColumnDataType pInternalDataType, UserColumnInputValidationType pValidationType, String pDatabaseName, String pDisplayNameKey, String pDescriptionKey) {
        mInternalDataType= pInternalDataType;
        mValidationType= pValidationType;
        mDatabaseName= pDatabaseName;
        mDisplayNameKey= pDisplayNameKey;
        mDescriptionKey= pDescriptionKey;
    }

    /**
     * Maps a column to its kind by data type. Because DATE shares STRING storage, a STRING column
     * counts as DATE only when its input validator is set and uses DATE validation. For example, a
     * STRING column with no validator maps to STRING.
     */
    public static GenericProfileFieldType forUserColum(UserColumnDefinition pUserColumn) {
        if (pUserColumn.getmType() == UserColumnDataType.BOOLEAN) {
            return GenericProfileFieldType.BOOLEAN;
        }
        else if (pUserColumn.getmType() == UserColumnDataType.LONG) {
            return GenericProfileFieldType.LONG;
        }
        else if (pUserColumn.getmType() == UserColumnDataType.STRING) {
            // The null check lets string columns without a validator fall through to STRING
            // instead of failing.
            if (pUserColumn.getmInputValidator() != null && pUserColumn.getmInputValidator().getmValidationType() == UserColumnInputValidationType.DATE) {
                return GenericProfileFieldType.DATE;
            }
            return GenericProfileFieldType.STRING;
        }
        else if (pUserColumn.getmType() == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
            return GenericProfileFieldType.SINGLE_VALUE_SUGGESTION_LIST;
        }
        else if (pUserColumn.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
            return GenericProfileFieldType.MULTI_VALUE_SUGGESTION_LIST;
        }
        else {
            // Any data type not handled above stops the call with an Error rather than a checked
            // exception.
            throw new Error("unknown / invalid column type");
        }
    }

}
