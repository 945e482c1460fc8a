/*
 * Keeps the ordered list of user column definitions, along with two partitions of the same
 * objects. One partition holds the multi-value suggestion-list columns and the other holds all
 * remaining columns; the mutating methods keep both in the same relative order as the full list.
 * Editing goes through a transient edit buffer and edit index. The buffer holds a clone of the
 * column at the index, or a blank column when the index equals the column count (the append slot),
 * and applyEditBuffer writes it back. Derivation rules of derived columns are bound to the owning
 * instance whenever columns are added, cloned or deserialised, and after petrify the mutators
 * throw PetrificationException.
 */
package com.mitevik.lui.hosted.model.it019;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.NotNull;
import com.mitevik.lib.util.Nullable;
import com.mitevik.lib.util.Petrifiable;
import com.mitevik.lib.util.PetrifiableVector;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lui.hosted.model.DefaultLayoutVersion;
import com.mitevik.lui.hosted.model.it030.DerivationRule;
import com.mitevik.lui.hosted.subs.model.AttributeValidationException;
import com.mitevik.lui.res.LUIResources;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.Vector;

public class UserColumns implements Petrifiable, Serializable {

  /**
   * Builds a set with one required STRING column named EMAIL whose display name comes from the
   * resource bundle; addElementForEdit leaves the edit index at 0 with a clone of that column in
   * the buffer.
   */
  public static UserColumns getDefault(LUIResources resources) {
		UserColumnDefinition emailColumn =
		  new UserColumnDefinition("EMAIL"
	      , resources.getString("hosted/listContainer.msg.defaultEMailColDisplayName")
	      , UserColumnDataType.STRING, UserColumnInputType.REQUIRED);

		UserColumns userColumns = new UserColumns();
		userColumns.addElementForEdit(emailColumn);

		return userColumns;
	}

	/**
	 * Deletes every column whose type is not CONSENT_TO_TERMS, together with the matching
	 * columnMapping entry when a mapping is given, so the mapping must be index-aligned with the
	 * columns.
	 */
	public static void removeNonConsentFields(UserColumns tempBuffer
	                                          , PetrifiableVector<MappedUserColumnInfo> columnMapping) {
	  // Walks from the last index down so a deletion only shifts entries already visited; e.g.
	  // with 4 columns, deleting index 2 moves index 3 to 2, which was already handled.
	  for(int i = tempBuffer.sizeOfAll() - 1; i >= 0; --i){
	    UserColumnDefinition userColumn = tempBuffer.getFromAll(i);
	    if (userColumn.getmType() != UserColumnDataType.CONSENT_TO_TERMS){
	      // delete
        tempBuffer.setmListEditIndex(i);
        tempBuffer.resetEditBuffer();
        tempBuffer.deleteEntryAt(i);
        if (columnMapping != null) {
          columnMapping.remove(i);
        }
	    }else{
	      if (columnMapping != null) {
	        MappedUserColumnInfo mapping = columnMapping.get(i);
	        if (mapping.getmOriginalIndex() > 0) {
	          // A surviving consent column whose mapping pointed at a later original position gets
	          // a mapping built from the old one with original index 0.
	          columnMapping.set(i, new MappedUserColumnInfo(mapping, 0));
	        }
	      }
	    }
	  }
  }

  /**
   * Only the first CONSENT_TO_TERMS column is removed; null is returned when there is none.
   */
  @Nullable
  public static UserColumnDefinition removeConsentField(@NotNull UserColumns tempBuffer
                        , @Nullable PetrifiableVector<MappedUserColumnInfo> columnMapping) {
    //ako u UserColumns postoji polje tipa "consent to terms", potrebno ga je obrisati (i od MappedUserColumnInfo)
    //i vratiti ga
    for(int i = 0; i < tempBuffer.sizeOfAll(); ++i){
	    UserColumnDefinition userColumn = tempBuffer.getFromAll(i);
	    if (userColumn.getmType() == UserColumnDataType.CONSENT_TO_TERMS){
	      // The clone is taken before deleteEntryAt removes the column from all three lists.
	      UserColumnDefinition result = (UserColumnDefinition)userColumn.clone();
	      // delete
        tempBuffer.setmListEditIndex(i);
        tempBuffer.resetEditBuffer();
        tempBuffer.deleteEntryAt(i);
        if (columnMapping != null) {
          columnMapping.remove(i);
        }
        return result;
	    }
	  }
    return null;
  }

  /**
   * Blank optional STRING column used as the buffer for the append slot and after deserialising a
   * set with no columns.
   */
  public UserColumnDefinition initNewElement() {
    return new UserColumnDefinition("", "", UserColumnDataType.STRING, UserColumnInputType.OPTIONAL);
  }

