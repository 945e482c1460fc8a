package com.mitevik.lui.hosted.model.it030;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lib.util.OneElementIterator;
import com.mitevik.lib.util.PetrificationException;
import com.mitevik.lib.util.Util;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.hosted.model.it019.DBSelectionList;
import com.mitevik.lui.hosted.model.it019.SelectionListSource;
import com.mitevik.lui.hosted.model.it019.UserColumnDataType;
import com.mitevik.lui.hosted.model.it019.UserColumnDefinition;
import com.mitevik.lui.hosted.model.it019.UserColumns;
import com.mitevik.lui.model.it019.CacheScope;
import com.mitevik.lui.parser.DerivedFieldCalculationInfo;

import java.util.Iterator;

import org.apache.struts.action.ActionError;

/**
 * Derivation rule calculating derived user field as a secondary value for a
 * selected suggestive element in a single-value suggestive selection list to
 * which some base column is linked.
 */
public class DerivationRuleSecondaryValueBased extends DerivationRule {

  /**
   * Name of the base user column. The rule counts as complete only when this name and the
   * secondary database name are both non-empty.
   */
  private String mBaseColumnName;

  /**
   * Secondary database name
   */
  private String mSecondaryColumnDatabaseName;

  /**
   * Following field is not considered a part of persistent state. It is
   * initialized from container's "userColumns" field.
   */
  private transient UserColumnDefinition mBaseColumn;

  /**
   * Following field is not considered a part of persistent state. It is
   * initialized from container's "userColumns" field.
   */
  private transient int mBaseColumnIndexAmongSingle;

  /** Required by Serializable implementation */
  private static final long serialVersionUID = 3769032315141997928L;

  /** Constructor */
  public DerivationRuleSecondaryValueBased () {
  }

  /** Copy constructor */
  public DerivationRuleSecondaryValueBased (DerivationRuleSecondaryValueBased i_copyFrom) {
    // Copies only the two persistent names. The transient base column and its index stay unset
    // until setUserColumns is called on the copy.
    mBaseColumnName = i_copyFrom.mBaseColumnName;
    mSecondaryColumnDatabaseName = i_copyFrom.mSecondaryColumnDatabaseName;
  }

  @Override
  public UserColumnDataType getResultDataType ()
    throws InternalServerException
  {
    // A secondary value is always delivered as text. An incomplete rule has no result type and
    // returns null.
    return isComplete() ? UserColumnDataType.STRING : null;
  }

  @Override
  public void setUserColumns (UserColumns i_userColumns) {
    // With no base name, the transient fields keep whatever they held before.
    if (null != mBaseColumnName) {
      mBaseColumn = i_userColumns.getByName(mBaseColumnName);
      mBaseColumnIndexAmongSingle = i_userColumns.indexOfSingle(mBaseColumn);
    }
  }

  /**
   * Returns null if all is well. Returns an ActionError if is mBaseColumnName
   * or mSecondaryColumnDatabaseName denotes a non-existent user column, a
   * column of a wrong type, or nowhere to be found among the available
   * secondary columns anymore.
   */
  @Override
  public ActionError validateAndInit (UserColumns i_container, String baseFieldName, CacheScope i_cacheScope)
    throws InternalServerException
  {
    if (isComplete()) {
      UserColumnDefinition refColumn = i_container.getByName(mBaseColumnName);

      // A missing base column, or one that is no longer a single-value suggestion list, clears
      // both names. This leaves the rule incomplete, and the error carries an empty key.
      if (null == refColumn || refColumn.getmType() != UserColumnDataType.SINGLE_VALUE_SUGGESTION_LIST) {
        mBaseColumnName = null;
        mSecondaryColumnDatabaseName = null;

        // something is very wrong
        return new ActionError("");  // shouldn't happen

      } else {
        // The base column is known to exist at this point, so the transient fields that getResult
        // relies on are bound here.
        setUserColumns(i_container);

        // now we must check if the secondary column reference is still valid

        if (!isSecondaryColumnReferenceValid(i_container, i_cacheScope)) {
          ActionError e = new ActionError(
              "hosted/derivationRulesTab.err.secondaryColumnNoLongerAvailableInFieldDerivationRule",
              baseFieldName);

          // Only the secondary name is cleared. The rule becomes incomplete but keeps its base
          // column.
          mSecondaryColumnDatabaseName = null;
          return e;
        }
      }
    }

    return null;
  }

