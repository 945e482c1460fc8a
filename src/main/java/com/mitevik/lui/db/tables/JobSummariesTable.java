/*
 * Describes the job summaries table to the backup framework and builds the query that lists job
 * ids by state group. Backup write and restore always include this table, and migration backups
 * keep only some rows. getStatementForJobIds looks up the table and the JOB_ID column for the
 * caller's schema version. It then adds a state condition and binds the matching state strings to
 * its placeholders in order.
 */
package com.mitevik.lui.db.tables;

import com.mitevik.lib.backup.BackupMaster;
import com.mitevik.lui.db.DatabaseTable;
import com.mitevik.lui.db.StandardBackupTable;
import com.mitevik.lui.db.TableColumn;
import com.mitevik.lui.db.TableID;
import com.mitevik.lui.db.plugin.ZTableWithIndexes;
import com.mitevik.lui.db.tableLists.TableList;
import com.mitevik.lui.model.it019.StateType;
import com.mitevik.lui.model.v06.JobListType;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;
import java.util.Vector;
import java.util.stream.Collectors;

public class JobSummariesTable extends StandardBackupTable
{
  public enum Col implements TableColumn
  {
    JOB_ID,
    FULL_JOB_ID,
    TITLE,
    CONTENT_TYPE,
    SEND_DATE,
    STATE,
    RECIPIENTS_TYPE,
    CONTRIBUTION_TYPE,
    RECIPIENTS_COUNT,
    BOUNCE_COUNT,
    BOUNCES_VALID_UNTIL,
    OWNER_REF,
    OWNER_GROUP,
    DUE_DATE,
    AUTO_ARCHIVE,
    FOLDER,
    EXPECTED_VIEW_RATE,
    EXPECTED_CLICK_RATE,
    EXPECTED_BOUNCE_RATE,
    EXTENDED_DLV_STOP_DATE,
    ACTIVE_ON_DEMAND_DELIVERY,
    UNSUBSCRIBE_COUNT,
    CONTAINER_SEQ_NO,
    LIST_SEQ_NO,
    CLASSIC_LIST_NAME,
    READY_FOR_REPORTING_DATE,
    @Deprecated CATEGORY;

    @Override
    public TableID getTableID()
    {
      return TableID.JOB_SUMMARIES_TABLE;
    }

    public static List<Col> nonDeprecatedValues()
    {
      return Arrays.stream(Col.values())
          .filter(col -> {
                try {
                  return !Col.class.getField(col.name()).isAnnotationPresent(Deprecated.class);
                }
                catch (NoSuchFieldException | SecurityException e) {
                  return false;
                }
              })
          .collect(Collectors.toList());
    }
  }

  public static JobSummariesTable get()
  {
    // get() and name() pass the same fixed version, so both refer to one table definition.
    return (JobSummariesTable) TableList.getTable(TableID.JOB_SUMMARIES_TABLE, 52);
  }

  public static String name()
  {
    return TableList.getTableName(TableID.JOB_SUMMARIES_TABLE, 52);
  }

  public JobSummariesTable(ZTableWithIndexes pTableDefinition)
  {
    super(pTableDefinition);
  }

  @Override
  public DatabaseTable.TableRowFilter getRowFilter(BackupMaster.BackupType pType, TreeSet<String> pActiveUserNames, TreeSet<Integer> pActiveGroupIDs)
  {
    // Only migration backups filter rows: a row is kept when its JOB_ID value is in the active
    // user names set. Every other backup type gets null.
    if (pType == BackupMaster.BackupType.MIGRATION)
      return (pRow) -> { return pActiveUserNames.contains(pRow.getString(Col.JOB_ID.toString())); };
    return null;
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

  public static PreparedStatement getStatementForJobIds(Connection pConn, int pFromVersion, JobListType pJobListType) throws SQLException
  {
    // Table and column names come from pFromVersion rather than the fixed version, so the query
    // matches that schema.
    DatabaseTable table = TableList.getTable(TableID.JOB_SUMMARIES_TABLE, pFromVersion);
    String sqlStmt = "select " + TableList.getColumnDefinition(TableID.JOB_SUMMARIES_TABLE, Col.JOB_ID, pFromVersion).mName + " from " + table.getName();
    Vector<String> params = new Vector<String>();
    String stateCondArg = "";
    
    // With a null list type no where clause is added and every job id is selected.
    if (pJobListType != null) {
      switch (pJobListType) {
        case HANDLED:
          stateCondArg = "state in (?,?)";
          params.add(StateType.HANDLED_OK.toString());
          params.add(StateType.HANDLED_FAILED.toString());
          break;
        
        case UNHANDLED:
          stateCondArg = "state in (?,?,?,?)";
          params.add(StateType.AUTHORIZED.toString());
          params.add(StateType.BEING_PROCESSED.toString());
          params.add(StateType.SENDING_PAUSED.toString());
          params.add(StateType.FAILED.toString());
          break;
          
        case NEW:
          stateCondArg = "state = ?";
          params.add(StateType.NEW.toString());
          break;
          
        default:
          break;
      }
    
      PreparedStatement stmt = pConn.prepareStatement(sqlStmt + " where " + stateCondArg);
      // JDBC parameters are 1-based and bound in list order. For example, UNHANDLED binds
      // AUTHORIZED to 1, BEING_PROCESSED to 2, SENDING_PAUSED to 3 and FAILED to 4, matching the
      // four placeholders.
      int i = 1;
      
      for (String param : params)
        stmt.setString(i++, param);
      
      return stmt;
    }
    
    return pConn.prepareStatement(sqlStmt);
  }
}
