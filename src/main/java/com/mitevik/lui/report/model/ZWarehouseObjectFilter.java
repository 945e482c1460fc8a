package com.mitevik.lui.report.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.model.it019.CacheScope;

import java.util.Objects;

/**
 * A class to specify which warehouse objects should be included when
 * computing a warehouse object_filter parameter. 
 */
public class ZWarehouseObjectFilter {
   public final int mListContainerSeqNo;
   public final int mListSeqNo;
   public final String mClassicListservListName;
   
   /**
    * The constructor.
    * 
    * @param listContSeqNo -1 means include all items.
    * @param listSeqNo -1 means include all lists in the list container.
    * @param classicListservListName if non-null, include the named listserv list.
    */
   public ZWarehouseObjectFilter(int listContSeqNo, int listSeqNo, String classicListservListName) {
      mListContainerSeqNo = listContSeqNo;
      mListSeqNo = listSeqNo;
      mClassicListservListName = classicListservListName;
   }
   
   /**
    * Whether this filter picks one or more warehouse objects.
    * 
    * @param cs The cache scope.
    * @return Whether this filter is valid.
    * @throws InternalServerException 
    */
   public boolean isValid(CacheScope cs)
         throws InternalServerException {
      // A container is looked up only when one is given. A list number is checked only inside that
      // container, and is ignored when the container is -1.
      if (mListContainerSeqNo > -1) {
         ListContainer lc = LUIMain.getListContainerCache().getEntry(cs, String.valueOf(mListContainerSeqNo));
         if (lc == null) {
            return false;
         }
         if (mListSeqNo > -1 && lc.getHostedList(String.valueOf(mListSeqNo)) == null) {
            return false;
         }
      }

      // Example: (-1, -1, null) picks nothing and is invalid, while (-1, -1, "x") is valid without
      // any cache lookup.
      return (mClassicListservListName != null) || mListContainerSeqNo != -1;
   }
   
   @Override
   public boolean equals(Object other) {
      if (!(other instanceof ZWarehouseObjectFilter)) {
         return false;
      }
      
      ZWarehouseObjectFilter wof = (ZWarehouseObjectFilter) other;
      
      // The listserv name is compared null-safely, so two filters without one are equal when both
      // numbers match.
      return (mListContainerSeqNo == wof.mListContainerSeqNo)
            && (mListSeqNo == wof.mListSeqNo)
            && Objects.equals(mClassicListservListName, wof.mClassicListservListName);
   }

   @Override
   public int hashCode() {
      return Objects.hash(mListContainerSeqNo, mListSeqNo, mClassicListservListName);
   }
}
