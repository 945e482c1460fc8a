/*
 * Pairs a table definition with optional index definitions and creates or recreates that table
 * through the system database plugin. The constructors validate the name, the columns and the
 * indexes. existsTable asks DBUtil whether the table is present, and both TableCreator callbacks
 * build on it. One creates the table only when it is absent; the other drops an existing table
 * first. Both pass mIndexes, so the indexes are created together with the table.
 */
package com.mitevik.lui.db.plugin;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.DBUtil;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.plugin.v01.ZColumnDefinition;
import com.mitevik.lui.db.plugin.v01.ZIndexDefinition;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * Table definition with an a set of index definition to be created along with the table.
 * 
 */
public class ZTableWithIndexes
  extends ZTable
  implements DatabaseTable.TableCreator
{

  /**
   * Index definitions handed to createTable. It is null when there are no indexes, never an empty
   * array, and the array given to the constructor is stored as is.
   */
  public final ZIndexDefinition[] mIndexes;

  /**
   * Takes name, columns and description from an existing table, so the main constructor's
   * validation runs on them again.
   */
  public ZTableWithIndexes (final ZTable pTable, final ZIndexDefinition[] pIndexes)
  {
    this(pTable.mName, pTable.mColumns, pTable.mDescription, pIndexes);
  }

  public ZTableWithIndexes (final String pName, final ZColumnDefinition[] pColumns, final String pDescription,
      final ZIndexDefinition[] pIndexes)
  {
    // super must come first in Java, so the checks below run after the base part is built; a
    // failure still aborts construction.
    super(pName, pColumns, pDescription);
    if (pName == null || pName.isEmpty())
      throw new IllegalArgumentException("name may not be null or empty");
    if (pColumns == null || pColumns.length == 0)
      throw new IllegalArgumentException("columns may not be null or empty");
    for (ZColumnDefinition column : pColumns)
      if (column == null)
        throw new IllegalArgumentException("columns may not contain null members");

    // null is accepted and means no indexes, but an empty array is not: new ZIndexDefinition[0]
    // throws, and a one-element array holding null fails with position 0.
    if (pIndexes != null)
    {
      if (pIndexes.length == 0)
        throw new IllegalArgumentException("indexes may not be empty (but may be null)");

      for (int i = 0; i < pIndexes.length; i++)
      {
        if (pIndexes[i] == null)
          throw new IllegalArgumentException("index definition contains illegal null member at position " + i);
      }
    }

    mIndexes = pIndexes;
  }

  public boolean existsTable (Connection pConnection) throws SQLException
  {
    return DBUtil.checkTableExists(this.mName, pConnection);
  }

  @Override
  public boolean checkIfTableExistsAndInitIfNecessary (Connection pConnection, SystemDatabasePlugin pPlugin,
      boolean pIsPrimaryLISTSERVCatalog, boolean pInitEmptyTables) throws SQLException, InternalServerException
  {
    // Reports the state before any creation: true means the table was already there, false means
    // it was just created here.
    boolean exists = existsTable(pConnection);
    if (!exists)
      pPlugin.createTable(this, mIndexes, pConnection, LUIMain.sLogger, pIsPrimaryLISTSERVCatalog);

    return exists;
  }

  @Override
  public boolean checkIfTableExistsAndInitIfNecessary (Connection pConnection, boolean pIsPrimaryLISTSERVCatalog)
      throws SQLException, InternalServerException
  {
    // Uses the main database plugin and always requests that empty tables be initialized.
    SystemDatabasePlugin pl = LUIMain.getMainDBPlugin();
    return checkIfTableExistsAndInitIfNecessary(pConnection, pl, pIsPrimaryLISTSERVCatalog, true);
  }

  @Override
  public void initOrReplaceTable (Connection pConnection, boolean pIsPrimaryLISTSERVCatalog) throws SQLException,
      InternalServerException
  {
    SystemDatabasePlugin pl = LUIMain.getMainDBPlugin();

    // An existing table is dropped first because createTable is called unconditionally afterwards,
    // so the table is always rebuilt from this definition.
    if (existsTable(pConnection))
    {
      LUIMain.sLogger.log("Table " + mName + " already exists, must drop & recreate");
      pl.dropTable(mName, pConnection);
    }
    pl.createTable(this, mIndexes, pConnection, LUIMain.sLogger, pIsPrimaryLISTSERVCatalog);
  }
}
