package com.mitevik.lui.db.plugin.v01;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;

import java.io.Serializable;

/**
 * Column definition as used by the database plugins to create, read and write table columns.
 * 
 * Immutable.
 */
public final class ZColumnDefinition implements Serializable
{
  private static final long serialVersionUID = -8970424718051368621L;

  /**
   * The system column type of this column if any, else null
   */
  public final HostedObjectSystemColumn mSystemColumnType;

  /**
   * The name of this column.
   */
  public final String mName;

  /**
   * The datatype of this column.
   */
  public final JDBCPluginDataType mDatatype;

  /**
   * Maximum number of characters stored in this column if the column is a STRING column. 0 for other datatypes.
   */
  public final int mSize;

  /**
   * The number of digits in the fraction part if the column is a DECIMAL column. 0 for other datatypes.
   */
  public final int mScale;

  /**
   * null allowed or not (or database-dependent if PLUGIN_SPECIFIC).
   */
  public final NullableType mNullableType;

  /**
   * A simple textual description shown to the admin when columns of this source system are used in the report
   * definition section.
   */
  public final String mDescription;

  /**
   * Create a new standard column definition from a TableColumn table description.
   * 
   * @param pColumn
   *          The column description taken from a TabeColumn table
   * @param pDataType
   *          The datatype as it has to be applied resolving TableColumn.STRING2TEXT_INDICATOR for string columns
   * @param pSize
   *          The cell length as it has to be applied resolving TableColumn.STRING2TEXT_INDICATOR for string columns
   * @param pScale
   *          The number of digits in the fraction part
   * @param pNullableType
   *          null allowed or not (or database-dependent if null)
   * @param pDescription
   *          A simple textual description taken from the according TableColumn table or overruled by the plugin (may
   *          not be null!)
   */
  public ZColumnDefinition (TableColumn pColumn, JDBCPluginDataType pDataType, int pSize, int pScale,
      NullableType pNullableType, String pDescription)
  {
    // System column type is null here, so HostedObjectSystemColumn.get never matches a definition
    // built this way.
    this(pColumn.name(), null, pDataType, pSize, pScale, pNullableType, pDescription);
  }

  /**
   * Create a custom column definition. This will usually store columns for SQL plugins.
   * 
   * @param pColumnName
   *          the table's column name in the target database.
   * @param pDataType
   *          The datatype as it has to be applied resolving TableColumn.STRING2TEXT_INDICATOR for string columns
   * @param pSize
   *          The cell length as it has to be applied resolving TableColumn.STRING2TEXT_INDICATOR for string columns
   * @param pScale
   *          The number of digits in the fraction part
   * @param pNullableType
   *          null allowed or not (or database-dependent if null)
   * @param pDescription
   *          A simple textual description taken from the according TableColumn table or overruled by the plugin (may
   *          not be null!)
   */
  public ZColumnDefinition (String pColumnName, JDBCPluginDataType pDataType, int pSize, int pScale,
      NullableType pNullableType, String pDescription)
  {
    // Like the TableColumn ctor, this yields a column with no system column type.
    this(pColumnName, null, pDataType, pSize, pScale, pNullableType, pDescription);
  }

  /**
   * Create a new column definition for the given HosedObjectSystemColumn system column.
   * 
   * @param pSystemColumnType
   *          The system column type
   */
  public ZColumnDefinition (HostedObjectSystemColumn pSystemColumnType)
  {
    // Takes every attribute from the enum constant, with mDefaultName as the column name.
    this(pSystemColumnType.mDefaultName, pSystemColumnType);
  }

  /**
   * Copy ctor
   * 
   * @param pColDef
   */
  public ZColumnDefinition (ZColumnDefinition pColDef)
  {
    this(pColDef.mName, pColDef.mSystemColumnType, pColDef.mDatatype, pColDef.mSize, pColDef.mScale,
        pColDef.mNullableType, pColDef.mDescription);
  }

  /**
   * Ctor overwriting the nullability.
   * 
   * @param pColDef
   * @param pNullableType
   */
  public ZColumnDefinition (ZColumnDefinition pColDef, NullableType pNullableType)
  {
    this(pColDef.mName, pColDef.mSystemColumnType, pColDef.mDatatype, pColDef.mSize, pColDef.mScale, pNullableType,
        pColDef.mDescription);
  }

  /**
   * Ctor changing name.
   * 
   * @param pName
   * @param pColDef
   */
  public ZColumnDefinition (String pName, ZColumnDefinition pColDef)
  {
    // Keeps mSystemColumnType, so a renamed system column is still found by
    // HostedObjectSystemColumn.get.
    this(pName, pColDef.mSystemColumnType, pColDef.mDatatype, pColDef.mSize, pColDef.mScale, pColDef.mNullableType,
        pColDef.mDescription);
  }

  /**
   * Ctor for a system column with a custom name.
   * 
   * @param pName
   * @param pSystemColumnType
   */
  public ZColumnDefinition (String pName, HostedObjectSystemColumn pSystemColumnType)
  {
    this(pName, pSystemColumnType, pSystemColumnType.mDataType, pSystemColumnType.mSize, pSystemColumnType.mScale,
        pSystemColumnType.mNullableType, pSystemColumnType.mDescription);
  }

  /**
   * Ctor for internal use only
   * 
   * @param pName
   * @param pSystemColumnType
   * @param pDatatype
   * @param pSize
   * @param pScale
   * @param pNullableType
   * @param pDescription
   */
  private ZColumnDefinition (String pName, HostedObjectSystemColumn pSystemColumnType, JDBCPluginDataType pDatatype,
      int pSize, int pScale, NullableType pNullableType, String pDescription)
  {
    // Every public ctor ends here, so these rules hold for all instances. For example,
    // STRING(100,0) and DECIMAL(10,2) pass, while LONG with size 5 or STRING with size 0 throw.
    // Negative sizes and scales are not rejected. pNullableType and pDescription are stored
    // unchecked.
    if (pName == null || pName.isEmpty())
      throw new IllegalArgumentException("name may not be null or empty");
    if (pDatatype == null)
      throw new IllegalArgumentException("type may not be null");
    if (pDatatype == JDBCPluginDataType.STRING && pSize == 0)
      throw new IllegalArgumentException("size may not be 0 for datatype STRING");
    // DECIMAL needs both a non-zero precision (pSize) and a non-zero scale, so DECIMAL(10,0) is
    // rejected.
    if (pDatatype == JDBCPluginDataType.DECIMAL && (pSize == 0 || pScale == 0))
      throw new IllegalArgumentException("size and scale may not be 0 for datatype DECIMAL");
    if (pSize != 0 && pDatatype != JDBCPluginDataType.STRING && pDatatype != JDBCPluginDataType.DECIMAL)
      throw new IllegalArgumentException("size must be 0 for datatype other than STRING or DECIMAL");
    if (pScale != 0 && pDatatype != JDBCPluginDataType.DECIMAL)
      throw new IllegalArgumentException("scale must be 0 for datatype other than DECIMAL");

    mSystemColumnType = pSystemColumnType;
    mName = pName;
    mDatatype = pDatatype;
    mSize = pSize;
    mScale = pScale;
    mNullableType = pNullableType;
    mDescription = pDescription;
  }
}
