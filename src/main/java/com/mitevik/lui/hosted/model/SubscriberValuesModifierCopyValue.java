/*
 * Copies one column's value into another column of a subscriber value row, converting between the
 * string, long, boolean, single-selection-list and multi-selection-list forms used in the row
 * array. modifyValues picks a converter by the source column's type, and each converter picks a
 * branch by the target column's type. A branch writes the target slot only when its conversion
 * succeeds; otherwise the existing value stays in place. Selection-list values are sequence
 * numbers that are turned into display texts and back through lists taken from the selection list
 * cache for the configured scope, optionally adding missing entries on the given connection. After
 * conversion the target column's input validator, if any, can reject the result, which restores
 * the value the slot held before.
 */
package com.mitevik.lui.hosted.model;

import com.mitevik.lib.io.ZXObjectStoreException;
import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.Sync;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.action.upload.UserColumnDataTypeGuesser;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumnInputType;
import com.mitevik.lui.hosted.model.it019.UserColumnInputValidator;
import com.mitevik.lui.model.it019.CacheScope;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Savepoint;

/**
 * Modifier for subscriber column values. Sets the value of a subscriber target column to the corresponding value of the
 * given source column.
 */
public class SubscriberValuesModifierCopyValue extends SubscriberValuesModifier {

  /**
   * Index of the slot in the row array that receives the converted value; also reported by
   * getTargetColumnIndex.
   */
  private int mTargetColumnIndex;
  private UserColumnDefinition mTargetColumn;
  private UserColumnDataType mTargetColumnType;
  /**
   * When true, an empty source never clears the target; see convertEmpty.
   */
  private boolean mTargetRequired;
  private int mSourceColumnIndex;
  private UserColumnDefinition mSourceColumn;
  private UserColumnDataType mSourceType;
  /**
   * When true, display texts missing from a target selection list are added to it instead of
   * making the conversion fail.
   */
  private boolean mCreateLookupTableEntries;
  /**
   * Scope passed to the selection list cache for every list lookup.
   */
  private CacheScope mScope;

  public SubscriberValuesModifierCopyValue(boolean pRecordChange, int pTargetColumnIndex,
                                           UserColumnDefinition pTargetColumn, int pSourceColumnIndex, UserColumnDefinition pSourceColumn, boolean pCreateLookupTableEntries,
                                           CacheScope pScope) {
    super(pRecordChange);

    mTargetColumnIndex = pTargetColumnIndex;
    mTargetColumn = pTargetColumn;
    mTargetColumnType = pTargetColumn.getmType();
    // Boolean and tracking-permission targets count as required whatever their input type, so an
    // empty source never blanks them.
    mTargetRequired = pTargetColumn.getmInputType() == UserColumnInputType.REQUIRED || mTargetColumnType == UserColumnDataType.BOOLEAN || mTargetColumnType == UserColumnDataType.TRACKING_PERMISSION;
    mSourceColumnIndex = pSourceColumnIndex;
    mSourceColumn = pSourceColumn;
    mSourceType = pSourceColumn.getmType();
    mCreateLookupTableEntries = pCreateLookupTableEntries;
    mScope = pScope;
  }

  @Override
  public int getTargetColumnIndex() {
    return mTargetColumnIndex;
  }

  @Override
  public void modifyValues(Object[] pValues, Connection pConnection)
      throws ZXObjectStoreException, InternalServerException, SQLException {
    // Kept so a value rejected by the validator can be put back.
    Object originalValue = pValues[mTargetColumnIndex];

    // Each branch casts the source slot to the form its type uses: a String for string, long,
    // boolean and single-list columns, and a long[] for multi-list columns. Source types not
    // listed here leave the target unchanged but still go through validation.
    if (mSourceType == UserColumnDataType.STRING) {
      convertString(pValues, (String) pValues[mSourceColumnIndex], pConnection);
    }
    else if (mSourceType == UserColumnDataType.LONG) {
      convertLong(pValues, (String) pValues[mSourceColumnIndex], pConnection);
    }
    else if (mSourceType.isBoolean()) {
      convertBoolean(pValues, (String) pValues[mSourceColumnIndex], pConnection);
    }
    else if (mSourceType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
      convertSingle(pValues, (String) pValues[mSourceColumnIndex], pConnection);
    }
    else if (mSourceType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
      convertMulti(pValues, (long[]) pValues[mSourceColumnIndex], pConnection);
    }

    // Validation runs on whatever is in the target slot now, converted or not; only its exception
    // matters here, since the return value is ignored.
    UserColumnInputValidator inputValidator = mTargetColumn.getmInputValidator();
    if (inputValidator != null) {
      try {
        inputValidator.transformAndValidateValueInput(mTargetColumn.getmName(), (String) pValues[mTargetColumnIndex], "hosted.msg.dateFormat.", LUIMain.getDefaultBundle());
      }
      catch (ZXUserColumnInputValidationException e) {
        // Reverts to the pre-conversion value rather than clearing the slot.
        pValues[mTargetColumnIndex] = originalValue;
      }
    }
  }

