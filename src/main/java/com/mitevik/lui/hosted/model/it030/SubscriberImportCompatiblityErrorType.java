package com.mitevik.lui.hosted.model.it030;

/**
 * Reasons an import is rejected because it does not fit the target list, the container or the
 * expected column layout.
 */
public enum SubscriberImportCompatiblityErrorType {

    //list compatibility
    LIST_INCOMPLETE,
    LIST_INCOMPATIBLE,

    //container compatibility
    CONTAINER_INCOMPLETE,
    CONTAINER_INCOMPATIBLE,

    /**
     * The import does not have the expected count of columns.
     */
    WRONG_IMPORT_COLUMN_COUNT,

    /**
     * The import's columns do not match the expected columns.
     */
    IMPORT_COLUMNS_INCOMPATIBLE
}
