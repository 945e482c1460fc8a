package com.mitevik.lui.hosted.model.it019;

/**
 * Allowed input types
 */
public enum UserColumnInputType {
    /**
     * The field must always have a value.
     */
    REQUIRED,
    /**
     * The field may remain empty.
     */
    OPTIONAL,
    /**
     * The field cannot be modified.
     */
    READ_ONLY,
    /**
     * Same as READ_ONLY, but the field is not displayed in the table.
     */
    HIDDEN
}