  /**
   * An empty string means no value and goes to convertEmpty; non-empty text is parsed or looked up
   * for the target type.
   */
  private void convertString(Object[] pValues, String pValue, Connection pConnection) throws ZXObjectStoreException, InternalServerException, SQLException {
    if (pValue.isEmpty()) {
      convertEmpty(pValues);
    }
    else {
      if (mTargetColumnType == UserColumnDataType.STRING) {
        pValues[mTargetColumnIndex] = pValue;
      }
      else if (mTargetColumnType == UserColumnDataType.LONG) {
        try {
          // Round-tripping through Long normalises the text, so "007" becomes "7"; text that is
          // not a plain signed decimal, such as " 42" with a leading space or "4.5", throws and
          // leaves the target unchanged.
          pValues[mTargetColumnIndex] = String.valueOf(Long.parseLong(pValue));
        }
        catch (NumberFormatException e) {
          // Do not convert, the value could not be converted
        }
      }
      else if (mTargetColumnType == UserColumnDataType.BOOLEAN || mTargetColumnType == UserColumnDataType.TRACKING_PERMISSION) {
        // Matched against the guesser's lists after lowercasing; text found in neither list leaves
        // the target unchanged.
        String lowercaseValue = pValue.toLowerCase();
        if (UserColumnDataTypeGuesser.TRUE_VALUES.contains(lowercaseValue)) {
          // Boolean-type values are stored as "T" or "F".
          pValues[mTargetColumnIndex] = "T";
        }
        else if (UserColumnDataTypeGuesser.FALSE_VALUES.contains(lowercaseValue)) {
          pValues[mTargetColumnIndex] = "F";
        }
      }
      else if (mTargetColumnType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
        // Single-list slots hold the entry's sequence number as a String, while the multi-list
        // branch below stores a one-element long[].
        Long seqNo = getSelectionListEntrySeqNo(mTargetColumn.getmSelectionListSource().getmSelectionListSeqNo(), pValue, pConnection);
        if (seqNo != null) {
          pValues[mTargetColumnIndex] = seqNo.toString();
        }
      }
      else if (mTargetColumnType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
        Long seqNo = getSelectionListEntrySeqNo(mTargetColumn.getmSelectionListSource().getmSelectionListSeqNo(), pValue, pConnection);
        if (seqNo != null) {
          pValues[mTargetColumnIndex] = new long[] {seqNo.longValue()};
        }
      }
    }
  }

  /**
   * Same as convertString except that a long source is already numeric text, so a long or string
   * target takes it as is without reparsing.
   */
  private void convertLong(Object[] pValues, String pValue, Connection pConnection) throws ZXObjectStoreException, InternalServerException, SQLException {
    if (pValue.isEmpty()) {
      convertEmpty(pValues);
    }
    else {
      if (mTargetColumnType == UserColumnDataType.STRING || mTargetColumnType == UserColumnDataType.LONG) {
        pValues[mTargetColumnIndex] = pValue;
      }
      else if (mTargetColumnType == UserColumnDataType.BOOLEAN || mTargetColumnType == UserColumnDataType.TRACKING_PERMISSION) {
        String lowercaseValue = pValue.toLowerCase();
        if (UserColumnDataTypeGuesser.TRUE_VALUES.contains(lowercaseValue)) {
          pValues[mTargetColumnIndex] = "T";
        }
        else if (UserColumnDataTypeGuesser.FALSE_VALUES.contains(lowercaseValue)) {
          pValues[mTargetColumnIndex] = "F";
        }
      }
      else if (mTargetColumnType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
        Long seqNo = getSelectionListEntrySeqNo(mTargetColumn.getmSelectionListSource().getmSelectionListSeqNo(), pValue, pConnection);
        if (seqNo != null) {
          pValues[mTargetColumnIndex] = seqNo.toString();
        }
      }
      else if (mTargetColumnType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
        Long seqNo = getSelectionListEntrySeqNo(mTargetColumn.getmSelectionListSource().getmSelectionListSeqNo(), pValue, pConnection);
        if (seqNo != null) {
          pValues[mTargetColumnIndex] = new long[] {seqNo.longValue()};
        }
      }
    }
  }

