/*
 * Keeps a subscriber's sequence number, its values array indexed like the UserColumns "all" list,
 * and the column definitions. For a new subscriber (negative sequence number), the constructor
 * fills in the column defaults. isStructureChanged compares the stored columns with a hosted
 * object's current columns. Subclasses supply setValue.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.HostedListBase;
import com.mitevik.lui.hosted.model.it030.HostedObjectBase;
import com.mitevik.lui.hosted.model.it030.ListContainer;
import com.mitevik.lui.hosted.model.it030.MembershipAreaMode;

public abstract class SubscriberValuesBase {
   private long mSubscriberSeqNo;
   protected Object[] mValues;
   protected UserColumns mUserColumns;

   /**
    * @param subscriberSeqNo negative for a new subscriber
    */
   protected SubscriberValuesBase(long subscriberSeqNo, Object[] values, UserColumns userColumns) {
      mSubscriberSeqNo = subscriberSeqNo;
      mValues = values;
      mUserColumns = userColumns;

      //new subscriber - fill in default values of columns without a value
      if(mSubscriberSeqNo < 0 && mUserColumns != null) {
         int userColumnCount = mUserColumns.sizeOfAll();
         for(int userColumnIndex = 0; userColumnIndex < userColumnCount; userColumnIndex++) {
            UserColumnDefinition userColumn = mUserColumns.getFromAll(userColumnIndex);
            // Only empty slots are filled, and only with defaults not restricted to imported data;
            // the array is created on the first such default, so mValues stays null if there is
            // none.
            if((mValues == null || mValues[userColumnIndex] == null) && userColumn.getDefaultValue() != null && !userColumn.isDefaultValueForImportedDataOnly()) {
               if(mValues == null)
                  mValues = new Object[mUserColumns.sizeOfAll()];
               // Multi-value suggestion lists keep the raw default; every other type stores its
               // string form.
               mValues[userColumnIndex] = userColumn.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST ? userColumn.getDefaultValue() :  userColumn.getDefaultValueAsUserColumnString();
            }
         }
      }
   }

   public UserColumns getmUserColumns() {
      return mUserColumns;
   }

   /**
    * Returns null for every index while no values array exists.
    */
   public Object getValue(int index) {
      if(mValues == null)
         return null;
      return mValues[index];
   }

   public int getSizeOfAll() {
      return mUserColumns == null ? 0 : mUserColumns.sizeOfAll();
   }

   public UserColumnDefinition getUserColumn(int index) {
      return mUserColumns.getFromAll(index);
   }

   public long getmSubscriberSeqNo() {
      return mSubscriberSeqNo;
   }

   public void setmSubscriberSeqNo(long mSubscriberSeqNo) {
      this.mSubscriberSeqNo = mSubscriberSeqNo;
   }

   /**
    * Non-list objects are compared with their own columns. Lists are compared with the joined
    * container and list columns, except when the default layout is not V2, the membership area
    * mode is MULTIPLE and the sequence number is not -1. Differences only in display name or
    * description don't count as a change.
    */
   public boolean isStructureChanged(HostedObjectBase hostedObject) {
      boolean singleStructureUsed = true;
      if(hostedObject instanceof HostedListBase) {
         ListContainer listContainer = hostedObject.getListContainer();
         DefaultLayoutVersion defaultLayoutVersion = listContainer.getDefaultLayoutVersion(false);
         singleStructureUsed = false;
         if(defaultLayoutVersion != DefaultLayoutVersion.V2) {
            if(listContainer.getMembershipAreaMode() == MembershipAreaMode.MULTIPLE) {
               if(mSubscriberSeqNo != -1)
                  singleStructureUsed = true;
            }
         }
      }

      UserColumns combinedUserColumns;
      if(singleStructureUsed) {
         combinedUserColumns = hostedObject.getmUserColumns();
      } else {
         combinedUserColumns = HostedUtil.joinUserColumns(hostedObject);
      }
      return mUserColumns.equalsIgnoreAttributes(combinedUserColumns, UserColumnDefinition.Attribute.DISPLAY_NAME, UserColumnDefinition.Attribute.DESCRIPTION) == false;
   }

   public abstract void setValue(int index, Object value);
}
