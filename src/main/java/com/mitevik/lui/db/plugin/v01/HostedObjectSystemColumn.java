/*
 * Lists the fixed system columns of a subscriber table, each with a default column name, JDBC data
 * type, size, scale, nullability and description. It also lets a caller find which definition in a
 * set of column definitions stands for a given system column. ZColumnDefinition builds
 * system-column definitions from these values, so each entry must pass its checks: STRING entries
 * need a non-zero size, and all others need size and scale of 0.
 */
package com.mitevik.lui.db.plugin.v01;

import com.mitevik.lui.db.NullableType;
import com.mitevik.lui.db.plugin.JDBCPluginDataType;

public enum HostedObjectSystemColumn
{
  SEQ_NO("SEQ_NO", JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "SeqNo of subscriber"), //
  UEMAIL("UEMAIL", JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "Uppercase e-mail of subscriber"), //
  USER_PASSWORD("PASSWD", JDBCPluginDataType.STRING, 100, 0, NullableType.NO, "Password of subscriber"), //
  SYSTEM_PASSWORD("SYSPASSWD", JDBCPluginDataType.STRING, 8, 0, NullableType.NO, "System-Password of subscriber"), //
  SUBSCRIBE_TIME("SUBSCRIBE_TIME", JDBCPluginDataType.LONG, 0, 0, NullableType.NO, "Subscribe time of subscriber"), //
  CHANGED_MANUALLY("CHANGED_MANUALLY", JDBCPluginDataType.BOOLEAN, 0, 0, NullableType.NO, "Changed manually flag"), //
  UPLOAD_ID("UPLOAD_ID", JDBCPluginDataType.INT, 0, 0, NullableType.NO, "ID of the last upload"), //
  SUBSCRIPTION_CHANGE_SOURCE("SUBSCRIPTION_CHANGE_SOURCE", JDBCPluginDataType.STRING, 20, 0, NullableType.AS_NULL, "Subscription change source"), //
  SUBSCRIPTION_OPTIONS("OPTIONS", JDBCPluginDataType.STRING, 100, 0, NullableType.AS_NULL, "Options of subscriber"), //
  FULL_NAME("FULL_NAME", JDBCPluginDataType.STRING, 100, 0, NullableType.AS_NULL, "Full name of subscriber"), //
  NO_MAIL("NO_MAIL", JDBCPluginDataType.BOOLEAN, 0, 0, NullableType.AS_NULL, "Subscriber wants to receive mail or not"),//
  ;

  /**
   * Column name used when a definition is built without a custom name; it can differ from the
   * constant, e.g. USER_PASSWORD uses PASSWD.
   */
  public final String mDefaultName;
  public final JDBCPluginDataType mDataType;
  /**
   * Maximum characters for STRING entries, 0 for every other type here.
   */
  public final int mSize;
  public final int mScale;
  public final NullableType mNullableType;
  public final String mDescription;

  /**
   * Return the column definition in pColumnDefs to @this
   * 
   * @param pColumnDefs
   *          List of column descriptions.
   * 
   * @return Column description for @this or null if not found.
   */
  public ZColumnDefinition get (ZColumnDefinition[] pColumnDefs)
  {
    // Linear search comparing mSystemColumnType by identity and returning the first match. Custom
    // columns carry null there and never match. A null array throws NullPointerException.
    for (ZColumnDefinition colDef : pColumnDefs)
      if (colDef.mSystemColumnType == this)
        return colDef;

    return null;
  }

  HostedObjectSystemColumn(String pDefaultName, JDBCPluginDataType pDataType, int pSize, int pScale,
      NullableType pNullableType, String pDescription)
  {
    mDefaultName = pDefaultName;
    mDataType = pDataType;
    mSize = pSize;
    mScale = pScale;
    mNullableType = pNullableType;
    mDescription = pDescription;
  }
}