  /**
   * Rebuilds the transient edit state; mEditIndex is 0 after deserialisation, so the buffer
   * becomes a clone of column 0 or, with no columns, the blank element for append slot 0.
   */
  private synchronized void readObject(ObjectInputStream p) throws IOException, ClassNotFoundException {
    p.defaultReadObject();

    if (sizeOfAll() > 0) {
      mEditBuffer = (UserColumnDefinition)getFromAll(0).clone();
    } else {
      mEditBuffer = initNewElement();
    }
    // Reattach the derivation rules to this instance
    if (mEditBuffer.isDerivedColumn()) {
      mEditBuffer.getmDerivationRule().setUserColumns(this);
    }
    for (UserColumnDefinition userColumnDefinition : mColumns) {
      if (userColumnDefinition.isDerivedColumn()) {
        userColumnDefinition.getmDerivationRule().setUserColumns(this);
      }
    }
  }


  /**
   * Full ordered column list; its positions are the index space for getFromAll, the edit index,
   * derived-column references and the columnMapping parameters.
   */
  private PetrifiableVector<UserColumnDefinition> mColumns =
    new PetrifiableVector<UserColumnDefinition>(UserColumnDefinition.class);
  /**
   * Every column not of type MULTI_VALUE_SUGGESTION_LIST, holding the same objects as mColumns.
   */
  private PetrifiableVector<UserColumnDefinition> mSingleValueColumns =
    new PetrifiableVector<UserColumnDefinition>(UserColumnDefinition.class);
  /**
   * Only MULTI_VALUE_SUGGESTION_LIST columns, holding the same objects as mColumns.
   */
  private PetrifiableVector<UserColumnDefinition> mMultiValueColumns =
    new PetrifiableVector<UserColumnDefinition>(UserColumnDefinition.class);

  /**
   * Not transient, so a petrified instance is still petrified after deserialisation.
   */
  private boolean mPetrified;

  /**
   * Set-level change flag; isChanged also asks the buffer and every column.
   */
  private transient boolean mChanged;
  /**
   * Working copy that callers edit; applyEditBuffer commits it to the list.
   */
  private transient UserColumnDefinition mEditBuffer;
  /**
   * Position being edited: 0 to the column count, where the count means the append slot, or -1 for
   * no edit.
   */
  private transient int mEditIndex;

  /**
   * Position of the first CONSENT_TO_TERMS column in mColumns, or -1; unlike countColumnsOfType it
   * does not skip empty columns.
   */
  public int getConsentFieldIndex() {
    for(int i = 0; i < sizeOfAll(); ++i){
      UserColumnDefinition def = getFromAll(i);
      if (def.getmType() == UserColumnDataType.CONSENT_TO_TERMS){
        return i;
      }
    }
    return -1;
  }

  public synchronized int sizeOfAll() {
    return mColumns.size();
  }

  /**
   * Counts each column whose input type is in the set, empty columns included.
   */
  private synchronized int countColumnsByInputType(EnumSet<UserColumnInputType> inputTypes) {
    int result = 0;
    for (int i = 0; i < mColumns.size(); ++i) {
      UserColumnDefinition columnDefinition = mColumns.elementAt(i);
      if (inputTypes.contains(columnDefinition.getmInputType()))
        ++result;
    }
    return result;
  }

  public synchronized int countColumnsVisibleForSubscriber() {
    // Everything except HIDDEN counts, so READ_ONLY columns are included here.
    return countColumnsByInputType(EnumSet.complementOf(EnumSet.of(UserColumnInputType.HIDDEN)));
  }

  public synchronized int countColumnsNotEditableForSubscriber() {
    return countColumnsByInputType(EnumSet.of(UserColumnInputType.READ_ONLY, UserColumnInputType.HIDDEN));
  }

  public synchronized int countColumnsEditableForSubscriber() {
    return countColumnsByInputType(EnumSet.of(UserColumnInputType.REQUIRED, UserColumnInputType.OPTIONAL));
  }

  public synchronized UserColumnDefinition getFromAll(int i) {
    return mColumns.elementAt(i);
  }

  public synchronized int sizeOfSingle() {
    return mSingleValueColumns.size();
  }

  public synchronized UserColumnDefinition getFromSingle(int i) {
    return mSingleValueColumns.elementAt(i);
  }

  public synchronized int sizeOfMulti() {
    return mMultiValueColumns.size();
  }

  /**
   * Each count skips empty columns, so this is true only if some non-empty column is
   * CONSENT_TO_TERMS, BOOLEAN or TRACKING_PERMISSION.
   */
  public synchronized boolean containsBooleanColumns() {
    return countColumnsOfType(UserColumnDataType.CONSENT_TO_TERMS)
        + countColumnsOfType(UserColumnDataType.BOOLEAN)
        + countColumnsOfType(UserColumnDataType.TRACKING_PERMISSION) > 0;
  }