  /**
   * Boolean source values reach here as "T" or "F" text; there is no empty check, so an empty
   * value is passed on to the branches.
   */
  private void convertBoolean(Object[] pValues, String pValue, Connection pConnection) throws ZXObjectStoreException, InternalServerException, SQLException {
    if (mTargetColumnType == UserColumnDataType.STRING) {
      pValues[mTargetColumnIndex] = pValue;
    }
    else if (mTargetColumnType == UserColumnDataType.LONG) {
      // Anything other than "F" counts as true, so "T" becomes "1" and "F" becomes "0".
      pValues[mTargetColumnIndex] = "F".equals(pValue) ? "0" : "1";
    }
    else if (mTargetColumnType.isBoolean()) {
      pValues[mTargetColumnIndex] = pValue;
    }
    else if (mTargetColumnType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
      // The raw "T" or "F" text is used as the display text to find or add in the target list.
      Long seqNo = getSelectionListEntrySeqNo(mTargetColumn.getmSelectionListSource().getmSelectionListSeqNo(), pValue, pConnection);
      if (seqNo != null) {
        pValues[mTargetColumnIndex] = seqNo.toString();
      }
    }
    else if (mTargetColumnType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
      Long seqNo = getSelectionListEntrySeqNo(mTargetColumn.getmSelectionListSource().getmSelectionListSeqNo(), pValue, pConnection);
      if (seqNo != null) {
        pValues[mTargetColumnIndex] = new long[] {seqNo.longValue()};
      }
    }
  }

  /**
   * "-1" marks an unset single-selection value; any other value is the sequence number of an entry
   * in the source column's list.
   */
  private void convertSingle(Object[] pValues, String pValue, Connection pConnection) throws ZXObjectStoreException, InternalServerException, SQLException {
    if ("-1".equals(pValue)) {
      convertEmpty(pValues);
    }
    else {
      if (mTargetColumnType == UserColumnDataType.STRING) {
        // A null result means the list or entry was not found, and the target is then left
        // unchanged.
        String displayText = getSelectionListEntryDisplayText(mSourceColumn.getmSelectionListSource().getmSelectionListSeqNo(), pValue, pConnection);
        if (displayText != null) {
          pValues[mTargetColumnIndex] = displayText;
        }
      }
      else if (mTargetColumnType == UserColumnDataType.LONG) {
        String displayText = getSelectionListEntryDisplayText(mSourceColumn.getmSelectionListSource().getmSelectionListSeqNo(), pValue, pConnection);
        if (displayText != null) {
          try {
            pValues[mTargetColumnIndex] = String.valueOf(Long.parseLong(displayText));
          }
          catch (NumberFormatException e) {
            // Do not convert, the value could not be converted
          }
        }
      }
      else if (mTargetColumnType == UserColumnDataType.BOOLEAN || mTargetColumnType == UserColumnDataType.TRACKING_PERMISSION) {
        String displayText = getSelectionListEntryDisplayText(mSourceColumn.getmSelectionListSource().getmSelectionListSeqNo(), pValue, pConnection);
        if (displayText != null) {
          String lowercaseText = displayText.toLowerCase();
          if (UserColumnDataTypeGuesser.TRUE_VALUES.contains(lowercaseText)) {
            pValues[mTargetColumnIndex] = "T";
          }
          else if (UserColumnDataTypeGuesser.FALSE_VALUES.contains(lowercaseText)) {
            pValues[mTargetColumnIndex] = "F";
          }
        }
      }
      else if (mTargetColumnType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
        String targetListSeqNo = mTargetColumn.getmSelectionListSource().getmSelectionListSeqNo();
        String sourceListSeqNo = mSourceColumn.getmSelectionListSource().getmSelectionListSeqNo();
        // When both columns use the same list the sequence number is valid for the target as is;
        // otherwise the entry is matched across lists by its display text.
        if (sourceListSeqNo.equals(targetListSeqNo)) {
          pValues[mTargetColumnIndex] = pValue;
        }
        else {
          String displayText = getSelectionListEntryDisplayText(sourceListSeqNo, pValue, pConnection);
          if (displayText != null) {
            Long seqNo = getSelectionListEntrySeqNo(targetListSeqNo, displayText, pConnection);
            if (seqNo != null) {
              pValues[mTargetColumnIndex] = seqNo.toString();
            }
          }
        }
      }
      else if (mTargetColumnType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
        String targetListSeqNo = mTargetColumn.getmSelectionListSource().getmSelectionListSeqNo();
        String sourceListSeqNo = mSourceColumn.getmSelectionListSource().getmSelectionListSeqNo();
        if (sourceListSeqNo.equals(targetListSeqNo)) {
          // Same list, so the single sequence number becomes a one-element array for the
          // multi-list target.
          pValues[mTargetColumnIndex] = new long[] {Long.parseLong(pValue)};
        }
        else {
          String displayText = getSelectionListEntryDisplayText(sourceListSeqNo, pValue, pConnection);
          if (displayText != null) {
            Long seqNo = getSelectionListEntrySeqNo(targetListSeqNo, displayText, pConnection);
            if (seqNo != null) {
              pValues[mTargetColumnIndex] = new long[] {seqNo.longValue()};
            }
          }
        }
      }
    }
  }

