/*
 * Base for operations that change one target column of a subscriber and then recompute the derived
 * columns. Subclasses implement modifyValues and name the target column. The two merge methods
 * build a SubscriberValues from the original values, apply the target's value to be saved,
 * calculate the MARKED derived columns of the container or list section, and copy the results into
 * valuesToSave. The time in milliseconds is taken once at construction and passed as the
 * appendValue of every calculation this modifier runs.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.jdbc.DummyConnection;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Subclasses of this class are responsible for:
 * - modifying given field values;
 * - recalculating values of container userColumns;
 * - recalculating values of list userColumns.
 */
public abstract class SubscriberValuesModifier
{
   public final boolean mForListUpdate;

   private final long mCurrentTimeMillis = System.currentTimeMillis();

   protected SubscriberValuesModifier(boolean forListUpdate)
   {
      mForListUpdate = forListUpdate;
   }

   public abstract int getTargetColumnIndex();

   public abstract void modifyValues(Object[] subscriberValues, Connection internalConnection) throws ZXObjectStoreException, InternalServerException, SQLException;

   public void mergeAndCalculateContainerUserValues(
      ListContainer listContainer,
      long subscriberSeqNo,
      Object[] originalValues,
      Object[] valuesToSave) throws InternalServerException
   {
      // Without derived columns, valuesToSave is left unchanged.
      if(0 < listContainer.getmUserColumns().sizeOfDerivedColumns(false))
      {
         int containerColumnCount = listContainer.getUserColumnCount();
         SubscriberValues subscriberValues = new SubscriberValues(
            subscriberSeqNo,
            originalValues,
            listContainer.getmUserColumns(),
            containerColumnCount);
         int targetColumnIndex = this.getTargetColumnIndex();
         // A target in the list section is made relative by subtracting the container count; e.g.
         // with 4 container columns, target 6 becomes 2.
         int relativeTargetColumnIndex = targetColumnIndex < containerColumnCount ?
            targetColumnIndex :
            targetColumnIndex - containerColumnCount;
         subscriberValues.setValue(relativeTargetColumnIndex, valuesToSave[relativeTargetColumnIndex]);
         Object[] recalculatedValues = subscriberValues.getCalculatedValues(SubscriberValues.CalculationType.CONTAINER_MARKED, mCurrentTimeMillis, DummyConnection.GET_INTERNAL_CONNECTION);
         // Only the container entries are copied back into valuesToSave.
         System.arraycopy(recalculatedValues, 0, valuesToSave, 0, containerColumnCount);
      }
   }

   public void mergeAndCalculateListUserValues(
      ListContainer listContainer,
      HostedListBase hostedList,
      long subscriberSeqNo,
      Object[] originalValues,
      Object[] valuesToSave) throws InternalServerException
   {
      if(0 < hostedList.getmUserColumns().sizeOfDerivedColumns(false))
      {
         int containerColumnCount = listContainer.getUserColumnCount();
         // Container count 0: originalValues here holds list values only, starting at index 0.
         SubscriberValues subscriberValues = new SubscriberValues(
            subscriberSeqNo,
            originalValues,
            hostedList.getmUserColumns(),
            0);
         int targetColumnIndex = this.getTargetColumnIndex();
         int relativeTargetColumnIndex = targetColumnIndex - containerColumnCount;
         // The value is read at the target's absolute index in valuesToSave but written at its
         // list-relative index; e.g. with 4 container columns, target 6 becomes list slot 2.
         subscriberValues.setValue(relativeTargetColumnIndex, valuesToSave[targetColumnIndex]);
         Object[] recalculatedValues = subscriberValues.getCalculatedValues(SubscriberValues.CalculationType.LIST_MARKED, mCurrentTimeMillis, DummyConnection.GET_INTERNAL_CONNECTION);
         // The recalculated list values are written back after the container entries.
         System.arraycopy(recalculatedValues, 0, valuesToSave, containerColumnCount, recalculatedValues.length);
      }
   }
}