  public synchronized boolean containsDerivedFields() {
    for (int i = 0; i < mColumns.size(); i++) {
      UserColumnDefinition columnDefinition = mColumns.elementAt(i);
      if (columnDefinition.isDerivedColumn()) {
        return true;
      }
    }
    return false;
  }

  /**
   * Only the single-value partition is searched and empty columns are skipped; the two name
   * lookups below follow the same pattern and return the first match or null.
   */
  public synchronized boolean hasEmailDomainColumn() {
    for (UserColumnDefinition userColumnDefinition : mSingleValueColumns) {
      if (!userColumnDefinition.isEmpty()) {
        if (userColumnDefinition.getmPredefinedType() == PredefinedProfileFieldType.EMAIL_DOMAIN) {
          return true;
        }
      }
    }
    return false;
  }

  public synchronized String getTrackingPermissionColumnName(){
    for (UserColumnDefinition userColumnDefinition : mSingleValueColumns) {
      if (!userColumnDefinition.isEmpty()) {
        if (userColumnDefinition.getmType() == UserColumnDataType.TRACKING_PERMISSION) {
          return userColumnDefinition.getmName();
        }
      }
    }
    return null;
  }

  public synchronized String getConsentToTermsColumnName(){
    for (UserColumnDefinition userColumnDefinition : mSingleValueColumns) {
      if (!userColumnDefinition.isEmpty()) {
        if (userColumnDefinition.getmType() == UserColumnDataType.CONSENT_TO_TERMS) {
          return userColumnDefinition.getmName();
        }
      }
    }
    return null;
  }

  /**
   * Unlike the lookups above, empty columns are not skipped here.
   */
  public synchronized String getTextOnlyColumnName() {
    for (UserColumnDefinition userColumnDefinition : mSingleValueColumns) {
      if (userColumnDefinition.getmPredefinedType() == PredefinedProfileFieldType.TEXT_ONLY) {
        return userColumnDefinition.getmName();
      }
    }
    return null;
  }

  /**
   * Empty columns never count.
   */
  private synchronized int countColumnsOfType(UserColumnDataType what) {
    int result = 0;
    for (int i = 0; i < mColumns.size(); ++i) {
      UserColumnDefinition columnDefinition = mColumns.elementAt(i);
      if (!columnDefinition.isEmpty() && columnDefinition.getmType() == what)
        ++result;
    }
    return result;
  }

  public synchronized int sizeOfSelectionListColumns() {
    int result = 0;
    for (int i = 0; i < mColumns.size(); ++i) {
      UserColumnDefinition columnDefinition = mColumns.elementAt(i);
      if (!columnDefinition.isEmpty() && (null != columnDefinition.getmSelectionListSource()))
        ++result;
    }
    return result;
  }

  /**
   * Counts non-empty columns that have both a predefined type and a selection-list source.
   */
  public synchronized int sizeOfPredefinedTypeSingleSelectColumns() {
    int result = 0;
    for (int i = 0; i < mColumns.size(); ++i) {
      UserColumnDefinition columnDefinition = mColumns.elementAt(i);
      if (null != columnDefinition.getmPredefinedType() && !columnDefinition.isEmpty()
        && null != columnDefinition.getmSelectionListSource())
        ++result;
    }
    return result;
  }

  /**
   * Example: three non-empty columns with a derivation rule, one of them EMAIL_DOMAIN, give 2 with
   * filterEmailDomainColumn true and 3 with false.
   */
  public synchronized int sizeOfDerivedColumns(boolean filterEmailDomainColumn) {
    int result = 0;
    for (int i = 0; i < mColumns.size(); ++i) {
      UserColumnDefinition columnDefinition = mColumns.elementAt(i);

      if (filterEmailDomainColumn && columnDefinition.getmPredefinedType() == PredefinedProfileFieldType.EMAIL_DOMAIN) {
        continue;
      }

      if (!columnDefinition.isEmpty() && null != columnDefinition.getmDerivationRule())
        ++result;
    }
    return result;
  }

  public synchronized int sizeOfSingleSelectColumns() {
    return countColumnsOfType(UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST);
  }

  public synchronized UserColumnDefinition getFromMulti(int i) {
    return mMultiValueColumns.elementAt(i);
  }

  /**
   * Upper-cases the argument and compares exactly, so "email" finds a column stored as EMAIL, but
   * a stored name with lower-case letters never matches; a null name throws NullPointerException.
   */
  public synchronized UserColumnDefinition getByName(String name) {
    name = name.toUpperCase();
    for (int i = 0; i < mColumns.size(); ++i) {
      UserColumnDefinition columnDefinition = mColumns.elementAt(i);
      if (columnDefinition.getmName().equals(name))
        return columnDefinition;
    }
    return null;
  }

