/*
 * Names the categories of Explorer content, with NONE for nodes in no category.
 */
package com.mitevik.lui.model;

public enum ExplorerTreeSyncType {
   NONE,
   JOBS,
   TARGET_GROUPS,
   DATASETS,
   LOOKUP_TABLES,
   DROP_INS,
   SENDER_PROFILES,
   REPORTS,
   TEMPLATES
}
