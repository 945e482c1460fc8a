/*
 * Defines a fixed set of named column data types, each paired with a java.sql.Types code used when
 * writing nulls, plus lookups by name and by numeric index. getIndexForType and getTypeFromIndex
 * map the seven constants to 0..6 in declaration order, and the predicates group types by how
 * their values are held or stored.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.util.BaseType;

import java.sql.Types;

/**
 * Allowed column data types.
 */
public class UserColumnDataType extends BaseType {
    static final long serialVersionUID = -1109307445762876439L;

    /**
     * Each constant records the SQL type to pass when its column is set to null; both
     * selection-list types use LONGVARCHAR, and TRACKING_PERMISSION uses VARCHAR although
     * isBoolean counts it as boolean.
     */
    public static final UserColumnDataType BOOLEAN = new UserColumnDataType("boolean",
            Types.BOOLEAN);
    public static final UserColumnDataType LONG = new UserColumnDataType("long",
            Types.BIGINT);
    public static final UserColumnDataType STRING = new UserColumnDataType("string",
            Types.VARCHAR);
    public static final UserColumnDataType SINGLE_VALUE_SUGGESTION_LIST = new UserColumnDataType("singleSelection",
            Types.LONGVARCHAR);
    public static final UserColumnDataType MULTI_VALUE_SUGGESTION_LIST = new UserColumnDataType("multipleSelection",
            Types.LONGVARCHAR);
    public static final UserColumnDataType TRACKING_PERMISSION = new UserColumnDataType("trackingPermission",
            Types.VARCHAR);
    public static final UserColumnDataType CONSENT_TO_TERMS = new UserColumnDataType("consentToTerms",
            Types.BOOLEAN);

    /**
     * Type to use when setting to null
     */
    public final int mTypeForSetNull;

    /**
     * Private, so the constants above are the only instances; lookup by name goes through the
     * BaseType superclass in getTypeByName.
     */
    private UserColumnDataType(String aName, int aTypeForSetNull) {
        super(aName);
        mTypeForSetNull = aTypeForSetNull;
    }

    /**
     * @return type with the given name
     */
    public static UserColumnDataType getTypeByName(String aName) {
        return (UserColumnDataType) getTypeByName(UserColumnDataType.class, aName);
    }

    /**
     * @return index corresponding to the given type in the entire collection of types.
     */
    public static int getIndexForType(UserColumnDataType aDataType) {
        // Identity comparison works here because the constructor is private and every instance is
        // one of the shared constants.
        if (aDataType == BOOLEAN) {
            return 0;
        } else if (aDataType == LONG) {
            return 1;
        } else if (aDataType == STRING) {
            return 2;
        } else if (aDataType == SINGLE_VALUE_SUGGESTION_LIST) {
            return 3;
        } else if (aDataType == MULTI_VALUE_SUGGESTION_LIST) {
            return 4;
        } else if (aDataType == TRACKING_PERMISSION) {
            return 5;
        } else {
            // Reached for CONSENT_TO_TERMS and for any other argument, null included, so every
            // input yields an index in 0..6.
            return 6;
        }
    }

    /**
     * Counterpart to getIndexForType
     */
    public static UserColumnDataType getTypeFromIndex(int aTypeIndex) {
        // Inverse of getIndexForType: index 3 gives SINGLE_VALUE_SUGGESTION_LIST, and
        // getIndexForType of that returns 3 again.
        switch (aTypeIndex) {
            case 0:
                return BOOLEAN;
            case 1:
                return LONG;
            case 2:
                return STRING;
            case 3:
                return SINGLE_VALUE_SUGGESTION_LIST;
            case 4:
                return MULTI_VALUE_SUGGESTION_LIST;
            case 5:
                return TRACKING_PERMISSION;
            // Any index outside 0..5, such as -1 or 7, maps to CONSENT_TO_TERMS, matching the
            // fallback index 6.
            default:
                return CONSENT_TO_TERMS;
        }
    }

    /**
     * @return true if type must be stored as boolean
     */
    public boolean isStoredAsBoolean() {
        return (this == BOOLEAN || this == CONSENT_TO_TERMS);
    }


    /**
     * @return true if type holds a boolean value
     */
    public boolean isBoolean() {
        // Unlike isStoredAsBoolean this also includes TRACKING_PERMISSION, whose null type is
        // VARCHAR rather than BOOLEAN.
        return (this == BOOLEAN || this == TRACKING_PERMISSION || this == CONSENT_TO_TERMS);
    }


    /**
     * @return true if type is single or multi selection list
     */
    public boolean isSelectionListBased() {
        return (this == MULTI_VALUE_SUGGESTION_LIST) || (this == SINGLE_VALUE_SUGGESTION_LIST);
    }

}
