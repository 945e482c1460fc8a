/*
 * Stores per-variant data for a mail job, keyed by job id plus content variant ref, and saves it
 * as an upsert. insertOrUpdateVariant first tries a plain insert. If that throws, it checks
 * whether the key already exists and then runs an update, binding the same five values through
 * setStatementValues. The table is always included in standard backup write and restore.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lib.struts.InternalServerException;
import com.mitevik.lui.LUIMain;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.model.v06.MailJobVariant;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

public class JobVariantsTable extends StandardBackupTable
{
  public enum Col implements TableColumn
  {
    JOB_ID,
    CONTENT_VARIANT_REF,
    EARLIEST_SEND_DATE,
    TITLE,
    UNSUBSCRIBE_COUNT;

    @Override
    public TableID getTableID()
    {
      return TableID.JOB_VARIANTS_TABLE;
    }
  }

  public static JobVariantsTable get()
  {
    return (JobVariantsTable) TableList.getTable(TableID.JOB_VARIANTS_TABLE, 52);
  }

  public static String name()
  {
    return TableList.getTableName(TableID.JOB_VARIANTS_TABLE, 52);
  }

  public JobVariantsTable(ZTableWithIndexes pTableDefinition)
  {
    super(pTableDefinition);
  }

  public void insertOrUpdateVariant(String pJobId, int pContentVariantRef, MailJobVariant pVariant) throws InternalServerException
  {
    String insertSql = mTableDefinition.getInsertSQL();
    // Column names come from the enum constant names, so the key clause reads "JOB_ID = ? and
    // CONTENT_VARIANT_REF = ?".
    String keyClause = Col.JOB_ID.name() + " = ? and " + Col.CONTENT_VARIANT_REF.name() + " = ?";
    String preCheck = "select 'x' from " + getName() + " where " + keyClause;
    String updateSql = mTableDefinition.getUpdateSQL(keyClause);
    
    // All three statements are prepared on one connection up front and closed together by
    // try-with-resources, even on the path where only the insert runs.
    try (Connection conn = LUIMain.getMainDBConnection();
         PreparedStatement insertStmt = conn.prepareStatement(insertSql);
         PreparedStatement preCheckStmt = conn.prepareStatement(preCheck);
         PreparedStatement updateStmt = conn.prepareStatement(updateSql);
        ) {

      setStatementValues(insertStmt, pJobId, pContentVariantRef, pVariant);
      
      // The insert is tried first. Any SQLException is treated as a possible duplicate key and
      // settled by the existence check below.
      try {
        insertStmt.executeUpdate();
      }
      catch (SQLException exc) {
        // Insert failed; update instead if the row already exists
        preCheckStmt.setString(1, pJobId);
        preCheckStmt.setInt(2, pContentVariantRef);
        
        ResultSet rs = preCheckStmt.executeQuery();
        
        if (rs.next()) {
          // The key placeholders come after the five value columns in the update SQL.
          // setStatementValues only fills positions 1 to 5, so binding 6 and 7 first is not
          // overwritten.
          updateStmt.setString(6, pJobId);
          updateStmt.setInt(7, pContentVariantRef);
          setStatementValues(updateStmt, pJobId, pContentVariantRef, pVariant);
          updateStmt.executeUpdate();
        } else {
          // Rethrowing the original insert exception keeps the real cause, which the outer catch
          // then wraps.
          throw exc; // row does not exist, so the insert failed for another reason
        }
      }
      
      // The commit runs only after the insert or the update has succeeded, so a failure leaves
      // nothing committed on this connection.
      conn.commit();
  
    }
    catch (SQLException exc) {
      throw new InternalServerException(exc);
    }
  }

  /**
   * Binds positions 1 to 5 in column order: job id, variant ref, earliest send time, title,
   * unsubscribe count. A null title or count is bound as a typed SQL NULL. The count is boxed, so
   * it is checked for null before unboxing in setInt.
   */
  private void setStatementValues(PreparedStatement pStmt, String pJobId, int pContentVariantRef, MailJobVariant pVariant) throws SQLException
  {
    pStmt.setString(1, pJobId);
    pStmt.setInt(2, pContentVariantRef);
    pStmt.setLong(3, pVariant.getEarliestDeliveryTime());
    
    if (pVariant.getCustomTitle() != null)
      pStmt.setString(4, pVariant.getCustomTitle());
    else
      pStmt.setNull(4, Types.VARCHAR);
    
    if (pVariant.getUnsubscribeCount() != null)
      pStmt.setInt(5, pVariant.getUnsubscribeCount());
    else
      pStmt.setNull(5, Types.INTEGER);
  }

  @Override
  public boolean isIncludedInStandardBackupWrite()
  {
    return true;
  }

  @Override
  public boolean isIncludeInStandardBackupRestore(int pFromVersion)
  {
    return true;
  }
}