  public synchronized boolean ismPetrified() {
    return mPetrified;
  }

  /**
   * After this, each mutator that checks mPetrified, setChanged included, throws
   * PetrificationException, while the edit index and buffer can still be changed.
   */
  public synchronized void petrify() {
    mPetrified = true;
    mColumns.petrify();
    mSingleValueColumns.petrify();
    mMultiValueColumns.petrify();
  }

  @SuppressWarnings("unchecked")
  public synchronized void updateColumnReferences() throws InternalServerException {
    if (ismPetrified())
      throw new PetrificationException();

    Vector[] infos = new Vector[sizeOfAll()];

    for (int i = 0; i < sizeOfAll(); ++i) {
      UserColumnDefinition info = getFromAll(i);
      DerivationRule derivationRule = info.getmDerivationRule();
      if (derivationRule != null) {
        Iterator<String> names = derivationRule.getNamesOfReferencedUserColumns();
        while ((names != null) && names.hasNext()) {
          String columnName = names.next();
          // Every referenced name must resolve to a column here; if indexOfAll returns -1, the
          // array access below throws ArrayIndexOutOfBoundsException.
          int targetColumnIndex = indexOfAll(columnName);

          Vector<Integer> refs = (Vector<Integer>) infos[targetColumnIndex];
          if (refs == null) {
            refs = new Vector<Integer>();
            infos[targetColumnIndex] = refs;
          }
          // Example: if column 3's rule references columns 0 and 1, both get 3 added; if column 4
          // also references column 0, column 0 ends with [3, 4].
          refs.add(i);
        }
      }
    }

    for (int i = 0; i < sizeOfAll(); ++i) {
      Vector<Integer> refs = (Vector<Integer>) infos[i];
      if (refs == null) {
        getFromAll(i).setmDerivedColumns(null);
      } else {
        int[] refIndices = new int[refs.size()];
        for (int j = 0; j < refs.size(); ++j) {
          refIndices[j] = refs.elementAt(j);
        }
        getFromAll(i).setmDerivedColumns(refIndices);
      }
    }
  }

  @Override
  public synchronized Object clone() {
    UserColumns result = new UserColumns();
    result.mColumns = (PetrifiableVector<UserColumnDefinition>) mColumns.clone();
    result.mSingleValueColumns = new PetrifiableVector<UserColumnDefinition>(UserColumnDefinition.class);
    result.mMultiValueColumns = new PetrifiableVector<UserColumnDefinition>(UserColumnDefinition.class);
    for (int i = 0; i < result.mColumns.size(); ++i) {
      UserColumnDefinition columnDefinition = result.mColumns.elementAt(i);
      if (columnDefinition.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
        result.mMultiValueColumns.addElement(columnDefinition);
      } else {
        result.mSingleValueColumns.addElement(columnDefinition);
      }
    }
    // Binds the derivation rules of the copied list's columns to the new set.
    for (int i = 0; i < result.mColumns.size(); ++i) {
      UserColumnDefinition columnDefinition = result.mColumns.elementAt(i);
      if (columnDefinition.isDerivedColumn()) {
        columnDefinition.getmDerivationRule().setUserColumns(result);
      }
    }
    // A null buffer stays null in the copy, which then keeps edit index 0.
    if (mEditBuffer != null) {
      result.mEditBuffer = (UserColumnDefinition)mEditBuffer.clone();
      if (result.mEditBuffer.isDerivedColumn()) {
        result.mEditBuffer.getmDerivationRule().setUserColumns(result);
      }
      result.mEditIndex = mEditIndex;
    }
    return result;
  }

  public synchronized UserColumns cloneAndInitialize() throws InternalServerException {
    UserColumns result = (UserColumns) clone();
    result.initMultiValueColumnMappingTables();
    return result;
  }

  public synchronized void initMultiValueColumnMappingTables() throws InternalServerException {
    for (int i = 0; i < sizeOfMulti(); ++i) {
      // Each multi-value column's selection-list source must be a MultiValueSelectionListSource,
      // or the cast throws ClassCastException.
      MultiValueSelectionListSource src = (MultiValueSelectionListSource) getFromMulti(i).getmSelectionListSource();
      src.initMappingTableDefinition();
    }
  }

