package com.mitevik.lui.hosted.model.it030;

/**
 * System columns of a leaf-through list; reordering constants changes their ordinals.
 */
public enum LeafThroughListSystemColumn
{

   /**
    * Sequence number
    */
   SEQ_NO,

   /**
    * Subscription Time
    */
   SUBSCRIBE_TIME,
   
   /**
    * Listserv topics for the list member  
    */
   LISTSERV_LIST_TOPICS;

}
