/*
 * Holds one subscriber's values over a combined layout, where the first containerColumnCount
 * entries are container columns and the rest are list columns, and recalculates the derived
 * columns. setValue stores a normalized value and, when the value changes, flags the columns
 * derived from it in mMustCalculate. getCalculatedValues then evaluates the flagged derived
 * columns in a chosen range, over repeated passes, until no flag is left. The constructor builds
 * mSingleColumnIndexes, which the calculation uses to pass each result on to
 * DerivedFieldCalculationInfo.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.hosted.model.it030.DerivationRule;
import com.mitevik.lui.parser.DerivedFieldCalculationInfo;

import java.sql.Connection;
import java.util.Iterator;

public class SubscriberValues extends SubscriberValuesBase {
   /**
    * The ALL variants flag every derived column in the range before calculating, while MARKED
    * calculates only what setValue already flagged; CONTAINER limits the range to the container
    * entries and LIST to the entries after them.
    */
   public enum CalculationType {
      ALL,
      MARKED,
      CONTAINER_ALL,
      CONTAINER_MARKED,
      LIST_ALL,
      LIST_MARKED
   }

   /**
    * One flag per value slot; true means the derived column in that slot must be recalculated
    * before the values are returned.
    */
   private boolean[] mMustCalculate;
   /**
    * Number of leading entries that belong to the container; 0 when the values cover list columns
    * only.
    */
   private int mContainerColumnCount;
   /**
    * number of single fields in the container section
    * container (0 - mContainerSizeOfSingle - 1)
    * list (mContainerSizeOfSingle - Last)
    */
   private int mContainerSizeOfSingle;
   /**
    * index of all field to single field index, -1 for multi value suggestion lists
    */
   private int[] mSingleColumnIndexes;

   private static final String RESULT_TOO_LONG_ELLIPSIS = "...";

   /**
    * Uses sequence number -1, which the base constructor treats as a new subscriber, so column
    * defaults are filled in.
    */
   public SubscriberValues(UserColumns userColumns, int containerColumnCount) {
      this(-1, null, userColumns, containerColumnCount);
   }

   /**
    * additional data of subscriber
    * @param values original userColumn values
    */
   public SubscriberValues(long subscriberSeqNo, Object[] values, UserColumns userColumns, int containerColumnCount) {
      super(subscriberSeqNo, values, userColumns);
      mContainerColumnCount = containerColumnCount;
      mContainerSizeOfSingle = 0;

      if(mUserColumns != null) {
         int userColumnCount = mUserColumns.sizeOfAll();
         // The base constructor may already have allocated the array while filling defaults; an
         // empty one is created only if it did not.
         if(mValues == null)
            mValues = new Object[userColumnCount];
         mMustCalculate = new boolean[mValues.length];

         // Multi-value suggestion lists get no single index; e.g. types STRING, MULTI, STRING with
         // containerColumnCount 2 give indexes 0, -1, 1 and mContainerSizeOfSingle 1.
         int singleColumnIndex = 0;
         mSingleColumnIndexes = new int[userColumnCount];
         for(int userColumnIndex = 0; userColumnIndex < userColumnCount; userColumnIndex++) {
            //suggestion list - multi is not single
            if(mUserColumns.getFromAll(userColumnIndex).getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
               mSingleColumnIndexes[userColumnIndex] = -1;
            } else {
               mSingleColumnIndexes[userColumnIndex] = singleColumnIndex++;
               if(userColumnIndex < mContainerColumnCount)
                  mContainerSizeOfSingle++;
            }
         }
      }
   }

   @Override
   public void setValue(int index, Object value) {
      UserColumnDefinition userColumn = mUserColumns.getFromAll(index);
      setValue(index, value, userColumn);
   }

   /**
    * Blank strings become ""; derived values become strings, and a derived STRING longer than 100
    * chars keeps its first 97 chars plus "...", for exactly 100.
    */
   private void setValue(int index, Object value, UserColumnDefinition userColumn) {
      if(value instanceof String && ((String)value).trim().isEmpty())
         value = "";
      if(userColumn.isDerivedColumn() && value != null) {
         value = value.toString();
         if(userColumn.getmType() == UserColumnDataType.STRING && ((String)value).length() > 100)
            value = ((String)value).substring(0, 100-RESULT_TOO_LONG_ELLIPSIS.length()) + RESULT_TOO_LONG_ELLIPSIS;
      }
      // Setting an equal value flags nothing, so unchanged inputs cause no recalculation of
      // dependents.
      if(!Util.areObjectsEqual(mValues[index], value)) {
         mValues[index] = value;
         //mark all columns derived from this one for recalculation
         int[] derivedIndexes = userColumn.getmDerivedColumns();
         if(derivedIndexes != null) {
            for(int derivedIndex : derivedIndexes) {
               int combinedIndex;
               // Derived indexes are relative to their own section, so a change in a list column
               // shifts them past the container; e.g. with 5 container columns, derived index 2
               // becomes slot 7.
               if(index < mContainerColumnCount) {
                  combinedIndex = derivedIndex;
               } else {
                  combinedIndex = derivedIndex + mContainerColumnCount;
               }
               mMustCalculate[combinedIndex] = true;
            }
         }
      }
   }

   /**
    * Returns the internal array itself, not a copy; appendValue and internalConnection are used
    * only to build the calculation info.
    */
   public Object[] getCalculatedValues(CalculationType calculationType, Long appendValue, Connection internalConnection) throws InternalServerException {
      int userColumnDerivedCount = mUserColumns.sizeOfDerivedColumns(false);
      // Without derived columns nothing is flagged or calculated.
      if(userColumnDerivedCount == 0)
         return mValues;

      int startIndex = getCalculationStartIndex(calculationType);
      int lastIndex = getCalculationEndIndex(calculationType);
      //the "all" types mark every derived column of the range as requiring calculation
      if(calculationType == CalculationType.ALL || calculationType == CalculationType.LIST_ALL || calculationType == CalculationType.CONTAINER_ALL) {
         for(int index = startIndex; index < lastIndex; index++) {
            UserColumnDefinition derivedUserColumn = mUserColumns.getFromAll(index);
            DerivationRule derivationRule = derivedUserColumn.getmDerivationRule();
            // Columns without a derivation rule are not derived and stay unflagged.
            if(derivationRule != null)
               mMustCalculate[index] = true;
         }
      }

      if(isRecalculateRequired(startIndex, lastIndex)) {
         DerivedFieldCalculationInfo calculationInfo = new DerivedFieldCalculationInfo(this, calculationType, appendValue, internalConnection);
         // A column is computed only once none of its referenced columns is still flagged; its new
         // value may flag further columns through setValue, so passes repeat until the range is
         // clear.
         do {
            for(int index = startIndex; index < lastIndex; index++) {
               if(mMustCalculate[index]) {
                  UserColumnDefinition derivedUserColumn = mUserColumns.getFromAll(index);
                  DerivationRule derivationRule = derivedUserColumn.getmDerivationRule();
                  //test - all interdependent information must be calculated
                  boolean isCalculationAvailable = true;
                  Iterator<String> names = derivationRule.getNamesOfReferencedUserColumns();
                  while(names != null && names.hasNext()) {
                     String name = names.next();
                     int referencedUserColumnIndex = mUserColumns.indexOfAll(name);
                     // A referenced column is still pending, so this column is postponed to a
                     // later pass.
                     if(mMustCalculate[referencedUserColumnIndex]) {
                        isCalculationAvailable = false;
                        break;
                     }
                  }
                  if(isCalculationAvailable) {
                     // A single index at or above mContainerSizeOfSingle is a list field, so the
                     // info is offset by the container's single-field count.
                     int singleFieldIndex = getIndexOfSingle(index);
                     //list fields are offset by the container fields
                     calculationInfo.adjustSingleFieldIndexOffset(singleFieldIndex >= mContainerSizeOfSingle ? mContainerSizeOfSingle : 0);
                     Object resultValue = derivationRule.getResult(calculationInfo);
                     //boolean TRUE|FALSE must be adjusted to T|F
                     if(derivationRule.getResultDataType() == UserColumnDataType.BOOLEAN)
                        resultValue = ((Boolean)resultValue).booleanValue() ? "T" : "F";
                     setValue(index, resultValue, derivedUserColumn);
                     // The normalized value is handed to the calculation info so that later rules
                     // in the same run see it.
                     calculationInfo.setSingleValue(singleFieldIndex, mValues[index]);
                     // Cleared after setValue, which flags only this column's dependents.
                     mMustCalculate[index] = false;
                  }
               }
            }
         } while(isRecalculateRequired(startIndex, lastIndex));
      }

      return mValues;
   }

   private boolean isRecalculateRequired(int startIndex, int lastIndex) {
      for(int index = startIndex; index < lastIndex; index++)
         if(mMustCalculate[index])
            return true;
      return false;
   }

   public int getSizeOfSingle() {
      return mUserColumns == null ? 0 : mUserColumns.sizeOfSingle();
   }

   /**
    * for alldata and values buffer - including container
    */
   public int getIndexOfSingle(int allIndex) {
      return mSingleColumnIndexes[allIndex];
   }

   /**
    * List types start after the container entries; all others start at 0.
    */
   public int getCalculationStartIndex(CalculationType calculationType) {
      switch(calculationType) {
         case LIST_ALL:
         case LIST_MARKED:
            return mContainerColumnCount;
         default:
            return 0;
      }
   }

   /**
    * Container types stop at the end of the container entries; all others run to the last column.
    */
   public int getCalculationEndIndex(CalculationType calculationType) {
      switch(calculationType) {
         case CONTAINER_ALL:
         case CONTAINER_MARKED:
            return mContainerColumnCount;
         default:
            return getSizeOfAll();
      }
   }

   /**
    * newValues must hold at least mContainerColumnCount entries; the list entries are left
    * untouched.
    */
   public void reloadContainerValues(Object[] newValues) {
      System.arraycopy(newValues, 0, mValues, 0, mContainerColumnCount);
   }

   /**
    * Clears only the container entries; the list entries keep their values.
    */
   public void resetContainerValues() {
      for(int index = 0; index < mContainerColumnCount; index++)
         mValues[index] = null;
   }
}