  /**
   * Parses each column's default attributes with the validator for the given layout version only
   * as a check; the parse result is not kept.
   */
  public synchronized void validateDefaultAttributes(DefaultLayoutVersion defaultLayoutVersion) {

    for (int i = 0; i < sizeOfAll(); i++) {
      UserColumnDefinition userColumnDefinition = getFromAll(i);
      try {
        userColumnDefinition.getProfileFieldStyleValidator(defaultLayoutVersion)
            .parseAttributeList(null, userColumnDefinition.getmDefaultAttributes(), true);
      } catch (AttributeValidationException e) {
        // Invalid default attributes are discarded
        userColumnDefinition.setmDefaultAttributes(null);
      }
    }
  }

  /**
   * Drops unapplied edits by reloading the buffer from the column at the edit index, or a blank
   * element at the append slot; the index must be 0 or more, since -1 would reach getFromAll(-1)
   * when assertions are off.
   */
  public synchronized void resetEditBuffer() {
    assert (mEditIndex > -1) : "Invalid edit index";
    if (mEditIndex < sizeOfAll()) {
      mEditBuffer = (UserColumnDefinition)getFromAll(mEditIndex).clone();
    } else {
      mEditBuffer = initNewElement();
    }
    if (mEditBuffer.isDerivedColumn()) {
      mEditBuffer.getmDerivationRule().setUserColumns(this);
    }
  }

  /**
   * Removes the column at index from mColumns and its partition, then restores the edit position:
   * an earlier edit index is kept, a later one moves down by one, and editing the deleted entry or
   * nothing ends with -1.
   */
  public synchronized void deleteEntryAt(int index) {
    if (mPetrified)
      throw new PetrificationException("UserColumns is petrified.");

    // Saved because setmListEditIndex below overwrites the caller's edit index.
    int oldIndex = mEditIndex;

    setmListEditIndex(index);
    assert mEditIndex > -1;
    // An index equal to the column count is the append slot, so nothing is removed.
    if (mEditIndex < sizeOfAll()) {
      setChanged(true);
      UserColumnDefinition toDelete = getFromAll(mEditIndex);
      mColumns.removeElementAt(mEditIndex);
      if (toDelete.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
        mMultiValueColumns.remove(toDelete);
      } else {
        mSingleValueColumns.remove(toDelete);
      }

      // Set edit index to current or last user column entry
      if (mEditIndex == sizeOfAll()) {
        if (mEditIndex > 0) {
          mEditIndex--;
        }
      }
      // Set edit buffer to the newly selected user column
      if (mEditIndex > -1 && mEditIndex < sizeOfAll()) {
        mEditBuffer = (UserColumnDefinition)getFromAll(mEditIndex).clone();
      } else {
        mEditBuffer = initNewElement();
      }
      if (mEditBuffer.isDerivedColumn()) {
        mEditBuffer.getmDerivationRule().setUserColumns(this);
      }
    }

    // Example: editing 3 and deleting 1 gives 2, the same column in its new place; deleting 5
    // keeps 3; deleting 3 gives -1, overriding the choice made in the block above.
    if (oldIndex > -1 && oldIndex < index) {
      setmListEditIndex(oldIndex);
    } else if (oldIndex > index) {
      setmListEditIndex(oldIndex - 1);
    } else {
      resetEditIndex();
    }

    // Re-Set edit buffer
    if (mEditIndex > -1) {
      resetEditBuffer();
    }
  }

  /**
   * Needs an edit index on an existing column; the buffer is reset first, so unapplied edits are
   * lost, and the edit index follows the moved column.
   */
  public synchronized void moveCurrentEntry(boolean right) {
    assert (mEditIndex > -1);
    assert (mEditIndex < sizeOfAll());
    assert (mEditBuffer != null);
    resetEditBuffer();
    setChanged(true);

    UserColumnDefinition left = getFromAll(mEditIndex);
    UserColumnDefinition movedObject;
    if (right) {
      assert (mEditIndex < (sizeOfAll() - 1)) : "Unable to move last element to the right";
      movedObject = getFromAll(mEditIndex + 1);
      mColumns.set(mEditIndex + 1, left);
      mColumns.set(mEditIndex, movedObject);
      mEditIndex++;
    } else {
      assert (mEditIndex > 0) : "Unable to move first element to the left";
      movedObject = getFromAll(mEditIndex - 1);
      mColumns.set(mEditIndex - 1, left);
      mColumns.set(mEditIndex, movedObject);
      mEditIndex--;
    }

    // Change positions in mMultiValueColumns and mSingleValueColumns
    if (left.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST &&
        movedObject.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
      int leftIndex = mMultiValueColumns.indexOf(left);
      int movedIndex = mMultiValueColumns.indexOf(movedObject);
      mMultiValueColumns.set(movedIndex, left);
      mMultiValueColumns.set(leftIndex, movedObject);
    } else if (left.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST &&
               movedObject.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
      int leftIndex = mSingleValueColumns.indexOf(left);
      int movedIndex = mSingleValueColumns.indexOf(movedObject);
      mSingleValueColumns.set(movedIndex, left);
      mSingleValueColumns.set(leftIndex, movedObject);
    }
  }