  /**
   * A one-element array holding -1 marks an unset multi value. Only a multi-list target is
   * handled; any other target type keeps its value.
   */
  private void convertMulti(Object[] pValues, long[] pValue, Connection pConnection) throws ZXObjectStoreException, InternalServerException, SQLException {
    if (pValue.length == 1 && pValue[0] == -1) {
      convertEmpty(pValues);
    }
    else {
      if (mTargetColumnType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
        String targetListSeqNo = mTargetColumn.getmSelectionListSource().getmSelectionListSeqNo();
        String sourceListSeqNo = mSourceColumn.getmSelectionListSource().getmSelectionListSeqNo();
        if (sourceListSeqNo.equals(targetListSeqNo)) {
          pValues[mTargetColumnIndex] = pValue;
        }
        else {
          // Every display text is resolved first; if any entry is missing from the source list the
          // method returns before touching the target list, so no partial set is written.
          String[] displayTexts = new String[pValue.length];
          for (int i = 0; i < displayTexts.length; i++) {
            displayTexts[i] = getSelectionListEntryDisplayText(sourceListSeqNo, pValue[i], pConnection);
            if (displayTexts[i] == null) {
              return;
            }
          }
          DBSelectionList list = LUIMain.getSelectionListCache().getEntry(mScope, targetListSeqNo);
          if (list != null) {
            long[] newSeqNos = new long[pValue.length];
            // The write lock is held across the whole loop so all sequence numbers come from one
            // state of the list.
            try (Sync.Lock lock = Sync.getWriteLock(list)) {
              if (mCreateLookupTableEntries) {
                // Entries added earlier in this loop are undone by rolling back to this savepoint
                // if a later text cannot be added, so a failed copy leaves neither new list
                // entries nor a changed target.
                Savepoint savepoint = pConnection.setSavepoint();
                for (int i = 0; i < displayTexts.length; i++) {
                  try {
                    DBSelectionList.SelectionListEntryForUpdate entry = new DBSelectionList.SelectionListEntryForUpdate(displayTexts[i], null, -1, -1);
                    list.addListEntry(entry, pConnection);
                    newSeqNos[i] = entry.getmSeqNo();
                  }
                  catch (DBSelectionList.ZXDuplicateDisplayValueException e) {
                    // A text already in the list reuses that entry's sequence number.
                    newSeqNos[i] = e.mSeqNoOfDuplicate;
                  }
                  catch (DBSelectionList.ZXDisplayValueEmptyException | DBSelectionList.ZXListFullException | HostedUtil.ZXValueNotSupportedInCharsetException | HostedUtil.ZXValueTooLongException e) {
                    pConnection.rollback(savepoint);
                    return;
                  }
                }
              }
              else {
                for (int i = 0; i < displayTexts.length; i++) {
                  DBSelectionList.SelectionListEntryForUpdate entry = list.getListEntry(displayTexts[i], pConnection);
                  if (entry != null) {
                    newSeqNos[i] = entry.getmSeqNo();
                  }
                  else {
                    // Without creation, any text missing from the target list abandons the whole
                    // copy; for example, source {3, 8} with texts "a" and "b" maps only if both
                    // "a" and "b" exist in the target list.
                    return;
                  }
                }
              }
            }
            // Reached only when every element was mapped, since each loop iteration either fills
            // its slot or returns, so newSeqNos has no unfilled slots.
            pValues[mTargetColumnIndex] = newSeqNos;
          }
        }
      }
    }
  }

