/*
 * Lists the kinds of node in the Explorer tree and ties each to the ExplorerTreeSyncType of the
 * content it carries. The root, RECIPIENT_WAREHOUSE and every *_PARENT type carry NONE. Content
 * nodes carry their category: for example, LIST, SEGMENT and SEGMENT_FOLDER all carry DATASETS,
 * and REPORT_DATA_SOURCE carries REPORTS.
 */
package com.mitevik.lui.model;

public enum ExplorerTreeNodeType {

   ROOT(ExplorerTreeSyncType.NONE),

   MAIL_JOB_PARENT(ExplorerTreeSyncType.NONE),

   REPORT_PARENT(ExplorerTreeSyncType.NONE),

   USER_DEFINED_REPORT_PARENT(ExplorerTreeSyncType.NONE),
   USER_DEFINED_REPORT(ExplorerTreeSyncType.REPORTS),
   REPORT_DATA_SOURCE(ExplorerTreeSyncType.REPORTS),

   RECIPIENT_WAREHOUSE(ExplorerTreeSyncType.NONE),

   DATASET_PARENT(ExplorerTreeSyncType.NONE),
   DATASET(ExplorerTreeSyncType.DATASETS),
   LIST_CATEGORY(ExplorerTreeSyncType.DATASETS),
   LIST(ExplorerTreeSyncType.DATASETS),
   SEGMENT_FOLDER(ExplorerTreeSyncType.DATASETS),
   SEGMENT(ExplorerTreeSyncType.DATASETS),

   LOOKUP_TABLE_PARENT(ExplorerTreeSyncType.NONE),
   LOOKUP_TABLE(ExplorerTreeSyncType.LOOKUP_TABLES),

   TARGET_GROUP_PARENT(ExplorerTreeSyncType.NONE),
   TARGET_GROUP(ExplorerTreeSyncType.TARGET_GROUPS),

   TEMPLATE_PARENT(ExplorerTreeSyncType.NONE),
   USER_TEMPLATE_PARENT(ExplorerTreeSyncType.NONE),
   USER_TEMPLATE(ExplorerTreeSyncType.TEMPLATES),
   SYSTEM_TEMPLATE_PARENT(ExplorerTreeSyncType.NONE),
   SYSTEM_TEMPLATE(ExplorerTreeSyncType.TEMPLATES),

   DROP_IN_PARENT(ExplorerTreeSyncType.NONE),
   DROP_IN(ExplorerTreeSyncType.DROP_INS),

   SENDER_PROFILE_PARENT(ExplorerTreeSyncType.NONE),
   SENDER_PROFILE(ExplorerTreeSyncType.SENDER_PROFILES),

   ;

   /**
    * Set once by the constructor, and read directly by other code because it is public and final.
    */
   public final ExplorerTreeSyncType mSyncType;

   private ExplorerTreeNodeType(ExplorerTreeSyncType syncType) {
      mSyncType = syncType;
   }

}