  public synchronized int getmListEditIndex() {
    return mEditIndex;
  }

  /**
   * columnMapping needs one entry per current column, giving its position in old or -1 for a new
   * column; derivation rules are rewritten from old column names to new ones.
   */
  public synchronized void applyColumnNameChanges(PetrifiableVector<MappedUserColumnInfo> columnMapping, UserColumns old) {
    // Partitions are rebuilt from mColumns, since column types or order may have changed.
    mMultiValueColumns.clear();
    mSingleValueColumns.clear();
    for (int i = 0; i < sizeOfAll(); ++i) {
      UserColumnDefinition columnDefinition = getFromAll(i);
      if (columnDefinition.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
        mMultiValueColumns.add(columnDefinition);
      } else {
        mSingleValueColumns.add(columnDefinition);
      }
    }

    // Renaming goes through ":i" placeholders in two passes so swapped names do not collide: with
    // column 0 renamed A to B and column 1 renamed B to A, direct replacement would turn A into B
    // and then both into A, while the placeholders give :0 and :1 first and then B and A.
    for (int i = 0; i < sizeOfAll(); ++i) {
      UserColumnDefinition columnDefinition = getFromAll(i);
      int origIndex = columnMapping.get(i).getmOriginalIndex();
      if (origIndex > -1) {
        String oldColumnName = old.getFromAll(origIndex).getmName();
        if (!oldColumnName.isEmpty() && !oldColumnName.equals(columnDefinition.getmName())) {
          for (UserColumnDefinition userColumnDefinition : mColumns) {
            DerivationRule rule = userColumnDefinition.getmDerivationRule();
            if (rule != null) {
              rule.replaceFieldName(oldColumnName, ":" + Integer.toString(i));
            }
          }
        }
      }
    }

    for (int i = 0; i < sizeOfAll(); ++i) {
      UserColumnDefinition columnDefinition = getFromAll(i);
      int origIndex = columnMapping.get(i).getmOriginalIndex();
      if (origIndex > -1) {
        String oldColumnName = old.getFromAll(origIndex).getmName();
        // Columns whose old name was empty or is unchanged are left alone in both passes.
        if (!oldColumnName.isEmpty()) {
          String newColumnName = columnDefinition.getmName();
          if (!oldColumnName.equals(newColumnName)) {
            for (UserColumnDefinition userColumnDefinition : mColumns) {
              DerivationRule rule = userColumnDefinition.getmDerivationRule();
              if (rule != null) {
                rule.replaceFieldName(":" + Integer.toString(i), newColumnName);
              }
            }
          }
        }
      }
    }
  }

  /**
   * Does nothing without an edit index. At the append slot the buffer object itself is appended
   * and the index moves to the new append slot with a blank buffer; otherwise a clone replaces the
   * column only if it differs.
   */
  public synchronized void applyEditBuffer() {
    if (mPetrified)
      throw new PetrificationException("UserColumns is petrified.");

    if (mEditIndex < 0)
      return;
    assert (null != mEditBuffer) : "Invalid empty edit buffer";

    if (mEditIndex == sizeOfAll()) {
      // create
      mColumns.addElement(mEditBuffer);
      if (mEditBuffer.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
        mMultiValueColumns.addElement(mEditBuffer);
      } else {
        mSingleValueColumns.addElement(mEditBuffer);
      }
      ++mEditIndex;
      mEditBuffer = initNewElement();
      if (mEditBuffer.isDerivedColumn()) {
        mEditBuffer.getmDerivationRule().setUserColumns(this);
      }
      setChanged(true);
    } else {
      UserColumnDefinition oldColumn = getFromAll(mEditIndex);
      // An equal buffer leaves the column and the change flags untouched.
      if (!mEditBuffer.equals(oldColumn)) {
        UserColumnDefinition cloned = (UserColumnDefinition)mEditBuffer.clone();
        if (cloned.isDerivedColumn()) {
          cloned.getmDerivationRule().setUserColumns(this);
        }
        mColumns.set(mEditIndex, cloned);
        boolean oldMulti = oldColumn.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST;
        boolean newMulti =  cloned.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST ;
        if (oldMulti && newMulti) {
          mMultiValueColumns.set(mMultiValueColumns.indexOf(oldColumn), cloned);
        } else if (oldMulti || newMulti) {
          PetrifiableVector<UserColumnDefinition> list;
          int index = 0;
          if (newMulti) {
            list = mMultiValueColumns;
            mSingleValueColumns.remove(oldColumn);
          } else {
            list = mSingleValueColumns;
            mMultiValueColumns.remove(oldColumn);
          }
          // Example: columns [S0, M1, S2] with S2 turned multi-value: i = 1 finds M1, so index =
          // indexOf(M1) + 1 = 1 and the multi partition becomes [M1, S2'].
          for (int i = mEditIndex - 1; i > -1; --i) {
            UserColumnDefinition previous = getFromAll(i);
            if (( newMulti && previous.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)
              || (!newMulti && previous.getmType() != UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST)) {
              index = list.indexOf(previous) + 1;
              break;
            }
          }
          list.insertElementAt(cloned, index);
        } else {
          mSingleValueColumns.set(mSingleValueColumns.indexOf(oldColumn), cloned);
        }
        setChanged(true);
      }
    }
  }