  /**
   * Returns true if it's complete (i.e., attribute reference is specified)
   * and reference still denotes a secondary DB column available for derived
   * fields.
   *
   * If it is not complete it is considered that the reference is valid.
   * <br/>
   * The cache scope of the user columns must be provided, too, when required.
   */
  public boolean isSecondaryColumnReferenceValid (UserColumns i_container, CacheScope i_cacheScope)
    throws InternalServerException
  {
    // Note:  we will not check that the base column is of single-value suggestive list type here.
    //        We assume such a check was made before using other means, that if a user column was
    //        referred to but its new type is inappropriate for the derivation rule, it is the
    //        controller's duty to rectify it.

    if (isComplete()) {
      // Assumes the base column exists, which validateAndInit checks first. A null at any later
      // link (no list source, no sequence number, no cached list, no secondary columns) makes the
      // reference invalid.
      SelectionListSource ref = i_container.getByName(mBaseColumnName).getmSelectionListSource();
      String listSeqNo = null == ref ? null : ref.getmSelectionListSeqNo();
      DBSelectionList lst = null == listSeqNo ? null : LUIMain.getSelectionListCache().getEntry(i_cacheScope, listSeqNo);
      DBSelectionList.SecondaryColumns secondaryColumns = null == lst ? null : lst.getSecondaryColumnsAvailableForDerivedFields();

      return (null != secondaryColumns) && (null != secondaryColumns.getByName(mSecondaryColumnDatabaseName));

    } else {

      // An incomplete rule is treated as valid, so it is never reported as stale.
      return true;

    }
  }

  @Override
  public Iterator<UserColumnDefinition> getReferencedDerivedUserColumns ()
    throws InternalServerException
  {
    // This rule refers to no derived columns. Callers get null here, not an empty iterator.
    return null;
  }

  @Override
  public Iterator<String> getNamesOfReferencedUserColumns ()
    throws InternalServerException
  {
    // Yields at most the base column name, and null when the rule is incomplete.
    return isComplete() ? (new OneElementIterator(mBaseColumnName)) : null;
  }

  @Override
  public void replaceFieldName (String i_origName, String i_newName) {
    // Only the base column is renamed. The secondary name is a database column name, not a user
    // field name.
    if (Util.areObjectsEqual(mBaseColumnName, i_origName)) {
      mBaseColumnName = i_newName;
    }
  }

  @Override
  public Object getResult (DerivedFieldCalculationInfo i_calcInfo)
    throws InternalServerException
  {
    // Requires setUserColumns to have run. The index refers to the position among single-value
    // columns in the merge values.
    String value = (String)i_calcInfo.getMergeValue(mBaseColumnIndexAmongSingle);
    String extracted = i_calcInfo.getSecondaryValueForSelectedEntry(
        mSecondaryColumnDatabaseName,
        value,
        mBaseColumn, null, null, null);
    // A missing secondary value becomes an empty string, so the result is never null.
    return (null != extracted) ? extracted : "";
  }

  @Override
  public boolean isComplete () {
    return (mBaseColumnName != null && mBaseColumnName.length() > 0) &&
    (mSecondaryColumnDatabaseName != null && mSecondaryColumnDatabaseName.length() > 0);
  }

  public String getmBaseColumnName () { return mBaseColumnName; }
  /**
   * Does not check whether user column exists and is of appropriate type.
   *
   * @param i_newVal The new value
   */
  public void setmBaseColumnName (String i_newVal) {
    // Petrified rules reject changes. The changed flag is raised only when the value really
    // differs.
    if (ismPetrified()) {
      throw new PetrificationException();
    }

    if (!Util.areObjectsEqual(mBaseColumnName, i_newVal)) {
      mBaseColumnName = i_newVal;
      setChanged(true);
    }
  }

  public String getmSecondaryColumnDatabaseName () { return mSecondaryColumnDatabaseName; }
  /**
   * Does not check whether secondary column exists. Considers database name only.
   *
   * @param i_newVal The new value
   */
  public void setmSecondaryColumnDatabaseName (String i_newVal) {
    if (ismPetrified()) {
      throw new PetrificationException();
    }

    if (!Util.areObjectsEqual(mSecondaryColumnDatabaseName, i_newVal)) {
      mSecondaryColumnDatabaseName = i_newVal;
      setChanged(true);
    }
  }

  @Override
  public boolean equals (Object i_other) {
    // Equality uses only the two names, not the transient base column or index.
    return
      (i_other instanceof DerivationRuleSecondaryValueBased) &&
      Util.areObjectsEqual(mBaseColumnName, ((DerivationRuleSecondaryValueBased)i_other).mBaseColumnName) &&
      Util.areObjectsEqual(mSecondaryColumnDatabaseName, ((DerivationRuleSecondaryValueBased)i_other).mSecondaryColumnDatabaseName);
  }

  @Override
  public int hashCode () {
    // Uses the same two names as equals.
    int h = (null == mBaseColumnName) ? 0 : mBaseColumnName.hashCode();
    return 31 * h + ((null == mSecondaryColumnDatabaseName) ? 0 : mSecondaryColumnDatabaseName.hashCode());
  }
}
