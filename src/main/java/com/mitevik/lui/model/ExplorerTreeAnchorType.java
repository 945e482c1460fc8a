/*
 * The anchor kinds an Explorer anchor node can carry. ExplorerTree finds and checks anchors by
 * these values.
 */
package com.mitevik.lui.model;

public enum ExplorerTreeAnchorType
{
    JOBS_BY_FOLDERS,
    LOOKUP_TABLES,
    DROP_INS,
    USER_REPORTS,
    SENDER_PROFILES,
    TARGET_GROUPS,

    DATASETS,

    DATASET,
    SINGLE_LIST,
    LISTS_IN_DATASET,

    SUBSCRIBERS,

    SYSTEM_TEMPLATES,
    SYSTEM_TEMPLATE_FOLDER,
    USER_TEMPLATES,

    HIDDEN
}