  /**
   * Pushes the flag to the buffer and every column; throws when petrified, even when clearing the
   * flag.
   */
  public synchronized void setChanged(boolean c) {
    if (mPetrified)
      throw new PetrificationException("UserColumns is petrified.");

    mChanged = c;
    if (null != mEditBuffer)
      mEditBuffer.setChanged(c);
    for (int i = 0; (null != mColumns) && (i < mColumns.size()); ++i) {
      mColumns.elementAt(i).setChanged(c);
    }
  }

  /**
   * True if the set flag, the buffer or any column reports a change.
   */
  public synchronized boolean isChanged() {
    if (mChanged || (null != mEditBuffer && mEditBuffer.isChanged()))
      return true;
    for (int i = 0; (null != mColumns) && (i < mColumns.size()); ++i) {
      if (mColumns.elementAt(i).isChanged())
        return true;
    }
    return false;
  }

  /**
   * The range 0 to the column count is only checked by assertions; the count itself means the
   * append slot.
   */
  public synchronized void setmListEditIndex(int listEditIndex) {
    assert (listEditIndex > -1);
    assert (listEditIndex <= sizeOfAll());
    mEditIndex = listEditIndex;
  }

  /**
   * Appends entry itself and edits a clone of it; the edit index is set to the old count, which is
   * entry's position once it is added.
   */
  public synchronized void addElementForEdit(UserColumnDefinition entry) {
    if (mPetrified)
      throw new PetrificationException("UserColumns is petrified.");

    setmListEditIndex(sizeOfAll());
    // Clone edit buffer to avoid updates to the original
    mEditBuffer = (UserColumnDefinition) entry.clone();
    if (mEditBuffer.isDerivedColumn()) {
      mEditBuffer.getmDerivationRule().setUserColumns(this);
    }
    // Set UserColumns to entry and add to userColumns
    if (entry.isDerivedColumn()) {
      entry.getmDerivationRule().setUserColumns(this);
    }
    mColumns.add(entry);

    if (entry.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) {
      mMultiValueColumns.add(entry);
    } else {
      mSingleValueColumns.add(entry);
    }

    setChanged(true);
  }

  /**
   * Inserts entry itself at index and edits a clone of it; positions before index are not moved by
   * the insertion, so the count below still sees the earlier columns.
   */
  public synchronized void insertElementForEdit(UserColumnDefinition entry, int index) {
    if (mPetrified)
      throw new PetrificationException("UserColumns is petrified.");

    // index must lie within 0 to size. The partition index is the count of same-kind columns before it.
    setmListEditIndex(index);
    // Clone edit buffer to avoid updates to the original
    mEditBuffer = (UserColumnDefinition) entry.clone();
    if (mEditBuffer.isDerivedColumn()) {
      mEditBuffer.getmDerivationRule().setUserColumns(this);
    }
    // Set UserColumns to entry and insert to userColumns
    if (entry.isDerivedColumn()) {
      entry.getmDerivationRule().setUserColumns(this);
    }
    mColumns.insertElementAt(entry, index);

    boolean entryMulti = entry.getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST;
    int partitionIndex = 0;
    // Example: with columns [S, M, S], inserting a multi-value entry at 2 counts one earlier multi
    // column, so it goes to multi partition slot 1, after that M.
    for (int i = 0; i < index; ++i) {
      if ((getFromAll(i).getmType() == UserColumnDataType.MULTI_VALUE_SUGGESTION_LIST) == entryMulti) {
        ++partitionIndex;
      }
    }
    if (entryMulti) {
      mMultiValueColumns.insertElementAt(entry, partitionIndex);
    } else {
      mSingleValueColumns.insertElementAt(entry, partitionIndex);
    }

    setChanged(true);
  }

  /**
   * With -1, applyEditBuffer does nothing until an index is set again.
   */
  public synchronized void resetEditIndex() {
    mEditIndex = -1;
  }

  public synchronized UserColumnDefinition getmEditBuffer() {
    return mEditBuffer;
  }