  /**
   * Writes the empty marker for the target type: "" for string and long, "-1" for single lists,
   * {-1} for multi lists. Required targets, and boolean-type targets, keep their current value.
   */
  private void convertEmpty(Object[] pValues) {
    if (!mTargetRequired) {
      if (mTargetColumnType == UserColumnDataType.STRING || mTargetColumnType == UserColumnDataType.LONG) {
        pValues[mTargetColumnIndex] = "";
      }
      else if (mTargetColumnType == UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
        pValues[mTargetColumnIndex] = "-1";
      }
      else if (mTargetColumnType == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
        pValues[mTargetColumnIndex] = new long[] {-1};
      }
    }
  }

  private String getSelectionListEntryDisplayText(String pListSeqNo, String pSeqNo, Connection pConnection) throws InternalServerException, SQLException {
    // Parses the String form used in single-list slots; non-numeric text throws
    // NumberFormatException to the caller.
    return getSelectionListEntryDisplayText(pListSeqNo, Long.parseLong(pSeqNo), pConnection);
  }

  /**
   * Returns null when the list is not in the cache or has no entry with that sequence number.
   */
  private String getSelectionListEntryDisplayText(String pListSeqNo, long pSeqNo, Connection pConnection) throws InternalServerException, SQLException {
    DBSelectionList list = LUIMain.getSelectionListCache().getEntry(mScope, pListSeqNo);
    if (list != null) {
      DBSelectionList.SelectionListEntryForUpdate entry = list.getListEntry(pSeqNo, pConnection);
      if (entry != null) {
        return entry.getmDisplayText();
      }
    }
    return null;
  }

  /**
   * With creation enabled the text is added as a new entry, or the existing entry's number is
   * taken on a duplicate; texts the list rejects (empty, too long, unsupported in the charset, or
   * a full list) yield null. Without creation the trimmed text is only looked up.
   */
  private Long getSelectionListEntrySeqNo(String pListSeqNo, String pDisplayText, Connection pConnection) throws ZXObjectStoreException, InternalServerException, SQLException {
    DBSelectionList list = LUIMain.getSelectionListCache().getEntry(mScope, pListSeqNo);
    if (list != null) {
      if (mCreateLookupTableEntries) {
        long seqNo;
        // Holding the list's write lock makes the add wait for other holders of that lock.
        try (Sync.Lock lock = Sync.getWriteLock(list)) {
          DBSelectionList.SelectionListEntryForUpdate entry = new DBSelectionList.SelectionListEntryForUpdate(pDisplayText, null, -1, -1);
          list.addListEntry(entry, pConnection);
          seqNo = entry.getmSeqNo();
        }
        catch (DBSelectionList.ZXDuplicateDisplayValueException e) {
          seqNo = e.mSeqNoOfDuplicate;
        }
        catch (DBSelectionList.ZXDisplayValueEmptyException | HostedUtil.ZXValueTooLongException | HostedUtil.ZXValueNotSupportedInCharsetException | DBSelectionList.ZXListFullException e) {
          return null;
        }
        return Long.valueOf(seqNo);
      }
      else {
        // Trimmed here but not on the create path above, so " a " matches an entry "a" only when
        // entries are not created.
        DBSelectionList.SelectionListEntryForUpdate entry = list.getListEntry(pDisplayText.trim(), pConnection);
        if (entry != null) {
          return Long.valueOf(entry.getmSeqNo());
        }
      }
    }
    // Null when the list is not in the cache or no matching entry exists; callers then leave the
    // target unchanged.
    return null;
  }

}
