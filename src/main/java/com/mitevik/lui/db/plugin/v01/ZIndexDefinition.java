package com.mitevik.lui.db.plugin.v01;

import java.io.Serializable;

/**
 * Index definition as used by the database plugins to create and to use index.
 * 
 * Immutable.
 */
public final class ZIndexDefinition implements Serializable
{
  private static final long serialVersionUID = 3871411861048568419L;

  public final String mName;

  /**
   * Obsolete truncated name of the index, only kept for migrating older indexes. Not serialized.
   */
  @Deprecated
  public final transient String mDeprecatedName;

  /**
   * Columns to be used in the index.
   */
  public final ZColumnDefinition[] mIndexColumns;

  /**
   * Whether the index is unique.
   */
  public final boolean mUnique;

  /**
   * @param pName
   *          Name of the index.
   * @param pIndexColumns
   *          Columns used for the index (in the given order).
   * @param pUnique
   *          Index is unique ("sorted set") or not ("sorted list")
   */
  public ZIndexDefinition (String pName, ZColumnDefinition[] pIndexColumns, boolean pUnique)
  {
    // Without a deprecated name, mDeprecatedName stays null.
    this(pName, null, pIndexColumns, pUnique);
  }

  /**
   * Ctor additionally taking the obsolete truncated index name.
   * 
   */
  @Deprecated
  public ZIndexDefinition (String pName, String pDeprecatedName, ZColumnDefinition[] pIndexColumns, boolean pUnique)
  {
    // pIndexColumns is read for its length, so a null array fails here before any check message is
    // built.
    if (pName == null || pName.isEmpty())
      throw new IllegalArgumentException("name may not be null or empty");
    if (pIndexColumns.length == 0)
      throw new IllegalArgumentException("indexColumns may not be empty");
    for (ZColumnDefinition col : pIndexColumns)
      if (col == null)
        throw new IllegalArgumentException("columns may not contain null members");

    mName = pName;
    mIndexColumns = pIndexColumns;
    mUnique = pUnique;
    // The field is transient, so it is null in every deserialized instance, whatever value was
    // given here.
    mDeprecatedName = pDeprecatedName;
  }
}