  /**
   * Appends the other set's columns after this set's in each list; edit state, change flags and
   * derivation-rule bindings are left as they were.
   */
  public synchronized void addAll(UserColumns toAdd) {
    if (mPetrified)
      throw new PetrificationException("UserColumns is petrified.");

    mColumns.addAll(toAdd.mColumns);
    mMultiValueColumns.addAll(toAdd.mMultiValueColumns);
    mSingleValueColumns.addAll(toAdd.mSingleValueColumns);
  }

  public synchronized boolean isDefaultAttributesDefined() {
    for (int i = 0; i < sizeOfAll(); i++) {
      if (!mColumns.elementAt(i).getmDefaultAttributes().isEmpty()) {
        return true;
      }
    }
    return false;
  }

  public synchronized int indexOf(UserColumnDefinition o) {
    return mColumns.indexOf(o);
  }

  public synchronized int indexOfSingle(UserColumnDefinition o) {
    return mSingleValueColumns.indexOf(o);
  }

  /**
   * Converts a position in mColumns to the same column's position in the single-value partition,
   * or -1 for a multi-value column.
   */
  public synchronized int indexOfSingle(int unionIndex) {
    return mSingleValueColumns.indexOf(getFromAll(unionIndex));
  }

  public synchronized int indexOfAll(UserColumnDefinition o) {
    return mColumns.indexOf(o);
  }

  /**
   * Inverse of indexOfSingle(int): converts a single-partition position to the position in
   * mColumns.
   */
  public synchronized int indexOfAll(int singleIndex) {
    return mColumns.indexOf(getFromSingle(singleIndex));
  }

  /**
   * Same upper-case matching as getByName, returning the position or -1.
   */
  public synchronized int indexOfAll(String name) {
    name = name.toUpperCase();
    for (int i = 0; i < mColumns.size(); i++) {
      UserColumnDefinition columnDefinition = mColumns.elementAt(i);
      if (columnDefinition.getmName().equals(name))
        return i;
    }
    return -1;
  }

  public synchronized int indexOfMulti(UserColumnDefinition o) {
    return mMultiValueColumns.indexOf(o);
  }


  /**
   * The lock only covers creating the iterator; the iteration itself runs on the live list outside
   * it.
   */
  public synchronized Iterator<UserColumnDefinition> iteratorAll() {
    return mColumns.iterator();
  }

  public synchronized Iterator<UserColumnDefinition> iteratorSingle() {
    return mSingleValueColumns.iterator();
  }

  public synchronized Iterator<UserColumnDefinition> iteratorMulti() {
    return mMultiValueColumns.iterator();
  }

  /**
   * Order-sensitive comparison with no attributes ignored.
   */
  @Override
  public synchronized boolean equals(Object o) {
    return (o instanceof UserColumns) && equalsIgnoreAttributes((UserColumns)o);
  }

  /**
   * Sizes must match and columns are compared pairwise by position, so the same columns in a
   * different order are not equal; a null argument gives false.
   */
  public synchronized boolean equalsIgnoreAttributes(UserColumns userColumns, UserColumnDefinition.Attribute ... ignore) {
    int size = mColumns.size();
    if (userColumns == null || userColumns.sizeOfAll() != size) {
      return false;
    }
    for (int i = 0; i < size; i++) {
      UserColumnDefinition columnDefinition1 = userColumns.getFromAll(i);
      UserColumnDefinition columnDefinition2 = mColumns.elementAt(i);
      if (!columnDefinition1.equalsIgnoreAttributes(columnDefinition2, ignore)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Exact, case-sensitive match on the stored name, unlike getByName, which upper-cases its
   * argument.
   */
  public boolean containsFieldWithName(String fieldName) {
    for (UserColumnDefinition column : mColumns) {
      if (fieldName.equals(column.getmName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Compares display names ignoring case; a null fieldName throws NullPointerException.
   */
  public boolean containsFieldWithDisplayNameIgnoreCase(String fieldName) {
    for (UserColumnDefinition column : mColumns) {
      if (fieldName.equalsIgnoreCase(column.getmDisplayName())) {
        return true;
      }
    }
    return false;
  }

  /**
   * Asks the rule of each derived column and returns true at the first one that references
   * fieldName.
   */
  public boolean isFieldReferencedInDerivationRule(String fieldName) throws InternalServerException {
    for (UserColumnDefinition column : mColumns) {
      if (column.isDerivedColumn()) {
        if (column.getmDerivationRule().isFieldReferenced(fieldName)) {
          return true;
        }
      }
    }
    return false;
  }


  /**
   * Fixed stream version, so serialised instances keep loading as long as the serialised fields
   * stay compatible.
   */
  static final long serialVersionUID = -6593105793668427464L;
}
